package com.bribeza.companion;

public final class Lang {
    private Lang() {}

    /**
     * Index 1 returns the Chinese text and 2 the English text. Any other value, including 0 or a
     * negative number, returns auto.
     */
    public static String t(int languageIndex, String auto, String chinese, String english) {
        if (languageIndex == 1) return chinese;
        if (languageIndex == 2) return english;
        return auto;
    }
}
