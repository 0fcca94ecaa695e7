/*
 * An IntentService that runs playlist jobs one at a time on its worker thread. LOAD reads a stored
 * playlist and checks how old it is, EXPAND builds a larger playlist from the current one plus
 * four string-array resources, and SAVE writes the current playlist to a file. The playlist in use
 * sits in a static field that all instances and callers share through the static getter and
 * setter. Each step records a status both in a field and in private shared preferences, so other
 * components can poll it through the static helpers. Each outcome is announced by a broadcast
 * carrying filename, playlist id or status extras.
 */
package com.fendalio.lagudespacito;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio169931_PlaylistManager extends IntentService {
    /**
     * Shared by every instance. A successful LOAD or EXPAND sets it, as does setCurrentPlaylist;
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * The loader, expander and flags are volatile because onHandleIntent writes them on the worker
     * thread while onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistStorage playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent. It is checked after a load finishes and before an expansion starts.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the read succeeded and the file is fresh enough. Otherwise it
     * returns null, with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left unchanged
     * when the read was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist out = null;

        // Kept in a field so onStartCommand and onDestroy can mark it cancelled while load runs.
        this.playlistLoader = new Playlist.PlaylistStorage();

        if (this.playlistLoader != null) {
            try {
                // The clock is read before the load, so the age is measured from when the request
                // started rather than after a slow read.
                long now = System.currentTimeMillis();

                this.playlistLoader.load(this, filename);

                // On a cancelled read the status is left as the caller set it, on a failed one it
                // becomes ERROR_LOADING, and null is returned.
                if (!(this.playlistLoader.isCancelled() || this.playlistLoader.isFailed())) {
                    long fileAge = now - this.playlistLoader.lastModified;

                    // A max age of zero or less turns the check off. Example: with the one-day
                    // default of 86,400,000 ms and a file modified two days earlier, fileAge is
                    // 172,800,000, so the result is STALE and null. A negative age, meaning a
                    // modification time after now, also counts as stale.
                    if (!(maxAgeMilliSecs <= 0) && ((fileAge < 0) || (fileAge > maxAgeMilliSecs))) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        out = this.playlistLoader.createPlaylist(this);

                        this.setStatus(PlaylistStatus.FRESH);
                    }
                } else if (this.playlistLoader.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();

                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return out;
    }

    /**
     * Reads the status that setStatus persisted, so callers can query it without a service
     * instance. It returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException
     * if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences;
        String statusString;

        // This preferences name must match the one setStatus writes to.
        sharedPreferences = contextWrapper.getSharedPreferences(
                "com.fendalio.lagudespacito.Audio169931.PlaylistManager", Context.MODE_PRIVATE);

        if ((sharedPreferences != null) &&
                sharedPreferences.contains("STATUS")) {
            statusString = sharedPreferences.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name());

            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a job that reads or replaces the current playlist is under way.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Replaces the shared playlist; the next EXPAND or SAVE works on it.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * On success it sets SAVED, broadcasts PLAYLIST_SAVED with the filename and returns early. A
     * null playlist, a null or empty filename, or an IOException instead falls through to
     * ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);

            // The loader field now wraps the playlist being written, so onDestroy checks its state
            // while status is SAVING.
            this.playlistLoader = new Playlist.PlaylistStorage(playlist);

            if (this.playlistLoader != null) {
                try {
                    this.playlistLoader.save(this, filename);

                    this.setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();

                    intent.setAction("com.fendalio.lagudespacito.Audio169931.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    intent.putExtra("com.fendalio.lagudespacito.PlaylistManager.extra.FILENAME", filename);

                    this.sendBroadcast(intent);

                    // Skips the error reporting below.
                    return;
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Updates the field first, because broadcastError reads it. commit writes the preferences
     * synchronously, so a poller that calls getStatus right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        SharedPreferences sharedPreferences;
        SharedPreferences.Editor editor;

        this.status = status;

        sharedPreferences = getSharedPreferences("com.fendalio.lagudespacito.Audio169931.PlaylistManager",
                Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the field, so callers must call setStatus before this. The
     * filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction("com.fendalio.lagudespacito.Audio169931.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.fendalio.lagudespacito.PlaylistManager.extra.STATUS", this.status.name());

        if (filename != null) intent.putExtra("com.fendalio.lagudespacito.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) intent.putExtra("com.fendalio.lagudespacito.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        this.sendBroadcast(intent);
    }

    /**
     * The name labels the IntentService worker thread. Starting at UNKNOWN gives status a value
     * before any setStatus call.
     */
    public Audio169931_PlaylistManager() {
        super("Audio169931_PlaylistManager");

        this.status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is left alone; otherwise a pending or running load is marked
        // cancelled. A pending or running expander is cancelled either way.
        if ((this.status != PlaylistStatus.SAVING) &&
                ((this.playlistLoader != null) &&
                        (this.playlistLoader.isPending() || this.playlistLoader.isRunning()))) {
            this.playlistLoader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        }

        if ((this.playlistExpander != null) &&
                (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread because onHandleIntent runs queued intents in
        // order and would only reach it after the current job. The intent is still passed to super
        // and so queued, where onHandleIntent ignores it.
        if ((intent != null) && "com.fendalio.lagudespacito.Audio169931.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;

            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }

            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }

            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;

        if (intent != null) {
            String action = intent.getAction();

            if ("com.fendalio.lagudespacito.Audio169931.PlaylistManager.action.LOAD".equals(action)) {
                String filename;
                long maxAgeMilliSecs;

                // Set first, so isLoadingOrExpanding reports true for the whole read.
                this.setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra("com.fendalio.lagudespacito.PlaylistManager.extra.FILENAME");

                // Defaults to one day
                maxAgeMilliSecs = intent.getLongExtra("com.fendalio.lagudespacito.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        1000 * 60 * 60 * 24);

                // A missing or empty filename fails before any read, with the null or empty name
                // passed on to broadcastError.
                if ((filename == null) || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    playlist = this.loadPlaylist(filename, maxAgeMilliSecs);

                    // Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
                    // whatever loadPlaylist returned.
                    if (this.cancelled ||
                            ((this.playlistLoader != null) && this.playlistLoader.isCancelled()) ||
                            ((this.playlistExpander != null) && this.playlistExpander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (playlist == null) {
                        // The STATUS extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        Intent notLoadedIntent = new Intent();

                        notLoadedIntent.setAction("com.fendalio.lagudespacito.Audio169931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        notLoadedIntent.putExtra("com.fendalio.lagudespacito.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.fendalio.lagudespacito.PlaylistManager.extra.FILENAME", filename);

                        this.sendBroadcast(notLoadedIntent);
                    } else {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();

                            loadedIntent.setAction("com.fendalio.lagudespacito.Audio169931.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast, so a receiver calling
                            // getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;

                            loadedIntent.putExtra("com.fendalio.lagudespacito.PlaylistManager.extra.FILENAME", filename);

                            this.sendBroadcast(loadedIntent);
                        }
                    }
                }
            } else {
                String playlistId;

                // Covers EXPAND, SAVE and the queued CANCEL intent.
                playlist = null;

                playlistId = null;

                if ("com.fendalio.lagudespacito.Audio169931.PlaylistManager.action.EXPAND".equals(action)) {
                    this.setStatus(PlaylistStatus.EXPANDING);

                    // Expansion starts from the shared playlist. With none, the outer else reports
                    // ERROR_EXPANDING with a null playlist id.
                    playlist = currentPlaylist;

                    if (playlist != null) {
                        playlistId = playlist.id;

                        Resources resources = null;
                        Playlist expandedPlaylist;
                        String filename;
                        boolean savePlaylist;

                        // Missing extras give 0. The four ids name string arrays that are read
                        // below and passed to addTracks in this order.
                        int filesResId = intent.getIntExtra("com.fendalio.lagudespacito.PlaylistManager.extra.FILES_RES_ID", 0);
                        int titlesResId = intent.getIntExtra("com.fendalio.lagudespacito.PlaylistManager.extra.TITLES_RES_ID", 0);
                        int descriptionsResId = intent.getIntExtra("com.fendalio.lagudespacito.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        int trackTypesResId = intent.getIntExtra("com.fendalio.lagudespacito.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                        filename = intent.getStringExtra("com.fendalio.lagudespacito.PlaylistManager.extra.FILENAME");

                        // False when the filename is empty or the flag is absent. A null filename
                        // passes this check, and savePlaylist then reports ERROR_SAVING.
                        savePlaylist =
                                !"".equals(filename) &&
                                intent.getBooleanExtra("com.fendalio.lagudespacito.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                        expandedPlaylist = null;

                        // Checked before any work. The CANCELLED_EXPANDING status set here is what
                        // the first test after the build uses to avoid a second report.
                        if (this.cancelled) {
                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            this.broadcastError(null, playlist.id);
                        } else if ((playlist != null) && ((resources = this.getResources()) != null)) {
                            // Kept in a field so CANCEL or onDestroy can cancel it during
                            // addTracks and build.
                            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (this.playlistExpander != null) {
                                String[] files;
                                String[] titles;
                                String[] descriptions;
                                String[] trackTypes;

                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);

                                // Copies the source metadata so the expanded playlist carries it
                                // over.
                                this.playlistExpander.description = playlist.description;
                                this.playlistExpander.version = playlist.version;
                                this.playlistExpander.author = playlist.author;
                                this.playlistExpander.language = playlist.language;

                                expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                        if (this.status == PlaylistStatus.CANCELLED_EXPANDING) {
                            // Already reported above, before any expansion
                        } else if ((this.playlistExpander != null) && this.playlistExpander.isCancelled()) {
                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            this.broadcastError(null, playlist.id);
                        } else if (expandedPlaylist != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);

                            if (expandedPlaylist != null) {
                                Intent expandedIntent = new Intent();

                                expandedIntent.setAction("com.fendalio.lagudespacito.Audio169931.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Replaced before the broadcast so receivers see the expanded
                                // playlist.
                                currentPlaylist = expandedPlaylist;

                                expandedIntent.putExtra("com.fendalio.lagudespacito.PlaylistManager.extra.PLAYLIST_ID",
                                        expandedPlaylist.id);

                                this.sendBroadcast(expandedIntent);
                            }

                            // When saving, the final status becomes SAVED or ERROR_SAVING,
                            // replacing EXPANDED.
                            if (savePlaylist) {
                                this.savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlist.id);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else if ("com.fendalio.lagudespacito.Audio169931.PlaylistManager.action.SAVE".equals(action)) {
                    // Set before savePlaylist so it is visible at once. Invalid inputs skip
                    // straight to ERROR_SAVING.
                    this.setStatus(PlaylistStatus.SAVING);

                    this.savePlaylist(currentPlaylist,
                            intent.getStringExtra("com.fendalio.lagudespacito.PlaylistManager.extra.FILENAME"));
                } else if ("com.fendalio.lagudespacito.Audio169931.PlaylistManager.action.CANCEL".equals(action)) {
                }
            }
        }
    }
}
