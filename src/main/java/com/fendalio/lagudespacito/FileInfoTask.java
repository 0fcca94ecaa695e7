/*
 * Opens the given URL on LoadTask's background thread and lets TrackInfo.read parse the stream.
 * The stream is closed even when reading fails, and the tags go to whichever listener the task was
 * built with.
 */
package com.fendalio.lagudespacito;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads the tags of a file on a server from the start (and, without an ID3v2 tag, the end) of
 * its HTTP response.
 */
final class FileInfoTask
        extends LoadTask<String, TrackInfo>
{
    FileInfoTask(TrackInfoListener listener)
    {
        // A TrackInfoListener task skips the connectivity check and gets the tags, or null after
        // an I/O error, through report().
        super(listener);
    }

    FileInfoTask(BaseLoadListener<?, ?, ?, TrackInfo> listener)
    {
        super(listener);
    }

    @Override
    TrackInfo load(String url) throws IOException
    {
        try (InputStream in = new URL(url).openStream())
        {
            return TrackInfo.read(in);
        }
    }
}
