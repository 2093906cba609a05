/*
 * Lists the ways records can be sorted, each with a code string and a Russian display label, plus
 * static helpers that convert between constants and positions in declaration order. Unlike the
 * other enums here it does not implement IEnum and has no lookup by code.
 */
package ru.prirelix.enu;

public enum RecordSortOrder {
    AVERAGE("average", "По оценке"),
    PLAYS("plays", "По прослушиваниям"),
    COMMENTS("comments", "По комментариям"),
    DATE("public_date", "По дате публикации");

    private final String code;
    private final String label;

    private RecordSortOrder(String code, String label) {
        this.code = code;
        this.label = label;
    }

    public String toString() {
        return label;
    }

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Produces labels in the same order getByIndex reads positions, so a selection at position 1
     * maps back to PLAYS.
     */
    public static String[] getLabels() {
        String[] labels = new String[RecordSortOrder.values().length];
        int i = 0;
        for (RecordSortOrder order : RecordSortOrder.values())
            labels[i++] = order.getLabel();
        return labels;
    }

    /**
     * Gives null for any index outside 0..3 rather than throwing.
     */
    public static RecordSortOrder getByIndex(int index) {
        RecordSortOrder[] orders = RecordSortOrder.values();
        return (index >= 0 && index < orders.length) ? orders[index] : null;
    }

    /**
     * DATE gives 3; a null argument matches nothing and gives -1.
     */
    public static int getIndexByValue(RecordSortOrder order) {
        int i = 0;
        for (RecordSortOrder o : RecordSortOrder.values()) {
            if (o.equals(order)) {
                return i;
            }
            i++;
        }
        return -1;
    }
}
