/*
 * Translates Chinese UI text into English or Japanese by exact whole-string match against two
 * fixed pair tables. apply walks a view tree depth-first and rewrites each TextView whose entire
 * text is a key. tr does the same lookup for a single string. Both go through lookup, which scans
 * one table and returns the paired value or null. The tables are static and never modified.
 * Because every key is Chinese, a view already showing translated text matches nothing on a later
 * apply, even in another language.
 */
package com.bribeza.companion;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * UI 文案翻译。
 *
 * 源文案是中文，作为查表的 key；{@link #EN} 与 {@link #JA} 各保存一份中文 → 目标语言的对照。
 * 语言参数：0 为中文（{@link #apply(View, int)} 不做任何改动），2 为日文，其余按英文处理。
 *
 * 未在表中的 key 原样保留（不报错），漏翻的内容继续可见，不至于空白。
 */
public final class UiTranslator {

    /**
     * Only static members are used, so no instance is needed.
     */
    private UiTranslator() {}

    /** 中文源字符串 → 英文。 */
    private static final String[][] EN = {
        // 状态 / 通用
        { "本地模型",   "Local model" },
        { "模型规格",   "Model" },
        { "已就绪",     "Ready" },
        { "未就绪",     "Not ready" },
        { "未下载",     "Not downloaded" },
        { "准备中",     "Preparing" },
        { "等待模型启动…", "Waiting for model…" },
        // 设置面板
        { "小意的语气", "Tone" },
        { "温柔陪伴",   "Gentle" },
        { "幽默损友",   "Playful" },
        { "简洁直接",   "Direct" },
        { "回复语言",   "Reply language" },
        { "界面语言",   "UI language" },
        { "聊天设置",   "Chat settings" },
        { "上下文长度", "Context length" },
        { "活跃程度",   "Liveliness" },
        { "保存设置",   "Save settings" },
        { "保存并重启模型", "Save & restart" },
        { "清空当前对话", "Clear chat" },
        { "记忆",       "Memories" },
        { "清空全部记忆","Clear all memories" },
        { "清空记忆",   "Clear memories" },
        { "模型日志",   "Model log" },
        { "模型运行日志","Model log" },
        { "重启",       "Restart" },
        { "重新下载",   "Re-download" },
        { "下载模型",   "Download model" },
        { "删除本地模型文件", "Delete model file" },
        { "GPU 加速（Vulkan · 实验）", "GPU acceleration (Vulkan · exp.)" },
        { "关于",       "About" },
        { "用户协议",   "User agreement" },
        { "隐私政策",   "Privacy policy" },
        { "查看更新内容","Changelog" },
        { "查看更新内容 →", "Changelog →" },
        { "用户协议 →", "User agreement →" },
        { "隐私政策 →", "Privacy policy →" },
        // 首屏
        { "今天心情怎么样？", "How are you feeling?" },
        { "今日冷知识",   "Fun fact" },
        { "你好呀",       "Hello" },
        { "我在呢",       "I'm here" },
        { "我是小意，随时都在", "I'm Xiaoyi, always here" },
        { "我有点烦",     "I'm a bit upset" },
        { "有点烦",       "Upset" },
        { "有点累",       "Tired" },
        { "平静",         "Calm" },
        { "开心",         "Happy" },
        { "换一个",       "Another" },
        { "换一条 →",     "Next →" },
        { "讲个冷知识",   "Tell a fact" },
        { "话题盲盒",     "Topic box" },
        { "聊这个",       "Talk about this" },
        { "陪我玩个游戏", "Play a game" },
        { "随便聊聊",     "Just chat" },
        { "快速开始",     "Quick start" },
        { "生成参数",     "Generation" },
        { "线程数",       "Threads" },
        { "开发知识",     "Dev knowledge" },
        { "知识条目",     "Entries" },
        { "首次使用需要下载一次，之后完全离线",
          "First use needs one download, then offline" },
    };

    /**
     * Each Chinese key also appears in EN. A key added to just one table stays Chinese in the
     * other language, because lookup never falls back from one table to the other.
     */
    private static final String[][] JA = {
        { "本地模型",   "ローカルモデル" },
        { "模型规格",   "モデル" },
        { "已就绪",     "準備完了" },
        { "未就绪",     "未準備" },
        { "未下载",     "未ダウンロード" },
        { "准备中",     "準備中" },
        { "等待模型启动…", "モデル起動待ち…" },
        { "小意的语气", "口調" },
        { "温柔陪伴",   "やさしい" },
        { "幽默损友",   "ユーモア" },
        { "简洁直接",   "簡潔" },
        { "回复语言",   "返信言語" },
        { "界面语言",   "表示言語" },
        { "聊天设置",   "チャット設定" },
        { "上下文长度", "コンテキスト長" },
        { "活跃程度",   "活発さ" },
        { "保存设置",   "設定を保存" },
        { "保存并重启模型", "保存して再起動" },
        { "清空当前对话", "会話を消去" },
        { "记忆",       "記憶" },
        { "清空全部记忆","記憶を全消去" },
        { "清空记忆",   "記憶を消去" },
        { "模型日志",   "モデルログ" },
        { "模型运行日志","モデルログ" },
        { "重启",       "再起動" },
        { "重新下载",   "再ダウンロード" },
        { "下载模型",   "モデルをダウンロード" },
        { "删除本地模型文件", "モデルを削除" },
        { "GPU 加速（Vulkan · 实验）", "GPU 加速（Vulkan・実験）" },
        { "关于",       "について" },
        { "用户协议",   "利用規約" },
        { "隐私政策",   "プライバシーポリシー" },
        { "查看更新内容","更新履歴" },
        { "查看更新内容 →", "更新履歴 →" },
        { "用户协议 →", "利用規約 →" },
        { "隐私政策 →", "プライバシーポリシー →" },
        { "今天心情怎么样？", "今日の気分は？" },
        { "今日冷知识", "今日の豆知識" },
        { "你好呀",       "こんにちは" },
        { "我在呢",       "ここにいるよ" },
        { "我是小意，随时都在", "小意だよ、いつでもいるよ" },
        { "我有点烦",     "ちょっと悩んでる" },
        { "有点烦",       "悩み" },
        { "有点累",       "疲れた" },
        { "平静",         "穏やか" },
        { "开心",         "うれしい" },
        { "换一个",       "別の" },
        { "换一条 →",     "次へ →" },
        { "讲个冷知识",   "豆知識を教えて" },
        { "话题盲盒",     "お題ボックス" },
        { "聊这个",       "これについて話す" },
        { "陪我玩个游戏", "ゲームしよう" },
        { "随便聊聊",     "雑談しよう" },
        { "快速开始",     "クイックスタート" },
        { "生成参数",     "生成パラメータ" },
        { "线程数",       "スレッド数" },
        { "开发知识",     "開発知識" },
        { "知识条目",     "ナレッジ" },
        { "首次使用需要下载一次，之后完全离线", "初回のみダウンロード、その後オフライン" },
    };

    /** 遍历视图树，把能匹配源文案的 TextView 改写成目标语言；lang 为 0（中文）时不做处理。 */
    public static void apply(View root, int lang) {
        // The null check also covers a null child from getChildAt during recursion. The lang check
        // only matters on the first call, since recursion passes the same non-zero lang.
        if (root == null || lang == 0) return;
        if (root instanceof TextView) {
            TextView tv = (TextView) root;
            CharSequence s = tv.getText();
            // Null text becomes an empty string, which matches no key, so the view is left alone.
            // toString also drops any spans before matching.
            String cur = s == null ? "" : s.toString();
            // Matching is on the full text. "换一个" and "换一条 →" are separate rows, so a label with
            // extra spaces or punctuation finds no entry.
            String replaced = lookup(cur, lang);
            // Unmatched text is left as it is. A match is replaced with a plain String, so any
            // styling on the old text is lost.
            if (replaced != null) tv.setText(replaced);
        }
        // This is a separate check, not an else branch, so a view is tested for text first and
        // then its children are visited. Recursion depth follows the depth of the view tree.
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                apply(g.getChildAt(i), lang);
            }
        }
    }

    /** 直接给一段中文字符串取对应语言；查不到时原样返回。 */
    public static String tr(int lang, String zh) {
        // Unlike apply, this has no lang 0 guard, so tr(0, "已就绪") returns "Ready" from the English
        // table.
        String r = lookup(zh, lang);
        // tr(1, "已就绪") returns "Ready" and tr(2, "已就绪") returns "準備完了". tr(1, "abc") returns "abc"
        // unchanged, and a null zh comes back as null.
        return r != null ? r : zh;
    }

    // lang 为 2 时查日文表，其余查英文表
    private static String lookup(String cur, int lang) {
        // Values such as 1, 3 or -1 all select EN.
        String[][] t = (lang == 2) ? JA : EN;
        // This is a linear scan that runs once per TextView. If a key appeared twice, the earlier
        // row would win.
        for (String[] e : t) {
            if (e[0].equals(cur)) return e[1];
        }
        // Returning null, rather than the input, lets callers tell "not found" apart from a real
        // translation.
        return null;
    }
}
