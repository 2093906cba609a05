/*
 * Carries a FollowListContainer parsed from a reply's "result" object, starting as a response with
 * code "ok" and message "No_error".
 */
package ru.prirelix.api.social;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.response.Response;

public class FollowListResponse extends Response implements Serializable{
    private FollowListContainer followListContainer;

    public FollowListResponse() {
        super("ok", "No_error");
    }

    public FollowListContainer fromJson(JSONObject json) throws JSONException {
        // The naming policy maps snake_case JSON keys to camelCase fields, for example "user_id"
        // to userId; a new Gson is built on every call and its result is returned, not stored.
        Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        return GSON.fromJson(json.toString(), FollowListContainer.class);
    }

    public FollowListContainer getFollowListContainer() {
        return followListContainer;
    }

    public void setFollowListContainer(FollowListContainer followListContainer) {
        this.followListContainer = followListContainer;
    }
}
