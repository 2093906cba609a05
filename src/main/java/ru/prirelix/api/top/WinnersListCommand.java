/*
 * Requests the winners for a period with paging by offset and limit, defaulting to 0 and 50, and
 * stores the Gson-mapped WinnersContainer from the "result" object on a WinnersResponse.
 */
package ru.prirelix.api.top;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;

public class WinnersListCommand extends APICommand<WinnersResponse>{
    private String period;
    private int offset = 0;
    private int limit = 50;


    public WinnersListCommand(Context context) {
        super(context);
        mCommandUrl = "/top/winners";
    }

    @Override
    protected void beforeRun() throws JSONException {
        mCommandParams = new JSONObject();
        mCommandParams.put("offset",offset);
        mCommandParams.put("limit", limit);
        // Built from the fields at run time, so setPeriod, setOffset and setLimit must come first;
        // a null period omits the key.
        mCommandParams.put("period",period);
    }

    @Override
    protected WinnersResponse handleJSON(JSONObject json) throws JSONException {
        WinnersResponse lResponse = new WinnersResponse();
        // A false success flag returns the response with a null container, so getWinnersContainer
        // needs a null check.
        if (json.getBoolean("success")) {
            JSONObject res = json.getJSONObject("result");
            lResponse.setWinnersContainer(lResponse.fromJson(res));
        }
        return lResponse;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setPeriod(String period) {
        this.period = period;
    }
}
