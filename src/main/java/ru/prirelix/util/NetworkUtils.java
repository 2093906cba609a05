/*
 * Answers questions about the active connection: whether it is up, whether it is Wi-Fi, whether it
 * is fast, and what its type is. Each call asks ConnectivityManager for the active NetworkInfo
 * again through getActiveInfo. No active network, or one that is not connected, gives false or an
 * empty string.
 */
package ru.prirelix.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * State of the active network connection.
 */
public class NetworkUtils {

    private static NetworkInfo getActiveInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and a missing active network both give null, and every
        // caller reads that as offline.
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    public static boolean isOnline(Context context) {
        NetworkInfo info = getActiveInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = getActiveInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Wi-Fi, Ethernet and mobile 3G or better count as fast; 2G mobile does not.
     */
    public static boolean isConnectedFast(Context context) {
        NetworkInfo info = getActiveInfo(context);
        if (info == null || !info.isConnected()) {
            return false;
        }
        // Any connected non-mobile type counts as fast here, not just Wi-Fi and Ethernet.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        // Only the five subtypes listed return false. Every other mobile subtype, unknown ones
        // included, falls to default and counts as fast; LTE, for example, returns true.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return false;
            default:
                return true;
        }
    }

    /**
     * @return the connection type, e.g. "wifi" or "mobile/LTE"; empty when offline
     */
    public static String getConnectionType(Context context) {
        NetworkInfo info = getActiveInfo(context);
        if (info == null || !info.isConnected()) {
            return "";
        }
        // Only the type name is lower-cased; the subtype name keeps its own case.
        String type = info.getTypeName() != null ? info.getTypeName().toLowerCase() : "";
        // An empty subtype name leaves the bare type name with no slash.
        if (StringUtils.isNotEmpty(info.getSubtypeName())) {
            type += "/" + info.getSubtypeName();
        }
        return type;
    }
}
