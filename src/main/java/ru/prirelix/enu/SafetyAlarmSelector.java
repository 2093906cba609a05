/*
 * Enum of alarm delay options in minutes, with NO standing for zero. toString turns each nonzero
 * timeout into "через N мин" and NO into its label. getLabels collects those strings in
 * declaration order, so a position in that list equals the index used by getByIndex,
 * getIndexByValue and getIndexByTimeout.
 */
package ru.prirelix.enu;

public enum SafetyAlarmSelector implements IEnum {
    NO(0, "не установлен"),

    MIN_5(5, ""),
    MIN_10(10, ""),
    MIN_15(15, ""),
    MIN_20(20, ""),
    MIN_25(25, ""),
    MIN_30(30, "");

    private final int timeout;
    private final String label;

    SafetyAlarmSelector(final int timeout, final String label) {
        this.timeout = timeout;
        this.label = label;
    }

    @Override
    public String toString() {
        // Only NO has a non-empty label, so it needs the fallback: MIN_15 yields "через 15 мин",
        // while NO yields its own label.
        return timeout != 0 ? "через " + timeout + " мин" : label;
    }

    public int getTimeout() {
        return timeout;
    }

    @Override
    public String getLabel() {
        return label;
    }

    public static String[] getLabels() {
        final String[] labels = new String[SafetyAlarmSelector.values().length];
        int i = 0;
        for (final SafetyAlarmSelector item : SafetyAlarmSelector.values()) {
            labels[i++] = item.toString();
        }

        return labels;
    }

    // возвращает значение по индексу в списке.
    public static SafetyAlarmSelector getByIndex(int index) {
        final SafetyAlarmSelector[] values = SafetyAlarmSelector.values();

        // An index outside the list, such as -1 or 7, gives null instead of throwing.
        return index >= 0 && index < values.length ? values[index] : null;
    }

    // возвращает индекс в списке по значению объекта
    public static int getIndexByValue(final SafetyAlarmSelector item) {
        int i = 0;
        for (final SafetyAlarmSelector value : SafetyAlarmSelector.values()) {
            // A null item matches no constant and falls through to -1.
            if (value.equals(item)) {
                return i;
            }
            i++;
        }

        return -1;
    }

    // возвращает индекс в списке по произвольному значению таймаута
    public static int getIndexByTimeout(int timeout) {
        int i = 0;
        for (final SafetyAlarmSelector item : SafetyAlarmSelector.values()) {
            if (item.getTimeout() == timeout) {
                return i;
            }
            i++;
        }
        // A timeout that is not listed, such as 12, gives -1, while 0 gives 0, the position of NO.
        return -1;
    }
}
