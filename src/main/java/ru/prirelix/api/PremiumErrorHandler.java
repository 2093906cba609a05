/*
 * Scans a Response for the need_premium error code; on the first match it opens PlusSplashActivity
 * and returns true, otherwise it returns false with no side effect.
 */
package ru.prirelix.api;

import android.content.Context;
import android.content.Intent;

import ru.prirelix.api.response.Response;
import ru.prirelix.ui.plus.PlusSplashActivity;

public class PremiumErrorHandler {
    private Context ctx;

    public PremiumErrorHandler(Context context) {
        ctx = context;
    }

    public boolean handleError(Response result) {
        boolean needPremium = false;
        for(APIError e : result.getErrors()){
            if("need_premium".equals(e.getCode())) {
                needPremium = true;
                startBuyPremiumActivity();
                // Stopping at the first match opens the activity at most once per call.
                break;
            }
        }
        return needPremium;
    }

    private void startBuyPremiumActivity() {
        Intent i = new Intent(ctx, PlusSplashActivity.class);
        ctx.startActivity(i);
    }
}
