/*
 * Formats the current time or a given date as a stored stamp, and parses stamps back. Each call
 * builds its own SimpleDateFormat, because that class is not thread-safe and these static methods
 * may be called from any thread.
 */
package com.fendalio.lagudespacito;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The time stamps stored with the feeds: "yyyy-MM-dd HH:mm:ss" in UTC, so that they sort and
 * compare as text.
 */
public final class DateUtils
{
    private static SimpleDateFormat format()
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String now()
    {
        return format(new Date());
    }

    public static String format(Date date)
    {
        return format().format(date);
    }

    /**
     * The date of a stamp, or null if it is not one.
     */
    public static Date parse(String stamp)
    {
        try
        {
            // Text that doesn't begin with a matching stamp gives null; parse reads from the
            // start, so trailing text after a valid stamp is ignored.
            return format().parse(stamp);
        }
        catch (ParseException e)
        {
            return null;
        }
    }
}
