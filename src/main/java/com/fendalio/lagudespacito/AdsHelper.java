/*
 * Keeps one shared AdsHelper, and its static banner calls have empty bodies, so the layout handed
 * to showAd is left as it is and refresh has no effect.
 */
package com.fendalio.lagudespacito;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: ads are not rebuilt here, so nothing is shown and the ad layout
 * stays empty.
 */
public final class AdsHelper
{
    private static final AdsHelper INSTANCE = new AdsHelper();

    public static AdsHelper getInstance()
    {
        return INSTANCE;
    }

    /**
     * Would put a banner into the screen's ad layout; shows nothing.
     */
    public static void showAd(Activity activity, LinearLayout adLayout)
    {
    }

    /**
     * Would reload the banner when a screen comes back; does nothing.
     */
    public static void refresh()
    {
    }
}
