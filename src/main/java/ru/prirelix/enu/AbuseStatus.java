/*
 * Defines the complaint states an item can be in, each pairing a code string with a Russian
 * display label, plus static helpers that convert between constants, list positions and codes.
 * getLabels and getByIndex both walk values() in declaration order, so a picker filled from
 * getLabels maps its selected position straight back to a constant, and reordering the constants
 * shifts every position.
 */
package ru.prirelix.enu;

public enum AbuseStatus implements IEnum {
    NONE("none", "Нет жалобы"),
    ABUSE("abuse", "Подана жалоба"),
    REJECTED_USER("rejected_user", "Жалоба отклонена пользователем"),
    WAIT("wait", "Жалоба рассматривается"),
    REJECTED("rejected", "Жалоба отклонена модератором"),
    COMPLETED("completed", "Жалоба подтверждена оператором");

    private final String code;
    private final String label;

    private AbuseStatus(String code, String label) {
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
        String[] labels = new String[AbuseStatus.values().length];
        int i = 0;
        for (AbuseStatus abuseStatus : AbuseStatus.values())
            labels[i++] = abuseStatus.getLabel();
        return labels;
    }

    /**
     * Out-of-range input such as -1 or 6 returns null instead of throwing, so callers must check
     * the result.
     */
    public static AbuseStatus getByIndex(int index) {
        AbuseStatus[] abuseStatusList = AbuseStatus.values();
        return (index >= 0 && index < abuseStatusList.length) ? abuseStatusList[index] : null;
    }

    public static int getIndexByValue(AbuseStatus abuseStatus) {
        int i = 0;
        for (AbuseStatus status : AbuseStatus.values()) {
            if (status.equals(abuseStatus)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Matches against the code, not the Java constant name, so "rejected_user" gives
     * REJECTED_USER; null, empty or unknown input gives null.
     */
    public static AbuseStatus getByName(String name) {
        if (name == null || name.length() == 0) return null;
        for (AbuseStatus status : AbuseStatus.values()) {
            if (status.getCode().equals(name)) {
                return status;
            }
        }
        return null;
    }
}
