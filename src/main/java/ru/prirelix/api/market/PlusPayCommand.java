/*
 * Requests a payment link for a monthly plus subscription. The caller sets the payment method, and
 * the parameters are built with a fixed month period. The reply's result.pay_link is then copied
 * into a PlusPayResponse.
 */
package ru.prirelix.api.market;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;

public class PlusPayCommand extends APICommand<PlusPayResponse> {

    /**
     * Read only when the parameters are built, so setMethod must be called before that.
     */
    private String method;

    public PlusPayCommand(Context c) {
        super(c);

        mCommandUrl = "/market/plus/pay";
    }

    @Override
    protected void beforeRun() throws JSONException {
        mCommandParams = new JSONObject();
        mCommandParams.put("period", "month");
        mCommandParams.put("method", method);
    }

    @Override
    protected PlusPayResponse handleJSON(JSONObject json) throws JSONException {
        PlusPayResponse r = new PlusPayResponse();

        if (!json.getBoolean("success")) {
            r.setSuccess(false);
            return r;
        }

        if (json.has("result")) {
            JSONObject result = json.getJSONObject("result");

            if (result.has("pay_link")) {
                r.setPayLink(result.getString("pay_link"));
            }

            return r;
        }

        return r;
    }

    public void setMethod(String method) {
        this.method = method;
    }
}
