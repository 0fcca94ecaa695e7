/*
 * Truncates milliseconds to m:ss, e.g. 125999 gives 2:05; minutes are not folded into hours.
 */
package com.fendalio.lagudespacito;

import java.util.Locale;

/**
 * Formats track positions and lengths for the player screens.
 */
public class TimeFormat
{
    /**
     * A time in ms as minutes and seconds, m:ss.
     */
    public static String format(int millis)
    {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
