package ru.prirelix.api.voip;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.response.Response;

/**
 * Caller data for a live call: the phone id and hash sent as SIP headers.
 */
public class ZyngayaCallerResponse extends Response {

    private int phoneId;
    private String hash;

    public ZyngayaCallerResponse() {
        super("ok", "No_error");
    }

    public int getPhoneId() {
        return phoneId;
    }

    public String getHash() {
        return hash;
    }

    /**
     * Both keys are required; a reply without them fails to parse.
     */
    public void parseFromJson(JSONObject json) throws JSONException {
        phoneId = json.getInt("phone_id");
        hash = json.getString("hash");
    }
}
