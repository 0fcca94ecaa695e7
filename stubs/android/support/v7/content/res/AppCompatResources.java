// A stand-in for the Android support library's AppCompatResources, written for this project: it
// hands on to the platform Context.getColorStateList, which reads colour selector resources.
package android.support.v7.content.res;

import android.content.Context;
import android.content.res.ColorStateList;

public final class AppCompatResources
{
    private AppCompatResources()
    {
    }

    public static ColorStateList getColorStateList(Context context, int resId)
    {
        return context.getColorStateList(resId);
    }
}
