package com.fendalio.lagudespacito;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio169935_PlaylistManager extends IntentService {
    /** Filename for state shared preferences file. */
    private static final String PREFS_FILENAME = "com.fendalio.lagudespacito.Audio169935.PlaylistManager";

    /** Current playlist. */
    private static Playlist currentPlaylist;

    /** Current manager status. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Cancellation flag for loading/expanding. */
    private volatile boolean cancelled;

    /** Storage delegate. */
    private volatile Playlist.PlaylistStorage storage;

    /** Expansion delegate. */
    private volatile Playlist.PlaylistExpander expander;

    /** Intent action to load playlist from storage. */
    private static final String ACTION_LOAD_PLAYLIST = "com.fendalio.lagudespacito.Audio169935.PlaylistManager.action.LOAD";

    /** Intent broadcast indicating that a requested playlist was loaded. */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.fendalio.lagudespacito.Audio169935.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** Intent broadcast indicating that a requested playlist was saved. */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.fendalio.lagudespacito.Audio169935.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** Intent broadcast indicating that a requested playlist was not loaded. */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fendalio.lagudespacito.Audio169935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** Intent action to expand playlist. */
    private static final String ACTION_EXPAND_PLAYLIST = "com.fendalio.lagudespacito.Audio169935.PlaylistManager.action.EXPAND";

    /** Intent broadcast indicating that a requested playlist was expanded. */
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.fendalio.lagudespacito.Audio169935.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** Intent action to save playlist to storage. */
    private static final String ACTION_SAVE_PLAYLIST = "com.fendalio.lagudespacito.Audio169935.PlaylistManager.action.SAVE";

    /** Intent action to cancel loading/expanding. */
    private static final String ACTION_CANCEL = "com.fendalio.lagudespacito.Audio169935.PlaylistManager.action.CANCEL";

    /** Intent "error" broadcast. */
    private static final String BROADCAST_ERROR = "com.fendalio.lagudespacito.Audio169935.PlaylistManager.broadcast.ERROR";

    /** Intent parameter for filename. */
    private static final String EXTRA_FILENAME = "com.fendalio.lagudespacito.PlaylistManager.extra.FILENAME";

    /** Intent parameter for max age for loading. */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fendalio.lagudespacito.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Intent parameter for files array string resource ID. */
    private static final String EXTRA_FILES_RES_ID = "com.fendalio.lagudespacito.PlaylistManager.extra.FILES_RES_ID";

    /** Intent parameter for titles array string resource ID. */
    private static final String EXTRA_TITLES_RES_ID = "com.fendalio.lagudespacito.PlaylistManager.extra.TITLES_RES_ID";

    /** Intent parameter for descriptions array string resource ID. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fendalio.lagudespacito.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Intent parameter for track types array string resource ID. */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fendalio.lagudespacito.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Intent parameter for playlist ID. */
    private static final String EXTRA_PLAYLIST_ID = "com.fendalio.lagudespacito.PlaylistManager.extra.PLAYLIST_ID";

    /** Intent parameter for playlist status. */
    private static final String EXTRA_STATUS = "com.fendalio.lagudespacito.PlaylistManager.extra.STATUS";

    /** Intent parameter to save playlist after expanding. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fendalio.lagudespacito.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Default max age for loading (one day). */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    public Audio169935_PlaylistManager() {
        // The name is used for the worker thread on which onHandleIntent runs.
        super("Audio169935_PlaylistManager");
    }

    /**
     * @return Current loaded playlist, or {@code null} if none loaded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Loads playlist from storage and updates the status accordingly.
     *
     * @return Loaded playlist, or {@code null} if it could not be loaded or is stale.
     */
    @SuppressWarnings("ConstantConditions")
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistStorage();
        if (storage != null) {
            try {
                // The time is taken before the header is read, so slow I/O does not add to the
                // measured age.
                long nowMillis = System.currentTimeMillis();
                storage.load(this, filename);
                // A cancelled header read returns without setting a status, and the caller
                // decides what to report; a failed one sets ERROR_LOADING first.
                if (storage.isCancelled() || storage.isFailed()) {
                    if (storage.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long ageMillis = nowMillis - storage.lastModified;
                // A maxAgeMillis of zero or less turns off the age check. A negative age means the
                // timestamp is in the future, and that also counts as stale. For example, with the
                // default of 86400000 ms (one day), a file written 25 hours ago has an age of
                // 90000000 ms, so it is STALE and null is returned without reading the tracks.
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = storage.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Gets current playlist status from SharedPreferences.
     *
     * @return Current playlist status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored string is not the name of
                // a PlaylistStatus constant.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a Playlist to persistent storage. Broadcasts playlist saved if
     * save succeeded, otherwise broadcasts error.
     *
     * @param playlist Playlist.
     * @param filename Filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, gives ERROR_SAVING, and the error
        // broadcast may then carry no filename.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistStorage(playlist);
            if (storage != null) {
                try {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated first because broadcastError and the not-loaded broadcast read it.
        // commit() writes synchronously, so readStatus sees the new value before any broadcast
        // that follows.
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends error broadcast with specified filename and/or playlist ID.
     *
     * @param filename File that could not be loaded or saved.
     * @param playlistId Playlist ID.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts here because an expand may end with a save of its result.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A storage that is saving is left alone so a write in progress is not abandoned. Only a
        // pending or running load is marked cancelled.
        if ((status != PlaylistStatus.SAVING)
                && (storage != null)
                && (storage.isPending() || storage.isRunning())) {
            storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist;
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the null result because a cancelled load also
                    // returns null, and cancellation must be reported as CANCELLED_LOADING rather
                    // than as not loaded.
                    if (cancelled
                            || ((storage != null) && storage.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // This covers STALE, NOT_FOUND and ERROR_LOADING; receivers tell them
                        // apart by the status extra.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    } else if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is published before the broadcast so that receivers calling
                        // getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The current playlist is taken as the abbreviated form to expand; with none
                // loaded, expansion fails with ERROR_EXPANDING and no ID.
                Playlist abbrPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String filename = null;
                // The ID is captured here so later error broadcasts can name the playlist
                // whichever branch runs.
                final String abbrPlaylistId = (abbrPlaylist != null)? abbrPlaylist.id : null;
                if (abbrPlaylist != null) {
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs a non-empty filename and the extra set to true. A null filename
                    // still passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpand = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, abbrPlaylist.id);
                    } else if (abbrPlaylist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(abbrPlaylist.id, abbrPlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.description = abbrPlaylist.description;
                                expander.album = abbrPlaylist.album;
                                expander.artist = abbrPlaylist.artist;
                                expander.genre = abbrPlaylist.genre;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported above, before any expansion
                    } else if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, abbrPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers see
                            // the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }
                        // The save runs only after EXPANDED has been broadcast, so the status then
                        // moves on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpand) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, abbrPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This saves whatever playlist is current at the time; if none is loaded, the
                // result is ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Handles cancelling request. Sets cancel flags on delegates and flag for this class,
     * then calls stopSelf() to invoke onDestroy() later, which cleans up.
     *
     * @param intent The Intent, to check for cancel request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            // Cancellation is handled here rather than in onHandleIntent because onStartCommand
            // runs on the main thread while onHandleIntent runs queued intents one at a time on
            // the worker thread, so a cancel can reach a load or expand that is still running.
            // Once set, the flag stays true for the life of this service instance.
            cancelled = true;
            if (storage != null) {
                storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed to the superclass and queued, and onHandleIntent
        // ignores it when it arrives.
        return super.onStartCommand(intent, flags, startId);
    }
}
