// A stand-in for the Android support library's MultiDex, written for this project. On the JVM (and
// in a single-dex build) every class is on the one class path already, so install does nothing.
package android.support.multidex;

import android.content.Context;

public final class MultiDex
{
    private MultiDex()
    {
    }

    /**
     * Does nothing: there are no secondary dex files to load.
     */
    public static void install(Context context)
    {
    }
}
