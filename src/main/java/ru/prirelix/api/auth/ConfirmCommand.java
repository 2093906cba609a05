/*
 * Checks a login together with a code. beforeRun sends the digit-only login and the code
 * unchanged, so setLogin and setCode must both be called first. handleJSON returns a
 * ProfileResponse whose profile is filled only when the server reports both success and
 * result.exists.
 */
package ru.prirelix.api.auth;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.R;
import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.ProfileResponse;

public class ConfirmCommand extends APICommand<ProfileResponse> {
    private String mLogin;
    private String mCode;

    public String getLogin() {
        return mLogin;
    }

    public void setLogin(String login) {
        this.mLogin = login;
    }

    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        this.mCode = code;
    }

    public ConfirmCommand(Activity context) {
        super(context);
        this.networkExceptionIsEnabled = false;
        mCommandUrl = "/auth/login/confirm";
    }

    protected void beforeRun() throws JSONException {
        mCommandParams = new JSONObject();
        mCommandParams.put("login", mLogin.replaceAll("\\D", ""));
        mCommandParams.put("code", mCode);
    }

    @Override
    protected ProfileResponse handleJSON(JSONObject json) throws JSONException {
        // The default answer is code "_need_register" with no profile, and it is kept when success
        // is true but exists is false. When exists is true, the same code and message are used,
        // only now with the parsed profile attached.
        ProfileResponse response = new ProfileResponse("_need_register", getErrorMessage(R.string.b_need_register), null);
        if (json.getBoolean("success")) {
            JSONObject result = json.getJSONObject("result");
            if (result.getBoolean("exists")) {
                response = new ProfileResponse("_need_register", getErrorMessage(R.string.b_need_register),
                        ProfileResponse.parseProfileFromJson(result.getJSONObject("profile")));
            }
        } else {
            // On failure the default response is returned with its success flag cleared and its
            // profile still null.
            response.setSuccess(false);
        }
        return response;
    }
}
