/*
 * Runs the soundboard form of the shared audio service. Start intents carrying one of the
 * soundboard action strings are sent to the inherited play, pause, skip, stop, rewind and
 * URL-loading methods, and the five action getters return those same strings, so what the service
 * hands out and what it accepts match. Most base callbacks are overridden empty, so status text,
 * stop, pause, buffering, completion and saved track positions add nothing here. The behaviour
 * this class adds is asking for audio focus, restarting a sound that is already playing, and
 * showing the notification once the player is prepared.
 */
package com.fendalio.lagudespacito;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    @Override
    final int getPlayerType() {
        return 2;
    }

    @Override
    final int getNotificationId() { return 0x1; }

    @Override
    protected final void onStatusText(String statusText) { }
    @Override
    protected final void onPlaybackStopped() { }
    @Override
    protected final void onPlaybackPaused() { }
    @Override
    protected final void onBufferingStarted() { }

    @Override
    final void updateAudioFocus() {
        // Once focused, no second request is made; the state only changes when the request
        // succeeds, so a missing controller or a refused request leaves it unfocused and the next
        // call tries again.
        if (audioFocus == AudioFocus.Focused)
            return;

        if (focusController != null && focusController.requestFocus(AudioManager.STREAM_MUSIC)) {
            audioFocus = AudioFocus.Focused;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a binder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an action string not listed here does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.fendalio.lagudespacito.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.fendalio.lagudespacito.soundboard.action.PAUSE".equals(action))
                pause(true);
            else if ("com.fendalio.lagudespacito.soundboard.action.SKIP".equals(action))
                skip();
            else if ("com.fendalio.lagudespacito.soundboard.action.STOP".equals(action))
                stop();
            else if ("com.fendalio.lagudespacito.soundboard.action.REWIND".equals(action))
                rewind();
            else if ("com.fendalio.lagudespacito.soundboard.action.URL".equals(action))
                loadUrl(intent);
            else if ("com.fendalio.lagudespacito.soundboard.action.PAUSE_IF_PLAYING".equals(action))
                pauseIfPlaying();
            else if ("com.fendalio.lagudespacito.soundboard.action.PLAY_IF_PAUSED".equals(action))
                playIfPaused(intent);
        }

        // If the process is killed, the system does not recreate the service until a new start
        // intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    protected final void setTrackPosition(String trackItemId, long position) { }

    @Override
    final void play(Intent intent) {
        // A sound that is already playing starts over from the beginning.
        if (playbackState == PlaybackState.Playing && controls != null && controls.supports(PlaybackControls.ControlAction.SEEK_TO)) {
            // The seek only runs when the controls report SEEK_TO support; otherwise play falls
            // straight through to the base class.
            controls.seek(0);
        }

        super.play(intent);
    }

    @Override
    protected final void onPlaybackCompleted() { }
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The notification text is the track title followed by the localized playing label in
        // parentheses.
        setPlaybackState(PlaybackState.Playing);
        showNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        showNotification();
    }

    @Override
    public final String getPlayAction() {
        return "com.fendalio.lagudespacito.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.fendalio.lagudespacito.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.fendalio.lagudespacito.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.fendalio.lagudespacito.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.fendalio.lagudespacito.soundboard.action.REWIND";
    }
}
