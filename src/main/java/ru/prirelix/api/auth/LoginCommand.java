/*
 * Signs in with a login and password and returns the user profile from result.profile. beforeRun
 * sends the login reduced to digits and the password as given, so both setters must be called
 * first. If the server sets result.is_new_pwd, the same response is switched to a password-change
 * state rather than being turned into a failure.
 */
package ru.prirelix.api.auth;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.R;
import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.ProfileResponse;

/**
 * Команда авторизации, возвращает результат {@link ru.prirelix.api.response.ProfileResponse ProfileResponse}
 */
public class LoginCommand extends APICommand<ProfileResponse> {
    private String mLogin;
    private String mPassword;

    public String getLogin() {
        return mLogin;
    }

    public void setLogin(String login) {
        this.mLogin = login;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        this.mPassword = password;
    }

    public LoginCommand(Context context) {
        super(context);
        this.networkExceptionIsEnabled = false;
        mCommandUrl = "/auth/login";
    }

    @Override
    protected void beforeRun() throws JSONException {
        mCommandParams = new JSONObject();
        mCommandParams.put("login", mLogin.replaceAll("\\D", ""));
        mCommandParams.put("password", mPassword);
    }

    @Override
    protected ProfileResponse handleJSON(JSONObject json) throws JSONException {
        JSONObject result = json.getJSONObject("result");
        // The success flag is not checked: the profile is parsed first, and a reply without
        // result.profile raises JSONException.
        ProfileResponse response = new ProfileResponse("ok", "",ProfileResponse.parseProfileFromJson(result.getJSONObject("profile")));
        // When is_new_pwd is set, the profile is marked as needing a new password, and code "ok"
        // is replaced by "_password_restore" with a prompt message. The caller therefore gets the
        // profile and the reason together.
        if (result.getBoolean("is_new_pwd")) {
            response.getProfile().setNeedPasswordChange(true);
            response.setCode("_password_restore");
            response.setErrorMessage(getErrorMessage(R.string.b_enter_new_password));
        }
        return response;
    }

}
