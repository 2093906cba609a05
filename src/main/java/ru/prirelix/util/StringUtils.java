/*
 * Static text helpers: an empty-string test, a string with a coloured trailing number, a count
 * with one of three word forms chosen by its last digits, and a seconds-to-minutes formatter.
 */
package ru.prirelix.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import java.text.MessageFormat;

public class StringUtils {

    public static boolean isEmpty(final String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(final String str) {
        return !isEmpty(str);
    }

    public static Spannable createSpannableString(final String origin, final int number,
                                                  final int color) {
        // Example: origin "Alarms" and number 12 give "Alarms   12"; start is 6 + 3 = 9 and end is
        // 9 + 2 = 11, so only "12" is coloured. A minus sign counts toward the length, so it is
        // coloured too.
        final Spannable string = new SpannableString(origin + "   " + number);
        final int start = origin.length() + "   ".length();
        final int end = start + Integer.toString(number).length();
        string.setSpan(new ForegroundColorSpan(color), start, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return string;
    }

    public static String getPluralString(final int number, final String one,
                                         final String few, final String many) {
        String result = number + " ";
        // Index 0 picks one, 1 picks few, 2 picks many; plurals never returns anything else.
        switch (plurals(number)) {
            case 0:
                result += one;
                break;
            case 1:
                result += few;
                break;
            case 2:
                result += many;
                break;
        }
        return result;
    }

    private static int plurals(final int n) {
        final int mod10 = Math.abs(n) % 10;
        final int mod100 = Math.abs(n) % 100;
        // Examples: 1 and 21 give 0, 2 to 4 and 23 give 1, 5, 11 to 14 and 111 give 2. Zero is
        // matched first and gives 0, so it takes the one form.
        return (n == 0) ? 0 : (mod100 > 10 && mod100 < 20) ? 2 : (mod10 > 1 && mod10 < 5) ? 1
                : (mod10 == 1) ? 0 : 2;
    }

    public static String formatDuration(int duration) {
        // Example: 125 seconds gives minutes 2 and secs 5, formatted as "2:05"; seconds are always
        // padded to two digits, while minutes use the locale's number format.
        final int minutes = duration / 60;
        final int secs = duration - minutes * 60;
        return MessageFormat.format("{0}:{1,number,00}", minutes, secs);
    }
}
