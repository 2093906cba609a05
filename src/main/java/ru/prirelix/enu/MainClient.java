/*
 * Parses the main client flag from its string form, with UNDEFINED for anything other than "true"
 * or "false".
 */
package ru.prirelix.enu;

import ru.prirelix.util.StringUtils;

public enum MainClient implements IEnum {
    YES("true"),
    NO("false"),
    UNDEFINED("undefined");

    private final String label;

   private MainClient(String label) {
        this.label = label;
    }

    @Override
    public String getLabel() {
        return label;
    }

    /**
     * Returns UNDEFINED for empty input and for any unrecognised text, including "TRUE", because
     * matching is case-sensitive, so callers never get null.
     */
    public static MainClient getByLabel(String label) {
        if (!StringUtils.isEmpty(label)) {
            for (MainClient mainClient : MainClient.values()) {
                if (mainClient.getLabel().equals(label)) {
                    return mainClient;
                }
            }
            return UNDEFINED;
        }
        return UNDEFINED;
    }
}
