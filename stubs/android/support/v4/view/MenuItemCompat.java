// A stand-in for the Android support library's MenuItemCompat, written for this project: it hands
// on to the platform MenuItem.setActionView.
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public final class MenuItemCompat
{
    private MenuItemCompat()
    {
    }

    public static MenuItem setActionView(MenuItem item, int resId)
    {
        return item.setActionView(resId);
    }

    public static MenuItem setActionView(MenuItem item, View view)
    {
        return item.setActionView(view);
    }
}
