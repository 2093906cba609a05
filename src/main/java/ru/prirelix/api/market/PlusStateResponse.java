/*
 * Wraps the PlusState parsed from a server reply. PlusStateCommand applies the static Gson-based
 * parser here to the reply's result object.
 */
package ru.prirelix.api.market;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.response.Response;

public class PlusStateResponse extends Response {

    private PlusState state;

    public PlusStateResponse() {
        super("ok", "No_error");
    }

    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    /**
     * Converts the org.json object back to text and lets Gson bind it. JSON keys with no matching
     * field are ignored, and missing ones keep Java defaults.
     */
    public static PlusState stateContentFromJson(JSONObject json) throws JSONException {
        return GSON.fromJson(json.toString(), PlusState.class);
    }

    public PlusState getState() {
        return state;
    }

    public void setState(PlusState state) {
        this.state = state;
    }
}
