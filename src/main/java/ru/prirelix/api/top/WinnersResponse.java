/*
 * Wraps a WinnersContainer parsed from the winners reply, starting as an ok response with message
 * "No_error" and a null container until one is set.
 */
package ru.prirelix.api.top;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.response.Response;

public class WinnersResponse extends Response implements Serializable{
    private WinnersContainer winnersContainer;

    public WinnersResponse(){
        super("ok", "No_error");
    }

    public WinnersContainer fromJson(JSONObject json) throws JSONException {
        // The naming policy lets snake_case keys fill camelCase fields, while count and items
        // already match; a new Gson is built per call and its result is returned, not stored.
        Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        return GSON.fromJson(json.toString(), WinnersContainer.class);
    }

    public WinnersContainer getWinnersContainer() {
        return winnersContainer;
    }

    public void setWinnersContainer(WinnersContainer winnersContainer) {
        this.winnersContainer = winnersContainer;
    }
}
