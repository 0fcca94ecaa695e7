/*
 * Drives AudioService and SoundboardService under Robolectric. Each test binds the service as a
 * screen would, sends it command intents straight to onStartCommand, and advances the main
 * looper's clock so the shadow media player prepares, plays and completes tracks. setUp registers
 * a receiver that records every broadcast the service sends, and states() reduces those to the
 * sequence of state names. Tests must call bind before send. Every send idles 200 ms so that
 * preparation finishes and broadcasts are delivered before the assertions run.
 */
package com.fendalio.lagudespacito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * Only URLs registered with the shadow player in setUp are playable; any other URL is unknown
     * to it.
     */
    private static final String ONE = "http://media.test/one.mp3";
    private static final String TWO = "http://media.test/two.mp3";
    /**
     * Soundboard commands are this prefix plus a verb such as PLAY, SKIP or PAUSE_IF_PLAYING.
     */
    private static final String SB = "com.fendalio.lagudespacito.soundboard.action.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver from setUp in delivery order; tests clear it to look only at the
     * broadcasts that follow.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp()
    {
        // Each track is 5000 ms long with a 100 ms preparation delay, so the 200 ms idle in send
        // reaches Playing, and a 5000 ms idle runs a track to its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ONE), new ShadowMediaPlayer.MediaInfo(5000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TWO), new ShadowMediaPlayer.MediaInfo(5000, 100));
        IntentFilter filter = new IntentFilter("com.fendalio.lagudespacito.broadcast.STATE_CHANGED");
        filter.addAction("com.fendalio.lagudespacito.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.fendalio.lagudespacito.broadcast.POSITION_CHANGED");
        filter.addAction("com.fendalio.lagudespacito.broadcast.TRACK_CHANGED");
        filter.addAction("com.fendalio.lagudespacito.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Broadcasts reach this receiver on the main looper, so they appear in received only after
        // the looper idles.
        app.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
    }

    /** Binds the service as a screen does and hands it a list of the given tracks. */
    private <T extends AudioService> AudioService bind(Class<T> type, String... urls)
    {
        // The same START intent is both the service's creation intent and the intent passed to
        // onBind.
        Intent start = new Intent("com.fendalio.lagudespacito.audio.action.START", null, app, type);
        start.putExtra("com.fendalio.lagudespacito.extra.PLAYER_TYPE", 0);
        // Only onCreate runs here; no command has been delivered, so the service stays stopped
        // until send is called.
        T created = Robolectric.buildService(type, start).create().get();
        // The binder's ref yields the service instance; the cast lets this helper return a
        // SoundboardService too.
        AudioService service = (AudioService) ((ServiceBinder) created.onBind(start)).ref.get();
        List<AudioItem> items = new ArrayList<>();
        for (String url : urls)
        {
            // Titles are "Title " plus the URL, which is what the getTrackTitle assertions compare
            // against.
            items.add(new AudioItem(url, "Title " + url, null, AudioItem.Type.FILE));
        }
        service.setPlaylist(new Playlist(items));
        // Starts the queue at the first track; commands then choose a track through the
        // TRACK_INDEX extra.
        service.queueIndex = 0;
        return service;
    }

    /**
     * Bypasses startService and calls onStartCommand directly, always with start id 1, then gives
     * the looper 200 ms so the 100 ms preparation completes.
     */
    private void send(AudioService service, String action, int index)
    {
        Intent intent = new Intent(action, null, app, service.getClass());
        intent.putExtra("com.fendalio.lagudespacito.extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        idle(200);
    }

    private void idle(long millis)
    {
        // Moving the paused looper's clock also moves the shadow player's position: while playing,
        // idle(1000) adds about 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> states()
    {
        // Keeps only STATE_CHANGED broadcasts, in order, and ignores position, track, text and
        // error broadcasts.
        List<String> states = new ArrayList<>();
        for (Intent intent : received)
        {
            if (intent.getAction().endsWith("STATE_CHANGED"))
            {
                states.add(intent.getStringExtra("com.fendalio.lagudespacito.extra.STATE"));
            }
        }
        return states;
    }

    @Test
    public void playsPausesResumesAndStopsTheChosenTrack()
    {
        AudioService service = bind(AudioService.class, ONE, TWO);
        service.setAutoPlay(false);
        // Index 1 selects TWO; autoplay is off, so nothing follows this track when it ends.
        send(service, service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        // Playing must have requested audio focus, or the shadow audio manager holds no request.
        assertNotNull(shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest());
        assertEquals("Title " + TWO, service.getTrackTitle());
        assertEquals(5000, service.getDuration());
        idle(1000);
        int position = service.getPosition();
        assertTrue(position >= 1000);

        send(service, service.getPauseAction(), 1);
        assertTrue(service.isPaused());
        // The clock moves 1000 ms while paused but the position must not, so after resuming it
        // lies below position + 1000.
        idle(1000);
        send(service, service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() >= position && service.getPosition() < position + 1000);

        send(service, service.getStopAction(), 1);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
        // A stopped service reports position -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void nextPreviousAndCompletionFollowTheRepeatMode()
    {
        AudioService service = bind(AudioService.class, ONE, TWO);
        // Autoplay is left at its default here; idling 5000 ms runs ONE to its end, and playback
        // moves on to TWO.
        send(service, service.getPlayAction(), 0);
        idle(5000);
        assertEquals("Title " + TWO, service.getTrackTitle());
        assertTrue(service.isPlaying());
        // Next on the last track with the default repeat mode stops playback instead of wrapping.
        send(service, service.getNextAction(), 0);
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service, service.getPlayAction(), 1);
        // With ALL_TRACKS, next from TWO wraps to ONE, and previous from ONE wraps back to TWO.
        send(service, service.getNextAction(), 0);
        assertEquals("Title " + ONE, service.getTrackTitle());
        send(service, service.getPreviousAction(), 0);
        assertEquals("Title " + TWO, service.getTrackTitle());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        received.clear();
        // With ONE_TRACK, TWO ends after 5000 ms and is prepared and played again, so the only
        // states after the clear are Preparing and Playing.
        idle(5000);
        assertEquals("Title " + TWO, service.getTrackTitle());
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
    }

    @Test
    public void soundboardActions()
    {
        AudioService service = bind(SoundboardService.class, ONE, TWO);
        send(service, SB + "PLAY", 0);
        assertTrue(service.isPlaying());
        idle(1000);
        // PLAY on the track that is already playing restarts it, so the position drops back below
        // the 1000 ms reached before.
        send(service, SB + "PLAY", 0);
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() < 1000);

        send(service, SB + "PAUSE_IF_PLAYING", 0);
        // The second PAUSE_IF_PLAYING does nothing because playback is already paused; PAUSE then
        // toggles between playing and paused.
        send(service, SB + "PAUSE_IF_PLAYING", 0);
        assertTrue(service.isPaused());
        send(service, SB + "PAUSE", 0);
        assertTrue(service.isPlaying());
        send(service, SB + "PAUSE", 0);
        assertTrue(service.isPaused());
        send(service, SB + "PLAY_IF_PAUSED", 0);
        assertTrue(service.isPlaying());

        send(service, SB + "SKIP", 0);
        assertEquals("Title " + TWO, service.getTrackTitle());
        idle(1000);
        send(service, SB + "REWIND", 0);
        assertTrue(service.getPosition() < 1000);
        send(service, SB + "STOP", 0);
        assertTrue(service.isStopped());
        // PLAY_IF_PAUSED does not start a stopped service.
        send(service, SB + "PLAY_IF_PAUSED", 0);
        assertTrue(service.isStopped());

        // The URL action plays the intent's data URI; its title becomes the last path segment,
        // here one.mp3.
        Intent url = new Intent(SB + "URL", Uri.parse(ONE), app, SoundboardService.class);
        service.onStartCommand(url, 0, 1);
        idle(200);
        assertTrue(service.isPlaying());
        assertEquals("one.mp3", service.getTrackTitle());
    }

    @Test
    public void unknownOrMissingCommandsAreIgnored()
    {
        AudioService service = bind(AudioService.class, ONE, TWO);
        // A null intent, as a restarted service may receive, must be ignored without broadcasting
        // anything.
        service.onStartCommand(null, 0, 1);
        send(service, "com.fendalio.lagudespacito.audio.action.UNKNOWN", 0);
        AudioService soundboard = bind(SoundboardService.class, ONE, TWO);
        soundboard.onStartCommand(null, 0, 1);
        send(soundboard, SB + "UNKNOWN", 0);
        assertTrue(received.isEmpty());
        assertTrue(service.isStopped() && soundboard.isStopped());
    }

    @Test
    public void aTrackThatCannotBePlayedGivesAnError()
    {
        String missing = "http://media.test/missing.mp3";
        String broken = "http://media.test/broken.mp3";
        // Setting this URL as the data source throws an IOException, so preparation itself fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("not found"));
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(5000, 100);
        // This track prepares and starts normally, then reports a media error 500 ms into
        // playback, which the following idle(1000) reaches.
        info.scheduleErrorAtOffset(500, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(broken), info);
        AudioService service = bind(AudioService.class, missing, broken);

        for (int index = 0; index < 2; index++)
        {
            received.clear();
            send(service, service.getPlayAction(), index);
            idle(1000);
            // The error broadcast must be the last one sent, after any state changes, and its
            // message names the track's title.
            Intent error = received.get(received.size() - 1);
            assertEquals("com.fendalio.lagudespacito.broadcast.ERROR", error.getAction());
            assertEquals("Unable to play Title " + service.getPlaylist().getUrl(index),
                    error.getStringExtra("com.fendalio.lagudespacito.extra.ERROR_MESSAGE"));
            assertTrue(service.isStopped());
        }
    }

    @Test
    public void timeIsShownAsMinutesAndSeconds()
    {
        // Milliseconds are truncated to whole seconds (999 gives 0:00), and minutes are never
        // folded into hours: 3660000 ms gives 61:00.
        assertEquals("0:00", TimeFormat.format(999));
        assertEquals("1:05", TimeFormat.format(65000));
        assertEquals("61:00", TimeFormat.format(3660000));
    }
}
