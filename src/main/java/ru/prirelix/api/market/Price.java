package ru.prirelix.api.market;

import java.io.Serializable;

/**
 * Price of one period, bound by Gson: value is the price to pay, price the old one shown struck
 * through while isSale (key is_sale) is true.
 */
public class Price implements Serializable {

    private float value;
    private float price;
    private boolean isSale;

    /**
     * A period without a positive price is not offered.
     */
    public boolean isNotNull() {
        return value > 0;
    }

    public float getValue() {
        return value;
    }

    public float getPrice() {
        return price;
    }

    public boolean isSale() {
        return isSale;
    }
}
