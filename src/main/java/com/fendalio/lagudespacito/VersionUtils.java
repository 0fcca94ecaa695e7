/*
 * Reads the app's own version name from the package manager; a failed lookup yields an empty
 * string instead of an exception.
 */
package com.fendalio.lagudespacito;

import android.content.Context;
import android.content.pm.PackageManager;

public final class VersionUtils
{
    /**
     * The version name of the installed package, or an empty string when it can't be read.
     */
    public static String getVersionName(Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return "";
        }
    }
}
