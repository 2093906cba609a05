/*
 * Posts a feedback text with the device name and an optional subject id to the support URL. The
 * reply's success flag is mapped onto a default Response.
 */
package ru.prirelix.api.profile;

import android.app.Activity;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.Response;

public class FeedbackCommand extends APICommand<Response> {

	public FeedbackCommand(Activity act) {
		super(act);
		
		mCommandUrl = "/support/feedback";
	}

	public String getText() {
		return mText;
	}
	public void setText(String text) {
		this.mText = text;
	}	
	/**
	 * Starts empty, so feedback sent without setText carries an empty text rather than none.
	 */
	private String mText = "";
	
	private int subjectId = 0;
	public void setSubjectId(int id){
		this.subjectId = id;
	}


	@Override
	protected void beforeRun() throws JSONException {

        mCommandParams = new JSONObject();        
        mCommandParams.put("text", mText);
        mCommandParams.put("device", getDeviceName());
		// The subject is sent only when positive; the default 0 or a negative id leaves it out.
		if(subjectId > 0)
			mCommandParams.put("subject", subjectId);
	}

	/**
	 * Same rule as ClientMainCommand.getDeviceName: the model alone when it starts with the
	 * manufacturer, otherwise both joined by a space.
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
		// Only a false "success" changes the default Response; a true one keeps it as built.
		Response resp = new Response();
        if (!json.getBoolean("success")) {        	       
        	resp.setSuccess(false);
        } 		
		return resp;
	}

	
}
