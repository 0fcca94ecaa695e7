/*
 * Wraps a MediaPlayer with a flag, fixed at construction, that says whether seeking is allowed.
 * supports() answers from that flag alone.
 */
package com.fendalio.lagudespacito;

import android.media.MediaPlayer;

/**
 * The transport controls of a prepared track: which actions it allows, and seeking within it. A
 * live stream can't be sought.
 */
public class PlaybackControls
{
    public enum ControlAction
    {
        SEEK_TO
    }

    private final MediaPlayer player;

    private final boolean seekable;

    PlaybackControls(MediaPlayer player, boolean seekable)
    {
        this.player = player;
        this.seekable = seekable;
    }

    public boolean supports(ControlAction action)
    {
        return action == ControlAction.SEEK_TO && seekable;
    }

    /**
     * Moves to the position in ms.
     */
    public void seek(int position)
    {
        // Passes the position straight to the player without looking at seekable, so callers ask
        // supports(SEEK_TO) first.
        player.seekTo(position);
    }
}
