package com.bribeza.companion;

import java.util.regex.Pattern;

/**
 * 违禁词 / 擦边词屏蔽表。
 *
 * <p>匹配前会转小写并剥离空白、英文标点和常见中文标点，抵御「f u c k」式拆分；
 * 变形混淆（谐音等）无法穷举。</p>
 */
public final class SensitiveWords {

    private SensitiveWords() {}

    private static final String[] WORDS = {
            // 低俗 / 侮辱
            "78", "91", "13", "sb", "cs", "傻逼", "煞笔", "操你",
            // 色情擦边 / 游戏违规
            "色情", "约炮", "代练", "外挂", "私服"
    };

    /** 文本是否命中屏蔽词。null/空/仅标点 → 不命中。 */
    public static boolean hits(String text) {
        if (text == null) return false;
        // Whitespace, ASCII punctuation and the listed Chinese marks are stripped, so "s b" and
        // "s.b" both normalize to "sb".
        String norm = text.toLowerCase()
                .replaceAll("[\\s\\p{Punct}，。！？、·]", "");
        if (norm.length() == 0) return false;
        for (String w : WORDS) {
            // Latin letters and digits hit only as a whole run, so "sb" and "13" stand alone or
            // beside Chinese, and "lisbeth" or "2013" don't hit.
            if (w.matches("[a-z0-9]+") ? Pattern.compile("(?<![a-z0-9])" + w + "(?![a-z0-9])").matcher(norm).find()
                                       : norm.contains(w)) return true;
        }
        return false;
    }
}
