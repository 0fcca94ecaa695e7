/*
 * Contract for the audio cache listing, implemented by AudioCacheMap. Lookups by URI return an
 * item's state, file name, path and saved flag. Setters record download progress and results, and
 * a single StatusListener hears every status change.
 */
package com.fendalio.lagudespacito;

import com.fendalio.lagudespacito.CacheItem.CacheItemState;

/**
 * The listing of cached audio files: for each URI its state, progress, saved flag and the name of
 * its file in the cache directory.
 */
public interface AudioCache
{
    /**
     * Told of every status set on an item of the listing.
     */
    interface StatusListener
    {
        /**
         * Called with the URI and the newly set status each time a status is set, even when it
         * equals the old one.
         */
        void onStatusChanged(String path, CacheItemState status);
    }

    void setListener(StatusListener listener);

    CacheItem getItem(String key);

    boolean hasItem(String path);

    boolean isCached(String path);

    CacheItemState getStatus(String path);

    String getDirectory();

    String getFilePath(String path);

    String getFileName(String path);

    /**
     * Only produces a name; recording it against a URI is done separately through setPath.
     */
    String createFileName(String path);

    void setProgress(String path, int progress);

    /**
     * Sets progress and status together for one URI.
     */
    void updateItem(String path, int progress, CacheItemState status);

    void setStatus(String path, CacheItemState status);

    void setPath(String path, String fileName);

    void setSaved(String path, boolean saved);
}
