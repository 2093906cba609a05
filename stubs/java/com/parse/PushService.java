/*
 * Stand-in for the old com.parse.PushService API (setDefaultPushCallback/getSubscriptions/unsubscribe), which no
 * registry serves. Subscriptions are the current installation's "channels", kept in memory; nothing is sent anywhere.
 */
package com.parse;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class PushService {
    private PushService() {
    }

    public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
        Parse.log(android.util.Log.DEBUG, "setDefaultPushCallback: " + cls.getName());
    }

    public static Set<String> getSubscriptions(Context context) {
        Set<String> subscriptions = new HashSet<String>();
        for (Object channel : ParseInstallation.getCurrentInstallation().getList("channels")) {
            subscriptions.add((String) channel);
        }
        return subscriptions;
    }

    public static void unsubscribe(Context context, String channel) {
        ParseInstallation.getCurrentInstallation().removeAll("channels", Collections.singletonList(channel));
    }
}
