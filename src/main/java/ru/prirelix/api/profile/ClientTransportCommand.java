/*
 * Sends the chosen transport name under the "robot" key and maps the reply's success flag to a
 * plain Response.
 */
package ru.prirelix.api.profile;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.R;
import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.Response;

public class ClientTransportCommand extends APICommand<Response> {

	public ClientTransportCommand(Context act) {
		super(act);
		
		mCommandUrl = "/client/transport";		
	}

	@Override
	protected void beforeRun() throws JSONException {
        mCommandParams = new JSONObject();
        // If setTransportName was never called the value is null, and the Android JSONObject.put
        // removes the key rather than storing it, so no "robot" goes out.
        mCommandParams.put("robot", transportName);
	}
	
	private String transportName;
	public void setTransportName(String transportName){
		this.transportName = transportName;
	}

	@Override
	protected Response handleJSON(JSONObject json) throws JSONException {
		
		Response resp;
        // A missing "success" key throws JSONException instead of giving the "unknown" response.
        if (json.getBoolean("success")) {
        	resp = new Response("ok", ""); 
        	        
        } else {
        	resp = new Response("unknown", getErrorMessage(R.string.crash_dialog_title));
        }
		
		return resp;
	}

	
}
