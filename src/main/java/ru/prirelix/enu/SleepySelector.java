package ru.prirelix.enu;

/**
 * Tabs of the sleepyheads list; the labels are the filters of /alert/sleepyheads.
 */
public enum SleepySelector implements IEnum {
    HOTTIME("hottime"),
    FREE("free"),
    MY("my");

    private final String label;

    private SleepySelector(String label) {
        this.label = label;
    }

    @Override
    public String getLabel() {
        return label;
    }

}
