/*
 * An IntentService that handles load, expand and save requests for one playlist, one intent at a
 * time, on its worker thread. A cancel request is intercepted in onStartCommand on the main
 * thread, where it sets flags and stops the current loader or expander. Each step records its
 * status in a private SharedPreferences file, so other components can poll it through the static
 * getStatus and isX helpers, and each result goes out as a broadcast. A playlist that is loaded or
 * expanded is cached in a static field that getCurrentPlaylist exposes. EXPAND works on that
 * cached playlist, so it needs a prior successful LOAD or a setCurrentPlaylist call, and it can
 * end with a save.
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

/**
 * Manage the playlist by loading it from file, expanding it from the
 * resources and saving it again.
 */
public class Audio169611_PlaylistManager
        extends IntentService
{
    /*
     * Constants
     */
    static final String PLAYLIST_MANAGER_PREFERENCE_FILE = "com.fendalio.lagudespacito.Audio169611.PlaylistManager";
    /**
     * Key under which setStatus stores the enum name and getStatus reads it back.
     */
    static final String PLAYLIST_MANAGER_STATUS = "STATUS";
    
    /**
     * Request actions dispatched by onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    static final String ACTION_LOAD = "com.fendalio.lagudespacito.Audio169611.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.fendalio.lagudespacito.Audio169611.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.fendalio.lagudespacito.Audio169611.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.fendalio.lagudespacito.Audio169611.PlaylistManager.action.CANCEL";
    
    /**
     * Result broadcasts, each sent with CATEGORY_DEFAULT; the error broadcast always carries
     * EXTRA_STATUS.
     */
    static final String ACTION_PLAYLIST_LOADED_BROADCAST = "com.fendalio.lagudespacito.Audio169611.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = "com.fendalio.lagudespacito.Audio169611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = "com.fendalio.lagudespacito.Audio169611.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED_BROADCAST = "com.fendalio.lagudespacito.Audio169611.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_PLAYLIST_ERROR_BROADCAST = "com.fendalio.lagudespacito.Audio169611.PlaylistManager.broadcast.ERROR";
    
    /**
     * Intent extras shared by requests and broadcasts.
     */
    static final String EXTRA_FILENAME = "com.fendalio.lagudespacito.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = "com.fendalio.lagudespacito.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.fendalio.lagudespacito.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.fendalio.lagudespacito.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.fendalio.lagudespacito.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.fendalio.lagudespacito.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fendalio.lagudespacito.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.fendalio.lagudespacito.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fendalio.lagudespacito.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /*
     * Data Members
     */
    private volatile Playlist.PlaylistStorage loader;
    /**
     * Replaced for each EXPAND; kept in a field so onStartCommand and onDestroy, which run on the
     * main thread, can cancel it while the worker thread is using it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared here, so every later LOAD or EXPAND handled by
     * this service instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written by setStatus; broadcasts read their EXTRA_STATUS
     * from it, and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the cached playlist outlives this service instance and is shared with every
     * caller of getCurrentPlaylist in the process.
     */
    private static Playlist sPlaylist = null;
    
    /**
     * Creates an instance of the playlist manager service.
     */
    public Audio169611_PlaylistManager()
    {
        // The name is what IntentService uses for its worker thread.
        super("Audio169611_PlaylistManager");
    }
    
    /**
     * Load the playlist from file unless it is older than the maximum age
     * @param filename
     * @param maxAgeInMillisecs
     * @return the Playlist
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeInMillisecs)
    {
        // Returns a playlist only when the load succeeded and the file is fresh enough; on a
        // cancel the status is left as LOADING, and in every other case a status explains why null
        // came back.
        Playlist playlist = null;
        loader = new Playlist.PlaylistStorage();
        if (loader != null)
        {
            try
            {
                // Taking the time before the load means a slow read does not make the file look
                // older.
                long now = System.currentTimeMillis();  
                
                loader.load(this, filename);
        
                // On cancel or failure this method returns null; a failure sets ERROR_LOADING.
                if ((loader.isCancelled()) ||
                    (loader.isFailed()))
                {
                    // Cancelling is dealt with by the caller; a failure that did not throw is marked here
                    if (loader.isFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else
                {
                    // Check the date of the file to test max age
                    long age = now - loader.lastModified;
                    // A max age of zero or less turns the check off; age >= 0 rejects files dated
                    // in the future. With the default of 86,400,000 ms, a file written 2 hours ago
                    // (age 7,200,000) is FRESH, while one written 30 hours ago is STALE.
                    if ((maxAgeInMillisecs <= 0) ||
                        ((age >= 0) &&
                        (age <= maxAgeInMillisecs)))
                    {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        // A stale file gives no playlist, so onHandleIntent sends the NOT_LOADED
                        // broadcast with status STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException fnfe)
            {
                // A missing file is reported as NOT_FOUND instead of as a loading error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Get the current status of the playlist manager. If you try to read the
     * status directly it may not be up-to-date as it can change instantly.
     * @return the current status
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
    {
        // Reports UNKNOWN when the key has never been written; valueOf would throw on a stored
        // string that is not an enum name, but only setStatus writes this key.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCE_FILE,
                                          Context.MODE_PRIVATE);
        if ((preferences != null) &&
            (preferences.contains(PLAYLIST_MANAGER_STATUS)))
        {
            status = PlaylistStatus.valueOf(preferences.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    /**
     * Get a current and cached version of the playlist
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist()
    {
        // Null until a load or expansion succeeds or setCurrentPlaylist is called.
        return sPlaylist;
    }
    
    /**
     * Set the current cached playlist
     * @param playlist the playlist to set as current
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        sPlaylist = playlist;
    }
    
    /**
     * Save the playlist to file
     */
    private void savePlaylist(final Playlist playlist,
                              final String playlistFilename)
    {
        // A null playlist or a null or empty filename skips SAVING and goes straight to
        // ERROR_SAVING with an error broadcast.
        boolean error = false;
        if ((playlist != null) &&
            (playlistFilename != null) &&
            (!"".equals(playlistFilename)))
        {
            // SAVING is recorded before the write so that isSaving reports it and onDestroy leaves
            // this storage running instead of cancelling it.
            setStatus(PlaylistStatus.SAVING);
            
            // Replacing the loader field lets a CANCEL or onDestroy reach the storage object that
            // is doing the save.
            loader = new Playlist.PlaylistStorage(playlist);
            if (loader == null)
            {
                // Problem occurred
                return;
            }
            try
            {
                loader.save(this, playlistFilename);
                // SAVED is set only when save returns without throwing; the broadcast names the
                // file that was written.
                setStatus(PlaylistStatus.SAVED);
        
                Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                sendBroadcast(playlistSavedIntent);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                error = true;
            }
        }
        else
        {
            error = true;
        }
        if (error == true)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    /**
     * Set the status and save it so that other service components get it
     * @param status the status to set
     */
    private void setStatus(final PlaylistStatus status)
    {
        // The field serves this instance's broadcasts; the preference copy serves the static
        // readers.
        this.status = status;
        
        final SharedPreferences preferences = this.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCE_FILE,
                                          Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MANAGER_STATUS, status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows it, and a receiver that calls getStatus sees it.
                editor.commit();
            }
        }
    }
    
    /**
     * Broadcast an error message about errors in the service.
     * @param filename the filename if applicable
     * @param playlistId the playlist id if applicable
     */
    private void broadcastError(final String filename,
                                final String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_PLAYLIST_ERROR_BROADCAST);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so each caller sets the failure status before calling
        // here.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorIntent);
    }
    
    /**
     * Find out if this service is currently expanding the playlist
     * @param contextWrapper a context for the activity
     */
    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Find out if this service is currently loading the playlist
     * @param contextWrapper a context for the activity
     */
    static boolean isLoading(final ContextWrapper contextWrapper)
    {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving below.
        return ((currentStatus == PlaylistStatus.LOADING) ||
                (currentStatus == PlaylistStatus.EXPANDING));
    }
    
    /**
     * Find out if this service is currently saving the playlist
     * @param contextWrapper a context for the activity
     */
    static boolean isSaving(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus currentStatus = getStatus(contextWrapper);
        return ((currentStatus == PlaylistStatus.SAVING) ||
                (currentStatus == PlaylistStatus.EXPANDING));
    }
    
    /* (non-Javadoc)
    * @see android.app.IntentService#onCreate()
    */
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    /* (non-Javadoc)
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy()
    {
        // If saving, then ignore the cancellation of playlist storage and just put it into the background
        if ((status != PlaylistStatus.SAVING) && ((loader != null) && ((loader.isPending()) || (loader.isRunning()))))
        {
            // While a save is running, the storage is left alone so the write can finish; any
            // other pending or running load is marked cancelled.
            loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        }
        // If expanding, we will cancel the playlist expansion
        if ((this.expander != null) && ((this.expander.isPending() || this.expander.isRunning())))
        {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    /* (non-Javadoc)
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect even while onHandleIntent is busy with an earlier request.
        if ((intent != null) &&
            (ACTION_CANCEL.equals(intent.getAction())))
        {
            this.cancelled = true;
            if (this.loader != null)
            {
                this.loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
            if (this.expander != null)
            {
                this.expander.cancel();
            }
            // The CANCEL intent is still handed to super below; if it is ever handled,
            // onHandleIntent does nothing with it.
            this.stopSelf(); 
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Handle an intent by loading, expanding or saving the playlist
     * @param intent holds the action and any extras
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        Playlist playlist = null;
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before the extras are checked, so pollers see the request at
                // once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default max age is 24 hours, which is 86,400,000 ms.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                if ((filename == null) ||
                    ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    // Now load from file
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancel reports
                    // CANCELLED_LOADING even if a playlist was produced.
                    if ((this.cancelled == true) ||
                        ((this.loader != null) && (this.loader.isCancelled())) ||
                        ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null)
                    {
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(playlistNotLoadedIntent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            // Broadcast this message
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The cache is updated before the broadcast, so receivers that call
                            // getCurrentPlaylist get the new playlist; the status stays FRESH.
                            sPlaylist = playlist;
                            // In broadcast message include filename as other users can load playlist file in other ways
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(playlistLoadedIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {              
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once into a local, so a concurrent setCurrentPlaylist
                // cannot change the playlist partway through the expansion.
                final Playlist currentPlaylist = sPlaylist;
                if (currentPlaylist != null)
                {
                    final String playlistId = currentPlaylist.id;
                    // The four array ids default to 0, which names no resource, so callers must
                    // supply all of them for getStringArray to succeed.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean resave = false;
                    // A save follows only when the flag is set and the filename is not empty; a
                    // null filename passes this test and then makes savePlaylist report
                    // ERROR_SAVING.
                    if (("".equals(playlistFilename) == false) &&
                        (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)))
                    {
                        resave = true;
                    }
                    
                    // A cancel that arrived before expansion starts is reported here, and the
                    // check at the next branch point keeps it from being reported twice.
                    if (cancelled == true)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    }
                    else if (currentPlaylist != null)
                    {
                        final Resources resources = getResources();
                        if (resources != null)
                        {
                            // The new expander copies the current playlist's id, title and
                            // metadata, then adds tracks from four parallel string arrays.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null)
                            {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                
                                expander.description = currentPlaylist.description;
                                expander.artwork = currentPlaylist.artwork;
                                expander.category = currentPlaylist.category;
                                expander.source = currentPlaylist.source;
                                
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (status == PlaylistStatus.CANCELLED_EXPANDING)
                    {
                        // Already reported above, before any expansion
                    }
                    else if ((expander != null) && expander.isCancelled())
                    {
                        // The expander was cancelled midway, through onStartCommand or onDestroy.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    if (playlist == null)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        // EXPANDED and its broadcast come before the optional save, so listeners
                        // see the expanded playlist before the status moves on to SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        if (playlist != null)
                        {
                            // Broadcast this message
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sPlaylist = playlist;
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(playlistExpandedIntent);
                        }
                        
                        if (resave == true)
                        {
                            this.savePlaylist(playlist, playlistFilename);
                        }
                    }
                }
                else
                {
                    // No playlist was loaded yet, so the error broadcast carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the cached playlist; if nothing is cached, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(sPlaylist, playlistFilename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }
}
