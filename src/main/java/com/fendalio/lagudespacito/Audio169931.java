/*
 * An Android activity that shows a track list, plays tracks through a bound AudioService and
 * tracks each track's download and playback state through a bound AudioCacheService. The playlist
 * is either built directly from resource arrays in onCreate, or obtained from
 * Audio169931_PlaylistManager, which loads a saved JSON file or expands the resource arrays and
 * reports back through broadcasts. onStart binds both services and registers the receivers, and
 * onStop saves, cancels the cache task, unbinds and unregisters, so service callbacks and
 * broadcasts arrive only between those calls. Playback commands go out as intents through
 * startService, and state, position and title changes come back as broadcasts that update the
 * controls and list. Shuffle and repeat modes live in shared preferences and are copied onto both
 * the local and the service's playlist.
 */
package com.fendalio.lagudespacito;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio169931 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Turns the audio service's broadcasts into UI updates. It is registered in onStart and
     * unregistered in onStop, so it only runs while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped while the service is bound to a different playlist, or
            // not bound at all, so another screen's playback never moves this screen's seek bar or
            // title.
            if (isPlayingPlaylist() == false) return;
            if ("com.fendalio.lagudespacito.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.fendalio.lagudespacito.extra.STATE");
                intent.getIntExtra("com.fendalio.lagudespacito.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant and NullPointerException when the STATE extra is missing,
                // so the sender must always put a constant's exact name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
                switch (state) {
                    // A new track is being prepared: the title comes from the service, the pause
                    // button is shown, and progress is reset to 0:00 before any position broadcast
                    // arrives.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        // Stopping the blink alone could leave the time label hidden halfway
                        // through a cycle, so it is forced visible again.
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // While paused the play button returns and the current time starts blinking
                    // through blinkTimer.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                    case Playing:
                        // updatePlaybackViews re-reads duration and position from the service and
                        // restarts the once-a-second progress updater.
                        updatePlaybackViews();
                        updatePlayPauseButtons(true);
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here to make sure a stop
                        // still resets the bar to zero.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when it shows a real track name; the no_track
                        // placeholder is left as it is.
                        if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows show per-track state, so the whole list is redrawn after every state
                // change. recyclerView is set in onCreate and is assumed non-null here.
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) recyclerAdapter.notifyDataSetChanged();
            } else if ("com.fendalio.lagudespacito.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the seek bar's maximum, which
                    // updatePlaybackViews sets from audioService.getDuration(), and TimeFormat
                    // turns it into the label text.
                    int currentPosition = intent.getIntExtra("com.fendalio.lagudespacito.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormat.format(currentPosition));
                }
            } else if ("com.fendalio.lagudespacito.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fendalio.lagudespacito.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fendalio.lagudespacito.extra.NOW_PLAYING_TEXT");
                // A null or empty now-playing text is replaced by the no_track string, so the
                // title area never goes blank from this broadcast.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Clear the text once playback has stopped and a real title was shown.
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.fendalio.lagudespacito.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title area in place of the track name; a
                // broadcast without a message changes nothing.
                String errorMessage = intent.getStringExtra("com.fendalio.lagudespacito.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's replies. The playlist itself never travels in the intent: it
     * is read from the static Audio169931_PlaylistManager.getCurrentPlaylist().
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fendalio.lagudespacito.Audio169931.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // We loaded a playlist from a file and now would like to refresh the UI.
                boolean audioServicePlaylistChanged = true;
                // Decided before playlist is replaced. The flag stays true when the service is
                // bound and has no playlist or one matching the current local playlist, and turns
                // false when the service is unbound or plays an unrelated playlist, so that
                // service keeps its own queue.
                if ((audioService == null) || ((audioService.getPlaylist() != null) && (audioService.getPlaylist().matches(playlist) == false))) {
                    audioServicePlaylistChanged = false;
                }
                // The modes are read from preferences first and then forced onto the loaded
                // playlist, so the user's stored choice wins over whatever the saved file carried.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio169931_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back at once through savePlaylist. The
                    // expanded branch below does not do this, because the manager was asked to
                    // save with SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (audioServicePlaylistChanged) {
                        audioService.setPlaylist(playlist);
                        // Each place in this class that hands a playlist to the service also
                        // resets queueIndex to 0.
                        audioService.queueIndex = 0;
                    }
                    updatePlaybackViews();
                    // If the service is paused on this playlist, the time label starts blinking
                    // right away instead of waiting for the next state broadcast.
                    if ((audioService != null)
                            && (isPlayingPlaylist() == true)) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) blinkTimer.start();
                        }
                    }
                }
            } else if ("com.fendalio.lagudespacito.Audio169931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                // expandPlaylist also shows the refresh progress indicator.
                expandPlaylist();
            } else if ("com.fendalio.lagudespacito.Audio169931.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // We expanded a new playlist from a list of resources and now would like
                // to refresh the UI.
                boolean audioServicePlaylistChanged = true;
                // Same test as in the loaded branch, made before the expanded playlist replaces
                // playlist.
                if ((audioService == null) || ((audioService.getPlaylist() != null) && (audioService.getPlaylist().matches(playlist) == false))) {
                    audioServicePlaylistChanged = false;
                }
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio169931_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (audioServicePlaylistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }
                // Pairs with the showProgressIndicator call in expandPlaylist. It runs even when
                // no expanded playlist was available, so the spinner never stays on.
                hideProgressIndicator();
            } else if ("com.fendalio.lagudespacito.Audio169931.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fendalio.lagudespacito.Audio169931.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string must name a PlaylistStatus constant, or valueOf throws; a
                // missing status is ignored.
                String statusStr = intent.getStringExtra("com.fendalio.lagudespacito.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        // Only an expansion failure needs handling here: it ends the spinner
                        // started by expandPlaylist.
                        case ERROR_EXPANDING:
                            hideProgressIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fendalio.lagudespacito.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fendalio.lagudespacito.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Background pass over the playlist that brings the cache records in line with the files on
     * disk and with what the service is playing. The activity field must be set before execute(),
     * because doInBackground dereferences it on the worker thread.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        Audio169931 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Set whenever any cache record is changed; onPostExecute redraws the list only in
            // that case.
            boolean refreshTrackList = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean keepCached = CacheSettings.shouldKeepCached();
                boolean autoDownload = CacheSettings.shouldCacheQueued();

                if (activity.audioService != null) {
                    // playlistIsPlaying is true only when the service holds a playlist matching
                    // this one. Otherwise AudioItem.empty() is what items are compared against,
                    // and the checks below also require playlistIsPlaying wherever itemIsCurrent
                    // leads to a change.
                    boolean playlistIsPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = (playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int n = activity.playlist.size();
                    // The loop checks isCancelled() on each pass, so the cancel(true) in onStop
                    // ends the scan at the next item.
                    for (int i = 0; ((i < n) && (isCancelled() == false)); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        // Null entries are skipped rather than ending the scan.
                        if (item == null) continue;
                        String url = item.url;
                        boolean itemIsCurrent = (item.sameTrackAs(currentItem));
                        if (activity.audioCacheService.hasItem(url) == true) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.saved == true) {
                                boolean foundItemInCacheDirectory = false;
                                // The cache file is looked for only when cached files are kept. The
                                // item is marked not saved whenever the file was not found.
                                if (keepCached == true) {
                                    if (activity.audioCacheService != null) {
                                        if (url != null) {
                                            if (url.length() > 0) {
                                                String filePath = activity.audioCacheService.getFilePath(url);
                                                File file = new File(filePath);
                                                if (file.exists() == true) {
                                                    foundItemInCacheDirectory = true;
                                                }
                                            }
                                        }
                                    }
                                }
                                // With keepCached false, foundItemInCacheDirectory never becomes
                                // true. For example, an item recorded as saved is then always
                                // marked not saved, whether or not its file exists.
                                if (foundItemInCacheDirectory == false) {
                                    // Mark file as being not saved.
                                    // File no longer exists, but the item name still remains in cache.
                                    activity.audioCacheService.setSaved(url, false);
                                    refreshTrackList = true;
                                }
                            }
                            CacheItem.CacheItemState state = cacheItem.state;
                            // With auto-download on, queued items that are cacheable and not live
                            // streams start downloading. The call uses the same arguments as the
                            // plain download menu action, whose intent fallback sends AUTOPLAY
                            // false.
                            if (autoDownload == true) {
                                if (state == CacheItem.CacheItemState.QUEUED) {
                                    // Start downloading the item
                                    if ((item.isCacheable() == true) && (item.type.isLiveStream() == false)) {
                                        activity.audioCacheService.download(item.url, false, false);
                                    }
                                }
                            }
                            // Cache records left as PLAYING or STREAMING for a track that is not
                            // the service's current one on this playlist are reset to STOPPED.
                            if ((state == CacheItem.CacheItemState.PLAYING) || (state == CacheItem.CacheItemState.STREAMING)) {
                                if ((playlistIsPlaying == false) || (itemIsCurrent == false)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheItemState.STOPPED);
                                    refreshTrackList = true;
                                }
                            }
                        }
                        // The current track gets STREAMING, PLAYING or PAUSED to match the
                        // service. A stopped service leaves its record untouched.
                        if ((playlistIsPlaying == true) && (itemIsCurrent == true)) {
                            if (activity.audioService.isPlaying() == true) {
                                if (activity.audioService.isStreaming() == true) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheItemState.STREAMING);
                                    refreshTrackList = true;
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheItemState.PLAYING);
                                    refreshTrackList = true;
                                }
                            } else if (activity.audioService.isPaused() == true) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheItemState.PAUSED);
                                refreshTrackList = true;
                            }
                        }
                    }
                } else {
                    int n = activity.playlist.size();
                    for (int i = 0; ((i < n) && (isCancelled() == false)); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.url;
                        if (activity.audioCacheService.hasItem(url) == true) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.saved == true) {
                                boolean foundItemInCacheDirectory = false;
                                if (keepCached == true) {
                                    if (activity.audioCacheService != null) {
                                        if (url != null) {
                                            if (url.length() > 0) {
                                                String filePath = activity.audioCacheService.getFilePath(url);
                                                File file = new File(filePath);
                                                if (file.exists() == true) {
                                                    foundItemInCacheDirectory = true;
                                                }
                                            }
                                        }
                                    }
                                }
                                if (foundItemInCacheDirectory == false) {
                                    // Mark file as being not saved.
                                    // File no longer exists, but the item name still remains in cache.
                                    activity.audioCacheService.setSaved(url, false);
                                    refreshTrackList = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(refreshTrackList);
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            if (isCancelled() == true) return;
            boolean refreshTrackList = result.booleanValue();
            // notifyDataSetChanged runs on the UI thread here, which is why the redraw is deferred
            // from doInBackground.
            if (refreshTrackList == true) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();
                    if (recyclerAdapter != null) recyclerAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the share text for an item. With a title, details follow in parentheses: title
     * "Song", artist "A", no album, year "2001" gives "Song (A, 2001)"; album and year alone give
     * "Song (Album, 2001)"; year alone gives "Song (2001)". showUrl() appends a space and the URL.
     * Without a title the URL is used alone, with no details and no showUrl check. A null item, or
     * one with neither title nor URL, formats an empty string into listening_to.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;
            if ((title == null) || (title.length() == 0)) {
                if ((item.url != null) && (item.url.length() > 0)) {
                    nowPlayingText = item.url;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistIsSpecified = ((artist == null) || (artist.length() == 0) ? false : true);
                boolean albumIsSpecified = ((album == null) || (album.length() == 0) ? false : true);
                boolean yearIsSpecified = ((year == null) || (year.length() == 0) ? false : true);
                if ((artistIsSpecified == true) || (albumIsSpecified == true) || (yearIsSpecified == true)) {
                    String titleWithDetails = title + " (";
                    if (artistIsSpecified == true) {
                        String details = artist;
                        if (albumIsSpecified == true) details += ", " + album;
                        if (yearIsSpecified == true) details += ", " + year;
                        titleWithDetails += details;
                    } else if (albumIsSpecified == true) {
                        String details = album;
                        if (yearIsSpecified == true) details += ", " + year;
                        titleWithDetails += details;
                    } else if (yearIsSpecified == true) {
                        titleWithDetails += year;
                    }
                    title = (titleWithDetails += ")");
                }
                nowPlayingText = title;
                if (item.showUrl() == true) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.url;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * -1 means the app label resource has not been looked up yet; onCreate fills it once.
     */
    int appLabelResId = -1;

    /**
     * A ringtone request in progress: type 1 ringtone, 2 notification, 3 alarm (the context menu
     * group ids, also used as permission request codes), plus the track index. -1 in both means
     * nothing is pending. They survive the trip to the settings screen and the permission dialog.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    private static boolean isFirstRun = true;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The view of track info dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog. They are saved in onSaveInstanceState and restored in
     * onCreate, so the dialog looks the same after recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
        trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Compared by isDifferentFromLastBadUrl before a stream page is fetched; it is saved and
     * restored with the instance state.
     */
    volatile String lastBadUrl;
    /**
     * The item whose info lookup progress dialog 3 is running; it is also saved so the lookup can
     * restart after recreation.
     */
    AudioItem pendingTrackInfoItem;
    LoadTask trackInfoTask;

    private CacheRefreshTask cacheTask;
    /**
     * Static, so a single helper is shared by all instances of this activity.
     */
    private static AndromoActivity.AdHelper adHelper = new AndromoActivity.AdHelper();

    /**
     * One Toast is reused through setText, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Both colours start out equal and are replaced by applyColorTheme, which onCreate calls.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * True when the playlist comes from the playlist manager (saved tracks) rather than being
     * built straight from resources; onStop, onRestart and the refresh menu depend on it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the service and the list are ready;
     * onServiceConnected and refreshTrackList clear it after acting.
     */
    private boolean expandPending;
    /**
     * Records that the progress spinner was requested before the options menu existed;
     * onCreateOptionsMenu shows it then.
     */
    private boolean startProgressWhenReady;
    /**
     * Controls whether the refresh item stays in the options menu.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;
    private boolean serviceBound = false;
    /**
     * Set from bindService's return value, so it is true as soon as the bind is accepted, before
     * the connection callback runs.
     */
    private boolean cacheServiceBound;
    /**
     * bindRequested stops onStart from binding a second time while a bind is still pending; onStop
     * clears both flags after unbinding.
     */
    private boolean bindRequested = false;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance is taken from the binder's ref; all later playback calls go
            // through this field.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.ref.get();
            serviceBound = true;
            updatePlaybackViews();
            // A service that is already paused starts the blinking time label as soon as the
            // activity connects.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) blinkTimer.start();
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, takes this playlist without
                    // auto-play. If it already holds a matching playlist, the activity adopts the
                    // service's instance, so both share one object, and the adapter is pointed at
                    // it. A service on an unrelated playlist is left alone.
                    if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.matches(audioServicePlaylist) == true) {
                        playlist = audioServicePlaylist;
                        audioService.queueIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) playlistAdapter.setPlaylist(audioServicePlaylist);
                    }
                    // A play deferred until the service connected is started here, and then the
                    // flag is cleared so it happens once.
                    if (expandPending) {
                        playTrackAt(0);
                        expandPending = false;
                    }
                }
            }
            // The indicators are refreshed here because the modes can fall back to the service's
            // values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Runs on each connection: this activity's cache file is selected, then a new
            // CacheRefreshTask checks the playlist against it. The activity reference is assigned
            // before execute because the task reads it in the background.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.ref.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("Audio169931_cache.dat");
            cacheTask = new CacheRefreshTask();
            cacheTask.activity = Audio169931.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // cacheStatus is dropped when the cache service disconnects.
            cacheStatus = null;
        }
    };

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Switches for the context menu and share actions; all start enabled and nothing here changes
     * them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton;
    private CacheServiceHolder cacheStatus;
    /**
     * Mirrors the last title given to setTrackTitle. It is saved across recreation and compared
     * with no_track to tell a real title from the placeholder.
     */
    private String statusText;
    private boolean blinkState = false;
    /**
     * Each tick flips the time label's visibility. Starting from blinkState false, the first tick
     * hides the label and the second shows it again.
     */
    private BlinkHandler blinkTimer = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkState == true) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Created during construction on the UI thread, so posted runnables, such as the dialog
     * display in showTrackInfoDialog, run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Moves the seek bar and time label to the service position, then posts itself again after
     * 1000 ms through the seek bar for as long as the service reports playing, so the chain ends
     * by itself on pause or stop. A position of -1 is passed to the bar as it is, and the label
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int lastRotation = -1;

    private int controlsBackgroundColor;
    private MenuItem refreshMenuItem;

    /**
     * -1 means no background colour was given, so the controls keep theirs. The accent goes to
     * applyColorTheme, where -1 again means take it from the theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int accentColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout container = findViewById(R.id.music_controls);
            if (container != null) container.setBackgroundColor(controlsBackgroundColor);
        }
        applyColorTheme(accentColor);
    }

    /**
     * The menu item id is the track index, which onContextItemSelected reads back. The group ids
     * 1, 2, 3, 4 and 6 pick the action there. Track info is offered only for a real item, and
     * ringtone only on devices with telephony. An invalid index or a null playlist yields an empty
     * menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int idx) {
        if (playlist == null) return;
        if (playlist.isValidIndex(idx) == false) return;
        AudioItem item = playlist.getItem(idx);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, idx, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if ((ringtoneMenuEnabled == true) && (hasTelephony() == true)) {
            menu.add(1, idx, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled == true) {
            menu.add(2, idx, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled == true) {
            menu.add(3, idx, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled == true) {
            menu.add(4, idx, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void onItemClick(int pos) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (pos >= 0) {
            playTrackAt(pos);
        }
    }

    @Override
    protected final boolean shouldShowAds() {
        return adHelper.shouldShow(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the system write-settings screen opened in
        // requestWriteSettingsPermission. resultCode is not used; the permission is checked again
        // directly. If it was granted, the flow moves on to the storage permission step; otherwise
        // the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings() == true) {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                    saveToStorageOrRequestPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();

        // Play hands the current playlist to the service and starts it at the playlist's current
        // index, or at 0 without a playlist. Nothing happens while the service is unbound.
        if (id == R.id.play) {
            // User pressed the play button in the player
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.queueIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fendalio.lagudespacito.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.fendalio.lagudespacito.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            // User pressed the pause button in the player
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            // User pressed the stop button in the player
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // User pressed the previous track button in the player
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if (recyclerAdapter != null) recyclerAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio169931.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // User pressed the next track button in the player
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if (recyclerAdapter != null) recyclerAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio169931.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // User pushed the shuffle indicator button to change the mode
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // The toggle depends on the stored preference, not on the playlist's own field, so it
            // stays in step with the indicator.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                // Shuffle is off. Turn it on. Start shuffle algorithm so track order changes immediately.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                // Shuffle is on. Turn it off.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // User pushed the repeat indicator button to change the mode
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Each press cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index set in onCreateItemContextMenu. An id of -1, or an
        // unknown group, goes to the superclass.
        boolean handled = true;
        int idx = item.getItemId();
        if (idx != -1) {
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm all pass the same gates: write-settings
                // permission (possibly via the settings screen and onActivityResult), then storage
                // permission (possibly via onRequestPermissionsResult), and finally
                // setRingtoneFromPlaylist.
                case 1: // ringtone
                    if (ringtoneMenuEnabled == true) {
                        if (canWriteSettings() == true) {
                            saveToStorageOrRequestPermission(1, idx);
                        } else { // need to request permission
                            requestWriteSettingsPermission(1, idx);
                        }
                    }
                    break;
                case 2: // notification
                    if (notificationMenuEnabled == true) {
                        if (canWriteSettings() == true) {
                            saveToStorageOrRequestPermission(2, idx);
                        } else { // need to request permission
                            requestWriteSettingsPermission(2, idx);
                        }
                    }
                    break;
                case 3: // alarm
                    if (alarmMenuEnabled == true) {
                        if (canWriteSettings() == true) {
                            saveToStorageOrRequestPermission(3, idx);
                        } else { // need to request permission
                            requestWriteSettingsPermission(3, idx);
                        }
                    }
                    break;
                // The share text comes from getNowPlayingText; if it is empty, the app title is
                // formatted into listening_to instead.
                case 4: // share
                    if (shareMenuEnabled == true) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(idx);
                            if (audioItem != null) {
                                String text = getNowPlayingText(audioItem);
                                if (text.length() == 0) text = getString(R.string.listening_to, AppUtils.getAppTitle(this, appLabelResId));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(Audio169931.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio169931.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) startActivity(intent);
                    }
                    break;
                // Only stores the item and opens progress dialog 3; the lookup itself starts in
                // onPrepareDialog.
                case 6: // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(idx);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download and play. Live streams and non-cacheable items are skipped. Without a
                // bound cache service, the request goes as an intent that starts the service with
                // AUTOPLAY true.
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(idx);
                        if (audioItem != null) {
                            if ((audioItem.isCacheable() == true) && (audioItem.type.isLiveStream() == false)) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.url, false, true);
                                } else {
                                    Intent intent = new Intent("com.fendalio.lagudespacito.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.fendalio.lagudespacito.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.fendalio.lagudespacito.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Same as the case above, but with AUTOPLAY false and false as the last download
                // argument.
                case 12: // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(idx);
                        if (audioItem != null) {
                            if ((audioItem.isCacheable() == true) && (audioItem.type.isLiveStream() == false)) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.url, false, false);
                                } else {
                                    Intent intent = new Intent("com.fendalio.lagudespacito.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.fendalio.lagudespacito.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.fendalio.lagudespacito.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Unlike download, there is no intent fallback, so nothing happens while the cache
                // service is unbound.
                case 13: // cancel download
                    // Only cancel the download if the cache service exists
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(idx);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.url);
                            }
                        }
                    }
                    break;
                case 14: // stream and play
                    playTrackAt(idx);
                    break;
                // Stop and pause act only when the chosen row is the current track of the playlist
                // the service is playing; any other row does nothing.
                case 17: // stop playback
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
                            boolean trackIsPlaying = ((playlistIsPlaying == true) && (playlist.isCurrentIndex(idx) == true));
                            if (trackIsPlaying == true) {
                                audioService.queueIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 16: // pause playback
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
                            boolean trackIsPlaying = ((playlistIsPlaying == true) && (playlist.isCurrentIndex(idx) == true));
                            if (trackIsPlaying == true) {
                                audioService.queueIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 15: // play
                    playTrackAt(idx);
                    break;
                // Restart seeks the service to 0 if the row is the current playing track and
                // resets the stored progress for its URL. Any other row only gets its stored
                // progress reset, which needs the cache service. The list redraws only when
                // something was reset.
                case 18: // restart
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean progressReset = false;
                            boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
                            boolean trackIsPlaying = ((playlistIsPlaying == true) && (playlist.isCurrentIndex(idx) == true));
                            if (trackIsPlaying == true) {
                                audioService.queueIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUrl(idx), 0);
                                }
                                progressReset = true;
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUrl(idx), 0);
                                    progressReset = true;
                                }
                            }
                            if (progressReset == true) {
                                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                                if (recyclerAdapter != null) recyclerAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Removes the cached file, either directly through the bound cache service or
                // through a DELETE intent that starts the service.
                case 19: // remove cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(idx);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.fendalio.lagudespacito.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fendalio.lagudespacito.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Audio169931_activity_title);

        // The controls stub is inflated before any button lookup, because play, pause and the
        // other controls live in the inflated layout.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout rather
            // than taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons might already be cached, so they are only looked up when null; every click
        // goes to onClick.
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // Track list
        recyclerView = findViewById(R.id.recycler);
        // recyclerView is dereferenced without a check, so the layout must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the label has not been looked up yet. It is looked up once per instance.
        if (appLabelResId == -1) appLabelResId = AppUtils.getAppLabelResId(this);

        boolean isTrackDialogShowing = false;
        // Restores the fields written in onSaveInstanceState; the keys must stay identical on both
        // sides. A restored pending item or showing dialog marks a track dialog as open.
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            if (showingTrackInfo == true) isTrackDialogShowing = true;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) isTrackDialogShowing = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If PlaylistManager is already loading a playlist, do not touch the playlist
        // or expand or anything. Let PlaylistManager and the menu indicator remain in
        // whatever state they are already in.
        expandPending = false;
        // When the manager is idle, a playlist with saved tracks is loaded through it, and the
        // reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Otherwise the
        // playlist is built here from the resource arrays, with the current modes, and shown at
        // once.
        if (Audio169931_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.hasSavedTracks(this, R.array.Audio169931_track_types, R.array.Audio169931_track_files);
            if (playlistExpandable == true) {
                needRefreshAction = true;
                long maxAgeMillisecs = 0L;
                if ((showingTrackInfo == false) && (isTrackDialogShowing == false)) {
                    // 60 × 60 × 1000 × 24 = 86,400,000 ms. When a track info dialog is being
                    // restored, 0 is sent instead.
                    maxAgeMillisecs = 60L * 60L * 1000L * 24L; // one day
                }
                requestPlaylistLoad(maxAgeMillisecs);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio169931/playlist_642843_450419_169931";
                Playlist.PlaylistExpander resourceExpander = expander.parseRes(this, R.array.Audio169931_track_files, R.array.Audio169931_track_titles, R.array.Audio169931_track_descriptions, R.array.Audio169931_track_types);
                resourceExpander.loadBehavior = Playlist.LoadBehavior.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.launcher = getClass().getName();
                playlist = resourceExpander.build();
                refreshTrackList();
            }
        } else {
            // On first creation during a manager operation, the expandable flag is recomputed so
            // the refresh item appears. After recreation the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasSavedTracks(this, R.array.Audio169931_track_types, R.array.Audio169931_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the spinner at once; if the menu is not built yet,
            // startProgressWhenReady carries the request until it is.
            if (Audio169931_PlaylistManager.isExpanding(this) == true) {
                showProgressIndicator();
            }
        }

        // Volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdsHelper.showAd(this, findViewById(R.id.contentAdLayout));

        // Get the screen rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyColorTheme take the accent from the toolbar theme.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Dialog 2 is the track info dialog. Its view is kept in trackInfoView so
            // onPrepareDialog can fill it each time it is shown; both OK and cancel clear
            // showingTrackInfo.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .a()
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3:
                // Dialog 3 is the indeterminate progress shown while track info is fetched.
                // Cancelling it cancels the task and removes the dialog, so the next showDialog(3)
                // builds it again.
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is shown as a toolbar action with its icon; when sharing is disabled it
        // is removed from the menu.
        if (shareActionEnabled) {
            // Show the share icon in the menu
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // This option is shown only when the playlist might be refreshed
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Show ActionProgressBar if necessary
            if (startProgressWhenReady) showProgressIndicator();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the superclass createOptionsMenu with the same inflater and menu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A lookup still running when the activity is destroyed is cancelled, and the pending item
        // dropped, so no result is delivered to it later.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The scroll position is saved before expanding, so refreshTrackList can return to it
            // once the new list arrives.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                // Get currently playing track
                String text = "";
                if ((audioService != null) && (audioService.hasCurrentTrack() == true)) {
                    String title = audioService.getTrackTitle();
                    if ((title != null) && (title.length() > 0) && (title.equals(getString(R.string.no_track)) == false)) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.showUrl() == true) {
                            if (text.length() > 0) text += " ";
                            text += currentItem.url;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        text = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) text = getString(R.string.listening_to, AppUtils.getAppTitle(this, appLabelResId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // The shuffle items leave handled false, so the superclass also sees them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio169931.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }

        if (handled == false) handled = super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list's scroll position and the playlist's current track and state whenever the
        // activity leaves the foreground.
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the track info dialog from the trackInfo fields. For each of artist, album, year,
        // stream status and description, the heading, rule and text are shown together when the
        // value is non-empty and hidden together otherwise.
        if (id == 2) {
            if (showingTrackInfo == true) {
                if (trackInfoView != null) {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            textView.setText(trackInfoTitle);
                        } else {
                            // An empty title shows the track_has_no_title text rather than a blank
                            // line.
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog has laid out its
                                // text; ScrollView clamps scrollTo to the content size, which is
                                // zero before layout.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Get "track info" task ready to run
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                boolean isStream = audioItem.type.isLiveStream();
                if (isStream) {
                    // The page is fetched only when the URL differs from lastBadUrl. A null URL
                    // counts as not different, and shows empty info.
                    if (isDifferentFromLastBadUrl(audioItem.url)) {
                        pendingTrackInfoItem = audioItem;
                        HtmlFetchTask htmlTask = new HtmlFetchTask(new Audio169931TrackLoadCallback(this, audioItem));
                        trackInfoTask = htmlTask;
                        htmlTask.execute(audioItem.url);
                    } else {
                        showTrackInfoDialog(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = audioItem;
                    TrackInfoListener trackInfoListener = new Audio169931TrackInfoCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                        trackInfoTask = assetTask;
                        try {
                            String url = audioItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are resolved under the playlist folder: folder "music"
                            // and url "a.mp3" open "music/a.mp3". A null or empty folder uses the
                            // URL as it is.
                            if ((folder != null) && (!"".equals(folder))) {
                                url = folder + "/" + url;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(url);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) handler.post(new Audio169931ShowTrackInfoTask(this, audioItem));
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(trackInfoListener);
                        trackInfoTask = fileTask;
                        fileTask.execute(audioItem.url);
                    }
                }
            } else {
                // With no item pending, for example after recreation when the lookup had already
                // finished, the info dialog is shown again from the restored fields.
                if (handler != null) handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        showDialog(2);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show the right shuffle mode button in the menu
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The checked submenu entry follows the stored preference, so the menu matches the
                // on-screen indicator.
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem shuffleModeItem = shuffleMenu.findItem(id);
                if (shuffleModeItem != null) shuffleModeItem.setChecked(true);
            }
        }

        // Show the right repeat mode button in the menu
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeItem = repeatMenu.findItem(id);
                if (repeatModeItem != null) repeatModeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the pending ringtone type (1, 2 or 3) used in
        // saveToStorageOrRequestPermission, mapped to RingtoneManager's type. A denial, or an
        // empty result from an interrupted request, sets nothing.
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every result, granted or not, and for unrelated
        // codes too.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After a restart, a manager-backed playlist is refreshed. If the manager reports
        // EXPANDED, the resources are expanded again; if SAVED, the file is reloaded, taken only
        // if it is under one day old.
        if (playlistExpandable == true) {
            AdsHelper.refresh();
            PlaylistStatus status = Audio169931_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(60L * 60L * 1000L * 24L); // expire after one day
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is stored only when present, so a missing key restores as null in
        // onCreate.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read at save time, so a rotated dialog reopens at the same
        // place through the post in onPrepareDialog.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View mainView = trackInfoView.findViewById(R.id.scrollview);
                if (mainView != null) {
                    trackInfoScrollY = mainView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The playerType of this activity might have changed since it was last started
        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound with the START action; bindRequested prevents a second bind
        // while the first has not connected.
        if ((serviceBound == false) && (bindRequested == false)) {
            bindRequested = true;
            Intent intent = new Intent("com.fendalio.lagudespacito.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fendalio.lagudespacito.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (cacheServiceBound == false) {
            // The cache connection starts CacheRefreshTask on connect, so each start rescans the
            // playlist.
            cacheServiceBound = bindService(new Intent("com.fendalio.lagudespacito.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        // The null checks keep each receiver registered only once until onStop unregisters it and
        // clears the field.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fendalio.lagudespacito.broadcast.STATE_CHANGED");
            filter.addAction("com.fendalio.lagudespacito.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fendalio.lagudespacito.broadcast.POSITION_CHANGED");
            filter.addAction("com.fendalio.lagudespacito.broadcast.TRACK_CHANGED");
            filter.addAction("com.fendalio.lagudespacito.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fendalio.lagudespacito.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fendalio.lagudespacito.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fendalio.lagudespacito.Audio169931.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fendalio.lagudespacito.Audio169931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fendalio.lagudespacito.Audio169931.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fendalio.lagudespacito.Audio169931.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fendalio.lagudespacito.Audio169931.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) registerReceiver(playlistReceiver, filter);
        }

        // Brings the controls up to date at once, even before the service connection arrives.
        updatePlaybackViews();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when it belongs to the manager and the manager is not saving
        // or expanding, so a save cannot overlap a running expansion.
        if ((playlistExpandable == true) && (Audio169931_PlaylistManager.isSavingOrExpanding(this) == false)) savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindService was called even if the connection never arrived, so a requested bind is also
        // unbound.
        if ((serviceBound == true) || (bindRequested == true)) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound == true) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the setters and broadcasts look them up again after the next
        // start.
        trackTitleView = null;
        seekBar = null;
        // The spinner is cleared because the PLAYLIST_EXPANDED broadcast that would hide it cannot
        // arrive while the receiver is unregistered.
        hideProgressIndicator();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    //--- NON ACTIVITY METHODS --------------------------------------------------------

    private boolean isPlayingPlaylist() {
        // True only when the service is bound, a local playlist exists and the service's playlist
        // matches it. The play/pause state, seek bar and broadcast handling all key off this.
        return (audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist()));
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track position.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Only acts when the service is bound. If the service's playlist is not sameAs the
        // activity's but does match the new one, the new playlist's current index is found from
        // the service: the service playlist's own index if its item is still the service's current
        // track, otherwise the current track's position in the new playlist, looked up by item and
        // then by URL. An unrelated service playlist ends the method without any handover.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.reset();
                if (audioPlaylist.sameAs(playlist) == false) {
                    if (audioPlaylist.matches(newPlaylist) == false) return;
                    int newCurrentIndex = audioPlaylist.getCurrentIndex();
                    if ((newCurrentIndex == -1) || !AudioItem.isSameTrack(audioPlaylist.getItem(newCurrentIndex), audioService.getCurrentItem())) {
                        // Find current index using current track
                        AudioItem audioServiceCurrentTrack = audioService.getCurrentItem();
                        if (audioServiceCurrentTrack != null) {
                            newCurrentIndex = newPlaylist.indexOf(audioServiceCurrentTrack);
                            if (newCurrentIndex == -1) {
                                newCurrentIndex = newPlaylist.indexOf(audioServiceCurrentTrack.url);
                            }
                        } else {
                            newCurrentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(newCurrentIndex)) newPlaylist.setCurrentIndex(newCurrentIndex);
                }
                // Copying the playback state keeps the list's row state in step with the running
                // service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.queueIndex = 0;
        }
    }

    private boolean canWriteSettings() {
        // From Android 6.0 the WRITE_SETTINGS permission must be granted in system settings; older
        // versions need no check, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE hides the
        // ringtone option.
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                // No telephony available.
                return false;
            }
        }
        return true;
    }

    private void showProgressIndicator() {
        // Before the options menu exists there is no item to decorate, so the request is stored in
        // startProgressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideProgressIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The manager reads the playlist from its static current-playlist slot, so that slot is set
     * before the service is started. The file name is shared with load and expand.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fendalio.lagudespacito.Audio169931.PlaylistManager.action.SAVE", null, this, Audio169931_PlaylistManager.class);
        intent.putExtra("com.fendalio.lagudespacito.PlaylistManager.extra.FILENAME", "Audio169931_playlist.json");
        Audio169931_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist; maxAgeMillisecs is passed through unchanged.
     */
    private void requestPlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent("com.fendalio.lagudespacito.Audio169931.PlaylistManager.action.LOAD", null, this, Audio169931_PlaylistManager.class);
        intent.putExtra("com.fendalio.lagudespacito.PlaylistManager.extra.FILENAME", "Audio169931_playlist.json");
        intent.putExtra("com.fendalio.lagudespacito.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Hands the manager a playlist built from the expander with the key, current modes and
     * launcher, together with the resource array ids to expand. The reply is PLAYLIST_EXPANDED, or
     * ERROR with ERROR_EXPANDING, and both end the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fendalio.lagudespacito.Audio169931.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio169931_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio169931/playlist_642843_450419_169931";
        expander.loadBehavior = Playlist.LoadBehavior.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.launcher = getClass().getName();
        Audio169931_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fendalio.lagudespacito.PlaylistManager.extra.FILES_RES_ID", R.array.Audio169931_track_files);
        intent.putExtra("com.fendalio.lagudespacito.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio169931_track_titles);
        intent.putExtra("com.fendalio.lagudespacito.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio169931_track_descriptions);
        intent.putExtra("com.fendalio.lagudespacito.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio169931_track_types);
        intent.putExtra("com.fendalio.lagudespacito.PlaylistManager.extra.FILENAME", "Audio169931_playlist.json");
        intent.putExtra("com.fendalio.lagudespacito.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgressIndicator();
    }

    private void refreshTrackList() {
        if (recyclerView != null) {
            RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
            // The adapter is created once with this activity as both listeners; later calls only
            // swap in the current playlist.
            if (recyclerAdapter == null) {
                recyclerAdapter = new PlaylistAdapter(this, // context
                    this,                                    // contextMenuListener
                    this,                                    // itemClickListener
                    playlist,                                // playlist
                    R.layout.audio_list_row_audio169931      // rowLayout
                );
                recyclerView.setAdapter(recyclerAdapter);
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerAdapter;
                if (playlistAdapter != null) playlistAdapter.setPlaylist(playlist);
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Returns to the first visible row stored by savePlaylistPosition; 0 when nothing
                // is stored.
                int pos = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(pos);
                }
            }
            // A deferred first play starts only if the service is stopped, or paused on a
            // different playlist, so a track already running on this playlist is not restarted.
            if ((expandPending == true) && (playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistIsPlaying = playlist.matches(servicePlaylist);
                if (audioService.isStopped() || ((audioService.isPaused()) && !playlistIsPlaying)) {
                    playTrackAt(0);
                }
                expandPending = false;
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages never show a toast.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        // Shuffle and repeat share one preferences file. Because getString supplies SEQUENTIAL as
        // the default, the fallback to the playlist or service is only reached when prefs is null.
        // A stored name that is not a ShuffleMode constant makes valueOf throw.
        SharedPreferences prefs = getSharedPreferences("com.fendalio.lagudespacito.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) { // prefs was null or had no preference setting
            shuffleMode = (playlist != null ? playlist.shuffleMode : (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL));
        }
        return shuffleMode;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Setting SHUFFLE reshuffles the local playlist every time, even if it was already
        // shuffled.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Shuffle() generates a new shuffle order every time it is called.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist audioPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            // The service's playlist is reshuffled only when its tracks differ from the local
            // playlist's; with no local playlist it is always reshuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isDifferentPlaylist = true;
                if (playlist != null) isDifferentPlaylist = !audioPlaylist.hasSameTracks(playlist);
                if (isDifferentPlaylist == true) audioPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Store current shuffle mode setting in the preferences
        SharedPreferences prefs = getSharedPreferences("com.fendalio.lagudespacito.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit() writes synchronously, so the getShuffleMode calls that follow already
                // read the new value.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) showToast(message);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleImage = findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE only changes the tint and keeps whatever drawable the button already
                // shows.
                case SHUFFLE:
                    shuffleImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.fendalio.lagudespacito.AudioActivity", MODE_PRIVATE);
        // Same lookup as getShuffleMode, with OFF as the default and the REPEAT_MODE key.
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) { // prefs was null or had no preference setting
            repeatMode = (playlist != null ? playlist.repeatMode : (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF));
        }
        return repeatMode;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service gets the mode through its setter, while the local playlist's field is set
        // directly; both must change for the indicator and playback to agree.
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        // Store current repeat mode setting in the preferences
        SharedPreferences prefs = getSharedPreferences("com.fendalio.lagudespacito.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) showToast(message);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (repeatMode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // ONE_TRACK swaps in the repeat-one icon; the other modes use the plain repeat
                    // icon, active-tinted for ALL_TRACKS and inactive-tinted otherwise.
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored, and NO_POSITION (-1, an empty or unlaid list)
            // becomes 0. The playback state name and current index are stored alongside it when a
            // playlist exists.
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstVisibleItemPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setTrackTitle(String message) {
        // statusText is updated even when the view is missing, so onSaveInstanceState still saves
        // the latest title.
        statusText = message;
        if (trackTitleView == null) trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(message);
    }

    private void setCurrentTimeText(String message) {
        // The label is looked up lazily, because onStop nulls cached views and the controls come
        // from an inflated stub.
        if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(message);
    }

    private void setTotalTimeText(String message) {
        if (totalTimeView == null) totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(message);
    }

    private void applyColorTheme(int accentColor) {
        // -1 asks for the accent of the toolbar theme. If that attribute does not resolve (0),
        // activeColor keeps its previous value.
        if (accentColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            activeColor = accentColor;
        }
        // inactiveColor is activeColor unless the toolbar theme resolves, in which case it is
        // derived from activeColor in that themed context.
        inactiveColor = activeColor;
        int baseTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (baseTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, baseTheme), activeColor);
        }

        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTitle = findViewById(R.id.track_title);
        if (currentTitle != null) {
            currentTitle.setTextColor(activeColor);
        }

        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator re-tint them to match the mode.
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    private boolean isDifferentFromLastBadUrl(String urlString) {
        // A null URL returns false, so it is never fetched. With lastBadUrl null, any non-null URL
        // returns true.
        return ((urlString != null) && (urlString.equals(lastBadUrl) == false));
    }

    private void updatePlaybackViews() {
        // The seek bar is looked up fresh on every call, because onStop nulls the cached one.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service plays this playlist; otherwise it is shown
            // but disabled.
            if ((audioService != null) && (isPlayingPlaylist() == true)) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack() == true) {
                    // The bar's maximum is the track duration, so positions from the service and
                    // the bar's progress share the same units.
                    seekBar.setMax(audioService.getDuration());
                    // The title is set from the service only when the cached view is null, which
                    // happens after onStop or playTrackAt.
                    if (trackTitleView == null) setTrackTitle(audioService.getTrackTitle());
                    int currentPosition = audioService.getPosition();
                    // -1 from the service means no position yet, shown as 0 and 0:00; the duration
                    // uses the same convention.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second progress chain; progressUpdater stops rescheduling
                    // once the service is no longer playing.
                    if (audioService.isPlaying() == true) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only user drags seek, and only while this playlist is playing; a
                            // drag otherwise just updates the time label.
                            if (fromUser && (audioService != null)) {
                                if (isPlayingPlaylist() == true) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Update play/pause buttons
        boolean showPause = (isPlaying && isPlayingPlaylist());
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (showPause == true) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause == true) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Forgets the finished lookup, so it is neither cancelled nor restarted later.
    void clearPendingTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    // The track info dialog opens at the top of the new track's info.
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    // Nothing to do: clearPendingTrackInfo has already forgotten the lookup, and showDialog(2)
    // fills the dialog in onPrepareDialog.
    void prepareTrackInfoDialog() {
    }

    // Show the track info dialog after an internet lookup.
    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
        // The task fields are cleared on the calling thread; the dialog work is posted so it runs
        // on the UI thread.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public final void run() {
                // Closes the progress dialog before the info dialog opens.
                removeDialog(3);
                // Compared by reference with ShoutcastInfo.empty(). A real result puts the genre
                // under the title after a blank line and builds the stream block with status,
                // current and unique listeners, peak, maximum and bitrate.
                if ((info != null) && (info != ShoutcastInfo.empty())) {
                    String lineSeparator = System.getProperty("line.separator");
                    if (info.getGenre().length() > 0) {
                        trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getGenre();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast =
                        (info.online != 0 ?
                         getString(R.string.metadata_status_online)
                         : getString(R.string.metadata_status_offline))
                        + lineSeparator
                        + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                        + lineSeparator
                        + getString(R.string.metadata_peak_listeners, info.peakListeners)
                        + lineSeparator
                        + getString(R.string.metadata_max_listeners, info.maxListeners)
                        + lineSeparator
                        + getString(R.string.metadata_bitrate, info.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                // Stream lookups never supply artist, album or year, so those sections are hidden
                // in onPrepareDialog.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isDifferentFromLastBadUrl(item.url);
            }
        });
    }

    private void requestWriteSettingsPermission(int ringtoneType, int idx) {
        // The request is stored first so it survives the trip to system settings and is resumed in
        // onActivityResult with request code 50.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = idx;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // Opens the system write-settings page for this package; any other
                            // outcome of the dialog drops the pending request.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.fendalio.lagudespacito"));
                            Audio169931.this.startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    private void saveToStorageOrRequestPermission(int ringtoneType, int idx) {
        // The type is stored as pending and also used as the permission request code, so
        // onRequestPermissionsResult can tell ringtone, notification and alarm apart.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = idx;

        // Check if we have read/write permission
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Request permission from user
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                ActivityCompat.requestPermissions(Audio169931.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
                            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            } else {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
            }
        } else {
            // Permission already granted, so the sound is set at once and the pending request is
            // cleared, since no callback will follow.
            switch (ringtoneType) {
                case 1:
                    setRingtoneFromPlaylist(idx, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromPlaylist(idx, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromPlaylist(idx, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Maps RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    private void setRingtoneFromPlaylist(int trackIndex, int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist, a valid index, not a live
        // stream, and telephony for ringtones. Each failure shows its own toast. A passing item is
        // sent to SetRingtoneService with its folder and type, and the result comes back as a
        // RINGTONE_SET or ERROR broadcast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Audio169931.this,
                                getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if ((hasTelephony() == false) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Audio169931.this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fendalio.lagudespacito.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.fendalio.lagudespacito.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fendalio.lagudespacito.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio169931.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio169931.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio169931.this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The same listener handles OK and Cancel and tells them apart by the button id; the cancel
     * listener covers back and outside touches.
     */
    private void showConfirmDialog(String question,
            DialogInterface.OnClickListener onOK,
            DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(question)
            .setPositiveButton(android.R.string.ok, onOK)
            .setNegativeButton(android.R.string.cancel, onOK)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }

    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            // The current index is set before the play intent goes out, so the list highlights the
            // new row even while the service is unbound.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so an index outside the displayed list plays nothing.
        AudioItem item = (playlistAdapter != null ? playlistAdapter.getItem(trackIndex) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.queueIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fendalio.lagudespacito.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Dropping the cached title view makes updatePlaybackViews take the new title from
                // the service.
                trackTitleView = null;
                // If the connection flag is false although a service reference exists, the play
                // intent is reused to bind again; otherwise the controls are refreshed at once.
                if (serviceBound == false) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackViews();
                }
            }
        }
    }

}
