/*
 * Holds the plus subscription price for each of three payment channels, each as a PlusItemPrice.
 */
package ru.prirelix.api.market;

import java.io.Serializable;

public class PlusPrice implements Serializable {

    /**
     * Filled by Gson in PlusPriceResponse from the JSON keys card, sms and inapp. A missing key
     * leaves its field null, so each getter may return null.
     */
    private PlusItemPrice card;
    private PlusItemPrice sms;
    private PlusItemPrice inapp;

    public PlusItemPrice getCard() {
        return card;
    }

    public void setCard(PlusItemPrice card) {
        this.card = card;
    }

    public PlusItemPrice getSms() {
        return sms;
    }

    public void setSms(PlusItemPrice sms) {
        this.sms = sms;
    }

    public PlusItemPrice getInapp() {
        return inapp;
    }

    public void setInapp(PlusItemPrice inapp) {
        this.inapp = inapp;
    }

    @Override
    public String toString() {
        return "PlusPrice{" +
                "card=" + card +
                ", sms=" + sms +
                ", inapp=" + inapp +
                '}';
    }
}
