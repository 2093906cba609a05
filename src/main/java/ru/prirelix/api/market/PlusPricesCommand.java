/*
 * Fetches the plus subscription prices with an empty parameter object. The reply's result is
 * turned into a PlusPrice and set on a PlusPriceResponse.
 */
package ru.prirelix.api.market;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;

public class PlusPricesCommand extends APICommand<PlusPriceResponse> {

    public PlusPricesCommand(Context c) {
        super(c);

        mCommandUrl = "/market/plus/prices";
    }

    @Override
    protected void beforeRun() throws JSONException {
        mCommandParams = new JSONObject();
    }

    @Override
    protected PlusPriceResponse handleJSON(JSONObject json) throws JSONException {
        PlusPriceResponse r = new PlusPriceResponse();

        if (json.getBoolean("success")) {
            if (json.has("result")) {
                r.setPrice(PlusPriceResponse.priceContentFromJson(json.getJSONObject("result")));
                return r;
            }
        } else {
            r.setSuccess(false);
            return r;
        }

        return r;
    }
}
