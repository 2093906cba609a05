/*
 * Lists the billing debt states by their string labels; toString returns that label, and
 * getByLabel converts a label back.
 */
package ru.prirelix.enu;

public enum BillingDebtStatus implements IEnum {
    NO("no"),
    TECH("tech"),
    SOFT("soft"),
    HARD("hard"),
    WAITING("waiting"),
    PAID("paid");

    private final String label;

   private BillingDebtStatus(String label) {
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
     * Unlike the lookups that fall back to a default, an unknown or null label returns null here,
     * since equals on the stored label is false for null.
     */
    public static BillingDebtStatus getByLabel(String label) {
        for (BillingDebtStatus billingDebtStatus : BillingDebtStatus.values()) {
            if (billingDebtStatus.getLabel().equals(label)) {
                return billingDebtStatus;
            }
        }
        return null;
    }
}
