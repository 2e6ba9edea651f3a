/*
 * Builds the companion's small talk: a greeting picked by the current hour, a random conversation
 * topic or fact from two fixed arrays, and a label for a mood code. Every method is static, and
 * the two random pickers share one Random.
 */
package com.bribeza.companion;

import java.util.Calendar;
import java.util.Random;

public final class CompanionContent {
    private CompanionContent() {}

    private static final Random RANDOM = new Random();

    /**
     * Must stay non-empty, because randomTopic calls nextInt(TOPICS.length) and nextInt(0) throws
     * IllegalArgumentException.
     */
    public static final String[] TOPICS = {
        "如果明天可以不用上班/上学，你最想怎么过一天？",
        "最近有没有一件小事，让你偷偷开心了很久？",
        "你手机里最舍不得删的一张照片，背后是什么故事？",
        "如果能把一种情绪做成饮料，你会选哪种？它是什么味道？",
        "你小时候最想成为什么样的人？现在离那个答案近了吗？",
        "最近一次让你觉得“活着真好”的瞬间是什么？",
        "如果可以和十年前的自己说一句话，你会说什么？",
        "有没有一首歌，前奏一响你就回到某个夏天？",
        "你更喜欢雨天还是晴天？为什么？",
        "如果现在能瞬移到一个地方，你会去哪？",
        "你最近在为什么事情反复纠结？说出来也许会轻一点。",
        "你身上有什么缺点，其实你自己还挺喜欢的？",
        "今天有没有哪一刻，你觉得特别安静？",
        "你最擅长安慰别人，还是最擅长躲起来？",
        "如果给今天起一个标题，会是什么？",
        "有没有一种食物，一吃就想起某个人？",
        "你最近学到的一个没用但有趣的知识是什么？",
        "如果不用考虑钱，你想开一家什么样的小店？",
        "你更喜欢被理解，还是被陪伴？",
        "最近有什么事情，你一直想跟人说但没找到机会？",
    };

    /**
     * Must stay non-empty for the same reason as TOPICS, since randomFact draws its index from
     * FACTS.length.
     */
    public static final String[] FACTS = {
        "树懒一周只下树排便一次，这件事对它们来说风险很高，因为地面上的捕食者更多。",
        "蜜蜂会通过“跳舞”告诉同伴花蜜在哪个方向、大概多远。",
        "人的胃黏膜大约每 3 到 4 天就会更新一次。",
        "章鱼有三颗心脏，其中两颗专门给鳃供血。",
        "香蕉在植物学上其实是浆果，草莓反而不是。",
        "月球上的一天大约等于地球上的 29.5 天。",
        "蜂蜜在合适的条件下可以保存几千年而不坏。",
        "人在打哈欠时会传染，连看到“打哈欠”三个字都可能想打。",
        "海獭睡觉时会手拉手，防止被水流冲散。",
        "你的身体里大约有 37 万亿个细胞，而细菌数量可能比细胞还多。",
        "闪电的温度可以比太阳表面还高。",
        "猫的呼噜声频率有助于骨骼愈合，这是真的在研究的方向。",
        "人类是唯一会因为情绪而流泪的动物（目前已知）。",
        "一朵云的平均重量大约是 50 万公斤。",
        "你每天眨眼的次数大约在 1.5 万到 2 万次之间。",
    };

    public static String greeting(String name) {
        // Gives the hour from 0 to 23 in the device's default time zone.
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        String prefix;
        // The checks run in ascending order, so each branch covers the hours from the previous
        // bound up to its own. For example, h = 13 fails h < 5 and h < 11 and gets the midday
        // prefix, while h = 23 falls through to the last one.
        if (h < 5) prefix = "还没睡呀";
        else if (h < 11) prefix = "早上好";
        else if (h < 14) prefix = "中午好";
        else if (h < 18) prefix = "下午好";
        else if (h < 23) prefix = "晚上好";
        else prefix = "夜深了";

        // A null, empty or whitespace-only name gets a fixed self-introduction. Any other name is
        // trimmed and appended after the prefix.
        if (name == null || name.trim().isEmpty()) {
            return prefix + "，我是小意";
        }
        return prefix + "，" + name.trim();
    }

    public static String randomTopic() {
        return TOPICS[RANDOM.nextInt(TOPICS.length)];
    }

    public static String randomFact() {
        return FACTS[RANDOM.nextInt(FACTS.length)];
    }

    public static String moodLabel(int mood) {
        switch (mood) {
            case 0: return "开心";
            case 1: return "平静";
            case 2: return "有点累";
            case 3: return "有点烦";
            // Any code outside 0–3 yields an empty string instead of throwing.
            default: return "";
        }
    }
}
