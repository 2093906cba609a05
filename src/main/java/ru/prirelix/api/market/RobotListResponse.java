/*
 * Collects robots parsed from a reply. It owns the shared Gson parser that both robot commands use
 * to turn one JSON item into a Robot.
 */
package ru.prirelix.api.market;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.response.Response;

public class RobotListResponse extends Response {

    /**
     * Starts as an empty list so commands can add to it directly. setRobots replaces it and may
     * set null.
     */
    private List<Robot> robots = new ArrayList<Robot>();

    public RobotListResponse() {
        super("ok", "No_error");
    }

    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    public static Robot robotFromJson(JSONObject json) throws JSONException {
        return GSON.fromJson(json.toString(), Robot.class);
    }

    public List<Robot> getRobots() {
        return robots;
    }

    public void setRobots(List<Robot> robots) {
        this.robots = robots;
    }
}
