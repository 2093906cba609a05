/*
 * Wraps a top-position object decoded from server JSON with Gson.
 */
package ru.prirelix.api.response;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.domain.TopPosition;

/**
 * Ответ с позицией в топе
 */
public class TopPositionResponse extends Response implements Serializable {
    private TopPosition topPosition;

    public TopPositionResponse() {
        this("ok", "No_error");
    }

    public TopPositionResponse(String _mCode, String _mErrorMessage) {
        super(_mCode, _mErrorMessage);
    }

    public void parseFromJson(JSONObject json) throws JSONException {
        // Converts the whole object to text and lets Gson bind it, mapping underscore keys such as
        // some_key to camel-case fields such as someKey; a new Gson is built per call and
        // getTopPosition returns null until this runs.
        Gson GSON = new GsonBuilder().setFieldNamingPolicy(
                FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

        topPosition = GSON.fromJson(json.toString(), TopPosition.class);
    }

    public TopPosition getTopPosition() {
        return topPosition;
    }

}
