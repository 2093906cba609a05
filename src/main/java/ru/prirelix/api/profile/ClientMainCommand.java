/*
 * Reports this device's display name to the main client URL and maps the reply's success flag to a
 * plain Response.
 */
package ru.prirelix.api.profile;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.R;
import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.Response;

public class ClientMainCommand extends APICommand<Response> {


	public ClientMainCommand(Context act) {
		super(act);
		
		mCommandUrl = "/client/main";		
	}

	@Override
	protected void beforeRun() throws JSONException {
        mCommandParams = new JSONObject();
        mCommandParams.put("device_name", getDeviceName());
	}

	/**
	 * The model is returned alone when it already starts with the manufacturer, so "Maker" with
	 * "Maker Z5" gives "Maker Z5", while "Maker" with "Z5" gives "Maker Z5" too; the check is
	 * case-sensitive.
	 */
	public static String getDeviceName() {
		 String manufacturer = Build.MANUFACTURER;
		 String model = Build.MODEL;
		 if (model.startsWith(manufacturer)) {
		   return model;
		 } else {
		   return manufacturer + " " + model;
		 }
		}	
	
	@Override
	protected Response handleJSON(JSONObject json) throws JSONException {		
		Response resp;
        if (json.getBoolean("success")) {
        	resp = new Response("ok", ""); 
        	        
        } else {
        	// The failure reply carries the message getErrorMessage builds from the
        	// crash_dialog_title resource.
        	resp = new Response("unknown", getErrorMessage(R.string.crash_dialog_title));
        }
		
		return resp;
	}

	
}
