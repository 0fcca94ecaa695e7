/*
 * Exercises three playlist manager services through the intents their screens send: EXPAND, SAVE,
 * LOAD and CANCEL. A Manager bundles one service's class, its name in action strings, static
 * accessors for its current playlist and status, and the four resource arrays that expansion
 * reads. run builds a fresh service with an intent and starts it. collect listens for that
 * manager's broadcasts and idles the main looper until a broadcast with the expected name arrives,
 * because the service works on its own thread. The test and the service share the current playlist
 * through the static accessors.
 */
package com.fendalio.lagudespacito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Every extra key is this prefix plus a name such as FILENAME or STATUS.
     */
    private static final String EXTRA = "com.fendalio.lagudespacito.PlaylistManager.extra.";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
     */
    private static final long DAY = 86400000L;

    /** One screen's manager as its screen drives it. */
    private static class Manager
    {
        final Class<? extends Service> type;
        final String name;
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> current;
        final Supplier<PlaylistStatus> status;
        /**
         * Files, titles, descriptions and track types, in that order; roundTrip reads them by
         * indexes 0 to 3.
         */
        final int[] arrays;

        Manager(Class<? extends Service> type, String name, Consumer<Playlist> setCurrent, Supplier<Playlist> current,
                Supplier<PlaylistStatus> status, int... arrays)
        {
            this.type = type;
            this.name = name;
            this.setCurrent = setCurrent;
            this.current = current;
            this.status = status;
            this.arrays = arrays;
        }

        String filename()
        {
            // For example Audio169611_playlist.json, looked up in the app's private files
            // directory.
            return name + "_playlist.json";
        }

        Intent intent(String action)
        {
            // For example, LOAD on Audio169611 becomes
            // com.fendalio.lagudespacito.Audio169611.PlaylistManager.action.LOAD. The explicit
            // class routes the intent to that service.
            Intent intent = new Intent("com.fendalio.lagudespacito." + name + ".PlaylistManager.action." + action);
            intent.setClass(RuntimeEnvironment.getApplication(), type);
            return intent;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private final Manager m611 = new Manager(Audio169611_PlaylistManager.class, "Audio169611",
            Audio169611_PlaylistManager::setCurrentPlaylist, Audio169611_PlaylistManager::getCurrentPlaylist,
            () -> Audio169611_PlaylistManager.getStatus(app), R.array.Audio169611_track_files,
            R.array.Audio169611_track_titles, R.array.Audio169611_track_descriptions, R.array.Audio169611_track_types);
    private final Manager m931 = new Manager(Audio169931_PlaylistManager.class, "Audio169931",
            Audio169931_PlaylistManager::setCurrentPlaylist, Audio169931_PlaylistManager::getCurrentPlaylist,
            () -> Audio169931_PlaylistManager.getStatus(app), R.array.Audio169931_track_files,
            R.array.Audio169931_track_titles, R.array.Audio169931_track_descriptions, R.array.Audio169931_track_types);
    /**
     * Unlike the other two, this manager's status is read through readStatus.
     */
    private final Manager m935 = new Manager(Audio169935_PlaylistManager.class, "Audio169935",
            Audio169935_PlaylistManager::setCurrentPlaylist, Audio169935_PlaylistManager::getCurrentPlaylist,
            () -> Audio169935_PlaylistManager.readStatus(app), R.array.Audio169935_track_files,
            R.array.Audio169935_track_titles, R.array.Audio169935_track_descriptions, R.array.Audio169935_track_types);

    @Test
    public void audio169611ExpandsSavesAndLoadsItsPlaylist() throws Exception
    {
        // Plain names such as track1.mp3 are expected to come back unchanged as ASSET items, and
        // the http URL as a FILE item.
        roundTrip(m611, new String[] {"track1.mp3", "track2.mp3", "http://127.0.0.1:8765/audio/track3.mp3"},
                AudioItem.Type.ASSET, AudioItem.Type.ASSET, AudioItem.Type.FILE);
    }

    @Test
    public void audio169931ExpandsSavesAndLoadsItsPlaylist() throws Exception
    {
        roundTrip(m931, new String[] {"http://127.0.0.1:8765/audio/track4.mp3", "http://127.0.0.1:8765/audio/track5.mp3"},
                AudioItem.Type.FILE, AudioItem.Type.FILE);
    }

    @Test
    public void audio169935ExpandsSavesAndLoadsItsPlaylist() throws Exception
    {
        roundTrip(m935, new String[] {"http://127.0.0.1:8765/audio/track6.mp3", "http://127.0.0.1:8765/stream"},
                AudioItem.Type.FILE, AudioItem.Type.STREAM);
    }

    private void roundTrip(Manager manager, String[] urls, AudioItem.Type... types) throws Exception
    {
        // The screen publishes the empty skeleton under its key, then asks for the expansion.
        Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(app);
        // The expanded broadcast must carry this key as its PLAYLIST_ID.
        skeleton.key = manager.name + "/playlist";
        skeleton.title = "Songs";
        skeleton.description = "All songs";
        manager.setCurrent.accept(skeleton.build());
        Intent expand = manager.intent("EXPAND");
        expand.putExtra(EXTRA + "FILES_RES_ID", manager.arrays[0]);
        expand.putExtra(EXTRA + "TITLES_RES_ID", manager.arrays[1]);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", manager.arrays[2]);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", manager.arrays[3]);
        expand.putExtra(EXTRA + "FILENAME", manager.filename());
        // With this flag one start both expands and saves, so run waits for PLAYLIST_SAVED while
        // the first broadcast is PLAYLIST_EXPANDED.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

        List<Intent> sent = run(manager, "PLAYLIST_SAVED", expand);
        assertEquals(manager.name + "/playlist", sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertTrue(sent.get(0).getAction().endsWith("PLAYLIST_EXPANDED"));
        assertEquals(PlaylistStatus.SAVED, manager.status.get());
        assertTrue(app.getFileStreamPath(manager.filename()).exists());
        Playlist expanded = manager.current.get();
        String[] titles = app.getResources().getStringArray(manager.arrays[1]);
        // The expanded list has one item per entry in the files array, with the URL, title and
        // type taken from the matching positions.
        assertEquals(urls.length, expanded.size());
        for (int i = 0; i < urls.length; i++)
        {
            assertEquals(urls[i], expanded.getUrl(i));
            assertEquals(titles[i], expanded.getItem(i).title);
            assertEquals(types[i], expanded.getItem(i).type);
        }

        // Loading the file gives back the same list and everything the screens read from it.
        manager.setCurrent.accept(null);
        Intent load = manager.intent("LOAD");
        load.putExtra(EXTRA + "FILENAME", manager.filename());
        // The file was written moments ago and is well within one day, so the status becomes
        // FRESH.
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY);
        sent = run(manager, "PLAYLIST_LOADED", load);
        assertEquals(PlaylistStatus.FRESH, manager.status.get());
        Playlist loaded = manager.current.get();
        // Both comparisons must hold, and the description of item 1 plus the playlist's own title
        // and description must survive the save and load.
        assertTrue(loaded.matches(expanded) && loaded.hasSameTracks(expanded));
        assertEquals(expanded.getItem(1).description, loaded.getItem(1).description);
        assertEquals("Songs", loaded.title);
        assertEquals("All songs", loaded.description);
    }

    @Test
    public void loadReportsStaleMissingAndBrokenFiles() throws Exception
    {
        Manager manager = m611;
        Playlist playlist = new Playlist.PlaylistExpander("Audio169611/playlist", "Songs")
                .addTracks(new String[] {"track1.mp3"}, new String[] {"One"}, new String[] {"Tone"}, new String[] {"asset"})
                .build();
        // Writes the file directly, without going through the service, so only LOAD is under test
        // here.
        new Playlist.PlaylistStorage(playlist).save(app, manager.filename());
        File file = app.getFileStreamPath(manager.filename());
        // Dates the file one day and one minute back, just past the DAY limit, so the load reports
        // STALE.
        assertTrue(file.setLastModified(System.currentTimeMillis() - DAY - 60000L));
        assertEquals("STALE", notLoaded(manager, DAY));
        // A max age of 0 turns the age check off.
        manager.setCurrent.accept(null);
        Intent load = manager.intent("LOAD");
        load.putExtra(EXTRA + "FILENAME", manager.filename());
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
        run(manager, "PLAYLIST_LOADED", load);
        assertTrue(manager.current.get().hasSameTracks(playlist));

        try (FileOutputStream out = new FileOutputStream(file))
        {
            // A truncated JSON document must be reported as ERROR_LOADING rather than NOT_FOUND.
            out.write("{\"id\": \"Audio1696".getBytes());
        }
        assertEquals("ERROR_LOADING", notLoaded(manager, DAY));
        assertTrue(file.delete());
        assertEquals("NOT_FOUND", notLoaded(manager, DAY));
    }

    private String notLoaded(Manager manager, long maxAge)
    {
        Intent load = manager.intent("LOAD");
        load.putExtra(EXTRA + "FILENAME", manager.filename());
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        // Waits for PLAYLIST_NOT_LOADED and reads the status from the first broadcast sent.
        return run(manager, "PLAYLIST_NOT_LOADED", load).get(0).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndErrorsAreBroadcast() throws Exception
    {
        Manager manager = m931;
        Playlist playlist = new Playlist.PlaylistExpander("Audio169931/playlist", "Songs")
                .addTracks(new String[] {"http://h/a.mp3", "http://h/b"}, new String[] {"A", "B"}, new String[] {"a", "b"},
                        new String[] {"file", "stream"})
                .build();
        // Non-default repeat, shuffle and index values show whether SAVE stores these fields as
        // well as the tracks.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        manager.setCurrent.accept(playlist);
        Intent save = manager.intent("SAVE");
        save.putExtra(EXTRA + "FILENAME", manager.filename());
        run(manager, "PLAYLIST_SAVED", save);
        assertEquals(PlaylistStatus.SAVED, manager.status.get());
        // Reads the file with PlaylistStorage, independently of the service, to check what SAVE
        // actually wrote.
        Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
        storage.load(app, manager.filename());
        Playlist loaded = storage.createPlaylist(app);
        assertTrue(loaded.hasSameTracks(playlist));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(1, loaded.getCurrentIndex());

        // SAVE and LOAD without a FILENAME extra must each answer with an ERROR broadcast carrying
        // the matching status.
        assertEquals("ERROR_SAVING", run(manager, "ERROR", manager.intent("SAVE")).get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_LOADING", run(manager, "ERROR", manager.intent("LOAD")).get(0).getStringExtra(EXTRA + "STATUS"));
        manager.setCurrent.accept(null);
        Intent expand = m935.intent("EXPAND");
        m935.setCurrent.accept(null);
        // EXPAND with neither a current playlist nor resource arrays fails with ERROR_EXPANDING
        // and leaves that status for the screen to read.
        assertEquals("ERROR_EXPANDING", run(m935, "ERROR", expand).get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, m935.status.get());
    }

    @Test
    public void cancelStopsTheLoadThatFollows()
    {
        Manager manager = m935;
        // A single instance receives both commands, with start ids 1 and 2; run would build a
        // fresh one each time.
        ServiceController<? extends Service> controller = Robolectric.buildService(manager.type).create();
        controller.withIntent(manager.intent("CANCEL")).startCommand(0, 1);
        Intent load = manager.intent("LOAD");
        load.putExtra(EXTRA + "FILENAME", manager.filename());
        List<Intent> sent = collect(manager, "ERROR", () -> controller.withIntent(load).startCommand(0, 2));
        // The CANCEL sent earlier applies to the next request, so the LOAD is answered with
        // CANCELLED_LOADING instead of being carried out.
        assertEquals("CANCELLED_LOADING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsTheExpandThatFollowsWithOneBroadcast()
    {
        for (Manager manager : new Manager[] {m611, m931, m935})
        {
            manager.setCurrent.accept(new Playlist.PlaylistExpander(manager.name + "/playlist", "Songs").build());
            ServiceController<? extends Service> controller = Robolectric.buildService(manager.type).create();
            controller.withIntent(manager.intent("CANCEL")).startCommand(0, 1);
            // The expand was queued before the cancel came; the worker thread reaches it now.
            List<Intent> sent = collect(manager, "ERROR", () -> ReflectionHelpers.callInstanceMethod(controller.get(),
                    "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, manager.intent("EXPAND"))));
            // A cancelled expand must send exactly one broadcast, the ERROR with
            // CANCELLED_EXPANDING, and must record the same status.
            assertEquals(1, sent.size());
            assertEquals("CANCELLED_EXPANDING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, manager.status.get());
        }
    }

    /**
     * Starts the manager with the intent as a screen does and returns the broadcasts it sends until
     * one ends with the given name.
     */
    private List<Intent> run(Manager manager, String last, Intent intent)
    {
        // Each call builds, creates and starts a new service instance with start id 1.
        return collect(manager, last, () -> Robolectric.buildService(manager.type, intent).create().startCommand(0, 1));
    }

    private List<Intent> collect(Manager manager, String last, Runnable start)
    {
        List<Intent> sent = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // Listens for all five broadcast names of this manager, so broadcasts sent before the
        // expected one are collected too.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
        {
            filter.addAction("com.fendalio.lagudespacito." + manager.name + ".PlaylistManager.broadcast." + name);
        }
        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                sent.add(intent);
            }
        };
        // A not-exported receiver is enough because the broadcasts come from the app's own
        // service.
        app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        start.run();
        // The manager works on its own thread; its broadcasts arrive on the main looper.
        long end = System.currentTimeMillis() + 10000L;
        // Compares against "." + last so that the whole final name must match: PLAYLIST_NOT_LOADED
        // does not end with .PLAYLIST_LOADED.
        while ((sent.isEmpty() || !sent.get(sent.size() - 1).getAction().endsWith("." + last))
                && System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        // Unregisters before asserting, so a failed wait does not leave this receiver collecting
        // into later tests.
        app.unregisterReceiver(receiver);
        assertTrue("no " + last + " in " + sent, sent.get(sent.size() - 1).getAction().endsWith("." + last));
        return sent;
    }
}
