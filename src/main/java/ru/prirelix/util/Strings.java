package ru.prirelix.util;

/**
 * String helpers for Ln.
 */
public class Strings {

    private Strings() {
    }

    /**
     * @return the text of o, or an empty string for null
     */
    public static String toString(Object o) {
        return o == null ? "" : o.toString();
    }
}
