/*
 * Callback through which a tag lookup hands back its TrackInfo, or null.
 */
package com.fendalio.lagudespacito;

/**
 * Listener of a file lookup: gets the file's tags, or null when they could not be read.
 */
interface TrackInfoListener
{
    void onTrackInfo(TrackInfo trackInfo);
}
