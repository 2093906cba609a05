package ru.prirelix.enu;

/**
 * Level of a message sent to the server log; the label is sent as "level".
 */
public enum LogLevel implements IEnum {
    INFO("info"),
    ERROR("error");

    private final String label;

    private LogLevel(String label) {
        this.label = label;
    }

    @Override
    public String getLabel() {
        return label;
    }

}
