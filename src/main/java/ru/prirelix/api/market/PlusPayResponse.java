/*
 * Carries the payment link returned by PlusPayCommand, and payLink stays null when the reply has
 * none.
 */
package ru.prirelix.api.market;

import ru.prirelix.api.response.Response;

public class PlusPayResponse extends Response {

    private String payLink;

    public PlusPayResponse() {
        super("ok", "No_error");
    }

    public String getPayLink() {
        return payLink;
    }

    public void setPayLink(String payLink) {
        this.payLink = payLink;
    }
}
