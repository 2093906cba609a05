/*
 * Holds the result strings reported for a banner, one for each outcome: shown, closed or action
 * done.
 */
package ru.prirelix.enu;

public enum BannerResultAction implements IEnum {
    SHOW("seen"),
    CLOSE("closed"),
    ACTION("action_done");

    private final String label;

    private BannerResultAction(String label) {
        this.label = label;
    }

    @Override
    public String getLabel() {
        return label;
    }

}
