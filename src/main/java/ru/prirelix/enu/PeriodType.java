/*
 * Pairs each time unit with a short label and a longer label, and toString returns the longer one.
 */
package ru.prirelix.enu;

public enum PeriodType {
    SECOND("c", "сек"),
    MINUTE("мин", "мин"),
    HOUR("ч", "hour"),
    DAY("д", "day"),
    MONTH("м", "month"),
    YEAR("г", "year");

    private final String shortLabel;
    private final String label;

    private PeriodType(String shortLabel, String label) {
        this.shortLabel = shortLabel;
        this.label = label;
    }

    public String toString() {
        return label;
    }

    /**
     * Use this for compact displays; toString and getLabel both return the longer label.
     */
    public String getShortLabel() {
        return shortLabel;
    }

    public String getLabel() {
        return label;
    }

}
