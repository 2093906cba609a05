/*
 * Asks the list URL with an empty parameter object and builds an array of Phone objects from the
 * reply. Each entry in result.phones goes through PhoneResponse.phoneFromJson, and the array is
 * kept in the returned PhoneResponse.
 */
package ru.prirelix.api.phone;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.R;
import ru.prirelix.api.APICommand;
import ru.prirelix.api.domain.Phone;
import ru.prirelix.api.response.PhoneResponse;

public class PhoneReadCommand extends APICommand<PhoneResponse> {

	
	public PhoneReadCommand(Activity activity) {
		super(activity);
		
		networkExceptionIsEnabled = false;
		
		mCommandUrl = "/auth/phone/list";		
	}

	@Override
	protected void beforeRun() throws JSONException {
        mCommandParams = new JSONObject();		
	}

	@Override
	protected PhoneResponse handleJSON(JSONObject json) throws JSONException {

		PhoneResponse resp;
        // Unlike the other phone commands, a missing "success" key leads to the "unknown" branch
        // rather than a JSONException.
        if (json.has("success") && json.getBoolean("success")) {
        	JSONObject response = json.getJSONObject("result");
        	JSONArray phones = response.getJSONArray("phones");
            int phones_count = phones.length();
            // The array keeps the server's order and length, so a reply with three phones gives
            // list[0..2], and an empty "phones" array gives a zero-length list rather than null.
            Phone[] list = new Phone[phones_count];
            for (int i = 0; i < phones_count; ++i) {
            	list[i] = PhoneResponse.phoneFromJson(phones.getJSONObject(i));
            }
        	resp = new PhoneResponse("ok", "", list); 
        	        
        } else {
        	resp = new PhoneResponse("unknown", getErrorMessage(R.string.crash_dialog_title), null);
        }
		
		return resp;
	}

	
}
