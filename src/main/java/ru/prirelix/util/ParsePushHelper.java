/*
 * Keeps this device's Parse push subscription in step with a locally stored token.
 * checkPushRegistration does nothing when a token is already saved, when the device is offline or
 * when the user is not logged in. Otherwise it saves a new random UUID token and subscribes to the
 * "all" channel and to "own" plus that token. The save callback then either clears the token, so a
 * later check retries, or passes it to BackgroundService to register with the app's server.
 */
package ru.prirelix.util;

import android.content.Context;

import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.PushService;
import com.parse.SaveCallback;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import ru.prirelix.api.PrirelixAPI;
import ru.prirelix.srv.BackgroundService;

/**
 * ParsePushHelper is using for all working with Parse subscriptions.
 */
public class ParsePushHelper {
    
    
    /**
     * Checking for Parse registration and registering if not.
     */
    public static void checkPushRegistration(Context context) {
        final Preferences prefs = new Preferences(context);
        String token = prefs.getPushToken();

        if (StringUtils.isEmpty(token)) {

            if (!NetworkUtils.isOnline(context)) {
                LogUtils.d(ParsePushHelper.class.getName(), "checkPushRegistration: not online, so skip it");
                return;
            }

            // if user is not logged in, don't subscribe to any channel
            PrirelixAPI api = PrirelixAPI.getInstance(context);
            boolean isLoggedIn = api.isLoggedIn();
            if (!isLoggedIn) {
                LogUtils.d(ParsePushHelper.class.getName(), "checkPushRegistration: user is not logged in, so skip it");
                return;
            }
            
            // generating push token
            token = UUID.randomUUID().toString();
            // The token is saved before subscribing, so a check that runs while the save is in
            // flight sees a token and skips; on failure the callback clears it again.
            prefs.setPushToken(token); // saving token to preferences

            // subscribe to parse channel
            ParsePushHelper.subscribeToParseChannel(context, token);
        }
    }
    
    /**
     * Cancel subscription of push tokens
     */
    public static void unSubscribeFromParseChannel() {
        LogUtils.d(ParsePushHelper.class.getName(), "unSubscribeFromParseChannel");
        // Drops the whole channels list, including "all", and saves in the background with no
        // callback; the stored token is left as it is.
        ParseInstallation.getCurrentInstallation().remove("channels");
        ParseInstallation.getCurrentInstallation().saveInBackground();
    }
    
    /**
     * Subscribe to Parse channel
     * @param token Current token
     */
	private static void subscribeToParseChannel(final Context context, final String token) {
        LogUtils.d(ParsePushHelper.class.getName(), "subscribeToParseChannel: " + token);
	    // A token "abc" gives the private channel "ownabc".
	    final String channelId = "own" + token;
	    
		// Channels already subscribed through PushService are unsubscribed before the new list is
		// set.
		Collection<String> subscriptions = PushService.getSubscriptions(context);
		for (String sub : subscriptions) {
		    LogUtils.d(ParsePushHelper.class.getName(), "already subscribed to: " + sub + ", un-subscribeToParseChannel from it");
            PushService.unsubscribe(context, sub);
		}
	    
        final List<String> channels = Arrays.asList("all", channelId);
        
        
        // Removing the key before addAllUnique replaces the stored list instead of merging it with
        // old channels.
        ParseInstallation.getCurrentInstallation().remove("channels");
        ParseInstallation.getCurrentInstallation().addAllUnique("channels", channels);
        ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    LogUtils.e(ParsePushHelper.class.getName(), "Parse subscription error: " + e + ". Delete push token from preferences.");
                    // Clearing the token makes the next checkPushRegistration generate a new one
                    // and try again.
                    new Preferences(context).setPushToken(null); // delete token

                } else {
                    LogUtils.d(ParsePushHelper.class.getName(), "Parse subscribed successfully to: " + channels);

                    // registering the push token on own server
                    BackgroundService.registerPushTokenOnPrirelix(context, token);
                }
            }
        });
	}
}
