/*
 * Stand-in for the Flurry analytics agent (com.flurry.android.FlurryAgent), which no registry serves.
 * It sends nothing anywhere: sessions, events and user facts are only written to the Android log.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void setUseHttps(boolean useHttps) {
        Log.d(TAG, "setUseHttps: " + useHttps);
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "onStartSession: " + apiKey);
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "onEndSession");
    }

    public static void logEvent(String eventId) {
        Log.d(TAG, "logEvent: " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.d(TAG, "logEvent: " + eventId + " " + parameters);
    }

    public static void setAge(int age) {
        Log.d(TAG, "setAge: " + age);
    }

    public static void setGender(byte gender) {
        Log.d(TAG, "setGender: " + gender);
    }

    public static void setUserId(String userId) {
        Log.d(TAG, "setUserId: " + userId);
    }
}
