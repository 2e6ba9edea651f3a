package com.bribeza.companion;

public final class Lang {
    private Lang() {}

    /**
     * Index 1 returns the English text and 2 the Japanese text. Any other value, including 0 or a
     * negative number, returns the Chinese text.
     */
    public static String t(int languageIndex, String chinese, String english, String japanese) {
        if (languageIndex == 1) return english;
        if (languageIndex == 2) return japanese;
        return chinese;
    }
}
