package com.fendalio.lagudespacito;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Static helpers for reading the app's themes.
 */
public final class ThemeUtils
{
    /**
     * The theme resource of the context: an activity's own theme (or, without one, the app's),
     * else the app's theme.
     */
    public static int getThemeResId(Context context)
    {
        if (context instanceof Activity)
        {
            try
            {
                return context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // Not declared: the app's theme applies.
            }
        }
        return context.getApplicationInfo().theme;
    }
}
