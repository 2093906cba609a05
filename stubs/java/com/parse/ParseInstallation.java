/*
 * Stand-in for com.parse.ParseInstallation (Parse's old push API is served by no registry): this device's installation,
 * whose list fields (such as "channels") are kept in memory only. Saving sends nothing anywhere; it reports success
 * to the callback on the main thread.
 */
package com.parse;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParseInstallation {
    private static ParseInstallation current;

    private final Map<String, List<Object>> lists = new HashMap<String, List<Object>>();

    private ParseInstallation() {
    }

    public static synchronized ParseInstallation getCurrentInstallation() {
        if (current == null) {
            current = new ParseInstallation();
        }
        return current;
    }

    public synchronized void remove(String key) {
        lists.remove(key);
    }

    public synchronized void addAllUnique(String key, Collection<?> values) {
        List<Object> list = lists.get(key);
        if (list == null) {
            list = new ArrayList<Object>();
            lists.put(key, list);
        }
        for (Object value : values) {
            if (!list.contains(value)) {
                list.add(value);
            }
        }
    }

    synchronized void removeAll(String key, Collection<?> values) {
        List<Object> list = lists.get(key);
        if (list != null) {
            list.removeAll(values);
        }
    }

    /**
     * A key that was never set gives an empty list in this stub, unlike Parse's getList, which
     * returns null for it.
     */
    synchronized List<Object> getList(String key) {
        List<Object> list = lists.get(key);
        return list == null ? new ArrayList<Object>() : new ArrayList<Object>(list);
    }

    public void saveInBackground() {
        saveInBackground(null);
    }

    public void saveInBackground(final SaveCallback callback) {
        Parse.log(android.util.Log.DEBUG, "saveInBackground: channels " + getList("channels"));
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.done(null);
                }
            });
        }
    }
}
