/*
 * Plain holder whose public fields the cache code sets directly. A fresh instance has progress 0
 * and an empty path rather than a null one, so callers can use path without a null check.
 */
package com.fendalio.lagudespacito;

/**
 * One entry of the audio cache listing: the state of a URI, its download progress, whether its
 * file is saved in the cache, and the name of that file.
 */
public class CacheItem
{
    /**
     * Where an item stands in the cache and in the player.
     */
    public static enum CacheItemState
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean saved;
    public CacheItemState state = CacheItemState.NONE;
    public int progress;
    public String path = "";

    /**
     * An item that is in no listing: not saved, state NONE, no file name.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
