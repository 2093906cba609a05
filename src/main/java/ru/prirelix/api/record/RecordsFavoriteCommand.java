/*
 * Adds a record to favorites or removes it, sending an id and an action string to the records
 * favorite endpoint. The constructor sets the action to ACTION_ADD; setAction accepts any string,
 * and ACTION_ADD and ACTION_DELETE are the provided values.
 */
package ru.prirelix.api.record;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.Response;

public class RecordsFavoriteCommand extends APICommand<Response>{
	private int _id = 0;
	private String _action = "";
	public static String ACTION_ADD = "add"; 
	public static String ACTION_DELETE = "delete"; 
	
	public RecordsFavoriteCommand(Activity activity) {
		super(activity);
		mCommandUrl = "/records/favorite";
		// These assignments repeat the field initializers, so a new instance holds id 0 and the
		// add action.
		_id = 0;
		_action = RecordsFavoriteCommand.ACTION_ADD;
	}

	@Override
	protected void beforeRun() throws JSONException {
        mCommandParams = new JSONObject();
        mCommandParams.put("id", _id);
        mCommandParams.put("action", _action);
    }

    @Override
    protected Response handleJSON(JSONObject json) throws JSONException {
    	Response rr = new Response();                    	

        boolean success = json.getBoolean("success");
        if (success) {
        	rr = new Response("ok", "No_error");
        }

        return rr;
    }

    public void setId (int id) {
    	_id = id;
    }

    /**
     * The string is sent to the server unchanged; nothing checks it against the two constants.
     */
    public void setAction(String action) {
    	_action = action;
    }
}
