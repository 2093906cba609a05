/*
 * Sends a phone number, reduced to digits, and gets back suggested phone numbers. Only the first
 * suggestion is kept on the GeoPhoneResponse. setPhone must be called before beforeRun, since a
 * null phone throws NullPointerException there.
 */
package ru.prirelix.api.auth;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.GeoPhoneResponse;

public class GeographyLocationPhoneCommand extends APICommand<GeoPhoneResponse> {
    private String phone;

    public void setPhone(String _phone) {
        phone = _phone;
    }

    public GeographyLocationPhoneCommand(Activity context) {
        super(context);
        this.networkExceptionIsEnabled = false;
        mCommandUrl = "/geography/location/phone";
    }

    protected void beforeRun() throws JSONException {
        mCommandParams = new JSONObject();
        mCommandParams.put("phone", phone.replaceAll("\\D", ""));
    }

    @Override
    protected GeoPhoneResponse handleJSON(JSONObject json) throws JSONException {
        GeoPhoneResponse response = new GeoPhoneResponse();
        // result is fetched before success is checked, so it must be present in both cases or
        // JSONException is raised.
        JSONObject result = json.getJSONObject("result");
        if (json.getBoolean("success")) {
            response = new GeoPhoneResponse("ok", "");
            JSONArray suggestions = result.getJSONArray("suggest");
            // With an empty suggest array the response is still "ok" but has no suggested phone.
            // Entries after the first are never read.
            if (suggestions.length() > 0){
                response.setSuggestPhone(suggestions.getJSONObject(0).getString("phone"));
            }
        } else {
            response = new GeoPhoneResponse("wrong_params", "");
        }

        return response;
    }
}
