// Stand-in for the TapDB analytics SDK (not served as a Java/Android library here): it only logs
// what it is called with, under the tag TapDB.
package com.tapdb.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class TapDB {
    private static final String TAG = "TapDB";

    public static void init(Context context, String appId, String channel, String version) {
        Log.d(TAG, "init " + appId + " channel=" + channel + " version=" + version);
    }

    public static void setUser(String userId) {
        Log.d(TAG, "setUser " + userId);
    }

    public static void setName(String name) {
        Log.d(TAG, "setName " + name);
    }

    public static void setLevel(int level) {
        Log.d(TAG, "setLevel " + level);
    }

    public static void setServer(String server) {
        Log.d(TAG, "setServer " + server);
    }

    public static void onResume(Activity activity) {
        // TapDB times sessions from onResume and onStop; these only log, so nothing is recorded.
        Log.d(TAG, "onResume " + activity.getClass().getSimpleName());
    }

    public static void onStop(Activity activity) {
        Log.d(TAG, "onStop " + activity.getClass().getSimpleName());
    }
}
