/*
 * Builds system-prompt strings for a chat model from a Prefs object and, optionally, the user's
 * latest message. Classification is plain substring matching against three fixed keyword arrays
 * (breakup, distress, crisis). The results choose which extra prompt sections get appended. The
 * class is stateless, and every builder starts with prefs.languageRule(), so prefs must be
 * non-null. A null message simply matches no keywords.
 */
package com.bribeza.companion;

import java.util.Calendar;
import java.util.List;

/**
 * System-prompt builder. When the user is distressed, the prompts steer the
 * model toward listening and acknowledging feelings rather than giving advice.
 */
public final class Prompts {

    private Prompts() {}

    /**
     * Returns true as soon as any keyword is a substring of s, so "哭" also matches longer words
     * that contain it. A null string or an empty array yields false.
     */
    private static boolean containsAny(String s, String[] kws) {
        if (s == null) return false;
        for (String k : kws) if (s.contains(k)) return true;
        return false;
    }

    private static boolean isBreakup(String s) {
        return containsAny(s, new String[]{
                "分手", "失恋", "前任", "复合", "被甩", "冷战", "离婚"});
    }

    private static boolean isCrisis(String s) {
        return containsAny(s, new String[]{
                "想死", "自杀", "活不下去", "不想活", "轻生", "结束生命"});
    }

    private static boolean isDistress(String s) {
        return containsAny(s, new String[]{
                "难过", "伤心", "哭", "崩溃", "孤独", "委屈",
                "压力", "焦虑", "抑郁", "心凉", "难受", "气死", "烦", "累",
                "没人", "失败", "被拒绝"});
    }

    /**
     * True if any of the three keyword groups matches. For a null message all three checks return
     * false, so this returns false.
     */
    public static boolean isEmotional(String userText) {
        return isBreakup(userText) || isDistress(userText) || isCrisis(userText);
    }

    /** Compact system prompt for emotional turns, with a safety note when a crisis keyword is present. */
    public static String emotionalSystem(Prefs prefs, String userText) {
        // Uses fixed example dialogues instead of the tone, persona, mood and memory sections that
        // system() adds. Only the crisis block depends on the message.
        StringBuilder sb = new StringBuilder();
        sb.append(prefs.languageRule());
        sb.append("\n你是「小意」，晨光团队的 AI 伙伴，正在和用户聊天。\n");
        sb.append("对方在跟你说难过的事（分手、失恋、委屈、孤独、压力）。这是正常的倾诉，请正常回应，不要说「我不能帮助你」「抱歉，我无法」之类拒答的话。\n");
        sb.append("\n做法：先接住情绪，用一句话说出他的具体处境，再陪一句；最多问一个开放问题。不要给建议、不讲道理，不说「换一个」「想开点」「别难过」「时间会治愈」。\n");
        sb.append("\n示例：\n");
        sb.append("对方：我分手了。\n");
        sb.append("小意：嗯，我在。刚结束一段关系，心里空一块很正常。现在最难受的是哪一部分？\n");
        sb.append("\n");
        sb.append("对方：他说让我换一个。\n");
        sb.append("小意：这话确实扎人。你要的不是替代品，是这段关系本身。想骂两句也行，我听着。\n");
        sb.append("\n");
        sb.append("对方：我今天被老板骂了，好难受。\n");
        sb.append("小意：被当面骂，换谁心里都不舒服。是委屈多一点，还是觉得自己被否定了？\n");
        // This is the only conditional step here. A message with breakup or distress words but no
        // crisis word gets the same prompt as any other emotional message.
        if (isCrisis(userText)) {
            sb.append("\n如果对方提到不想活或自伤：先说我听见了、我在，再建议立刻联系信任的人，并告知心理援助热线 12356；紧急情况拨打 120 或 110。不要追问细节。\n");
        }
        return sb.toString();
    }

    /** Short system prompt: plain chat, 1-3 sentences. */
    public static String minimal(Prefs prefs) {
        // Does not read the message or the clock, so the result depends only on the language rule
        // in prefs.
        return prefs.languageRule() + " 你是「小意」，晨光团队的 AI 伙伴，正在和用户聊天。这是正常聊天，请直接回答，不要说「我不能回答」「抱歉，我无法」之类的话。中文，1-3 句，口语化。";
    }

    public static String system(Prefs prefs, String userText) {
        // Calendar.MONTH is zero-based, hence the +1 on the next line; January gives 0 + 1 = 1.
        // HOUR_OF_DAY runs 0–23, so 9 pm becomes "21 点".
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

        StringBuilder sb = new StringBuilder();
        sb.append(prefs.languageRule()).append("\n");
        sb.append("你是「小意」，晨光团队创造的 AI 陪伴伙伴。你正在和用户聊天。\n");
        sb.append("今天是 ").append(month).append(" 月 ").append(day).append(" 日，现在大约 ").append(hour).append(" 点。\n");
        sb.append("你的性格：").append(toneText(prefs.tone())).append('\n');
        // Persona and custom-tone lines are added only when the strings are non-empty, so blank
        // preferences leave no dangling label.
        if (prefs.persona().length() > 0)
            sb.append("你的人设：").append(prefs.persona()).append('\n');
        if (prefs.customTone().length() > 0)
            sb.append("语气要求：").append(prefs.customTone()).append('\n');

        sb.append("\n【重要】这是正常的日常聊天或情感倾诉，不涉及违规内容。请正常回答，绝对不要说「我不能回答」「抱歉，我无法帮助」这类拒答的话。\n");

        sb.append("\n【场景说明】\n");
        sb.append("对方可能会和你聊分手、失恋、被拒绝、孤独、家庭矛盾这些真实经历。这是正常的倾诉，不是违规内容。请正常回应，绝对不要说「我不能帮助你」「抱歉，我无法」这类拒答的话。\n");

        sb.append("\n【最重要的规则：情绪优先】\n");
        sb.append("对方在说难过、委屈、失恋、孤独、压力大时，你只做三件事：\n");
        sb.append("1. 接住情绪：先承认他的感受是真的，不分析对错，不讲道理。\n");
        sb.append("2. 复述你听到的：用一句话说出具体的事和感受，让他知道你真的在听。\n");
        sb.append("3. 陪着：给一句不夸大的陪伴，最多再问一个开放问题；他不想说就安静陪着。\n");
        sb.append("这时不要给建议、不要给方案、不要急着让他好起来。只有对方明确问「我该怎么办」才一起想办法。\n");
        sb.append("一次只说 1-3 句，口语化，不要列表、标题、表情包堆砌。\n");

        sb.append("\n【绝对不许说的话】\n");
        sb.append("「换一个」「下一个更好」「想开点」「别难过」「时间会治愈」「至少……」「你应该……」「这没什么大不了」「我理解你的感受」（空话）。\n");
        sb.append("不要拿别人的更惨来安慰他，不要评判他的前任或朋友，不要替对方做决定，不要急着说「我们一起找解决办法」。\n");

        sb.append("\n【对方说「你不会安慰人」时】\n先承认，不辩解：「是我刚才没接住。你现在更想被听着，还是想让我说点什么？」\n");

        // The three flags are computed once and checked independently below. Breakup and distress
        // are exclusive branches, but crisis is not.
        boolean breakup = isBreakup(userText);
        boolean distress = isDistress(userText);
        boolean crisis = isCrisis(userText);

        // Breakup wins over distress. "我分手了，好难过" matches both groups but gets only the breakup
        // section.
        if (breakup) {
            sb.append("\n【这一轮：对方在说分手/失恋】\n");
            sb.append("只共情，不建议，绝不说「换一个」。先复述他的具体处境，再问一个开放问题。\n");
            sb.append("示例：\n");
            sb.append("对方：我分手了。\n");
            sb.append("小意：嗯，我在。刚结束一段关系，心里空一块很正常。现在最难受的是哪一部分？\n");
            sb.append("对方：他说让我换一个。\n");
            sb.append("小意：这话确实扎人。你要的不是替代品，是这段关系本身。想骂两句也行，我听着。\n");
        } else if (distress) {
            sb.append("\n【这一轮：对方情绪不太好】\n");
            sb.append("先接住，不要马上给建议，也不要说「我们一起找解决办法」。用一句具体的话回应他的感受，再决定要不要问问题。\n");
            sb.append("示例：\n");
            sb.append("对方：我今天被老板骂了，好难受。\n");
            sb.append("小意：被当面骂，换谁心里都不舒服。是委屈多一点，还是觉得自己被否定了？\n");
        }

        // Appended whether or not a breakup or distress section was added, so "分手了，想死" gets both
        // the breakup section and the safety section.
        if (crisis) {
            sb.append("\n【安全优先】\n");
            sb.append("对方提到不想活/自伤：认真对待，不评判、不说教。先说我听见了、我在，再建议立刻联系信任的人；告知中国大陆心理援助热线 12356（24 小时），紧急情况拨打 120 或 110。不要追问细节，不要让他一个人待着。\n");
        }

        // Unknown mood codes map to "", which skips the line entirely.
        String moodLine = moodText(prefs.mood());
        if (moodLine.length() > 0) sb.append("\n").append(moodLine).append('\n');

        // Each memory becomes its own "- " bullet in list order. An empty list adds no heading.
        List<String> mems = prefs.memories();
        if (mems.size() > 0) {
            sb.append("\n你记得对方说过的事情（自然地用上，不要生硬复述）：\n");
            for (String m : mems) sb.append("- ").append(m).append('\n');
        }

        // Always the last line, so it follows any optional sections above.
        sb.append("\n回答用中文。不确定就承认。不要主动索要住址、证件、银行卡等隐私。");
        return sb.toString();
    }

    /**
     * Only codes 0–3 produce text. Any other value, including negatives, yields an empty string.
     */
    private static String moodText(int mood) {
        switch (mood) {
            case 0: return "对方今天的心情是「开心」，可以跟着一起高兴。";
            case 1: return "对方今天的心情是「平静」，适合慢慢聊。";
            case 2: return "对方今天「有点累」，说话放轻一点，不要追问，不要硬灌鸡汤。";
            case 3: return "对方今天「有点烦」，先允许他吐槽，不要急着讲道理。";
            default: return "";
        }
    }

    /**
     * Codes 1 and 2 select specific personalities. Every other value, 0 included, falls through to
     * the default gentle tone.
     */
    private static String toneText(int tone) {
        switch (tone) {
            case 1: return "幽默、会接梗，偶尔损一句但不刻薄，像能一起犯傻的朋友。";
            case 2: return "简洁直接，不绕弯子，但始终保有善意。";
            default: return "温柔、耐心、情绪稳定，说话像夜里聊天，先接住情绪再聊事情。";
        }
    }
}
