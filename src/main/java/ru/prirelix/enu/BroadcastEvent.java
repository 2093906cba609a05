/*
 * Names the broadcast events, using each constant's own name as its string, so toString, getLabel
 * and getAction all return the same text.
 */
package ru.prirelix.enu;

public enum BroadcastEvent implements IEnum {
    LOGOUT("LOGOUT"),
    SHOW_TUTORIAL("SHOW_TUTORIAL"),
    DEBT_STATUS_CHANGED("DEBT_STATUS_CHANGED"),
    MY_REQUEST_NUMBER_CHANGED("MY_REQUEST_NUMBER_CHANGED"),
    USER_PROFILE_IS_FETCHED("USER_PROFILE_IS_FETCHED"),
    MAIN_CLIENT_CHANGED("MAIN_CLIENT_CHANGED"),
    BANNER_SHOWED("BANNER_SHOWED"),
    FILE_DOWNLOADED("FILE_DOWNLOADED");

    private final String label;

    private BroadcastEvent(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public String getLabel() {
        return label;
    }

    /**
     * Returns the label unchanged, so "LOGOUT" serves as both the label and the action string.
     */
    public String getAction() {
        return label;
    }
}
