/*
 * Lists the time windows for a record ranking, each with a code string and a Russian display
 * label, plus static helpers that convert between constants and positions in declaration order.
 * getLabels and getByIndex share that order, so a picker position maps straight back to a
 * constant.
 */
package ru.prirelix.enu;

public enum RecordSortPeriod implements IEnum{
    DAY("day", "За день"),
    WEEK("week", "За неделю"),
    MONTH("month", "За месяц"),
    YEAR("year", "За год"),
    ALL("all", "За все время");

    private final String code;
    private final String label;

    private RecordSortPeriod(String code, String label) {
        this.code = code;
        this.label = label;
    }

    public String toString() {
        return label;
    }

    /**
     * Returns the code string such as "week", while toString and getLabel return the display
     * label.
     */
    public String getCode() {
        return code;
    }

    @Override
    public String getLabel() {
        return label;
    }

    public static String[] getLabels() {
        String[] labels = new String[RecordSortPeriod.values().length];
        int i = 0;
        for (RecordSortPeriod period : RecordSortPeriod.values())
            labels[i++] = period.getLabel();
        return labels;
    }

    /**
     * Position 4 gives ALL; anything outside 0..4 gives null.
     */
    public static RecordSortPeriod getByIndex(int index) {
        RecordSortPeriod[] periods = RecordSortPeriod.values();
        return (index >= 0 && index < periods.length) ? periods[index] : null;
    }

    /**
     * Inverse of getByIndex: WEEK gives 1, while null gives -1 because no constant equals null.
     */
    public static int getIndexByValue(RecordSortPeriod period) {
        int i = 0;
        for (RecordSortPeriod o : RecordSortPeriod.values()) {
            if (o.equals(period)) {
                return i;
            }
            i++;
        }
        return -1;
    }
}
