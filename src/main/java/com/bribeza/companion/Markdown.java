/*
 * Converts a small Markdown subset into a styled Spannable. render() walks the text line by line,
 * toggling a code-block mode on lines that start with ``` and styling lines inside a block as
 * monospace with colours. It strips one to three leading # marks from header lines and hands other
 * lines to appendInline(), which handles **bold** and `code` spans in order of appearance.
 */
package com.bribeza.companion;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;

public final class Markdown {
    private Markdown() {}

    /**
     * The text is split with a limit of -1 so trailing empty lines are kept. Every kept line gets
     * a '\n' appended, so even "" renders as "\n". Fence lines are dropped, and an unclosed fence
     * styles everything after it as code.
     */
    public static CharSequence render(String text) {
        SpannableStringBuilder output = new SpannableStringBuilder();
        boolean inCode = false;
        String[] lines = text.split("\n", -1);
        for (String line : lines) {
            // Matching is done on the trimmed line, so indented fences count, and any language
            // name after the ``` is discarded together with the line.
            if (line.trim().startsWith("```")) {
                inCode = !inCode;
                continue;
            }
            int start = output.length();
            if (inCode) {
                output.append(line);
                int end = output.length();
                // Empty code lines get no spans, which avoids zero-length spans.
                if (end > start) {
                    output.setSpan(new TypefaceSpan("monospace"), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    output.setSpan(new BackgroundColorSpan(0x223DDC97), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    output.setSpan(new ForegroundColorSpan(0xFFB8F5D8), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else {
                // Any leading '#' marks the line bold, but only "# ", "## " and "### " are
                // stripped. So "#### x" stays "#### x", shown in bold.
                boolean header = line.startsWith("#");
                // The longest prefix is tested first. Otherwise "### " would lose only two
                // characters.
                if (line.startsWith("### ")) line = line.substring(4);
                else if (line.startsWith("## ")) line = line.substring(3);
                else if (line.startsWith("# ")) line = line.substring(2);
                appendInline(output, line, header);
            }
            output.append('\n');
        }
        return output;
    }

    /**
     * Each round finds the next "**" and the next backtick and handles whichever comes first. For
     * example, in "a `b` **c**" the code span at index 2 beats the bold marker at index 6.
     */
    private static void appendInline(SpannableStringBuilder output, String text, boolean header) {
        int index = 0;
        while (index < text.length()) {
            int boldAt = text.indexOf("**", index);
            int codeAt = text.indexOf('`', index);
            boolean useBold = boldAt >= 0 && (codeAt < 0 || boldAt < codeAt);
            int marker = useBold ? boldAt : codeAt;
            if (marker < 0) {
                int start = output.length();
                output.append(text.substring(index));
                if (header) output.setSpan(new StyleSpan(Typeface.BOLD), start, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                return;
            }
            if (marker > index) {
                int start = output.length();
                output.append(text.substring(index, marker));
                if (header) output.setSpan(new StyleSpan(Typeface.BOLD), start, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (useBold) {
                int close = text.indexOf("**", marker + 2);
                // An unmatched opener makes the rest of the line, marker included, plain text.
                // Even on a header line this remainder gets no bold span.
                if (close < 0) {
                    output.append(text.substring(marker));
                    return;
                }
                int start = output.length();
                // The text between the markers is not scanned again, so backticks inside bold
                // appear literally.
                output.append(text.substring(marker + 2, close));
                output.setSpan(new StyleSpan(Typeface.BOLD), start, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                index = close + 2;
            } else {
                int close = text.indexOf('`', marker + 1);
                if (close < 0) {
                    output.append(text.substring(marker));
                    return;
                }
                int start = output.length();
                output.append(text.substring(marker + 1, close));
                int end = output.length();
                // Code spans get monospace and colours but not the header's bold.
                output.setSpan(new TypefaceSpan("monospace"), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                output.setSpan(new ForegroundColorSpan(0xFF9DF7C4), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                output.setSpan(new BackgroundColorSpan(0x221E2936), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                index = close + 1;
            }
        }
    }
}
