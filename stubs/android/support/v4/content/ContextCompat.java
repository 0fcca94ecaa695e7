// A stand-in for the Android support library's ContextCompat, written for this project: it hands
// on to the platform Context.checkSelfPermission.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat
{
    protected ContextCompat()
    {
    }

    public static int checkSelfPermission(Context context, String permission)
    {
        return context.checkSelfPermission(permission);
    }
}
