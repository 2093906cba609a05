/*
 * Lists the payment states, each pairing a code string with a Russian display label. The static
 * helpers convert between constants, list positions and codes: getLabels and getByIndex share
 * declaration order, so a position chosen from the label list maps back to the same constant.
 * getByName reads a code back into a constant.
 */
package ru.prirelix.enu;

public enum PaymentStatusEnum implements IEnum {
    ABUSE("abuse", "Подана жалоба"),
    PAY_ERROR("pay_error", "Ошибка платежа"),
    WAIT("wait", "Ожидание ответа юзером на SMS"),
    PAID("paid", "Оплачено"),
    COMPLETED("completed", "Платёж признан оплаченным"),
    USER_PAY_UNABLE("user_pay_unable", "Услуга недоступна для абонента"),
    USER_PAY_LIMIT("user_pay_limit", "Лимит мин остатка"),
    USER_PAY_TIMEOUT("user_pay_timeout", "Таймаут подтверждения платежа"),
    USER_PAY_FUND("user_pay_fund", "Нет денег");

    private final String code;
    private final String label;

    private PaymentStatusEnum(String code, String label) {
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

    /**
     * Builds a fresh array on every call, in declaration order, so index 3 always holds the PAID
     * label as long as the constants stay in this order.
     */
    public static String[] getLabels() {
        String[] labels = new String[PaymentStatusEnum.values().length];
        int i = 0;
        for (PaymentStatusEnum paymentStatusEnum : PaymentStatusEnum.values())
            labels[i++] = paymentStatusEnum.getLabel();
        return labels;
    }

    /**
     * Returns null for any index outside 0..8 instead of throwing.
     */
    public static PaymentStatusEnum getByIndex(int index) {
        PaymentStatusEnum[] paymentStatusEnumList = PaymentStatusEnum.values();
        return (index >= 0 && index < paymentStatusEnumList.length) ? paymentStatusEnumList[index] : null;
    }

    /**
     * Gives the declaration position, for example PAID gives 3; a null argument gives -1.
     */
    public static int getIndexByValue(PaymentStatusEnum paymentStatusEnum) {
        int i = 0;
        for (PaymentStatusEnum paymentStatusEnumList : PaymentStatusEnum.values()) {
            if (paymentStatusEnumList.equals(paymentStatusEnum)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Compares codes rather than constant names, so "user_pay_fund" gives USER_PAY_FUND; null,
     * empty or unknown input gives null.
     */
    public static PaymentStatusEnum getByName(String name) {
        if (name == null || name.length() == 0) return null;
        for (PaymentStatusEnum pse : PaymentStatusEnum.values()) {
            if (pse.getCode().equals(name)) {
                return pse;
            }
        }
        return null;
    }
}
