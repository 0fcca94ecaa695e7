/*
 * Runs load() with the first parameter on AsyncTask's background thread and records the outcome in
 * fields: a missing connection or a caught IOException. onPostExecute reads those fields on the
 * main thread to pick exactly one callback. With a BaseLoadListener the task checks connectivity
 * first and calls one of that listener's methods. Without one, it passes the raw result, null on
 * failure, to report(), which subclasses override for their own listener.
 */
package com.fendalio.lagudespacito;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Common base of the track-info lookups: reads one thing off the main thread and reports it on
 * the main thread, or reports nothing once cancelled. A BaseLoadListener hears of a missing
 * connection or an I/O error; a plain listener is served by report().
 */
abstract class LoadTask<P, R>
        extends AsyncTask<P, Void, R>
{
    LoadTask(BaseLoadListener<?, ?, ?, R> loadListener)
    {
        this.loadListener = loadListener;
    }

    LoadTask(TrackInfoListener trackInfoListener)
    {
        // Chaining with a null BaseLoadListener is what routes this task through report() and past
        // the connectivity check.
        this((BaseLoadListener<?, ?, ?, R>) null);
        this.trackInfoListener = trackInfoListener;
    }

    abstract R load(P param) throws IOException;

    /**
     * Whether the lookup needs a connection, so that a BaseLoadListener hears when there is none.
     */
    boolean readsNetwork()
    {
        return true;
    }

    /**
     * Hands a file lookup's tags (null when error is set) to its TrackInfoListener as they are.
     */
    void report(R result)
    {
        trackInfoListener.onTrackInfo((TrackInfo) result);
    }

    @Override
    protected final R doInBackground(P... params)
    {
        // The ConnectivityManager comes from the listener's context, so tasks without a
        // BaseLoadListener never check. A subclass that returns false from readsNetwork skips the
        // check too.
        if (loadListener != null && readsNetwork())
        {
            ConnectivityManager cm = (ConnectivityManager) loadListener.getContextIn().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = cm.getActiveNetworkInfo();
            if (network == null || !network.isConnected())
            {
                networkUnavailable = true;
                return null;
            }
        }
        try
        {
            // Only the first parameter is used; any further ones passed to execute are ignored.
            return load(params[0]);
        }
        catch (IOException e)
        {
            // Kept for onPostExecute; null is returned, so report() sees a null result.
            error = e;
            return null;
        }
    }

    @Override
    protected final void onPostExecute(R result)
    {
        if (loadListener == null)
        {
            report(result);
        }
        else if (networkUnavailable)
        {
            // This is checked before error, but doInBackground returns right after setting either
            // one, so at most one is ever set.
            loadListener.onNetworkUnavailable();
        }
        else if (error != null)
        {
            loadListener.onIOError(error);
        }
        else
        {
            loadListener.onLoad(result);
        }
    }

    /**
     * The rest of the stream's bytes.
     */
    static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // For a non-empty buffer, read blocks until it has at least one byte or returns -1 at the
        // end of the stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; )
        {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    private final BaseLoadListener<?, ?, ?, R> loadListener;
    private TrackInfoListener trackInfoListener;
    private boolean networkUnavailable;
    IOException error;
}
