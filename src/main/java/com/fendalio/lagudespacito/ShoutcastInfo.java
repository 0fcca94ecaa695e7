/*
 * Turns a status page body into a listener snapshot. parse strips tags and splits the text into at
 * most seven fields. It fills the six numbers and keeps the rest as the genre. Any malformed input
 * falls back to the shared EMPTY instance.
 */
package com.fendalio.lagudespacito;

/**
 * A live stream's listener figures, as its Shoutcast-style status page ("/7.html") gives them in
 * one comma-separated line: current listeners, online status, peak, max and unique listeners,
 * bitrate, then the station's genre line (which may hold commas itself).
 */
public class ShoutcastInfo
{
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String genre = "";

    /**
     * The shared "no stream info" instance, which callers compare by reference.
     */
    public static ShoutcastInfo empty()
    {
        return EMPTY;
    }

    /**
     * Reads the status line from the page's text (tags dropped); a page without one gives empty().
     */
    public static ShoutcastInfo parse(String html)
    {
        // Example: "<body>12,1,30,100,25,128,Pop, Rock</body>" gives 12 current listeners, bitrate
        // 128 and genre "Pop, Rock"; the limit of 7 keeps the genre's commas in the last field.
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
        {
            return EMPTY;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try
        {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        }
        catch (NumberFormatException e)
        {
            // A non-numeric field discards the partly filled instance, so callers never see a mix
            // of parsed and default values.
            return EMPTY;
        }
        info.genre = fields[6].trim();
        return info;
    }

    public String getGenre()
    {
        return genre;
    }
}
