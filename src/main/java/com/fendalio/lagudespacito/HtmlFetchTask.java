/*
 * Fetches a stream server's status page on a background thread, parses it into a ShoutcastInfo,
 * and delivers the result to either a BaseLoadListener or a TrackLoadListener. For the
 * TrackLoadListener, load() keeps the stream address and page text in fields, so report(), which
 * runs later on the main thread, can tell a failed read from a page without a status line.
 */
package com.fendalio.lagudespacito;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's Shoutcast-style status page, "/7.html" on the stream's server (for
 * http://127.0.0.1:8765/stream that is http://127.0.0.1:8765/7.html), whose body holds the line
 * that ShoutcastInfo parses.
 */
final class HtmlFetchTask
        extends LoadTask<String, ShoutcastInfo>
{
    /**
     * Gets the stream's figures. A failed lookup first hands over the stream's address with a
     * code, -1 when the page could not be read or -3 when it held no status line, and then
     * ShoutcastInfo.empty().
     */
    interface TrackLoadListener
    {
        void onTrackInfoLoaded(ShoutcastInfo info);

        void onLookupFailed(String url, int status);
    }

    HtmlFetchTask(TrackLoadListener trackLoadListener)
    {
        // The cast picks the BaseLoadListener constructor over the TrackInfoListener one, which a
        // bare null would leave ambiguous. With no BaseLoadListener, LoadTask skips the
        // connectivity check and onPostExecute calls report().
        super((BaseLoadListener<?, ?, ?, ShoutcastInfo>) null);
        this.trackLoadListener = trackLoadListener;
    }

    HtmlFetchTask(BaseLoadListener<?, ?, ?, ShoutcastInfo> loadListener)
    {
        super(loadListener);
        this.trackLoadListener = null;
    }

    @Override
    ShoutcastInfo load(String url) throws IOException
    {
        this.url = url;
        // Resolving "/7.html" against the address keeps its scheme, host and port but replaces the
        // path and any query.
        try (InputStream in = new URL(new URL(url), "/7.html").openStream())
        {
            // page is assigned only after the whole body was read, so it stays null when opening
            // or reading throws.
            page = new String(readAll(in), StandardCharsets.UTF_8);
        }
        ShoutcastInfo info = ShoutcastInfo.parse(page);
        // This is an identity check: only the very object ShoutcastInfo.empty() returns counts as
        // no status line. The throw turns it into a null result with page already set.
        if (info == ShoutcastInfo.empty())
        {
            throw new IOException("No status line in the page of " + url);
        }
        return info;
    }

    @Override
    void report(ShoutcastInfo info)
    {
        if (info == null)
        {
            // A null page means the read failed (-1), and a non-null page means it held no status
            // line (-3). The listener then still gets an empty ShoutcastInfo.
            trackLoadListener.onLookupFailed(url, page == null ? -1 : -3);
            info = ShoutcastInfo.empty();
        }
        trackLoadListener.onTrackInfoLoaded(info);
    }

    private final TrackLoadListener trackLoadListener;
    private String url;
    private String page;
}
