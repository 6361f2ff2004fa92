// Stand-in for the support library's android.support.v4.app.ActivityCompat (outside code).
// Only the members the app calls, handed on to the Android framework (runtime permissions, API 23+;
// below API 23 permissions are granted at install time, so there is nothing to ask).
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;

public class ActivityCompat {

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        if (Build.VERSION.SDK_INT >= 23) {
            return activity.shouldShowRequestPermissionRationale(permission);
        }
        return false;
    }

    /**
     * Below API 23 this stub returns without any callback, unlike the support library, which posts
     * onRequestPermissionsResult with the current grant results.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            activity.requestPermissions(permissions, requestCode);
        }
    }
}
