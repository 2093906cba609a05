/*
 * Asks the server to pay for a robot for a chosen period. The reply only tells success or failure,
 * which is mapped onto a plain Response.
 */
package ru.prirelix.api.market;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.Response;

public class RobotBuyCommand extends APICommand<Response> {

    private int robotId;
    private String period;
    private boolean sale;

    public RobotBuyCommand(Context c) {
        super(c);

        mCommandUrl = "/market/robots/pay";
    }

    @Override
    protected void beforeRun() throws JSONException {
        mCommandParams = new JSONObject();
        mCommandParams.put("robot_id", robotId);
        mCommandParams.put("period", period);

        // is_sale is sent only as true. When sale is false the key is left out rather than sent as
        // false.
        if (sale) {
            mCommandParams.put("is_sale", sale);
        }
    }

    @Override
    protected Response handleJSON(JSONObject json) throws JSONException {
        Response r = new Response("ok", "");

        if (!json.getBoolean("success")) {
            r.setSuccess(false);
            return r;
        }

        return r;
    }

    public void setRobotId(int robotId) {
        this.robotId = robotId;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public void setSale(boolean sale) {
        this.sale = sale;
    }
}
