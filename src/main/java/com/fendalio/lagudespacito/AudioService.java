/*
 * Plays the Playlist's tracks through one MediaPlayer that lives from onCreate to onDestroy.
 * Commands come as action strings to onStartCommand or as direct calls from bound screens. A new
 * track always goes through loadTrack, which resets the player and calls prepareAsync; the
 * prepared listener then builds PlaybackControls, starts the player if asked and broadcasts the
 * new state. controls and currentItem are shared by every path: controls is non-null only from
 * preparation to the next reset, and stop and loadTrack clear it first.
 */
package com.fendalio.lagudespacito;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;

/**
 * The playback service that the player screens bind and drive. It holds a Playlist, plays its
 * tracks through a MediaPlayer, takes its commands as action strings in onStartCommand and tells
 * the screens what it does by broadcasts.
 */
public class AudioService
        extends Service
{
    public enum PlaybackState
    {
        Playing, Paused, Stopped, Preparing
    }

    /**
     * Whether this service holds the audio focus.
     */
    enum AudioFocus
    {
        NoFocus, Focused
    }

    /**
     * Asks the system for the audio focus, and notes when the service loses it, so the next
     * request asks again.
     */
    class FocusController
            implements AudioManager.OnAudioFocusChangeListener
    {
        /**
         * Built when the controller is constructed in onCreate, after the service has its context,
         * so getSystemService can answer here.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        boolean requestFocus(int streamType)
        {
            // Only a granted answer counts; a delayed or failed request returns false, and
            // updateAudioFocus then records NoFocus.
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange)
        {
            // AudioManager's loss codes (loss, transient loss, transient loss that may duck) are
            // negative and its gains positive; on a loss only the flag changes, and playback is
            // not paused here.
            if (focusChange < 0)
            {
                audioFocus = AudioFocus.NoFocus;
            }
        }
    }

    public static final String EXTRA_TRACK_INDEX = "com.fendalio.lagudespacito.extra.TRACK_INDEX";
    public static final String ACTION_STATE_CHANGED = "com.fendalio.lagudespacito.broadcast.STATE_CHANGED";
    public static final String ACTION_POSITION_CHANGED = "com.fendalio.lagudespacito.broadcast.POSITION_CHANGED";
    public static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.fendalio.lagudespacito.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String ACTION_TRACK_CHANGED = "com.fendalio.lagudespacito.broadcast.TRACK_CHANGED";
    public static final String ACTION_ERROR = "com.fendalio.lagudespacito.broadcast.ERROR";
    public static final String EXTRA_STATE = "com.fendalio.lagudespacito.extra.STATE";
    public static final String EXTRA_PLAYER_TYPE = "com.fendalio.lagudespacito.extra.PLAYER_TYPE";
    public static final String EXTRA_SEEK_POSITION = "com.fendalio.lagudespacito.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.fendalio.lagudespacito.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.fendalio.lagudespacito.extra.ERROR_MESSAGE";

    private static final String NOTIFICATION_CHANNEL = "playback";

    /**
     * The queue entry a play command starts at when it names no track.
     */
    public int queueIndex = 0;

    /**
     * Mirrored onto playlist.playbackState by setPlaybackState; change it only through that method
     * so the list and the broadcasts stay in step.
     */
    PlaybackState playbackState = PlaybackState.Stopped;

    AudioFocus audioFocus = AudioFocus.NoFocus;

    FocusController focusController;

    /**
     * The loaded track's controls; null until a track is prepared.
     */
    PlaybackControls controls;

    private Playlist playlist;

    private AudioItem currentItem;

    private MediaPlayer player;

    /**
     * Read only by loadUrl; tracks played from the list always start.
     */
    private boolean autoPlay = true;

    /**
     * Set by every loadTrack and read by the prepared listener to decide whether to start the
     * track it prepared.
     */
    private boolean startWhenPrepared;

    /**
     * Set by showNotificationText and shown by showNotification; at preparation it is the loaded
     * track's title.
     */
    private String notificationText;

    @Override
    public void onCreate()
    {
        super.onCreate();
        focusController = new FocusController();
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer)
            {
                // loadTrack sets currentItem before prepareAsync, so it is non-null here.
                controls = new PlaybackControls(mediaPlayer, !currentItem.type.isLiveStream());
                if (startWhenPrepared)
                {
                    // Focus is requested just before start; the answer only updates audioFocus.
                    updateAudioFocus();
                    mediaPlayer.start();
                }
                // Runs after start, so onPrepared sees isPlaying true and broadcasts Playing
                // rather than Paused.
                AudioService.this.onPrepared(mediaPlayer);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer)
            {
                onPlaybackCompleted();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
            {
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener, which would move on to the next track.
                fail();
                return true;
            }
        });
    }

    @Override
    public void onDestroy()
    {
        // release frees the native player; nothing may touch player after this.
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * A missing intent or an unknown action is ignored; START only brings the service up.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            // Each action string comes from a public getter that a subclass can override;
            // getter().equals(action) also copes with an intent that has no action.
            if (getPlayAction().equals(action))
            {
                play(intent);
            }
            else if (getPauseAction().equals(action))
            {
                pauseIfPlaying();
            }
            else if (getStopAction().equals(action))
            {
                stop();
            }
            else if (getPreviousAction().equals(action))
            {
                previous();
            }
            else if (getNextAction().equals(action) || getSkipAction().equals(action))
            {
                skip();
            }
            else if (getRewindAction().equals(action))
            {
                rewind();
            }
        }
        // Not sticky: if the process is killed, the system does not restart the service with a
        // null intent.
        return START_NOT_STICKY;
    }

    public String getPlayAction()
    {
        return "com.fendalio.lagudespacito.audio.action.PLAY";
    }

    public String getPauseAction()
    {
        return "com.fendalio.lagudespacito.audio.action.PAUSE";
    }

    public String getStopAction()
    {
        return "com.fendalio.lagudespacito.audio.action.STOP";
    }

    public String getPreviousAction()
    {
        return "com.fendalio.lagudespacito.audio.action.PREVIOUS";
    }

    public String getNextAction()
    {
        return "com.fendalio.lagudespacito.audio.action.NEXT";
    }

    public String getSkipAction()
    {
        return "com.fendalio.lagudespacito.audio.action.SKIP";
    }

    public String getRewindAction()
    {
        return "com.fendalio.lagudespacito.audio.action.REWIND";
    }

    /**
     * The player type sent with each state broadcast.
     */
    int getPlayerType()
    {
        return 0;
    }

    /**
     * The id of this service's notification.
     */
    int getNotificationId()
    {
        return 0x2;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Hands the service a list; what is loaded keeps playing.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    /**
     * Whether a track loaded by URL starts as soon as it is prepared.
     */
    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        // With no list, OFF and SEQUENTIAL are reported, and setRepeatMode changes nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState()
    {
        return playbackState;
    }

    /**
     * Records the state, on the list too so its rows can show it, and broadcasts it.
     */
    void setPlaybackState(PlaybackState state)
    {
        playbackState = state;
        if (playlist != null)
        {
            playlist.playbackState = state;
        }
        Intent intent = new Intent(ACTION_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, getPlayerType());
        broadcast(intent);
    }

    public boolean isPlaying()
    {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return playbackState == PlaybackState.Stopped;
    }

    /**
     * Whether the loaded track is played from a URL rather than from the app's assets.
     */
    public boolean isStreaming()
    {
        // A null item is not streaming; every type but ASSET counts as streaming, FILE included.
        return currentItem != null && !currentItem.isAsset();
    }

    /**
     * The loaded track; null while stopped.
     */
    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public boolean hasCurrentTrack()
    {
        return currentItem != null;
    }

    public String getTrackTitle()
    {
        return currentItem != null ? currentItem.title : null;
    }

    /**
     * The position in the loaded track in ms, or -1 before it is prepared.
     */
    public int getPosition()
    {
        // controls serves as the readiness flag, because a MediaPlayer asked for its position
        // before preparation or after reset is in an invalid state.
        return controls != null ? player.getCurrentPosition() : -1;
    }

    /**
     * The length of the loaded track in ms, or -1 before it is prepared.
     */
    public int getDuration()
    {
        return controls != null ? player.getDuration() : -1;
    }

    public void seekTo(int position)
    {
        // Before preparation, or when the controls lack SEEK_TO, nothing happens and no broadcast
        // is sent.
        if (controls != null && controls.supports(PlaybackControls.ControlAction.SEEK_TO))
        {
            controls.seek(position);
            Intent intent = new Intent(ACTION_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    /**
     * Plays the list's track at the intent's TRACK_INDEX, or at the queue index when it names
     * none. The track already loaded resumes or goes on playing.
     */
    void play(Intent intent)
    {
        if (playlist == null)
        {
            return;
        }
        // With no TRACK_INDEX extra and queueIndex 0, item 0 is chosen; if getItem gives null, the
        // command ends before the list's index moves.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, queueIndex);
        AudioItem item = playlist.getItem(index);
        if (item == null)
        {
            return;
        }
        // The list's index moves before the same-track test, so the list follows along even when
        // the loaded track only resumes.
        playlist.setCurrentIndex(index);
        // Resuming needs both a prepared player and the same type and url; otherwise the track is
        // loaded afresh and starts from the beginning once prepared.
        if (controls != null && AudioItem.isSameTrack(item, currentItem))
        {
            updateAudioFocus();
            player.start();
            setPlaybackState(PlaybackState.Playing);
        }
        else
        {
            loadTrack(item, true);
        }
    }

    void playIfPaused(Intent intent)
    {
        if (isPaused())
        {
            play(intent);
        }
    }

    /**
     * Pauses a playing track. With toggle, a paused track resumes instead.
     */
    void pause(boolean toggle)
    {
        if (isPlaying())
        {
            player.pause();
            // The position is handed over before the state changes; here setTrackPosition does
            // nothing, but a subclass can override it to keep positions.
            setTrackPosition(currentItem.url, player.getCurrentPosition());
            setPlaybackState(PlaybackState.Paused);
            onPlaybackPaused();
        }
        else if (toggle && isPaused())
        {
            updateAudioFocus();
            player.start();
            setPlaybackState(PlaybackState.Playing);
        }
    }

    void pauseIfPlaying()
    {
        pause(false);
    }

    void stop()
    {
        // Only a prepared track has a position to record, and currentItem is non-null whenever
        // controls is.
        if (controls != null)
        {
            setTrackPosition(currentItem.url, player.getCurrentPosition());
        }
        // reset returns the player to its idle state, so the same MediaPlayer can load the next
        // track.
        player.reset();
        controls = null;
        currentItem = null;
        setPlaybackState(PlaybackState.Stopped);
        onPlaybackStopped();
    }

    /**
     * Plays the next track in the list's order; at the end of a list that doesn't repeat, stops.
     */
    void skip()
    {
        // advance gets MANUAL here and COMPLETED in onPlaybackCompleted, so the list can tell a
        // user skip from a finished track; with no list, or a false answer, playback stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
        {
            loadTrack(playlist.getCurrentItem(), true);
        }
        else
        {
            stop();
        }
    }

    /**
     * Plays the previous track in the list's order; at the start of a list that doesn't repeat,
     * nothing changes.
     */
    void previous()
    {
        // With no list, or when previous answers false, the loaded track goes on as it was.
        if (playlist != null && playlist.previous())
        {
            loadTrack(playlist.getCurrentItem(), true);
        }
    }

    /**
     * Goes back to the start of the loaded track.
     */
    void rewind()
    {
        // Goes through seekTo, so nothing happens before preparation or without SEEK_TO support.
        seekTo(0);
    }

    /**
     * Loads the URL in the intent's data as the track; it starts when prepared if autoplay is on.
     */
    void loadUrl(Intent intent)
    {
        Uri uri = intent.getData();
        if (uri != null)
        {
            // The title is the URI's last path segment, which is null for a URI with no path. The
            // type FILE makes the track cacheable, and the list's index is left as it was.
            loadTrack(new AudioItem(uri.toString(), uri.getLastPathSegment(), null, AudioItem.Type.FILE), autoPlay);
        }
    }

    /**
     * Asks for the audio focus before playing.
     */
    void updateAudioFocus()
    {
        // A missing controller counts as no focus.
        if (focusController != null && focusController.requestFocus(AudioManager.STREAM_MUSIC))
        {
            audioFocus = AudioFocus.Focused;
        }
        else
        {
            audioFocus = AudioFocus.NoFocus;
        }
    }

    /**
     * Called once the loaded track is prepared, and started if it was to start.
     */
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        // isPlaying is true only if the prepared listener started the player, so a load with start
        // false ends in Paused, not Stopped.
        setPlaybackState(mediaPlayer.isPlaying() ? PlaybackState.Playing : PlaybackState.Paused);
        showNotificationText(getTrackTitle());
        showNotification();
    }

    /**
     * Called with the now-playing text; tells the screens.
     */
    protected void onStatusText(String statusText)
    {
        Intent intent = new Intent(ACTION_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, statusText);
        broadcast(intent);
    }

    /**
     * Called when a track starts loading; its title becomes the now-playing text.
     */
    protected void onBufferingStarted()
    {
        onStatusText(getTrackTitle());
    }

    /**
     * Called after a pause; the notification stays, but the service no longer runs in the
     * foreground.
     */
    protected void onPlaybackPaused()
    {
        stopForeground(false);
    }

    /**
     * Called after a stop; the notification goes.
     */
    protected void onPlaybackStopped()
    {
        stopForeground(true);
    }

    /**
     * Called when the track ends: the list moves on by its repeat mode, or playback stops.
     */
    protected void onPlaybackCompleted()
    {
        // The same flow as skip, but COMPLETED lets the list tell a finished track from a user
        // skip.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED))
        {
            loadTrack(playlist.getCurrentItem(), true);
        }
        else
        {
            stop();
        }
    }

    /**
     * Called with the position a track was left at when it pauses or stops; this service keeps
     * no positions.
     */
    protected void setTrackPosition(String trackItemId, long position)
    {
    }

    void showNotificationText(String text)
    {
        notificationText = text;
    }

    /**
     * Shows the now-playing notification and keeps the service in the foreground.
     */
    void showNotification()
    {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Channels exist only from Android O on, and creating one that already exists changes
            // nothing, so this runs on every call; the builder there needs the channel id.
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
        }
        else
        {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(true);
        // startForeground with the same id replaces the notification already shown, so each
        // preparation updates its text.
        startForeground(getNotificationId(), builder.build());
    }

    private void loadTrack(AudioItem item, boolean start)
    {
        // The order matters: reset and clearing controls come first, so getPosition and seekTo see
        // no track while the new one prepares, and the state and track-changed broadcasts go out
        // before any data source is set.
        player.reset();
        controls = null;
        currentItem = item;
        startWhenPrepared = start;
        setPlaybackState(PlaybackState.Preparing);
        broadcast(new Intent(ACTION_TRACK_CHANGED));
        onBufferingStarted();
        try
        {
            if (item.isAsset())
            {
                String folder = playlist.folder;
                // Example: folder music and url a.mp3 give music/a.mp3, while a null or empty
                // folder uses the url alone; asset items come from the list, so playlist is
                // non-null here.
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                // An asset can sit inside the package at an offset, so the start offset and length
                // go with the descriptor, which can be closed once setDataSource returns.
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            }
            else
            {
                player.setDataSource(item.url);
            }
            // prepareAsync returns at once; the prepared or error listener carries the load on.
            player.prepareAsync();
        }
        catch (IOException e)
        {
            // A missing asset or an unreadable address ends here: playback stops and the error is
            // broadcast.
            fail();
        }
    }

    /**
     * The loaded track can't be played: playback stops and the screens get the error.
     */
    private void fail()
    {
        // The title is read before stop clears currentItem; otherwise the message would have no
        // name.
        String title = getTrackTitle();
        stop();
        Intent intent = new Intent(ACTION_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playing, title));
        broadcast(intent);
    }

    private void broadcast(Intent intent)
    {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to get it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
