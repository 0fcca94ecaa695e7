/*
 * Builds the fallback share text: the app label, a space, and the Play Store details address for
 * this package.
 */
package com.fendalio.lagudespacito;

import android.content.Context;

/**
 * What the share texts fall back to when no track can be named: the app's name and its store link.
 */
public final class AppUtils
{
    /**
     * The string resource id of the app's label, which the screens look up once and hand to
     * getAppTitle.
     */
    public static int getAppLabelResId(Context context)
    {
        // This is 0 when the manifest label is a literal string rather than a resource.
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The app's label (from its string resource id) followed by the app's store link.
     */
    public static String getAppTitle(Context context, int labelResId)
    {
        // getString throws Resources.NotFoundException if labelResId is 0 or names no string.
        return context.getString(labelResId) + " https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }
}
