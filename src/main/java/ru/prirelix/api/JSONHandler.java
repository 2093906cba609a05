/*
 * Turns an HTTP response into a JSONObject for PrirelixAPI. Statuses other than 200 and 403 give
 * an empty object. A body starting with "[" is wrapped under the key "array". A body that does not
 * parse gives null, which the PrirelixAPI callers replace with a fallback error reply.
 */
package ru.prirelix.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHandler implements ResponseHandler<JSONObject> {

    @Override
    public JSONObject handleResponse(HttpResponse response) throws IOException {

        // на любой код, кроме 200 и 403, возвращаем пустой JSON
        if (response.getStatusLine().getStatusCode() != 200
                && response.getStatusLine().getStatusCode() != 403) {
            // An empty object has no "success" key, so APICommand.parseErrors reports no errors
            // for it.
            return new JSONObject();
        }

        String charset = "UTF-8";

        // получаем поток от сервера
        InputStream inputStream = response.getEntity().getContent();
        // Reads in 100-char chunks until read returns -1; a read of 0 just loops again.
        char[] buffer = new char[100];
        int read;
        StringBuilder out = new StringBuilder();
        Reader in = new InputStreamReader(inputStream, charset);
        // читаем поток в строку
        do {
            read = in.read(buffer, 0, buffer.length);
            if (read > 0) {
                out.append(buffer, 0, read);
            }
        } while (read >= 0);

        // берем исходную строку и парсем в json, при ошибке разбора возвращаем null
        JSONObject jsonObject = null;

        String json = out.toString();

        try {
            if(json.startsWith("[")) {
                jsonObject = new JSONObject();
                // Example: the body [1,2] becomes {"array":[1,2]}.
                jsonObject.put("array", new JSONArray(json));
            } else {
                jsonObject = new JSONObject(json);
            }
        } catch (JSONException e) {

        }
        return (jsonObject);
    }


}
