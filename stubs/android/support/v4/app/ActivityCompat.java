// Stand-in for the Android support library's ActivityCompat (not served here): hands on to the
// Activity's own method.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        // Always asks the Activity; the support library returns false below API 23.
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
