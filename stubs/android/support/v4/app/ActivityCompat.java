// A stand-in for the Android support library's ActivityCompat, written for this project: it hands
// the runtime-permission calls on to the platform Activity.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat
{
    protected ActivityCompat()
    {
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission)
    {
        // No API-level check; the library answers false below API 23.
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode)
    {
        activity.requestPermissions(permissions, requestCode);
    }
}
