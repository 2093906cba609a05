/*
 * Holds the RobotContent parsed from a server reply, using a shared Gson instance with underscore
 * key naming.
 */
package ru.prirelix.api.market;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.response.Response;

public class RobotContentResponse extends Response {

    private RobotContent content;

    public RobotContentResponse() {
        super("ok", "No_error");
    }

    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    public static RobotContent robotContentFromJson(JSONObject json) throws JSONException {
        return GSON.fromJson(json.toString(), RobotContent.class);
    }

    /**
     * Named getRobotsContent while the setter is setContent. Both use the single content field,
     * which stays null until it is set.
     */
    public RobotContent getRobotsContent() {
        return content;
    }

    public void setContent(RobotContent content) {
        this.content = content;
    }
}
