/*
 * Asks the server for the caller's location and returns that country's phone prefix. No parameters
 * are sent, which is why beforeRun is empty.
 */
package ru.prirelix.api.auth;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.GeoIPResponse;

public class GeoIPCommand extends APICommand<GeoIPResponse> {
	
    public GeoIPCommand(Activity context) {
        super(context);
        this.networkExceptionIsEnabled = false;
        mCommandUrl = "/geography/location/geoip";
    }
    
	protected void beforeRun() throws JSONException {}
    
    @Override
    protected GeoIPResponse handleJSON(JSONObject json) throws JSONException {
    	GeoIPResponse response;
    	// result is read before success is tested, so a reply without it raises JSONException even
    	// when the request failed.
    	JSONObject result = json.getJSONObject("result");
    	if (json.getBoolean("success")) {
    		// The prefix is taken from result.country.phone_code and stored on the "ok" response.
    		// A failure yields "wrong_params" with no prefix.
    		String phoneCode = result.getJSONObject("country").getString("phone_code");
    		response = new GeoIPResponse("ok", "");
    		response.setPrefixCode(phoneCode);
    	} else {
    		response = new GeoIPResponse("wrong_params", "");
    	}
        return response;
    }

}
