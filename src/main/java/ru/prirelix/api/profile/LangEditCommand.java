/*
 * Adds or removes one language for the user, picked by alias, and maps the reply's success flag to
 * a plain Response.
 */
package ru.prirelix.api.profile;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.R;
import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.Response;

public class LangEditCommand extends APICommand<Response> {

	

	/**
	 * The mode is fixed at construction: true targets the add URL, false the delete URL.
	 */
	public LangEditCommand(Context act, boolean mode) {
		super(act);
		mCommandUrl =  mode ? "/langs/user/add": "/langs/user/delete";
	}

	
	@Override
	protected void beforeRun() throws JSONException {
        mCommandParams = new JSONObject();			
		// setAlias must be called first; a null alias is dropped by put, so the request goes
		// without "alias".
		mCommandParams.put("alias", alias);	
	}
	
	private String alias;
	public void setAlias(String alias) {
		this.alias = alias;
	}

		
	@Override
	protected Response handleJSON(JSONObject json) throws JSONException {
		
		Response resp;
        if (json.getBoolean("success")) {
        	resp = new Response("ok", ""); 
        	        
        } else {
        	resp = new Response("unknown", getErrorMessage(R.string.crash_dialog_title));
        }
		
		return resp;
	}

	
}
