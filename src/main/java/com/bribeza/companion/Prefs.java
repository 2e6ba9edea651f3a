/*
 * Wraps one private SharedPreferences file that holds the companion app's settings: nickname,
 * tone, mood, model preset, context size, threads, temperature, avatars, theme, persona, AI name,
 * languages, GPU flag and a capped list of long-term memories. Getters read a key with a default,
 * and setters write with apply(), so writes are asynchronous and the class keeps no cached copy of
 * its own. The preset integer drives model selection: presetFile, presetUrl, presetBytes, isVision
 * and the mmproj helpers all branch on it. The constructor renumbers old preset values once,
 * before any getter can run.
 */
package com.bribeza.companion;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/** 共用設定：暱稱、語氣、設定值、一次性引導旗標。 */
public final class Prefs {

    public static final int PORT = 18081;

    /**
     * Every accessor shares this field; it is taken from the application context, so holding a
     * Prefs does not keep an Activity alive.
     */
    private final SharedPreferences sp;

    public Prefs(Context c) {
        sp = c.getApplicationContext()
                .getSharedPreferences("xiaoyi_prefs", Context.MODE_PRIVATE);

        // 一次性迁移旧档位编号：旧 1 → 2、旧 2 → 4，其它一律归 0。
        if (!sp.getBoolean("preset_v2", false)) {
            // The preset_v2 flag stops this block from running again; an unset preset key reads as
            // 0 and stays PRESET_TURBO.
            int old = sp.getInt("preset", 0);
            int migrated = 0;
            if (old == 1) migrated = PRESET_LIGHT;
            else if (old == 2) migrated = PRESET_QUALITY;
            // The new number and the flag go through one editor, so they are committed together
            // and a preset later chosen under the new numbering is never renumbered.
            sp.edit().putInt("preset", migrated)
                    .putBoolean("preset_v2", true).apply();
        }
    }
    /** 暱稱：未設置或含"null"等無效值一律返回空字符串 */
    public String nickname() {
        // The value comes back trimmed, so "  abc " yields "abc"; the words null and undefined are
        // rejected in any letter case, so "NULL" also gives "".
        String n = sp.getString("nickname", "");
        if (n == null) return "";
        n = n.trim();
        if (n.length() == 0) return "";
        String low = n.toLowerCase();
        if (low.equals("null") || low.equals("undefined")) return "";
        return n;
    }

    public void setNickname(String n) {
        // The value is stored trimmed, but the null/undefined filter runs only on read, so such a
        // value is saved and then hidden by nickname().
        sp.edit().putString("nickname", n == null ? "" : n.trim()).apply();
    }

    /** 語氣 */
    public int tone() {
        // There is no range check, so any int given to setTone comes back unchanged.
        return sp.getInt("tone", 0);
    }

    public void setTone(int tone) {
        sp.edit().putInt("tone", tone).apply();
    }

    /** 今日心情（初次为 -1=未选） */
    public int mood() {
        return sp.getInt("mood", -1);
    }

    public void setMood(int mood) {
        sp.edit().putInt("mood", mood).apply();
    }

    /**
     * 模型预设档位：
     *  0 = Qwen2.5-0.5B-Instruct ~491MB
     *  1 = Qwen3-0.6B            ~397MB
     *  2 = Qwen2.5-1.5B-Instruct ~1.12GB
     *  3 = Qwen3.5-0.8B          ~532MB
     *  4 = Qwen3-4B-Instruct-2507 Q4_K_M ~2.5GB
     * 旧 3 档升级时 1→2、2→4。
     */
    public static final int PRESET_TURBO = 0;
    /**
     * These numbers are persisted, so changing a constant's value would re-map presets that
     * devices have already saved.
     */
    public static final int PRESET_QWEN06 = 1;
    public static final int PRESET_LIGHT = 2;
    public static final int PRESET_QWEN08 = 3;
    public static final int PRESET_QUALITY = 4;
    /** 视觉档（SmolVLM-500M，~437MB，额外下载 projector） */
    public static final int PRESET_VISION = 5;
    /** 视觉档（Qwen2.5-VL-3B，~3.1GB） */
    public static final int PRESET_VISION3B = 6;

    /** 模型文件名 */
    public static final String TURBO_FILE = "qwen2.5-0.5b-instruct-q4_k_m.gguf";
    public static final String LIGHT_FILE = "qwen2.5-1.5b-instruct-q4_k_m.gguf";
    public static final String QUALITY_FILE = "Qwen3-4B-Instruct-2507-Q4_K_M.gguf";
    public static final String QWEN08_FILE = "Qwen3.5-0.8B-Q4_K_M.gguf";
    public static final String QWEN06_FILE = "Qwen3-0.6B-Q4_K_M.gguf";
    public static final String VISION_FILE = "smolvlm500-ms.gguf";
    public static final String VISION_MMPROJ = "mmproj-smolvlm500-ms.gguf";
    public static final String VISION3B_FILE = "qwen25vl3b-ms.gguf";
    public static final String VISION3B_MMPROJ = "mmproj-qwen25vl3b-ms.gguf";

    public int preset() {
        // This defaults to PRESET_TURBO when nothing was ever stored, and the constructor has
        // already converted old numbering by the time it runs.
        return sp.getInt("preset", PRESET_TURBO);
    }

    public void setPreset(int preset) {
        sp.edit().putInt("preset", preset).apply();
    }

    /** 当前预设对应的模型文件名 */
    public String presetFile() {
        // Any value outside 0..6 falls back to the turbo entry, as in presetUrl and presetBytes,
        // so a new preset needs a case in all three switches or it quietly gets turbo data.
        switch (preset()) {
            case PRESET_TURBO: return TURBO_FILE;
            case PRESET_LIGHT: return LIGHT_FILE;
            case PRESET_QUALITY: return QUALITY_FILE;
            case PRESET_QWEN08: return QWEN08_FILE;
            case PRESET_QWEN06: return QWEN06_FILE;
            case PRESET_VISION: return VISION_FILE;
            case PRESET_VISION3B: return VISION3B_FILE;
            default: return TURBO_FILE;
        }
    }

    /** 当前预设对应的下载地址（ModelScope repo?FilePath=） */
    public String presetUrl() {
        switch (preset()) {
            case PRESET_TURBO: return TURBO_URL;
            case PRESET_LIGHT: return LIGHT_URL;
            case PRESET_QUALITY: return QUALITY_URL;
            case PRESET_QWEN08: return QWEN08_URL;
            case PRESET_QWEN06: return QWEN06_URL;
            case PRESET_VISION: return VISION_URL;
            case PRESET_VISION3B: return VISION3B_URL;
            default: return TURBO_URL;
        }
    }

    private static final String TURBO_URL = "https://modelscope.cn/api/v1/models/Qwen/Qwen2.5-0.5B-Instruct-GGUF/repo?Revision=master&FilePath=qwen2.5-0.5b-instruct-q4_k_m.gguf";
    private static final String LIGHT_URL = "https://modelscope.cn/api/v1/models/Qwen/Qwen2.5-1.5B-Instruct-GGUF/repo?Revision=master&FilePath=qwen2.5-1.5b-instruct-q4_k_m.gguf";
    private static final String QUALITY_URL = "https://modelscope.cn/api/v1/models/unsloth/Qwen3-4B-Instruct-2507-GGUF/repo?Revision=master&FilePath=Qwen3-4B-Instruct-2507-Q4_K_M.gguf";
    private static final String QWEN08_URL = "https://modelscope.cn/api/v1/models/unsloth/Qwen3.5-0.8B-GGUF/repo?Revision=master&FilePath=Qwen3.5-0.8B-Q4_K_M.gguf";
    private static final String QWEN06_URL = "https://modelscope.cn/api/v1/models/unsloth/Qwen3-0.6B-GGUF/repo?Revision=master&FilePath=Qwen3-0.6B-Q4_K_M.gguf";
    /**
     * The remote vision file names differ from VISION_FILE and VISION_MMPROJ, so a download name
     * and its local name are not interchangeable.
     */
    private static final String VISION_REMOTE = "SmolVLM-500M-Instruct-Q8_0.gguf";
    private static final String VISION_MMPROJ_REMOTE = "mmproj-SmolVLM-500M-Instruct-Q8_0.gguf";
    private static final String VISION_URL = "https://modelscope.cn/api/v1/models/ggml-org/SmolVLM-500M-Instruct-GGUF/repo?Revision=master&FilePath=" + VISION_REMOTE;
    private static final String VISION_MMPROJ_URL = "https://modelscope.cn/api/v1/models/ggml-org/SmolVLM-500M-Instruct-GGUF/repo?Revision=master&FilePath=" + VISION_MMPROJ_REMOTE;
    private static final String VISION3B_URL = "https://modelscope.cn/api/v1/models/unsloth/Qwen2.5-VL-3B-Instruct-GGUF/repo?Revision=master&FilePath=Qwen2.5-VL-3B-Instruct-Q4_K_M.gguf";
    private static final String VISION3B_MMPROJ_URL = "https://modelscope.cn/api/v1/models/unsloth/Qwen2.5-VL-3B-Instruct-GGUF/repo?Revision=master&FilePath=mmproj-F16.gguf";

    /** 预估模型大小（字节） */
    public long presetBytes() {
        switch (preset()) {
            // Each figure covers only the main model file; the switch holds no separate size for
            // the mmproj file of a vision preset.
            case PRESET_TURBO: return 491_400_032L;
            case PRESET_LIGHT: return 1_117_320_768L;
            case PRESET_QUALITY: return 2_497_281_120L;
            case PRESET_QWEN08: return 532_500_000L;
            case PRESET_QWEN06: return 397_000_000L;
            case PRESET_VISION: return 437_000_000L;
            case PRESET_VISION3B: return 3_100_000_000L;
            default: return 491_400_032L;
        }
    }

    /** 当前预设是否视觉档 */
    public boolean isVision() {
        // Only presets 5 and 6 count as vision, and the mmproj helpers below do not check this
        // themselves.
        return preset() == PRESET_VISION || preset() == PRESET_VISION3B;
    }

    public String visionMmprojFile() {
        // Any preset other than PRESET_VISION3B, non-vision ones included, yields VISION_MMPROJ.
        return preset() == PRESET_VISION3B ? VISION3B_MMPROJ : VISION_MMPROJ;
    }

    public String visionMmprojUrl() {
        return preset() == PRESET_VISION3B ? VISION3B_MMPROJ_URL : VISION_MMPROJ_URL;
    }

    /** 上下文窗口（token），默认 2048，可在设置页调整。 */
    public int ctx() {
        // setCtx stores any int without bounds, so range checks belong to the caller.
        return sp.getInt("ctx", 2048);
    }

    public void setCtx(int ctx) {
        sp.edit().putInt("ctx", ctx).apply();
    }

    /** 线程数：默认自适应，可手动改 */
    public int threads() {
        int cpu = Runtime.getRuntime().availableProcessors();
        // Half the cores, clamped to 2..6: 8 cores give 4, 16 cores give 8 capped to 6, and 2
        // cores give 1 raised to 2. A stored value overrides this.
        int def = Math.max(2, Math.min(6, cpu / 2));
        return sp.getInt("threads", def);
    }

    /** 回复温度 */
    public float temperature() {
        // The 0.8 default holds until setTemperature is called; neither side clamps the value.
        return sp.getFloat("temperature", 0.8f);
    }

    public void setTemperature(float t) {
        sp.edit().putFloat("temperature", t).apply();
    }

    /** 已接受的免责声明版本 */
    public String agreementVersion() {
        return sp.getString("agreement_version", "");
    }

    public void setAgreementVersion(String v) {
        sp.edit().putString("agreement_version", v).apply();
    }

    /** 聊天背景（空 = 未设置） */
    public String background() {
        return sp.getString("background", "");
    }

    public void setBackground(String b) {
        // Null is saved as "", so background() never returns null after a set; unlike persona, the
        // value is not trimmed.
        sp.edit().putString("background", b == null ? "" : b).apply();
    }

    /** 自定义头像（空 = 未设置） */
    public String userAvatar() {
        return sp.getString("user_avatar", "");
    }

    public void setUserAvatar(String p) {
        sp.edit().putString("user_avatar", p == null ? "" : p).apply();
    }

    public String aiAvatar() {
        return sp.getString("ai_avatar", "");
    }

    public void setAiAvatar(String p) {
        sp.edit().putString("ai_avatar", p == null ? "" : p).apply();
    }

    /** 主题色，0xAARRGGBB */
    public int themeColorValue() {
        return sp.getInt("theme_color_value", 0xFF3DDC97);
    }

    public void setThemeColorValue(int c) {
        sp.edit().putInt("theme_color_value", c).apply();
    }

    /** 自定义人设（空串 = 不用自定义） */
    public String persona() {
        return sp.getString("persona", "");
    }

    public void setPersona(String p) {
        // Unlike the background and avatar setters, persona text is trimmed before it is stored.
        sp.edit().putString("persona", p == null ? "" : p.trim()).apply();
    }

    /** 全局自定义语气（空串 = 不用） */
    public String customTone() {
        return sp.getString("custom_tone", "");
    }

    public void setCustomTone(String t) {
        sp.edit().putString("custom_tone", t == null ? "" : t.trim()).apply();
    }

    /** AI 的昵称（默认"小意"）。空/命中敏感词回落"小意"。 */
    public String aiName() {
        String n = sp.getString("ai_name", "");
        // A blank or whitespace-only stored name returns the default 小意.
        if (n == null || n.trim().length() == 0) return "小意";
        // The check runs on the untrimmed stored string; a name that hits now matches is deleted,
        // so this getter can write and later calls go straight to the default.
        if (SensitiveWords.hits(n)) {
            sp.edit().remove("ai_name").apply();   // 清掉已存的敏感名
            return "小意";
        }
        return n.trim();
    }

    /** 设 AI 昵称。命中敏感词时拒绝（返 false）。 */
    public boolean setAiName(String n) {
        String t = n == null ? "" : n.trim();
        // A rejected name leaves the previous one in place; an empty string that passes is stored
        // and then read back by aiName() as the default.
        if (SensitiveWords.hits(t)) return false;
        sp.edit().putString("ai_name", t).apply();
        return true;
    }

    /** UI 语言 */
    public int uiLanguage() {
        return sp.getInt("ui_language", 0);
    }

    public void setUiLanguage(int v) {
        sp.edit().putInt("ui_language", v).apply();
    }

    /** 回复语言：0 中文 / 1 English / 2 日本語 */
    public int language() {
        return sp.getInt("language", 0);
    }

    public void setLanguage(int l) {
        sp.edit().putInt("language", l).apply();
    }

    /** 语言对应的模型回复指令 */
    public String languageRule() {
        // Values other than 1 and 2, out-of-range ones included, fall to the Chinese instruction.
        switch (language()) {
            case 1:
                return "Always answer in English, even if the user writes in Chinese.";
            case 2:
                return "常に日本語で答えてください。";
            default:
                return "请始终用中文回答，即使用户用英文或日文提问。";
        }
    }

    /** GPU 加速开关（默认关） */
    public boolean gpuEnabled() {
        return sp.getBoolean("gpu_enabled", false);
    }

    public void setGpuEnabled(boolean on) {
        sp.edit().putBoolean("gpu_enabled", on).apply();
    }

    /** 上次记录的版本 */
    public String lastVersion() {
        // This returns "" until setLastVersion is first called.
        return sp.getString("last_version", "");
    }

    public void setLastVersion(String v) {
        sp.edit().putString("last_version", v).apply();
    }

    /** ===== 长期记忆：关于用户的事 =====
     * 上限 20 条、单条 200 字。字面重复跳过；超限丢最旧(FIFO)。
     */
    private static final int MEM_MAX = 20;
    /**
     * Length is counted in Java chars, as String.length() measures it, not in visible characters.
     */
    private static final int MEM_LEN = 200;

    public List<String> memories() {
        List<String> out = new ArrayList<>();
        try {
            // A missing key reads as an empty array; a value that is not a JSON array throws
            // before the loop, and the catch returns an empty list.
            JSONArray a = new JSONArray(sp.getString("memories", "[]"));
            for (int i = 0; i < a.length(); i++) {
                String m = a.optString(i, "");
                // Empty entries are dropped, so the list returned can be shorter than the stored
                // array.
                if (m.length() > 0) out.add(m);
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /** 记住一条。空/重复直接忽略；超限丢最旧 */
    public void addMemory(String m) {
        if (m == null) return;
        m = m.trim();
        if (m.length() == 0) return;
        // Cut to 200 characters before the duplicate check, so it compares what is saved.
        if (m.length() > MEM_LEN) m = m.substring(0, MEM_LEN);
        // Each call reads a fresh list from preferences and later writes the whole array back.
        List<String> list = memories();
        // The match is exact and case-sensitive, compared after trimming and cutting.
        for (String ex : list) if (ex.equals(m)) return;   // 字面重复跳过
        // Appending and then dropping index 0 keeps the newest 20: with 20 stored, adding a 21st
        // removes the oldest.
        list.add(m);
        while (list.size() > MEM_MAX) list.remove(0);
        saveMemories(list);
    }

    public void clearMemories() {
        // This writes an empty array instead of removing the key; memories() reads both as empty.
        sp.edit().putString("memories", "[]").apply();
    }

    private void saveMemories(List<String> list) {
        // The array keeps the list order, so index 0 stays the oldest entry, the one addMemory
        // drops first.
        JSONArray a = new JSONArray();
        for (String m : list) a.put(m);
        sp.edit().putString("memories", a.toString()).apply();
    }
}
