/*
 * Selects which list of records to load; each constant holds the string sent for that list and a
 * string resource id for its title.
 */
package ru.prirelix.enu;

import ru.prirelix.R;

public enum RecordSelector implements IEnum {
    BEST("best", R.string.records_switcher_best),
    FAVORITES("favorite", R.string.records_switcher_favorites),
    MY("my", R.string.records_switcher_my),
    MY_REQUEST("my_request", R.string.records_switcher_my_request),
    CASTING("new", R.string.records_switcher_casting),
    NOT_PAID("notpaid", R.string.tabTalks),
    USER("user",R.string.records_user);
    private final String  label;
    private final int titleRes;

    private RecordSelector(String label, int titleRes) {
        this.label = label;
        this.titleRes = titleRes;

    }
    @Override
    public String toString() {
        return label;
    }
    @Override
    public String getLabel() {
        return label;
    }
    public int getTitleRes() {
        return titleRes;
    }
    /**
     * Returns the same string as getLabel and toString, for example "new" for CASTING, so the
     * three are interchangeable.
     */
    public String getValue() {return label;}
}
