/*
 * Signs in through the /a/auth endpoint by phone, by numeric id, or by both, and returns the
 * profile from the reply in an "ok" ProfileResponse. Either setter may be skipped, and beforeRun
 * then leaves that key out of the parameters.
 */
package ru.prirelix.api.auth;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.ProfileResponse;
import ru.prirelix.util.StringUtils;

public class DeveloperAuthCommand extends APICommand<ProfileResponse> {
    private String phone;
    private int id;

    public DeveloperAuthCommand(Activity context) {
        super(context);
        mCommandUrl = "/a/auth";
    }

    protected void beforeRun() throws JSONException {
        mCommandParams = new JSONObject();
        // An empty or unset phone is omitted; otherwise only its digits are sent.
        if (StringUtils.isNotEmpty(this.phone)) {
            mCommandParams.put("phone", this.phone.replaceAll("\\D", ""));
        }
        // id defaults to 0, so an unset, zero or negative id is not sent.
        if (id > 0) {
            mCommandParams.put("id", id);
        }
    }

    @Override
    protected ProfileResponse handleJSON(JSONObject json) throws JSONException {
        // The success flag is not checked, and a reply without result.profile raises
        // JSONException.
        JSONObject result = json.getJSONObject("result");
        return new ProfileResponse("ok", "", ProfileResponse.parseProfileFromJson(result.getJSONObject("profile")));
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPhone(String login) {
        this.phone = login;
    }
}
