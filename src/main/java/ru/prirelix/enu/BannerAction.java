/*
 * Maps banner action strings to constants and falls back to NONE when a string is empty or not
 * recognised.
 */
package ru.prirelix.enu;

import ru.prirelix.util.StringUtils;

public enum BannerAction implements IEnum {
    NONE("none"),
    URL("url"),
    ROBOT("robot"),
    ROBOT_MARKET("robotmarket"),
    ROBOT_BUY("robotbuy");

    private final String label;

    private BannerAction(String label) {
        this.label = label;
    }

    @Override
    public String getLabel() {
        return label;
    }

    /**
     * Both the empty branch and the no-match branch return NONE, so callers never get null;
     * matching is exact and case-sensitive, so "robotmarket" gives ROBOT_MARKET but "RobotMarket"
     * gives NONE.
     */
    public static BannerAction getByLabel(String label) {
        if (!StringUtils.isEmpty(label)) {
            for (BannerAction action : BannerAction.values()) {
                if (action.getLabel().equals(label)) {
                    return action;
                }
            }
            return NONE;
        }
        return NONE;
    }

}
