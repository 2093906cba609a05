/*
 * Password-restore variant that asks for the new password by phone call. It reuses
 * RestoreCommand's login field, URL and reply handling, and sends type "call" instead of "sms".
 */
package ru.prirelix.api.auth;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

public class RestoreCallCommand extends RestoreCommand {
    public RestoreCallCommand(Activity context) {
        super(context);
        this.networkExceptionIsEnabled = false;
        mCommandUrl = "/auth/password/restore";
    }

    protected void beforeRun() throws JSONException {
        mCommandParams = new JSONObject();
        mCommandParams.put("login", mLogin.replaceAll("\\D", ""));
        mCommandParams.put("type", "call");
    }
}
