/*
 * A single constant, which PodcastPreferences falls back to when nothing is stored.
 */
package com.fendalio.lagudespacito;

/**
 * How the player screens play their tracks; streaming is the one way the app has.
 */
public enum PlayerType
{
    STREAM
}
