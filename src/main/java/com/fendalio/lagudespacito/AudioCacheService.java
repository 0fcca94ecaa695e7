/*
 * Runs as an Android service that holds the in-memory audio cache listing, forwards the AudioCache
 * interface to it, and coordinates three helper services through intents: FileDownloader fetches
 * audio, AudioCacheSaver writes the listing to disk, and AudioCacheLoader reads one back. Requests
 * leave through startService, and results come back as broadcasts to three receivers registered in
 * onCreate, which update the listing and rebroadcast app-level events. Loads and saves are tracked
 * by filename fields, so a result is accepted only if it names the file currently in flight.
 * Switching to another listing first saves the loaded one, then loads the pending file once the
 * saver reports back. Status changes from the cache are broadcast and also passed to an optional
 * listener.
 */
package com.fendalio.lagudespacito;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.fendalio.lagudespacito.CacheItem.CacheItemState;

import java.io.File;
import java.util.ArrayList;

/**
 * Service serving as a proxy for the cached item listing. Also maintains the listing.
 *
 */
public class AudioCacheService extends Service implements AudioCache {
    /******************************************************************************************
     * For Downloads
     ******************************************************************************************/
    /**
     * Broadcast receiver for intents from FileDownloader
     *
     */
    public class FileDownloaderReceiver extends android.content.BroadcastReceiver {

        public FileDownloaderReceiver() {

        }

        /**
         * Turns FileDownloader broadcasts into listing updates and app-level broadcasts. Every
         * branch uses FROM_URI as the item key and ignores intents whose URI is empty or absent
         * from the currently loaded listing, for example after another listing has replaced the
         * one that queued the download.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.fendalio.lagudespacito.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.fendalio.lagudespacito.extra.FROM_URI");
                if (from != null && from.length() > 0 && cache.hasItem(from)) {
                    final String path = intent.getStringExtra("com.fendalio.lagudespacito.extra.TO_PATH");
                    // The status change goes out as STATUS_CHANGE through the cache listener,
                    // while the DOWNLOADING broadcast below adds the target path that a status
                    // change does not carry.
                    cache.setStatus(from, CacheItemState.DOWNLOADING);
                    broadcastDownloading(from, path);
                }
            }
            // This is a new if rather than an else-if, so a DOWNLOADING intent is also tested
            // against the chain below. The action strings differ, so at most one branch acts on
            // any intent.
            if ("com.fendalio.lagudespacito.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.fendalio.lagudespacito.extra.FROM_URI");
                if (from != null && from.length() > 0 && cache.hasItem(from)) {
                    final String path = intent.getStringExtra("com.fendalio.lagudespacito.extra.TO_PATH");
                    // The item is marked saved before its status becomes DOWNLOADED, so anything
                    // reacting to that status change already sees the file recorded as present.
                    cache.setSaved(from, true);
                    cache.setStatus(from, CacheItemState.DOWNLOADED);
                    // The autoplay flag makes a round trip: download() puts it into the
                    // FileDownloader intent, and it comes back here to be passed on to whoever
                    // plays the file.
                    final boolean autoplay = intent.getBooleanExtra("com.fendalio.lagudespacito.extra.AUTOPLAY", false);
                    broadcastDownloadComplete(from, path, autoplay);
                }
            } else if ("com.fendalio.lagudespacito.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.fendalio.lagudespacito.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && cache.hasItem(filename)) {
                    // A cancelled download only changes the status. The status listener still
                    // reports it as STATUS_CHANGE, but no dedicated broadcast is sent.
                    cache.setStatus(filename, CacheItemState.CANCELLED);
                }
            } else if ("com.fendalio.lagudespacito.FileDownloader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.fendalio.lagudespacito.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && cache.hasItem(filename)) {
                    cache.setStatus(filename, CacheItemState.ERROR);
                    String errorMessage = intent.getStringExtra("com.fendalio.lagudespacito.extra.ERROR_MESSAGE");
                    // With a non-empty message, the error broadcast names the URI and carries the
                    // text. Otherwise the generic error goes out, with an empty FILE extra.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastError(filename, errorMessage);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }
    /******************************************************************************************
     * Private fields
     ******************************************************************************************/
    /** {@link android.content.BroadcastReceiver} for receiving broadcasts from FileDownloader */
    private FileDownloaderReceiver downloaderReceiver;
    /** {@link android.content.BroadcastReceiver} for receiving broadcasts from AudioCacheSaver */
    private AudioCacheSaverReceiver saverReceiver;
    /** Whether saver is actively running */
    private boolean saving;
    /** The filename being saved */
    private String savingFileName;
    /** {@link android.content.BroadcastReceiver} for receiving broadcasts from AudioCacheLoader */
    private AudioCacheLoaderReceiver loaderReceiver;
    /** Whether loader is actively running */
    private boolean loading;
    /** The filename being loaded */
    private String loadingFileName;
    /** The filename of the data cache currently loaded into memory */
    private String loadedFileName = "";
    /** The filename of the data cache that is waiting to be loaded when save is complete */
    private String pendingFileName = "";
    /** The loaded data cache */
    private AudioCache cache = new AudioCacheMap();
    private final Handler handler = new Handler();
    /** Listener for getting status change events from cache */
    private AudioCache.StatusListener listener;
    /******************************************************************************************
     * Constructors
     ******************************************************************************************/
    public AudioCacheService() {
    }
    /******************************************************************************************
     * Download management
     ******************************************************************************************/
    /**
     * Download a file.
     *
     * @param path the URI to download from
     * @param overwrite whether or not to overwrite an existing item
     * @param autoplay whether or not to automatically play the item upon completion of download
     * @return true if the item is already cached or will be downloaded
     */
    public final boolean download(String path, boolean overwrite, boolean autoplay) {
        // Returns false without touching the listing when the cache was released by onDestroy or
        // when the URI is null or empty.
        if (cache == null || path == null || path.length() <= 0) return false;
        // The listing alone is not trusted. With overwrite off, an item marked cached is served
        // only if its file still exists on disk. If the file has gone, control falls through and
        // the item is downloaded again under a new file name.
        if (!overwrite && cache.isCached(path)) {
            final String savePath = cache.getFilePath(path);
            final File item = new File(savePath);
            if (item.exists()) {
                // Already cached: the item goes back to READY and ALREADY_IN_CACHE is broadcast
                // with the on-disk path, so no download service is started.
                cache.setStatus(path, CacheItemState.READY);
                broadcastCached(path, savePath, autoplay);
                return true;
            }
        }
        // When StorageUtils reports storage unavailable, nothing is queued and false is returned.
        if (StorageUtils.isAvailable()) {
            // QUEUED is set before the file name exists. The cache directory is created next so
            // the downloader has somewhere to write.
            cache.setStatus(path, CacheItemState.QUEUED);
            (new File(cache.getDirectory())).mkdirs();
            // setPath must run before getFilePath below, because getFilePath resolves the path
            // from the file name stored here. Swapping them would send the downloader an old or
            // empty target.
            final String filename = cache.createFileName(path);
            cache.setPath(path, filename);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.fendalio.lagudespacito.extra.FROM_URI", path);
            final String savePath = cache.getFilePath(path);
            intent.putExtra("com.fendalio.lagudespacito.extra.TO_PATH", savePath);
            intent.putExtra("com.fendalio.lagudespacito.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.fendalio.lagudespacito.extra.AUTOPLAY", autoplay);
            intent.putExtra("com.fendalio.lagudespacito.extra.OVERWRITE", false);
            ArrayList<String> unacceptables = new ArrayList<String>();
            unacceptables.add("text/html");
            intent.putStringArrayListExtra("com.fendalio.lagudespacito.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
            // The download runs in FileDownloader, so true means only that the request was queued.
            // Progress and the outcome come back through FileDownloaderReceiver.
            startService(intent);
            return true;
        }
        return false;
    }
    /**
     * Cancel downloading an item.
     *
     * @param item the URI of item to cancel
     */
    public final void cancelDownload(String item) {
        if (cache != null && item != null && item.length() > 0) {
            final CacheItemState state = cache.getStatus(item);
            // A cancel request is sent only for an item in DOWNLOADING state. Items that are
            // QUEUED or in any other state are left alone. The downloader's answer arrives as a
            // CANCELLED broadcast and sets the CANCELLED status.
            if (state != CacheItemState.QUEUED && state == CacheItemState.DOWNLOADING) {
                final Intent intent = new Intent("com.fendalio.lagudespacito.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.fendalio.lagudespacito.extra.FROM_URI", item);
                startService(intent);
            }
        }
    }
    /**
     * Delete a downloaded file.
     *
     * @param item the URI of the item to delete
     * @return true if deletion will be attempted
     */
    public final boolean deleteCachedFile(final String item) {
        // Refuses when the cache is released, the URI is empty, storage is unavailable, or the
        // listing does not mark the item as cached.
        if (cache == null || item == null || item.length() <= 0 || !StorageUtils.isAvailable() || !cache.isCached(item)) {
            return false;
        }
        final String filename = cache.getFilePath(item);
        if (filename != null && filename.length() > 0) {
            final File file = new File(filename);
            // If the file exists, FileDeleteTask deletes it and reports back through the callback.
            // If it does not exist, the listing is simply corrected so that it matches the disk.
            if (file.exists()) {
                (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onComplete(boolean deleted) {
                        // On success the item stays in the listing as READY but is no longer
                        // saved, so a later download() will fetch it again instead of reporting
                        // ALREADY_IN_CACHE.
                        if (deleted) {
                            cache.setSaved(item, false);
                            cache.setStatus(item, CacheItemState.READY);
                            broadcastDeleted(item, filename);
                        } else {
                            // A failed delete leaves the saved flag and status as they were and
                            // broadcasts an error with a formatted message naming the file.
                            broadcastError(item, getString(R.string.unable_to_delete_file, filename));
                        }
                    }
                })).execute(filename);
            } else {
                // The file is already missing, so the item is reset as if it had been deleted. No
                // DELETED broadcast is sent, and the status change is the only notice.
                cache.setSaved(item, false);
                cache.setStatus(item, CacheItemState.READY);
            }
        }
        // A true result means the request was accepted. The outcome of an actual file deletion
        // arrives later as a DELETED or ERROR broadcast.
        return true;
    }
    /******************************************************************************************
     * For load/save operations
     ******************************************************************************************/
    /**
     * {@link android.content.BroadcastReceiver} for receiving events from AudioCacheLoader
     *
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {

        }

        /**
         * Handles AudioCacheLoader results. Each branch drops a result whose filename is not
         * loadingFileName, so the outcome of a superseded or unknown load cannot replace the
         * listing or clear the loading state.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.fendalio.lagudespacito.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.fendalio.lagudespacito.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFileName)) return;
                loadedFileName = filename;
                // The whole in-memory listing is replaced by the parceled AudioCacheMap, and any
                // unsaved changes to the previous object are discarded. That is why switchCache
                // saves the loaded listing before it loads another.
                cache = (AudioCacheMap) intent.getParcelableExtra("com.fendalio.lagudespacito.extra.AUDIO_CACHE");
                // This clears a pending switch target that was loaded directly rather than through
                // the save-then-load path, so a later save completion does not load it a second
                // time.
                if (filename.equals(pendingFileName)) {  // the pending cache is now loaded
                    pendingFileName = "";
                }
                // The listener attached in onCreate belongs to the replaced object. Without a
                // fresh one here, status changes in the new listing would be neither broadcast nor
                // passed to the client listener.
                cache.setListener(new AudioCache.StatusListener() {
                    @Override
                    public final void onStatusChanged(String path, CacheItemState status) {
                        broadcastStatus(path, status);
                        if (listener != null) listener.onStatusChanged(path, status);
                    }
                });
                broadcastLoaded(filename);
                // The loading state is cleared only after LOADED is broadcast. Until then a
                // loadCache call for the same file is still treated as a duplicate.
                loading = false;
                loadingFileName = "";
            } else if ("com.fendalio.lagudespacito.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.fendalio.lagudespacito.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFileName)) return;
                // A cancelled or failed load keeps the previous listing and loadedFileName, and
                // only releases the loading state.
                broadcastCancelled(filename);
                loading = false;
                loadingFileName = "";
            } else if ("com.fendalio.lagudespacito.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.fendalio.lagudespacito.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFileName)) return;
                broadcastError();
                loading = false;
                loadingFileName = "";
            }
        }
    }
    /**
     * Save the cache.
     *
     * @param aFilename filename to use for saving to disk storage
     */
    private void saveCache(String aFilename) {
        // A second request for a file that is already being saved is ignored. For example, two
        // SAVE_CACHE commands for the same name before SAVED arrives start the saver only once.
        // The guard clears when the saver reports back.
        if (aFilename == null || aFilename.length() <= 0 || cache == null || aFilename.equals(savingFileName)) return;
        final Intent intent = new Intent(this, AudioCacheSaver.class);
        // The whole listing travels to the saver as a parcelable extra. The cast requires the
        // current cache to be an AudioCacheMap.
        intent.putExtra("com.fendalio.lagudespacito.extra.AUDIO_CACHE", (AudioCacheMap)cache);
        intent.putExtra("com.fendalio.lagudespacito.extra.FILENAME", aFilename);
        startService(intent);
        // The tracking fields are set only after the saver is started. AudioCacheSaverReceiver
        // matches incoming results against savingFileName.
        saving = true;
        savingFileName = aFilename;
    }
    /**
     * Load the cache.
     *
     * @param aFilename filename to use for loading from disk storage
     */
    final void loadCache(String aFilename) {
        // Loading the same file twice while the first load is still running is ignored, and
        // nothing is loaded once onDestroy has released the cache.
        if (aFilename == null || aFilename.length() <= 0 || cache == null || aFilename.equals(loadingFileName)) return;
        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.fendalio.lagudespacito.extra.FILENAME", aFilename);
        startService(intent);
        loading = true;
        loadingFileName = aFilename;
        // Starting a load of the pending file fulfils the pending switch, so it is cleared here to
        // stop the saver receiver from loading it again.
        if (aFilename.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }
    /**
     * Handler for switching caches. Handles all the pending loads/saves, etc.
     */
    public final void switchCache(final String aPendingFileName) {
        // Chooses among three cases. If nothing is loaded yet, the file is loaded directly. If
        // another file is loaded, the target is remembered as pending and the loaded listing is
        // saved first. If the same file is loaded, any stale pending target is dropped.
        if (aPendingFileName.length() <= 0) {
            return;
        } else if (loadedFileName == null || loadedFileName.length() == 0) {
            loadCache(aPendingFileName);
        } else if (!aPendingFileName.equals(loadedFileName)) {
            // For example, with a.dat loaded and b.dat requested, pendingFileName becomes b.dat
            // and a.dat is saved. When the saver reports on a.dat, its receiver calls
            // loadCache(b.dat). If a save of a.dat was already running, saveCache skips, and that
            // save's completion still triggers the load.
            pendingFileName = aPendingFileName;
            saveCache(loadedFileName);
        } else {
            pendingFileName = "";
        }
    }
    /**
     * {@link android.content.BroadcastReceiver} for receiving events from AudioCacheSaver
     *
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {

        }

        /**
         * Handles AudioCacheSaver results. Each of the three outcomes releases the saving state
         * and then loads any pending file, so a failed or cancelled save still completes a cache
         * switch.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.fendalio.lagudespacito.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.fendalio.lagudespacito.extra.FILENAME");
                // Results for a filename other than savingFileName are ignored, which also drops
                // any result that arrives after onDestroy has reset the field.
                if (filename == null || !filename.equals(savingFileName)) return;
                broadcastSaved(filename);
                saving = false;
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    // loadCache clears pendingFileName itself when the names match. It is cleared
                    // again here so that no pending target survives, even if loadCache skipped the
                    // load as a duplicate.
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            } else if ("com.fendalio.lagudespacito.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.fendalio.lagudespacito.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName)) return;
                broadcastCancelled(filename);
                saving = false;
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            } else if ("com.fendalio.lagudespacito.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.fendalio.lagudespacito.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName)) return;
                broadcastError();
                saving = false;
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            }
        }
    }
    /******************************************************************************************
     * Implementation of AudioCache interface
     ******************************************************************************************/
    @Override
    public final void setListener(AudioCache.StatusListener listener) {
        // The listener is called in addition to the STATUS_CHANGE broadcast, from the status
        // listener attached to the cache.
        this.listener = listener;
    }
    @Override
    public final CacheItem getItem(String key) {
        // Each interface method delegates to the loaded cache. Once onDestroy has set it to null,
        // reads return CacheItem.empty(), false, NONE or an empty string, and writes are ignored.
        return cache!= null ? cache.getItem(key) : CacheItem.empty();
    }
    @Override
    public final boolean hasItem(String path) {
        return cache != null ? cache.hasItem(path) : false;
    }
    @Override
    public final boolean isCached(String path) {
        return cache != null ? cache.isCached(path) : false;
    }
    @Override
    public final CacheItemState getStatus(String path) {
        return cache != null ? cache.getStatus(path) : CacheItemState.NONE;
    }
    @Override
    public final String getDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }
    @Override
    public final String getFilePath(String path) {
        return cache != null ? cache.getFilePath(path) : "";
    }
    @Override
    public final String getFileName(String path) {
        return cache != null ? cache.getFileName(path) : "";
    }
    @Override
    public final String createFileName(String path) {
        return cache != null ? cache.createFileName(path) : "";
    }

    /**
     * Write methods go through the same delegation, so a status change made through them reaches
     * the cache listener and is broadcast.
     */
    @Override
    public final void setProgress(String path, int progress) {
        if (cache != null) cache.setProgress(path, progress);
    }
    @Override
    public final void updateItem(String path, int progress, CacheItemState status) {
        if (cache != null) cache.updateItem(path, progress, status);
    }
    @Override
    public final void setStatus(String path, CacheItemState status) {
        if (cache != null) cache.setStatus(path, status);
    }
    @Override
    public final void setPath(String path, String fileName) {
        if (cache != null) cache.setPath(path, fileName);
    }
    @Override
    public final void setSaved(String path, boolean saved) {
        if (cache != null) cache.setSaved(path, saved);
    }
    /******************************************************************************************
     * Starting/closing/binding
     ******************************************************************************************/
    @Override
    public void onCreate() {
        // The field initializer has already created a map, so a new one is made here only when the
        // cache is null or is the shared EMPTY instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap();
        // Every status change in the listing is turned into a STATUS_CHANGE broadcast and passed
        // on to the client listener, if one is set.
        cache.setListener(new AudioCache.StatusListener() {
            @Override
            public final void onStatusChanged(String path, CacheItemState status) {
                broadcastStatus(path, status);
                if (listener != null) listener.onStatusChanged(path, status);
            }
        });
        // Each receiver is created and registered only if it does not exist yet. One filter
        // variable is reused, and a new IntentFilter is assigned to it before each registration.
        IntentFilter filter = null;
        if (downloaderReceiver == null) {
            filter = new IntentFilter("com.fendalio.lagudespacito.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.fendalio.lagudespacito.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.fendalio.lagudespacito.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.fendalio.lagudespacito.FileDownloader.broadcast.ERROR");
            // The DEFAULT category is added to the filter, and the broadcasts this service sends
            // carry the same category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            filter = new IntentFilter("com.fendalio.lagudespacito.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.fendalio.lagudespacito.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.fendalio.lagudespacito.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // No save can be in flight when the saver receiver is first registered, so the
                // tracking state starts cleared. The loader block below does the same.
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            filter = new IntentFilter("com.fendalio.lagudespacito.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.fendalio.lagudespacito.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.fendalio.lagudespacito.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }
    /**
     * Registers a receiver that only accepts broadcasts sent from within this application.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps
        // are not delivered to it. Earlier versions use the two-argument overload, which takes no
        // export flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }
    /**
     * Handles a command sent to the service.
     *
     * @param intent {@link Intent} carrying the action to perform
     * @param startId not used, but needed for overriding
     * @return {@link #START_NOT_STICKY}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action. START and SET_ITEM do nothing beyond making sure the
        // service is running.
        final String action = intent.getAction();
        if (action.equals("com.fendalio.lagudespacito.AudioCache.action.START")) {

        } else if (action.equals("com.fendalio.lagudespacito.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.fendalio.lagudespacito.extra.FILENAME");
            // A SAVE_CACHE or LOAD_CACHE command without a filename falls back to the same default
            // cache file name.
            if (filename == null || filename.length() == 0) filename = "com.fendalio.lagudespacito_cache.dat";
            saveCache(filename);
        } else if (action.equals("com.fendalio.lagudespacito.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.fendalio.lagudespacito.extra.FILENAME");
            if (filename == null || filename.length() == 0) filename = "com.fendalio.lagudespacito_cache.dat";
            loadCache(filename);
        } else if (action.equals("com.fendalio.lagudespacito.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.fendalio.lagudespacito.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE and AUTOPLAY default to false when the extras are missing. The boolean
            // results of download and deleteCachedFile are not passed back to the sender.
            download(intent.getStringExtra("com.fendalio.lagudespacito.extra.FROM_URI"), intent.getBooleanExtra("com.fendalio.lagudespacito.extra.OVERWRITE", false), intent.getBooleanExtra("com.fendalio.lagudespacito.extra.AUTOPLAY", false));
        } else if (action.equals("com.fendalio.lagudespacito.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.fendalio.lagudespacito.extra.FROM_URI"));
        }
        // START_NOT_STICKY tells the system not to recreate the service after it is killed unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }
    /**
     * Unregisters the broadcast receivers, saves the loaded cache and releases it.
     *
     */
    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no helper result can change state during or
        // after teardown.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFileName is reset before the final save so that saveCache's duplicate-file
            // guard does not skip it.
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // The final save must run before the cache is set to null, because saveCache returns early
        // on a null cache. It is skipped when no listing was ever loaded, since loadedFileName is
        // then empty.
        saveCache(loadedFileName);
        // The listener is detached so that the released cache no longer calls into this service.
        if (cache != null) cache.setListener(null);
        cache = null;
    }
    /**
     * Return the communication channel to the service.
     *
     * @return binder to this service for use by clients
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder holding this service.
        return new ServiceBinder<>(this);
    }
    /**
     * Called when all clients have unbound with unbindService()
     *
     * @return true if this service's onRebind(Intent) method should be called on subsequent binds
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, instead of onBind, when clients bind
        // again later.
        return true;
    }
    /******************************************************************************************
     * Broadcasting
     ******************************************************************************************/
    final void broadcastStatus(String path, CacheItemState status) {
        // Sends the status as the enum constant's name, so receivers must map it back with
        // CacheItemState.valueOf. The item URI goes in the FILE extra.
        final Intent intent = new Intent();
        intent.setAction("com.fendalio.lagudespacito.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fendalio.lagudespacito.extra.STATUS", status.name());
        intent.putExtra("com.fendalio.lagudespacito.extra.FILE", path);
        sendBroadcast(intent);
    }
    final void broadcastError() {
        // Sends a generic error with an empty FILE extra, for failures that are not tied to a
        // single item, such as a failed load or save.
        final Intent intent = new Intent();
        intent.setAction("com.fendalio.lagudespacito.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fendalio.lagudespacito.extra.FILE", "");
        sendBroadcast(intent);
    }
    final void broadcastError(String file) {
        // Sends an error that names only the file and carries no message extra.
        final Intent intent = new Intent();
        intent.setAction("com.fendalio.lagudespacito.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fendalio.lagudespacito.extra.FILE", file);
        sendBroadcast(intent);
    }
    final void broadcastCached(String path, String target, boolean autoplay) {
        // Tells listeners that a requested item is already on disk. The path and autoplay flag are
        // the same ones a DOWNLOADED broadcast would carry, so playback can start immediately.
        final Intent intent = new Intent();
        intent.setAction("com.fendalio.lagudespacito.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fendalio.lagudespacito.extra.FROM_URI", path);
        intent.putExtra("com.fendalio.lagudespacito.extra.TO_PATH", target);
        intent.putExtra("com.fendalio.lagudespacito.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }
    final void broadcastDownloading(String path, String target) {
        // Sent when the downloader reports that it has started. It pairs the source URI with the
        // on-disk target path.
        final Intent intent = new Intent();
        intent.setAction("com.fendalio.lagudespacito.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fendalio.lagudespacito.extra.FROM_URI", path);
        intent.putExtra("com.fendalio.lagudespacito.extra.TO_PATH", target);
        sendBroadcast(intent);
    }
    final void broadcastDownloadComplete(String path, String target, boolean autoplay) {
        // Sent after the item has been marked saved and DOWNLOADED. It carries back the autoplay
        // flag given to download().
        final Intent intent = new Intent();
        intent.setAction("com.fendalio.lagudespacito.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fendalio.lagudespacito.extra.FROM_URI", path);
        intent.putExtra("com.fendalio.lagudespacito.extra.TO_PATH", target);
        intent.putExtra("com.fendalio.lagudespacito.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }
    final void broadcastDeleted(String path, String target) {
        // Sent only after FileDeleteTask reports success. When the file was already missing, no
        // DELETED broadcast is sent.
        final Intent intent = new Intent();
        intent.setAction("com.fendalio.lagudespacito.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fendalio.lagudespacito.extra.FROM_URI", path);
        intent.putExtra("com.fendalio.lagudespacito.extra.TO_PATH", target);
        sendBroadcast(intent);
    }
    final void broadcastError(String path, String message) {
        // Sends an error that carries both a message and the item it concerns. Receivers can tell
        // it apart from the generic error by the non-empty FILE extra and the extra message.
        final Intent intent = new Intent();
        intent.setAction("com.fendalio.lagudespacito.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fendalio.lagudespacito.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.fendalio.lagudespacito.extra.FILE", path);
        sendBroadcast(intent);
    }
    final void broadcastLoaded(String filename) {
        // Sent once the parceled listing has become the active cache and its listener has been
        // attached.
        final Intent intent = new Intent();
        intent.setAction("com.fendalio.lagudespacito.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fendalio.lagudespacito.extra.FILENAME", filename);
        sendBroadcast(intent);
    }
    final void broadcastSaved(String filename) {
        // Sent before the saving state is cleared and before any pending switch load starts.
        final Intent intent = new Intent();
        intent.setAction("com.fendalio.lagudespacito.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fendalio.lagudespacito.extra.FILENAME", filename);
        sendBroadcast(intent);
    }
    final void broadcastCancelled(String filename) {
        // Used for both a cancelled load and a cancelled save. Receivers can tell them apart only
        // by the filename extra.
        final Intent intent = new Intent();
        intent.setAction("com.fendalio.lagudespacito.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fendalio.lagudespacito.extra.FILENAME", filename);
        sendBroadcast(intent);
    }
}
