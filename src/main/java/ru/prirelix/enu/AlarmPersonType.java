/*
 * Lists the choices of who should call for an alarm, each with a code and a Russian label, plus
 * static helpers that convert between constants, positions in declaration order and codes.
 */
package ru.prirelix.enu;

public enum AlarmPersonType implements IEnum {
    ONLY_GIRL("only_girl", "только девушки"),
    ONLY_BOY("only_boy", "только парни"),
    PRIORITY_GIRL("priority_girl", "предпочтительно девушки"),
    PRIORITY_BOY("priority_boy", "предпочтительно парни"),
    ONLY_ROBOT("only_robot", "робот Будя");

    private final String code;
    private final String label;

    private AlarmPersonType(String code, String label) {
        this.code = code;
        this.label = label;
    }

    public String toString() {
        return label;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String getLabel() {
        return label;
    }

    public static String[] getLabels() {
        String[] labels = new String[AlarmPersonType.values().length];
        int i = 0;
        for (AlarmPersonType alarmPersonType : AlarmPersonType.values())
            labels[i++] = alarmPersonType.getLabel();
        return labels;
    }

    /**
     * Positions follow declaration order, so 2 gives PRIORITY_GIRL; anything outside 0..4 gives
     * null.
     */
    public static AlarmPersonType getByIndex(int index) {
        AlarmPersonType[] alarmPersonTypeList = AlarmPersonType.values();
        return (index >= 0 && index < alarmPersonTypeList.length) ? alarmPersonTypeList[index] : null;
    }

    /**
     * Inverse of getByIndex: PRIORITY_GIRL gives 2, while null or a value with no match gives -1,
     * because equals on a constant is never true for null.
     */
    public static int getIndexByValue(AlarmPersonType alarmPersonType) {
        int i = 0;
        for (AlarmPersonType type : AlarmPersonType.values()) {
            if (type.equals(alarmPersonType)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * equals is called on the stored code, so a null argument simply matches nothing and the
     * method returns null without throwing.
     */
    public static AlarmPersonType getByCode(String code) {
        for (AlarmPersonType alarmPersonType : AlarmPersonType.values()) {
            if (alarmPersonType.getCode().equals(code)) {
                return alarmPersonType;
            }
        }
        return null;
    }
}
