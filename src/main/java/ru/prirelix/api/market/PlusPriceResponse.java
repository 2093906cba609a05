/*
 * Wraps the plus prices parsed from a server reply. PlusPricesCommand passes the reply's result
 * object to the static parser and stores what it returns through setPrice.
 */
package ru.prirelix.api.market;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.response.Response;

public class PlusPriceResponse extends Response {

    private PlusPrice price;

    public PlusPriceResponse() {
        super("ok", "No_error");
    }

    /**
     * Shared parser that maps camelCase field names to lower_case_with_underscores keys, so
     * multi-word fields read underscored JSON keys.
     */
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    public static PlusPrice priceContentFromJson(JSONObject json) throws JSONException {
        return GSON.fromJson(json.toString(), PlusPrice.class);
    }

    public PlusPrice getPrice() {
        return price;
    }

    public void setPrice(PlusPrice price) {
        this.price = price;
    }
}
