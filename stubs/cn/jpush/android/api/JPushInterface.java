// Stand-in for JPush's client (not served as a Java/Android library here): it only logs what it is
// called with, under the tag JPushInterface.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {
    private static final String TAG = "JPushInterface";

    public static void setDebugMode(boolean debug) {
        Log.d(TAG, "setDebugMode " + debug);
    }

    public static void init(Context context) {
        // JPush's init starts its push service; this starts nothing.
        Log.d(TAG, "init " + context.getPackageName());
    }
}
