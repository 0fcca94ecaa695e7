/*
 * Resolves theme values for views. Each helper reads one attribute from the given context's theme,
 * so results depend on which context is passed. getThemeResId and getThemedContext let callers
 * build the right context first, and getInactiveColor works from the colour getAccentColor
 * returns.
 */
package com.fendalio.lagudespacito;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the screens' colours from a theme: the theme a theme attribute names, a context in that
 * theme, its accent colour, the faded colour of controls that are off, and a colour attribute.
 */
public final class ThemeUtils
{
    /**
     * The resource id a theme attribute of the context's theme refers to, or 0 when it is unset.
     */
    public static int resolveThemeAttr(Context context, int attr)
    {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        // getResourceId gives 0 when the attribute is absent or is not a reference; the array is
        // recycled after the read.
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return resId;
    }

    /**
     * The context wrapped in the given theme.
     */
    public static Context getThemedContext(Context context, int themeResId)
    {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The accent colour (android:colorAccent) of the context's theme.
     */
    public static int getAccentColor(Context context)
    {
        return resolveColorAttr(context, android.R.attr.colorAccent);
    }

    /**
     * The colour of a control that is off: the accent faded by the theme's disabled alpha.
     */
    public static int getInactiveColor(Context context, int accentColor)
    {
        TypedValue value = new TypedValue();
        // Falls back to half transparency when the theme has no disabledAlpha.
        float alpha = context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true) ? value.getFloat() : 0.5f;
        // Example: an opaque accent 0xFF3F51B5 with alpha 0.5 gives round(255 × 0.5) = 128, so
        // 0x803F51B5; only the alpha byte changes, and the RGB bits are kept.
        return (Math.round(Color.alpha(accentColor) * alpha) << 24) | (accentColor & 0x00FFFFFF);
    }

    /**
     * The colour a colour attribute of the context's theme holds, or 0 when it is unset.
     */
    public static int resolveColorAttr(Context context, int attr)
    {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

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
                // getThemeResource gives the activity's declared theme, or the application's theme
                // when the activity declares none.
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
