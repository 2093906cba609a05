/*
 * Carries a single backup flag read from server JSON or set directly.
 */
package ru.prirelix.api.response;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeLiveResponse extends Response {

    private boolean backup;

    public SubscribeLiveResponse() {
        super("ok", "No_error");
    }

    public SubscribeLiveResponse(String _mCode, String _mErrorMessage) {
        super(_mCode, _mErrorMessage);
    }

    public boolean isBackup() {
        return backup;
    }

    public void setBackup(boolean backup) {
        this.backup = backup;
    }

    public void parseFromJson(JSONObject json) throws JSONException {
        // The flag stays false unless is_backup is present; a present value that is not a boolean
        // or a true/false string throws JSONException.
        if(json.has("is_backup")){
            backup = json.getBoolean("is_backup");
        }
    }
}
