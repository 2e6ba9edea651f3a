/*
 * Builds and shows a scrollable dialog of release notes, and decides whether the current release
 * has been announced yet. showIfUpdated compares the VERSION constant with the version stored
 * through Prefs, saves the new value, and then calls show with the stored interface language
 * number. show picks one of three static tables by that number and joins its rows into one string
 * of "v<version>" headings, each followed by its note. It places that string in a selectable
 * TextView inside a ScrollView, inside an AlertDialog. The class holds no state beyond these
 * tables and the constant, so each call depends only on its arguments and Prefs.
 */
package com.bribeza.companion;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Every table keeps the newest entry first, and show prints rows in array order, so a release
 * added to a table must go at the top of it to stay in sequence.
 */
public final class Changelog {
    // 更新内容弹窗：升版本后首次打开展示（v:内容）
    public static final String VERSION = "2.4.5";
    /**
     * Each row is {version, note}: index 0 is printed after a "v" prefix and index 1 as the body,
     * so a row with fewer than two elements would throw ArrayIndexOutOfBoundsException when shown.
     * A note may contain "\n" to split it over several lines. This table is used only for language
     * 0, and its first row holds the same string as VERSION.
     */
    private static final String[][] NOTES = {
        {"2.4.5",  "协议补充说明模型为首次启动下载、之后本地离线运行；清理内置模型遗留代码"},
        {"2.4.4",  "协议文档改为明文内置，移除加解密；修复从设置页打开协议仍显示「文档加载失败」"},
        {"2.4.3",  "修复用户协议与隐私政策显示「文档加载失败」：资源格式与解密方式对齐"},
        {"2.4.2",  "修复用户协议与隐私政策解密失败、无法显示的问题"},
        {"2.4.1",  "恢复魔搭模型下载（0.5B / 1.5B / 4B）；修复用户气泡左侧被裁切"},
        {"2.4.0",  "高级模型管理：可导入 1.5B / DeepSeek 等第三方 GGUF；尝试内置模型方案，后改为首次启动从魔搭下载"},
        {"2.3.6",  "新增存储管理：清理缓存、删除非当前规格的旧模型"},
        {"2.3.5",  "AI 名称新增敏感词检测，命中后拒绝保存"},
        {"2.3.4",  "关于页新增官方网站入口"},
        {"2.3.3",  "新增错误码体系：E-1001/E-2001/E-2002 等，便于排查"},
        {"2.3.2",  "页面背景改为主题色的深色底，按钮仍保持原色，保证可读"},
        {"2.3.1",  "修复输入框被主题色整块染色，保持深色底与可读文字"},
        {"2.3.0",  "主题色扩展：所有按钮、卡片、气泡、输入框与页面背景跟随自定义色"},
        {"2.2.9",  "主题色改为自定义取色（RGB 滑杆），移除预设色"},
        {"2.2.8",  "主题色覆盖导航选中态、状态点与滑杆"},
        {"2.2.7",  "新增主题色：绿/蓝/紫/粉/橙，主按钮与强调文字跟随"},
        {"2.2.6",  "下载/导入按钮移到模型规格下方；选择项弹层改圆角"},
        {"2.2.5",  "选择框改圆角；聊天气泡改半透明描边；修复清除头像后变色"},
        {"2.2.4",  "卡片改为半透明深色提高可读性；新增清除头像/背景按钮"},
        {"2.2.3",  "新增自定义人设与自定义语气，写入系统提示"},
        {"2.2.2",  "卡片改为透明+描边；自定义头像改为圆形裁剪"},
        {"2.2.1",  "修复头像被染色显示为色块；背景不再压暗卡片"},
        {"2.2.0",  "个性化：AI 名称、AI 头像、我的头像、全局背景图"},
        {"2.1.5",  "新增全局背景图：设置选图，带暗色遮罩"},
        {"2.1.4",  "新增「我的头像」：显示在用户气泡旁"},
        {"2.1.3",  "新增 AI 头像自定义：顶部与回复气泡同步"},
        {"2.1.2",  "新增 AI 名称自定义：设置里可改，顶部标题同步"},
        {"2.0.0",  "全量三语完成：历史更新日志、动态提示全部支持中/英/日"},
        {"1.8.9",  "更新日志与带数字的动态提示支持英/日\n旧版更新日志保留中文"},
        {"1.8.8",  "Toast 提示支持中/英/日\n覆盖保存、复制、下载、图片、清空等常用提示"},
        {"1.8.7",  "补聊天页记忆提示、视觉选项/提示的英日翻译"},
        {"1.8.6",  "「关于」正文支持中/英/日\n动态状态在刷新后自动跟随界面语言"},
        {"1.8.5",  "新增《用户协议》《隐私政策》日文版\n协议弹窗按界面语言自动选择中/英/日"},
        {"1.8.4",  "新增《用户协议》《隐私政策》英文版\n弹窗按界面语言自动选择；日文版下一批"},
        {"1.8.3",  "扩展界面翻译词典：聊天页空状态、快速开始、情绪标签、状态文案"},
        {"1.8.2",  "界面语言扩展：设置页标签、主要按钮支持英/日\n采用运行时词典替换，动态状态与 Toast 后续补"},
        {"1.8.1",  "修复界面语言切换后导航/标题不更新；修复语言行丢失"},
        {"1.8.0",  "新增「界面语言」：中文 / English / 日本語\n底部导航与顶部标题支持三语（设置项文案后续补）"},
        {"1.7.2",  "修复设置页出现大片空白：回复语言行被嵌进了 GPU 行内部"},
        {"1.7.1",  "视觉模型选项增加风险提示\nSmolVLM 偏英文；Qwen2.5-VL-3B 在 4GB 上可能崩溃"},
        {"1.7.0",  "新增「回复语言」设置：中文 / English / 日本語\n语言规则写入系统提示，0.5B 也会按所选语言回答"},
        {"1.6.6",  "修复选择视觉模型时弹窗误显示为 4B 的问题"},
        {"1.6.5",  "新增 Qwen2.5-VL-3B 中文视觉选项（约 3.1GB，需 8GB 内存）\n4GB 机型可下载但不建议运行"},
        {"1.6.4",  "视觉模型文件改为新文件名，强制重新下载对齐魔搭源\n修复 mmproj 不匹配导致视觉模型启动失败\n视觉回答要求中文"},
        {"1.6.3",  "启动端口被占用时自动切换到空闲端口\n修复偶尔提示「没启动起来」"},
        {"1.6.2",  "0.8B 与视觉模型的下载源切回魔搭国内 CDN\n下载速度恢复到接近旧版；断点失效会自动重下"},
        {"1.6.1",  "模型下载支持断点续传与自动重试\n网络中断后从断点继续，不再从 0 开始"},
        {"1.6.0",  "新增视觉模型 SmolVLM-500M（需下载主模型+mmproj）\n输入框右侧新增图片按钮，可发图给模型\n当前视觉功能只在小意提供，工作台下一版"},
        {"1.5.1",  "新增 Qwen3.5-0.8B（约 0.5GB，HF 镜像下载）\n替换原来的 Llama 1B 选项"},
        {"1.5.0",  "新增 Qwen3-0.6B（约 0.4GB）与 Llama-3.2-1B（约 0.8GB）\n0.6B 自动关闭思考模式，闲聊更快"},
        {"1.4.1",  "新增「GPU 加速（Vulkan · 实验）」开关\n当前 CPU 包未内置后端，开启会明确提示"},
        {"1.4.0",  "开屏改为《用户协议》+《隐私政策》双文档，必须手动勾选\n新增 AI 幻觉、心理援助、未成年人、设备损耗条款\n低于 8GB 内存隐藏 4B，0.5B 标注推荐\n回复标注「AI 生成」"},
        {"1.3.3",  "移除称呼设置，小意统一用「你」称呼\n避免模型把自己的名字当成你的名字"},
        {"1.3.2",  "修复：小意把自己的名字当成用户的名字\n修复：长回复时自动跟随底部，也可以自由上翻"},
        {"1.3.1",  "称呼设置真正生效：小意会用你设置的名字称呼你\n部分机型拒答时自动换简短提示重答一次"},
        {"1.3.0",  "修复：部分机型上小意对所有问题都拒答\n检测到拒答会自动换简短提示重答一次"},
        {"1.2.9",  "修复：打开后几个页面重叠在一起\n修复：生成时列表乱跳\n生成过程中可以自由向上翻看"},
        {"1.2.8",  "切换动画改为 420ms 交叉淡入 + 上滑 + 轻微缩放\n切换过程能明显看到"},
        {"1.2.7",  "陪伴页移除「关于小意」，统一到「设置 → 关于」\nTab 切换加入淡入 / 上滑过渡\n底部导航增加按压反馈"},
        {"1.2.6",  "新增用户协议与隐私政策：首次启动阅读并同意\n设置里可随时重新查看"},
        {"1.2.5",  "情绪话题改用更短、更明确的共情提示\n开头声明这是正常倾诉，禁止拒答\n分手/失恋/被骂场景统一「先接情绪」"},
        {"1.2.4",  "重写安慰方式：先接住情绪，不急着给建议\n分手/失恋场景禁止说「换一个」\n新增情绪识别与示例"},
        {"1.2.3",  "修复：出错后小意反复说「没接到话」\n失败的消息不再进入上下文与存档\n新增：清空当前对话"},
        {"1.2.2",  "修复：称呼与回复开头出现 null\n新增：更新内容说明"},
        {"1.2.1",  "绿色主题；修复称呼为 null"},
        {"1.2.0",  "新增极速 0.5B / 均衡 1.5B / 质量 4B 三档"},
        {"1.1.0",  "默认模型升级到 4B"},
        {"1.0.0",  "首个版本"},
    };

    /**
     * Used only when language is exactly 1. Its rows begin at 2.0.0, so notes for later releases
     * appear only in the language-0 table; the row shape is the same {version, note}.
     */
    private static final String[][] NOTES_EN = {
        {"2.0.0", "Full trilingual release: all changelog entries and live hints in Chinese, English and Japanese"},
        {"1.8.9", "Changelog and numeric hints localized"},
        {"1.8.8", "Toasts localized in Chinese, English and Japanese"},
        {"1.8.7", "Chat memory hints and vision options translated"},
        {"1.8.6", "About text localized; live status follows UI language"},
        {"1.8.5", "Japanese user agreement and privacy policy"},
        {"1.8.4", "English user agreement and privacy policy"},
        {"1.8.3", "Translation dictionary expanded to chat screens"},
        {"1.8.2", "Settings labels and buttons translated"},
        {"1.8.1", "Fixed UI language not updating nav and title"},
        {"1.8.0", "Added UI language: Chinese, English, Japanese"},
        {"1.7.2", "Fixed large blank area in settings"},
        {"1.7.1", "Added risk warnings for vision models"},
        {"1.7.0", "Added reply language setting"},
        {"1.6.6", "Fixed vision dialog wrongly showing 4B"},
        {"1.6.5", "Added Qwen2.5-VL-3B Chinese vision option"},
        {"1.6.4", "Fresh vision files to fix mmproj mismatch"},
        {"1.6.3", "Auto switch to a free port on startup"},
        {"1.6.2", "Switched downloads back to ModelScope CDN"},
        {"1.6.1", "Resumable downloads with auto retry"},
        {"1.6.0", "Added SmolVLM vision model and image upload"},
        {"1.5.1", "Added Qwen3.5-0.8B, replaced Llama 1B"},
        {"1.5.0", "Added Qwen3-0.6B and Llama-3.2-1B"},
        {"1.4.1", "Added experimental GPU (Vulkan) switch"},
        {"1.4.0", "Dual agreements, AI disclaimers, 4B hidden under 8GB"},
        {"1.3.3", "Removed nickname setting"},
        {"1.3.2", "Fixed name confusion; better long-reply scrolling"},
        {"1.3.1", "Nickname now actually used in replies"},
        {"1.3.0", "Auto retry when the model refuses to answer"},
        {"1.2.9", "Fixed overlapping tabs and jumping chat list"},
        {"1.2.8", "Tab transition slowed to 420ms"},
        {"1.2.7", "Moved About to Settings; smoother tab transitions"},
        {"1.2.6", "Added user agreement and privacy policy"},
        {"1.2.5", "Shorter, clearer emotional-support prompt"},
        {"1.2.4", "Comfort style rewritten: listen first"},
        {"1.2.3", "Failed messages no longer enter context"},
        {"1.2.2", "Fixed null in greetings and replies"},
        {"1.2.1", "Green theme; fixed null nickname"},
        {"1.2.0", "Added 0.5B / 1.5B / 4B model tiers"},
        {"1.1.0", "Default model upgraded to 4B"},
        {"1.0.0", "First release"},
    };

    /**
     * Selected for every language value other than 0 and 1, including negative or out-of-range
     * numbers. Its notes are written as Unicode escapes, but its row shape and version strings
     * match the language-1 table.
     */
    private static final String[][] NOTES_JA = {
        {"2.0.0", "\u5168\u91cf\u4e09\u8a00\u8a9e\u5316\uff1a\u66f4\u65b0\u5c65\u6b74\u3068\u52d5\u7684\u30d2\u30f3\u30c8\u3092\u4e2d\u56fd\u8a9e\u30fb\u82f1\u8a9e\u30fb\u65e5\u672c\u8a9e\u306b\u5bfe\u5fdc"},
        {"1.8.9", "\u66f4\u65b0\u5c65\u6b74\u3068\u6570\u5024\u30d2\u30f3\u30c8\u3092\u591a\u8a00\u8a9e\u5316"},
        {"1.8.8", "Toast\u3092\u4e2d\u56fd\u8a9e\u30fb\u82f1\u8a9e\u30fb\u65e5\u672c\u8a9e\u306b\u5bfe\u5fdc"},
        {"1.8.7", "\u30c1\u30e3\u30c3\u30c8\u306e\u8a18\u61b6\u30d2\u30f3\u30c8\u3068\u30d3\u30b8\u30e7\u30f3\u9805\u76ee\u3092\u7ffb\u8a33"},
        {"1.8.6", "\u300c\u306b\u3064\u3044\u3066\u300d\u3092\u591a\u8a00\u8a9e\u5316\u3002\u72b6\u614b\u8868\u793a\u3082\u8ffd\u968f"},
        {"1.8.5", "\u5229\u7528\u898f\u7d04\u30fb\u30d7\u30e9\u30a4\u30d0\u30b7\u30fc\u30dd\u30ea\u30b7\u30fc\u306e\u65e5\u672c\u8a9e\u7248"},
        {"1.8.4", "\u5229\u7528\u898f\u7d04\u30fb\u30d7\u30e9\u30a4\u30d0\u30b7\u30fc\u30dd\u30ea\u30b7\u30fc\u306e\u82f1\u8a9e\u7248"},
        {"1.8.3", "\u30c1\u30e3\u30c3\u30c8\u753b\u9762\u5411\u3051\u306b\u7ffb\u8a33\u8f9e\u66f8\u3092\u62e1\u5f35"},
        {"1.8.2", "\u8a2d\u5b9a\u30e9\u30d9\u30eb\u3068\u30dc\u30bf\u30f3\u3092\u7ffb\u8a33"},
        {"1.8.1", "UI\u8a00\u8a9e\u5207\u66ff\u5f8c\u306b\u30ca\u30d3\u3068\u30bf\u30a4\u30c8\u30eb\u304c\u66f4\u65b0\u3055\u308c\u306a\u3044\u4e0d\u5177\u5408\u3092\u4fee\u6b63"},
        {"1.8.0", "UI\u8a00\u8a9e\uff08\u4e2d\u56fd\u8a9e\u30fb\u82f1\u8a9e\u30fb\u65e5\u672c\u8a9e\uff09\u3092\u8ffd\u52a0"},
        {"1.7.2", "\u8a2d\u5b9a\u753b\u9762\u306e\u5927\u304d\u306a\u7a7a\u767d\u3092\u4fee\u6b63"},
        {"1.7.1", "\u30d3\u30b8\u30e7\u30f3\u30e2\u30c7\u30eb\u306b\u6ce8\u610f\u8868\u793a\u3092\u8ffd\u52a0"},
        {"1.7.0", "\u8fd4\u4fe1\u8a00\u8a9e\u306e\u8a2d\u5b9a\u3092\u8ffd\u52a0"},
        {"1.6.6", "\u30d3\u30b8\u30e7\u30f3\u9078\u629e\u6642\u306b4B\u3068\u8868\u793a\u3055\u308c\u308b\u4e0d\u5177\u5408\u3092\u4fee\u6b63"},
        {"1.6.5", "\u4e2d\u56fd\u8a9e\u30d3\u30b8\u30e7\u30f3 Qwen2.5-VL-3B \u3092\u8ffd\u52a0"},
        {"1.6.4", "mmproj\u4e0d\u4e00\u81f4\u3092\u4fee\u6b63\u3059\u308b\u305f\u3081\u30d3\u30b8\u30e7\u30f3\u4e00\u5f0f\u3092\u518d\u53d6\u5f97"},
        {"1.6.3", "\u8d77\u52d5\u6642\u306b\u7a7a\u304d\u30dd\u30fc\u30c8\u3078\u81ea\u52d5\u5207\u66ff"},
        {"1.6.2", "\u30c0\u30a6\u30f3\u30ed\u30fc\u30c9\u5148\u3092ModelScope CDN\u306b\u623b\u3057\u9ad8\u901f\u5316"},
        {"1.6.1", "\u30c0\u30a6\u30f3\u30ed\u30fc\u30c9\u306e\u518d\u958b\u3068\u81ea\u52d5\u30ea\u30c8\u30e9\u30a4\u306b\u5bfe\u5fdc"},
        {"1.6.0", "SmolVLM\u30d3\u30b8\u30e7\u30f3\u3068\u753b\u50cf\u30a2\u30c3\u30d7\u30ed\u30fc\u30c9\u3092\u8ffd\u52a0"},
        {"1.5.1", "Qwen3.5-0.8B\u3092\u8ffd\u52a0\u3057Llama 1B\u3092\u7f6e\u63db"},
        {"1.5.0", "Qwen3-0.6B\u3068Llama-3.2-1B\u3092\u8ffd\u52a0"},
        {"1.4.1", "\u5b9f\u9a13\u7684\u306aGPU\uff08Vulkan\uff09\u30b9\u30a4\u30c3\u30c1\u3092\u8ffd\u52a0"},
        {"1.4.0", "\u4e8c\u91cd\u898f\u7d04\u30fbAI\u514d\u8cac\u30fb8GB\u672a\u6e80\u30674B\u975e\u8868\u793a"},
        {"1.3.3", "\u547c\u79f0\u8a2d\u5b9a\u3092\u524a\u9664"},
        {"1.3.2", "\u540d\u524d\u306e\u6df7\u540c\u3092\u4fee\u6b63\u3002\u9577\u6587\u30b9\u30af\u30ed\u30fc\u30eb\u3092\u6539\u5584"},
        {"1.3.1", "\u8a2d\u5b9a\u3057\u305f\u547c\u79f0\u304c\u8fd4\u7b54\u306b\u53cd\u6620\u3055\u308c\u308b\u3088\u3046\u4fee\u6b63"},
        {"1.3.0", "\u62d2\u5426\u6642\u306b\u77ed\u3044\u30d7\u30ed\u30f3\u30d7\u30c8\u3067\u81ea\u52d5\u518d\u8a66\u884c"},
        {"1.2.9", "\u30bf\u30d6\u306e\u91cd\u306a\u308a\u3068\u30c1\u30e3\u30c3\u30c8\u4e00\u89a7\u306e\u8df3\u306d\u3092\u4fee\u6b63"},
        {"1.2.8", "\u30bf\u30d6\u5207\u66ff\u306e\u30a2\u30cb\u30e1\u30fc\u30b7\u30e7\u30f3\u3092420ms\u306b\u8abf\u6574"},
        {"1.2.7", "\u300c\u306b\u3064\u3044\u3066\u300d\u3092\u8a2d\u5b9a\u3078\u79fb\u52d5\u3002\u5207\u66ff\u3092\u6ed1\u3089\u304b\u306b"},
        {"1.2.6", "\u5229\u7528\u898f\u7d04\u3068\u30d7\u30e9\u30a4\u30d0\u30b7\u30fc\u30dd\u30ea\u30b7\u30fc\u3092\u8ffd\u52a0"},
        {"1.2.5", "\u611f\u60c5\u30b5\u30dd\u30fc\u30c8\u306e\u30d7\u30ed\u30f3\u30d7\u30c8\u3092\u77ed\u304f\u660e\u78ba\u5316"},
        {"1.2.4", "\u6170\u3081\u65b9\u3092\u5237\u65b0\u3002\u307e\u305a\u6c17\u6301\u3061\u3092\u53d7\u3051\u6b62\u3081\u308b"},
        {"1.2.3", "\u5931\u6557\u30e1\u30c3\u30bb\u30fc\u30b8\u3092\u6587\u8108\u3068\u4fdd\u5b58\u304b\u3089\u9664\u5916"},
        {"1.2.2", "\u6328\u62f6\u3068\u8fd4\u7b54\u306bnull\u304c\u51fa\u308b\u4e0d\u5177\u5408\u3092\u4fee\u6b63"},
        {"1.2.1", "\u7dd1\u30c6\u30fc\u30de\u306b\u5909\u66f4\u3002\u547c\u79f0\u306enull\u3092\u4fee\u6b63"},
        {"1.2.0", "0.5B / 1.5B / 4B \u306e3\u30e2\u30c7\u30eb\u3092\u8ffd\u52a0"},
        {"1.1.0", "\u65e2\u5b9a\u30e2\u30c7\u30eb\u30924B\u306b\u66f4\u65b0"},
        {"1.0.0", "\u521d\u56de\u30ea\u30ea\u30fc\u30b9"},
    };

    /**
     * Private and empty so the class cannot be instantiated; every entry point is static.
     */
    private Changelog() {}

    /**
     * Shows the changelog at most once per VERSION value, as tracked through Prefs, using the
     * interface language stored there.
     */
    public static void showIfUpdated(Activity activity, Prefs prefs) {
        // String.equals returns false for null, so the dialog is shown if no version has been
        // stored yet. Any mismatch triggers it, not only an upgrade: a stored "2.4.6" compared
        // with VERSION "2.4.5" also shows the dialog.
        if (!VERSION.equals(prefs.lastVersion())) {
            // The new version is saved before the dialog is built, so if building or showing it
            // fails, the same release is not offered again on the next call.
            prefs.setLastVersion(VERSION);
            // Passes the stored interface language number, so the notes follow that setting rather
            // than defaulting to the language-0 table.
            show(activity, prefs.uiLanguage());
        }
    }

    /**
     * Shorthand for show(activity, 0), which always displays the language-0 table regardless of
     * the stored interface language.
     */
    public static void show(Activity activity) {
        show(activity, 0);
    }

    /**
     * The language number selects the table: 0 gives NOTES, 1 gives NOTES_EN, and anything else
     * gives NOTES_JA. This method never reads or writes Prefs, so calling it directly does not
     * change what showIfUpdated decides later.
     */
    public static void show(Activity activity, int language) {
        StringBuilder sb = new StringBuilder();
        // Both branches build the same format; only the table they read differs.
        if (language == 0) {
            for (int i = 0; i < NOTES.length; i++) {
                // The separator goes before every row except the first, so rows are split by one
                // blank line, with none at the start or end.
                if (i > 0) sb.append("\n\n");
                // For the first row this writes "v2.4.5", a newline, and then that row's note; the
                // next row follows after "\n\n".
                sb.append("v").append(NOTES[i][0]).append('\n').append(NOTES[i][1]);
            }
        } else {
            // Only the value 1 is tested here, so language 2 and language -1 both fall through to
            // NOTES_JA.
            String[][] notes = language == 1 ? NOTES_EN : NOTES_JA;
            for (int i = 0; i < notes.length; i++) {
                if (i > 0) sb.append("\n\n");
                // For language 1 the text starts "v2.0.0\nFull trilingual release: ..." followed
                // by "\n\nv1.8.9\nChangelog and numeric hints localized".
                sb.append("v").append(notes[i][0]).append('\n').append(notes[i][1]);
            }
        }
        // The view is created in code rather than inflated from a layout, so all of its styling is
        // set in the lines below.
        TextView tv = new TextView(activity);
        tv.setText(sb.toString());
        // setTextSize(float) treats the value as scaled pixels, so the 12.5 size follows the
        // user's system font scale.
        tv.setTextSize(12.5f);
        tv.setTextColor(Color.parseColor("#C7D8CE"));
        // Adds 6 pixels of extra space between lines with a multiplier of 1, which separates the
        // lines of multi-line notes.
        tv.setLineSpacing(6f, 1f);
        // Sets padding of 18 dp left and right and 14 dp top and bottom, each converted to whole
        // pixels by dp.
        tv.setPadding(dp(activity, 18), dp(activity, 14), dp(activity, 18), dp(activity, 14));
        // Makes the text selectable so the user can copy entries from the dialog.
        tv.setTextIsSelectable(true);
        // Wrapping the TextView in a ScrollView lets a list taller than the dialog be scrolled
        // instead of cut off.
        ScrollView sv = new ScrollView(activity);
        sv.addView(tv);

        // The positive button has a null listener, and an AlertDialog still dismisses itself when
        // that button is tapped. The title and button text are fixed strings and do not change
        // with the language argument.
        new AlertDialog.Builder(activity)
            .setTitle("小意 · 更新内容")
            .setView(sv)
            .setPositiveButton("知道了", null)
            .show();
    }

    /**
     * Converts dp to pixels by multiplying by the display density, and the cast truncates toward
     * zero. For example, at a density of 2.75, 18 gives 49.5 and becomes 49, and 14 gives 38.5 and
     * becomes 38.
     */
    private static int dp(Activity a, int v) {
        return (int) (v * a.getResources().getDisplayMetrics().density);
    }
}
