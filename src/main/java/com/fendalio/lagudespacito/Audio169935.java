/*
 * Runs a screen that lists audio tracks in a RecyclerView above a music-controls panel with play,
 * pause, previous, next, shuffle, repeat and a seek bar. In onStart it binds AudioService for
 * playback and AudioCacheService for per-track cache state, and registers receivers for service,
 * playlist-manager and ringtone broadcasts; onStop undoes all of this. The playlist is either
 * built straight from resource arrays, or loaded or expanded by Audio169935_PlaylistManager, whose
 * broadcasts swap the new playlist in, sync it to the service and refresh the list. Shuffle and
 * repeat modes live in shared preferences and are read back by getShuffleMode and getRepeatMode.
 * Row context menus can set a track as ringtone, notification or alarm sound after a
 * write-settings step and then a storage-permission step, share text, manage cached files, or
 * fetch track details shown through a busy dialog and then an info dialog.
 */
package com.fendalio.lagudespacito;

import android.app.AlertDialog;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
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

/**
 * The activity is its own click listener for the control buttons, and the adapter's listener for
 * row clicks and row context menus. Playback commands go to AudioService as startService intents
 * that carry the service's own action strings, while simpler settings such as repeat mode, queue
 * index and playlist are set directly on the bound service object.
 */
public class Audio169935 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {

    /**
     * Group ids for row context menu items. onContextItemSelected dispatches on the group and
     * reads the playlist position back from the item id. The ringtone, notification and alarm
     * values also serve as runtime-permission request codes in requestStoragePermissionAndSave and
     * onRequestPermissionsResult, so they must stay distinct from every other request code the
     * activity uses, such as 50 for the settings screen.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACKINFO = 6;
    private static final int MENU_GROUP_CACHE = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_DELETE_CACHED_FILE = 19;

    /**
     * Passed as the order argument to menu.add, so items keep the order in which they are added.
     */
    private static final int ORDER_NONE = 0;

    /**
     * Ids for the managed dialogs. Showing the busy dialog is what starts a track-info lookup,
     * because onPrepareDialog launches the task; when the lookup finishes, the info dialog is
     * shown with the fetched fields.
     */
    private static final int INFO_DIALOG_ID = 2;
    private static final int BUSY_DIALOG_ID = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches on it to
     * continue the ringtone flow once the user returns.
     */
    private static final int PERMISSION_REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

    private static boolean firstLaunch = true;
    /**
     * Shared by every instance of this activity; shouldShowAds asks it with the key "none".
     */
    private static AdHelper adHelper = new AdHelper();

    /**
     * -1 means not yet resolved. onCreate fills it once from AppUtils, and it names the app in the
     * fallback share text when no track text exists.
     */
    int appLabelId = -1;

    /**
     * Holds a ringtone request while the permission steps run: the menu group (1, 2 or 3) and the
     * row position. -1 in both means no request is pending. They are reset on deny, cancel,
     * completion, or a failed settings return.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created once and reused by showToast, so quick successive messages replace the text of one
     * toast rather than stacking several.
     */
    private Toast toast = null;

    /**
     * Set by applyColors when a background color other than -1 is supplied, and painted onto the
     * music-controls layout.
     */
    private int controlsBackgroundColor;
    /**
     * Both colors start as white with alpha 0xDF until applyThemeColor runs. activeColor tints the
     * buttons and time/title text; inactiveColor tints the shuffle and repeat indicators while
     * those modes are off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * The last text passed to setTrackTitle. It survives recreation under "StatusText", and the
     * stop handling compares it with the no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * serviceBound is true between onServiceConnected and either a disconnect or onStop.
     * bindRequested stops onStart from binding again while a first bind is still pending.
     * cacheServiceBound first holds bindService's return value and becomes true again on connect.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    private boolean bindRequested = false;

    /**
     * Both come from the binder in their connection callbacks and stay null until then;
     * audioService is also cleared in onDestroy, so callers test for null before use.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Gate which row context menu entries are added and which selections are acted on; ringtone
     * additionally needs a phone service.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;

    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action stays in the toolbar or is removed.
     */
    private boolean shareOptionVisible = true;

    /**
     * Flipped on each blink tick to alternate the current-time text between hidden and shown.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted from background lookup
     * listeners run on the UI thread, where dialogs may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Captured in onCreate from the default display.
     */
    private int displayRotation = -1;

    /**
     * Inflated in onCreateDialog for the info dialog and filled on each onPrepareDialog;
     * onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the info dialog. Saved in onSaveInstanceState and restored after layout
     * in onPrepareDialog; reset to 0 whenever new track info arrives so a new track opens at the
     * top.
     */
    int trackInfoScrollY;

    /**
     * Text for the info dialog's sections. A null or empty value hides that section's heading,
     * divider and text.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * The item whose details are being fetched; non-null while the busy dialog is up. It is saved
     * as a parcelable, so a recreated activity still knows which lookup to run.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running background lookup. Cancelled when the busy dialog is cancelled and in onDestroy,
     * and cleared by each completion or error callback.
     */
    LoadTask trackInfoTask;
    /**
     * Volatile because it is read and written by more than one thread. A live item whose url
     * equals it skips the stream lookup.
     */
    volatile String lastBadUrl;

    /**
     * True when the resource tracks include saved tracks that the playlist manager must load or
     * expand; drives saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track starts once both the playlist and the service are ready; cleared
     * by whichever of onServiceConnected or refreshList consumes it.
     */
    private boolean expandPending;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the refresh action exists in the toolbar; the progress spinner is set as
     * its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner start requested before the options menu exists; onCreateOptionsMenu starts
     * it once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action is kept in the options menu; saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Connects this screen to AudioService. On connect it reconciles which playlist object the
     * screen and the service share, then paints the current playback state.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service; this cast assumes the bound service
            // hands out a ServiceBinder for an AudioService.
            audioService = (AudioService) ((ServiceBinder) service).ref.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so the seek bar reflects whatever the
            // service is playing at connect time.
            updateSeekBar();

            // A paused service makes the current-time text blink, as in the Paused broadcast
            // handler.
            if (
                audioService.getPlaybackState() ==  AudioService.PlaybackState.Paused
            ) {
                startBlinking();
            }

            // Bring our playlist in line with the one the service is using
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    // When the service already holds an equivalent playlist, its object is adopted
                    // so both sides share one current index and playback state; queue index 0 and
                    // autoplay off leave playback unchanged.
                    if (playlist.matches(audioPlaylist)) {
                        // Switch over to using the service's playlist
                        playlist = audioPlaylist;
                        audioService.queueIndex = 0;
                        audioService.setAutoPlay(false);

                        // Update listview if it already exists
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                else {
                    // Queue up our playlist in the service
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Consumes a pending request to start the first track now that the service can
                // take it.
                if (expandPending) {
                    playTrackAt(0);
                    expandPending = false;
                }
            }

            // Now that we know about the service, we can display the settings
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private CacheServiceHolder cacheHolder;
    /**
     * Connects to AudioCacheService, points it at this list's cache file and runs one background
     * pass that syncs cache entries with the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).ref.get();
            cacheServiceBound = true;
            // A file name specific to this activity keeps its cache entries apart from other
            // lists.
            audioCacheService.switchCache("Audio169935_cache.dat");
            // A new task per connection; owner must be set before execute because doInBackground
            // reads the playlist and services through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio169935.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Drops the cache flag and holder reference; the service field keeps its last value.
            cacheServiceBound = false;
            cacheHolder = null;
        }
    };

    /**
     * Cancelled and cleared in onStop so a pass never outlives the bound cache service.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Each receiver is non-null only while registered: created in onStart and unregistered then
     * nulled in onStop, so UI updates arrive only while the screen is started.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * True while the info dialog is meant to be visible; saved so a recreated activity reopens it,
     * cleared by the dialog's OK button or cancel.
     */
    boolean showingTrackInfo;

    /**
     * Each tick flips the current-time view's visibility. blinkVisible starts false, so the first
     * tick hides the text and sets blinkVisible true, the next shows it, and so on. Does nothing
     * while the view is not yet looked up.
     */
    private BlinkHandler blinkTask = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Looked up lazily from the layout; seekBar and trackTitleView are nulled in onStop so later
     * calls find them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton, pauseButton;

    /**
     * Null until built from resources in onCreate or delivered by the playlist manager's
     * broadcast; many paths test it first.
     */
    private Playlist playlist;

    /**
     * Refreshes the seek bar and time text from the service, then reschedules itself 1000 ms later
     * only while playing, so pausing or stopping ends the loop on the next tick. A position of -1
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**************************************************************************************************************
     * OPTIONS MENU OVERRIDES
     **************************************************************************************************************/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the toolbar menu, then removes or keeps the share and refresh actions according
        // to the flags restored or set in onCreate.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            // Forces the share action into the toolbar with its share icon instead of the overflow
            // menu.
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // The refresh item is kept as the anchor for the spinner; a start requested before the
            // menu existed happens here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startProgressIndicator();
            }
        }
        else {
            // Without a refresh action, startProgressIndicator can only defer by setting
            // startProgressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes before the menu
     * shows. Both modes come from preferences, so the marks match the indicators even before the
     * service binds.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check current playlist shuffle mode
        MenuItem playlistModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (playlistModeMenuItem != null) {
            SubMenu playlistModeSubMenu = playlistModeMenuItem.getSubMenu();
            if (playlistModeSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // SEQUENTIAL selects the off item; any other mode selects the on item.
                MenuItem item = playlistModeSubMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Check current repeat mode
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                MenuItem item = null;
                // Maps each repeat mode to its radio item; an unknown mode falls back to the off
                // item.
                switch (repeatMode) {
                    case OFF: {
                        item = repeatModeSubMenu.findItem(R.id.repeat_mode_off);
                        break;
                    }
                    case ONE_TRACK: {
                        item = repeatModeSubMenu.findItem(R.id.repeat_mode_single);
                        break;
                    }
                    case ALL_TRACKS: {
                        item = repeatModeSubMenu.findItem(R.id.repeat_mode_all);
                        break;
                    }
                    default: {
                        item = repeatModeSubMenu.findItem(R.id.repeat_mode_off);
                        break;
                    }
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();

        // Share text prefers the service's current track: its title (unless it is the no_track
        // placeholder) as "listening to" text, then its url after a space if showUrl allows.
        // Without a current track it builds text from this playlist's current item, and if still
        // empty it names the app.
        if (itemId == R.id.share) {
            String nowPlayingText = "";

            if (audioService != null && audioService.hasCurrentTrack()) {
                String trackTitleText = audioService.getTrackTitle();
                // Skipping the placeholder avoids sharing "listening to" followed by the no-track
                // string.
                if (trackTitleText != null && trackTitleText.length() > 0 && !trackTitleText.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, trackTitleText);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.showUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.url;
                }
            }
            else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // buildNowPlayingText already wraps its result in the listening_to string.
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
            }

            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, AppUtils.getAppTitle(this, appLabelId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(shareIntent);

            handled = true;
        }
        else if (itemId == R.id.stop) {
            if (audioService != null) {
                // The stop action string comes from the service instance, and the intent targets
                // its concrete class, so the command reaches the running service.
                Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stop);
            }
            handled = true;
        }
        else if (itemId == R.id.refresh) {
            // Saves the list scroll position before re-expansion replaces the adapter's playlist;
            // refreshList scrolls back to it.
            savePlaybackPosition();
            expandPlaylist();
            handled = true;
        }
        else if (itemId == R.id.shuffle_mode_on) {
            // A null message means the menu path shows no toast, unlike the indicator button.
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (itemId == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (itemId == R.id.repeat_mode_off) {
            // Repeat changes from the menu need a playlist; the indicator button path has no such
            // check.
            if (playlist != null ) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null ) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null ) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (itemId == R.id.goto_current_track) {
            // This entry only reports that there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }

        // Anything this method did not handle goes to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**************************************************************************************************************
     * CONTEXT MENU OVERRIDES
     **************************************************************************************************************/

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Ignore it if it's out of bounds
        if (playlist != null && playlist.isValidIndex(position)) {
            // A valid position with a null item still gets the generic header and the ringtone,
            // alarm and share entries, but no track-info entry. Each entry's item id is the row
            // position, which onContextItemSelected reads back.
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                menu.add(MENU_GROUP_TRACKINFO, position, ORDER_NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            int titleId = R.string.audio_context_menu_ringtone;

            int groupId = MENU_GROUP_RINGTONE;
            // A ringtone is offered only on devices with a phone service; notification and alarm
            // sounds are not gated that way.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(groupId, position, ORDER_NONE, titleId);
            }

            titleId = R.string.audio_context_menu_notification_sound;

            groupId = MENU_GROUP_NOTIFICATION;
            if (notificationAllowed) {
                menu.add(groupId, position, ORDER_NONE, titleId);
            }

            titleId = R.string.audio_context_menu_alarm_sound;

            groupId = MENU_GROUP_ALARM;
            if (alarmAllowed) {
                menu.add(groupId, position, ORDER_NONE, titleId);
            }

            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, position, ORDER_NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // Item ids carry the row position because onCreateItemContextMenu passed the position as
        // the id.
        int position = item.getItemId();

        // RecyclerView.NO_POSITION is -1; such items go straight to the base class.
        if (position != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case MENU_GROUP_RINGTONE: {
                    // Setting a sound needs two grants in order: write settings first (granted up
                    // front below API 23), then storage. Without the first, the settings screen is
                    // requested and onActivityResult continues the chain.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSave(MENU_GROUP_RINGTONE, position);
                        }
                        else {
                            requestWriteSettingsPermission(MENU_GROUP_RINGTONE, position);
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_GROUP_NOTIFICATION: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSave(MENU_GROUP_NOTIFICATION, position);
                        }
                        else {
                            requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, position);
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_GROUP_ALARM: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSave(MENU_GROUP_ALARM, position);
                        }
                        else {
                            requestWriteSettingsPermission(MENU_GROUP_ALARM, position);
                        }
                    }
                    handled = true;
                    break;
                }

                case MENU_GROUP_PLAY: {
                    // Play and resume both go through playTrackAt, which sets the index and asks
                    // the service to play it.
                    playTrackAt(position);
                    handled = true;
                    break;
                }
                case MENU_GROUP_RESUME: {
                    playTrackAt(position);
                    handled = true;
                    break;
                }
                case MENU_GROUP_PAUSE: {
                    // Pause and stop act only when this playlist is the service's and the row is
                    // its current track, so choosing them on another row does nothing.
                    if (audioService != null) {
                        // Sync up pause location with playlist
                        if (
                            playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)
                        ) {
                            audioService.queueIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pause);
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_GROUP_STOP: {
                    if (audioService != null) {
                        if (
                            playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)
                        ) {
                            audioService.queueIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stop);
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_GROUP_RESTART: {
                    // Restart on the current track seeks to 0 and resets saved cache progress. On
                    // another row it only resets cache progress, and only when the cache service
                    // is bound. Rows are redrawn in both cases so progress displays update.
                    if (audioService != null && playlist != null) {
                        boolean needsRefresh = false;

                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.queueIndex = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(position), 0);
                            }
                            needsRefresh = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                            needsRefresh = true;
                        }

                        if (needsRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_GROUP_CACHE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Cache and download differ only in the third argument and the AUTOPLAY
                        // extra: true for cache, false for download. Live streams and
                        // non-cacheable items are skipped. When the cache service is not bound, an
                        // intent carries the same request to start it.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true);
                            }
                            else {
                                Intent download = new Intent("com.fendalio.lagudespacito.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.fendalio.lagudespacito.extra.FROM_URI", audioItem.url);
                                download.putExtra("com.fendalio.lagudespacito.extra.AUTOPLAY", true);
                                startService(download);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_GROUP_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, false);
                            }
                            else {
                                Intent download = new Intent("com.fendalio.lagudespacito.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.fendalio.lagudespacito.extra.FROM_URI", audioItem.url);
                                download.putExtra("com.fendalio.lagudespacito.extra.AUTOPLAY", false);
                                startService(download);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_GROUP_CANCEL_DOWNLOAD: {
                    // Cancelling needs the bound cache service; without it the selection is
                    // consumed with no effect.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_GROUP_DELETE_CACHED_FILE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // With the service bound the file is deleted directly; otherwise a
                            // DELETE intent starts the service to do it.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.url);
                            }
                            else {
                                Intent deleteItem = new Intent("com.fendalio.lagudespacito.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteItem.putExtra("com.fendalio.lagudespacito.extra.FROM_URI", audioItem.url);
                                startService(deleteItem);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_GROUP_SHARE: {
                    // Shares one row's text, falling back to the app name; a missing item or
                    // playlist shows an error toast instead of a chooser.
                    if (shareAllowed) {
                        String nowPlayingText = "";

                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem == null) {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                            else {
                                nowPlayingText = buildNowPlayingText(audioItem);

                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppTitle(this, appLabelId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_GROUP_TRACKINFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Remembers the item and shows the busy dialog; onPrepareDialog for
                            // that dialog starts the actual lookup.
                            pendingTrackInfoItem = audioItem;
                            showDialog(BUSY_DIALOG_ID);
                        }
                    }
                    handled = true;
                    break;
                }
                default: {
                    break;
                }
            }
        }

        // Unhandled groups, and items whose id is NO_POSITION, fall through to the base class.
        return handled || super.onContextItemSelected(item);
    }

    /**************************************************************************************************************
     * OTHER OVERRIDES
     **************************************************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Base setup runs first because the content view it installs must exist before the stub
        // and buttons below are looked up.
        super.onCreate(savedInstanceState);

        // Set activity title
        setActivityTitle(R.string.Audio169935_activity_title);

        // Initialize the music controls panel
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            // Inflates the controls layout into the stub's place; View.NO_ID leaves the inflated
            // root with the id from its own layout file. A null result hides the stub.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached here for updateControlsVisibility; it looks them up again if they
        // are still null.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Initialize the list view
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; -1 marks it as not yet looked up.
        if (appLabelId == -1) {
            appLabelId = AppUtils.getAppLabelResId(this);
        }

        boolean showTrackInfo = false;

        // Check for saved data (perhaps due to screen rotation)
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Repaints the title text that was showing before recreation.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        expandPending = false;

        // With the manager idle, the screen decides between loading saved tracks and building a
        // playlist directly. While the manager is busy, its eventual broadcast supplies the
        // playlist instead.
        if (!Audio169935_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasSavedTracks(this, R.array.Audio169935_track_types, R.array.Audio169935_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the saved playlist if it is not too old
                long maxAgeMillisecs = 0L;
                if (!showTrackInfo) {
                    maxAgeMillisecs = 86400000L;
                }
                loadPlaylistIfStale(maxAgeMillisecs);
            }
            else {
                String key = "Audio169935/playlist_642843_450419_169935";

                // Build a new playlist, but don't expand it
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = key;
                Playlist.PlaylistExpander trackExpander = expander.parseRes(this, R.array.Audio169935_track_files, R.array.Audio169935_track_titles, R.array.Audio169935_track_descriptions, R.array.Audio169935_track_types);
                trackExpander.loadBehavior = Playlist.LoadBehavior.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.launcher = getClass().getName();

                playlist = trackExpander.build();
                refreshList();
            }
        }
        else {
            // Flags are recomputed only on a fresh start; after recreation the restored values are
            // kept.
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist.hasSavedTracks(this, R.array.Audio169935_track_types, R.array.Audio169935_track_files);
            }

            // If the manager is mid-expansion, the spinner is requested now; it may be deferred
            // until the menu exists.
            if (Audio169935_PlaylistManager.isExpanding(this)) {
                // Service is in the process of expanding the playlist, so show the progress spinner
                startProgressIndicator();
            }
        }

        // Hardware volume keys control music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ads
        AdsHelper.showAd(this, findViewById(R.id.contentAdLayout));

        // Get the display's current rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's accent as the active color.
        applyThemeColor(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Update player type based on preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once; bindRequested blocks a second bind while the first is still connecting.
        // BIND_AUTO_CREATE starts the service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent startIntent = new Intent("com.fendalio.lagudespacito.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.fendalio.lagudespacito.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The flag takes bindService's result, so a failed bind leaves it false and onStop
            // will not try to unbind.
            cacheServiceBound = bindService(new Intent("com.fendalio.lagudespacito.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Assign a listener to receive broadcasts
        if (audioServiceReceiver == null) {
            // Playback state, now-playing text, position, track and error broadcasts from
            // AudioService; AudioServiceReceiver ignores them unless the service is playing this
            // playlist.
            IntentFilter intentFilter = new IntentFilter("com.fendalio.lagudespacito.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fendalio.lagudespacito.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fendalio.lagudespacito.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fendalio.lagudespacito.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fendalio.lagudespacito.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate a new receiver and register it
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Assign a listener to receive ringtone messages
        if (ringtoneReceiver == null) {
            // Result and error broadcasts from the set-ringtone service.
            IntentFilter intentFilter = new IntentFilter("com.fendalio.lagudespacito.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fendalio.lagudespacito.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate a new receiver and register it
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Assign a listener to receive playlist manager messages
        if (playlistManagerReceiver == null) {
            // Load, not-loaded, save, expand and error broadcasts from the playlist manager;
            // PlaylistManagerReceiver swaps playlists and updates the spinner.
            IntentFilter intentFilter = new IntentFilter("com.fendalio.lagudespacito.Audio169935.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fendalio.lagudespacito.Audio169935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fendalio.lagudespacito.Audio169935.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fendalio.lagudespacito.Audio169935.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fendalio.lagudespacito.Audio169935.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate a new receiver and register it
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Paints the seek bar immediately; it stays disabled until the service is bound and
        // playing this playlist.
        updateSeekBar();

    }

    @Override
    protected final void applyColors(int backgroundColor, int themeColor)
    {
        // -1 means no background color was given; only the theme color is applied then.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColor(themeColor);
    }

    private void applyThemeColor(int accentColorIn) {
        // -1 asks for the accent color of the toolbar theme; when no toolbar theme resolves,
        // activeColor keeps its prior value.
        if (accentColorIn == -1) {
            // Fall back to the toolbar theme's accent color
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            activeColor = accentColorIn;
        }

        // The inactive color should be the active color unless overridden by the theme
        inactiveColor = activeColor;

        // The inactive color equals the active one unless a toolbar theme exists, in which case
        // ThemeUtils derives it from the active color.
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        // Play, pause, previous, next and the time and title text get the active color; the
        // shuffle and repeat indicators get the inactive color until their modes redraw them.
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleLabel = findViewById(R.id.track_title);
        if (trackTitleLabel != null) {
            trackTitleLabel.setTextColor(activeColor);
        }

        TextView currentTimeLabel = findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(activeColor);
        }

        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeLabel = findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(activeColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the playlist through the manager unless it is already saving or expanding, which
        // would race with this save.
        if (playlistExpandable) {
            // Save the playlist unless the manager is already saving or expanding it
            if (!Audio169935_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Stops a running cache pass; its loop checks isCancelled between items.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when only a bind request is outstanding, so a pending connection is
        // cancelled too; both flags reset so the next onStart binds afresh.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Receivers are dropped here so no broadcast touches the views while the screen is
        // stopped.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Forces fresh view lookups after restart; updateSeekBar sets the title only when
        // trackTitleView is null.
        trackTitleView = null;

        seekBar = null;

        // The refresh spinner never survives a stop; onCreate or a broadcast starts it again if
        // the manager is still expanding.
        stopProgressIndicator();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Records the list scroll position and playback state in the activity's preferences each
        // time it leaves the foreground.
        savePlaybackPosition();

        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return from the background, an expanded playlist is expanded again, and a saved one
        // is reloaded if older than 24 hours (86,400,000 ms).
        if (playlistExpandable) {
            AdsHelper.refresh();

            PlaylistStatus status = Audio169935_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Cancels any lookup so its callbacks do not post dialogs for a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys mirror those read in onCreate. A pending lookup item lets the recreated activity
        // rerun it, and the info dialog's scroll is captured only while that dialog is showing.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated with retained state.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected final boolean shouldShowAds() {
        // Asks the shared ad helper using the key "none".
        return adHelper.shouldShow(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE with a toast; any mode
            // other than SEQUENTIAL switches to SEQUENTIAL.
            if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each
                // change with a toast.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
            else { // Music controls panel
                if (id == R.id.play) {
                    if (audioService != null) {
                        // Play gives the service this playlist and the current index (0 with no
                        // playlist); queue index 0 makes it play from this list.
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;

                        Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        play.putExtra("com.fendalio.lagudespacito.extra.TRACK_INDEX", trackIndex);
                        play.putExtra("com.fendalio.lagudespacito.extra.PLAYER_TYPE", 0);
                        startService(play);
                    }
                }
                else if (id == R.id.pause) {
                    if (audioService != null) {
                        Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pause);
                    }
                }
                else if (id == R.id.stop) {
                    if (audioService != null) {
                        Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stop);
                    }
                }
                else if (id == R.id.prev) {
                    // When the service plays this list it moves tracks itself; otherwise only this
                    // playlist's current index moves, and rows are redrawn to show the new
                    // position.
                    if (isPlayingOwnPlaylist()) {
                        Intent prev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prev);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else if (id == R.id.next) {
                    if (isPlayingOwnPlaylist()) {
                        Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(next);
                    }
                    else {
                        if (playlist != null) {
                            // MANUAL marks the advance as user-driven rather than the end of a
                            // track.
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs when the user returns from the write-settings screen. If the grant is now present
        // and a request is pending, the storage step follows; otherwise the pending request is
        // dropped.
        if (requestCode == PERMISSION_REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Now that we have permission, ask for permission to store to shared files
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSave(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the menu groups passed by requestStoragePermissionAndSave; on a grant
        // the matching RingtoneManager type is saved for the pending row.
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                // An empty result array means the request
                // was interrupted, and nothing is saved.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not, and after an
        // unrelated code as well.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // The info dialog holds the inflated track-info view. OK and cancel both clear
            // showingTrackInfo so a recreated activity does not reopen it.
            case INFO_DIALOG_ID: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).a().setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case BUSY_DIALOG_ID: {
                // An indeterminate progress dialog. Cancelling it stops a running lookup and
                // removes the dialog, so the next showDialog creates a fresh one and
                // onPrepareDialog starts a new lookup.
                ProgressDialog waitDialog = new ProgressDialog(this);
                dialog = waitDialog;
                waitDialog.setMessage(getString(R.string.getting_track_info));
                waitDialog.setIndeterminate(true);
                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(BUSY_DIALOG_ID);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == INFO_DIALOG_ID) {
            // Runs on every showDialog of the info dialog. Each of the artist, album, year, stream
            // and description sections is hidden (GONE) when its string is null or empty, and the
            // title falls back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the text has been laid out
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == BUSY_DIALOG_ID) {
            // Preparing the busy dialog starts the lookup. Live items fetch stream statistics over
            // HTML; other items read file metadata, from app assets or from a path; a null item
            // posts the missing-info dialog.
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // A live item fetches stream statistics, unless its path equals lastBadUrl; then the
                // dialog opens at once with no statistics.
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBadUrl(item.url)) {
                        pendingTrackInfoItem = item;
                        TrackInfoHtmlListener listener = new TrackInfoHtmlListener(this, item);
                        HtmlFetchTask task = new HtmlFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                    else {
                        onTrackInfoLoaded(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingTrackInfoItem = item;
                    TrackInfoFileListener listener = new TrackInfoFileListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String path = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths join the playlist folder and the url, e.g. folder
                            // "music" and url "a.mp3" give "music/a.mp3"; a null or empty folder
                            // uses the url alone.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoIoErrorRunnable(this, item));
                            }
                        }
                    }
                    else {
                        FileInfoTask task = new FileInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            }
            else if (handler != null) {
                handler.post(new TrackInfoMissingRunnable(this));
            }
        }
    }

    /**************************************************************************************************************
     * CUSTOM CLASSES
     **************************************************************************************************************/

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both the success and error broadcasts of the set-ringtone service arrive here.
            String action = intent.getAction();
            if ("com.fendalio.lagudespacito.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.fendalio.lagudespacito.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.fendalio.lagudespacito.Audio169935.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap: false when there is no service, or when the service
                // has a playlist that does not match the current one; true when its playlist is
                // null or matches. Only then is the service moved onto the new playlist below.
                boolean serviceOnQueuedPlaylist = true;
                if (
                    audioService == null ||
                    audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().matches(playlist)
                ) {
                    serviceOnQueuedPlaylist = false;
                }

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                // Get the playlist from the playlist manager
                Playlist loadedPlaylist = Audio169935_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist takes the modes from preferences, so a file saved with
                    // other modes does not override the user's choice.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saves straight after a load, handing the manager the playlist that now
                    // carries the current modes.
                    savePlaylist();

                    if (serviceOnQueuedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }

                    updateSeekBar();

                    // In case we are currently paused, update UI
                    if (
                        audioService != null &&
                        isPlayingOwnPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused
                    ) {
                        startBlinking();
                    }
                }
            }
            else if ("com.fendalio.lagudespacito.Audio169935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist (missing or too old), so the manager is asked to
                // rebuild it from the resource arrays.
                expandPlaylist();
            }
            else if ("com.fendalio.lagudespacito.Audio169935.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as the loaded case, but with no save here, because expandPlaylist asks
                // the manager to save after expanding; the spinner stops once the expansion is
                // handled.
                boolean serviceOnQueuedPlaylist = true;
                if (
                    audioService == null ||
                    audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().matches(playlist)
                ) {
                    serviceOnQueuedPlaylist = false;
                }

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                // Get the playlist from the playlist manager
                Playlist loadedPlaylist = Audio169935_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceOnQueuedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }
                stopProgressIndicator();
            }
            else if ("com.fendalio.lagudespacito.Audio169935.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.fendalio.lagudespacito.Audio169935.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.fendalio.lagudespacito.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name; only
                    // ERROR_EXPANDING needs a reaction, which is to stop the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopProgressIndicator();
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored, so this screen changes only when the
            // service plays this list.
            if (isPlayingOwnPlaylist()) {
                if ("com.fendalio.lagudespacito.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.fendalio.lagudespacito.extra.STATE");
                    intent.getIntExtra("com.fendalio.lagudespacito.extra.PLAYER_TYPE", 0);
                    // valueOf needs a non-null name from the service; a missing extra would throw.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    switch (state) {
                        // Preparing shows the new title and the pause button and resets the time
                        // to 0:00. Stopped resets the bar and blanks the title unless it is the
                        // no-track text. Playing restarts progress updates. Paused starts
                        // blinking.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updateControlsVisibility(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updateControlsVisibility(false);
                            stopBlinking();
                            if (statusText != null) {
                                String noTrackText = getString(R.string.no_track);
                                if (!statusText.equals(noTrackText)) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updateControlsVisibility(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updateControlsVisibility(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }

                    // Update current/previous view status
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.fendalio.lagudespacito.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra is read as 0.
                        int seekPosition = intent.getIntExtra("com.fendalio.lagudespacito.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                }
                else if ("com.fendalio.lagudespacito.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.fendalio.lagudespacito.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track string. While stopped, non-empty text is
                    // blanked unless the title already shows no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null) {
                            switch (audioService.getPlaybackState()) {
                                case Stopped: {
                                    if (statusText != null) {
                                        String noTrackText = getString(R.string.no_track);
                                        if (!statusText.equals(noTrackText)) {
                                            nowPlayingText = "";
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.fendalio.lagudespacito.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.fendalio.lagudespacito.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.fendalio.lagudespacito.extra.ERROR_MESSAGE");
                    // Errors replace the title text; a null message leaves the title unchanged.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Compares each playlist item with its cache entry off the UI thread, updating saved flags,
     * starting queued downloads and keeping playing, streaming and paused states in step with the
     * audio service. owner must be set before execute, and onStop cancels the task.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio169935 owner;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean oneOrMoreItemsChanged = false;

            if (
                owner.playlist != null &&
                owner.audioCacheService != null
            ) {
                // Cache settings are read once per pass, not per item.
                boolean keepCache = CacheSettings.shouldKeepCached();
                boolean queueDownloads = CacheSettings.shouldCacheQueued();

                // Go through every item in our playlist and compare to the cache items
                if (owner.audioService != null) {
                    // When the service is on another playlist, AudioItem.empty() stands in for the
                    // current item, so no entry in this list matches it.
                    boolean serviceOnCachePlaylist = owner.playlist.matches(owner.audioService.getPlaylist());

                    // Only include the current item if the service is on the current playlist
                    AudioItem currentItem = (serviceOnCachePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty());

                    // isCancelled is checked before each item, so onStop's cancel ends the loop
                    // early; the loop count is fixed from the size read at its start.
                    int playlistSize = owner.playlist.size();
                    for (int i = 0; i < playlistSize; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem itemInPlaylist = owner.playlist.getItem(i);
                        if (itemInPlaylist != null) {
                            String itemPath = itemInPlaylist.url;

                            boolean isCurrentItem = itemInPlaylist.sameTrackAs(currentItem);

                            // Items with no cache entry are skipped here, but may still get a
                            // state below if they are the current item.
                            if (owner.audioCacheService.hasItem(itemPath)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(itemPath);

                                // Clear the saved flag if the cache is not kept or the file is gone
                                boolean saved = cacheItem.saved;
                                if (saved == true) {
                                    // A saved flag is cleared when the keep-cache setting is off
                                    // or the cached file no longer exists.
                                    if (!keepCache || !isCacheFileExisting(owner, itemPath)) {
                                        owner.audioCacheService.setSaved(itemPath, false);
                                        oneOrMoreItemsChanged = true;
                                    }
                                }

                                // Start queued downloads, or mark items that are no longer current as stopped
                                CacheItem.CacheItemState status = cacheItem.state;
                                // Queued entries start downloading only when the setting allows it
                                // and the item is cacheable and not a live stream.
                                if (status == CacheItem.CacheItemState.QUEUED && queueDownloads == true) {
                                    if (itemInPlaylist.isCacheable() && !itemInPlaylist.type.isLiveStream()) {
                                        owner.audioCacheService.download(itemInPlaylist.url, false, false);
                                    }
                                }
                                else if (status == CacheItem.CacheItemState.PLAYING || status == CacheItem.CacheItemState.STREAMING) {
                                    // A PLAYING or STREAMING entry that is no longer the service's
                                    // current item is set STOPPED, so at most the current item
                                    // shows as active.
                                    if (serviceOnCachePlaylist == false || isCurrentItem != true) {
                                        owner.audioCacheService.setStatus(itemPath, CacheItem.CacheItemState.STOPPED);
                                        oneOrMoreItemsChanged = true;
                                    }

                                }
                            }

                            // Update the status of the current item
                            if (serviceOnCachePlaylist == true && isCurrentItem == true) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(itemPath, CacheItem.CacheItemState.STREAMING);
                                        oneOrMoreItemsChanged = true;
                                    }
                                    else {
                                        owner.audioCacheService.setStatus(itemPath, CacheItem.CacheItemState.PLAYING);
                                        oneOrMoreItemsChanged = true;
                                    }
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(itemPath, CacheItem.CacheItemState.PAUSED);
                                    oneOrMoreItemsChanged = true;
                                }
                            }
                        }
                    }
                }
                else { // Only the saved flags are checked if the audio service is not bound
                    // Without the audio service, only the saved flags can be checked, because the
                    // current item is unknown.
                    int playlistSize = owner.playlist.size();
                    for (int i = 0; i < playlistSize; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem itemInPlaylist = owner.playlist.getItem(i);
                        if (itemInPlaylist != null) {
                            String itemPath = itemInPlaylist.url;

                            if (owner.audioCacheService.hasItem(itemPath)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(itemPath);

                                boolean saved = cacheItem.saved;
                                if (saved == true) {
                                    if (!keepCache || !isCacheFileExisting(owner, itemPath)) {
                                        owner.audioCacheService.setSaved(itemPath, false);
                                        oneOrMoreItemsChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (owner.playlist != null) {
                }
            }

            return new Boolean(oneOrMoreItemsChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when some entry changed and the task was not cancelled.
            Boolean oneOrMoreItemsChanged = (Boolean) result;

            if (!isCancelled()) {
                if (oneOrMoreItemsChanged) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }

        }
    }

    /**************************************************************************************************************
     * CUSTOM HELPER METHODS
     **************************************************************************************************************/

    private boolean canWriteSettings() {
        // From API 23 writing system settings needs a user grant checked with
        // Settings.System.canWrite; earlier versions need none at run time.
        boolean granted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }
        else {
            granted = true;
        }

        return granted;
    }

    private boolean hasPhoneService() {
        boolean hasTelephony;

        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null) { // No telephony manager -- assume we have a phone service
            hasTelephony = true;
        }
        else {
            // PHONE_TYPE_NONE means no voice telephony, as on a device without a phone radio, so
            // setting a ringtone is not offered.
            hasTelephony = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephony;
    }

    private boolean isDifferentFromLastBadUrl(String url) {
        // A null url never counts as different, so it is never fetched; a null lastBadUrl makes
        // every non-null url count as different.
        return url != null && !url.equals(lastBadUrl);
    }

    private boolean isPlayingOwnPlaylist() {
        // Uses matches rather than object identity, so an equivalent playlist held by the service
        // counts as this screen's.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    private String getRingtoneTypeName(int type) {
        String typeName;
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument;
        // dismissing with back runs the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void clearPendingRingtone() {
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    private void requestStoragePermissionAndSave(int requestType, int position) {
        // The request is stored first because the permission answer arrives later in
        // onRequestPermissionsResult using the group as request code. With the grant already
        // present it saves at once and clears the request.
        pendingRingtoneType = requestType;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the explanation dialog comes first
            // and asks only on OK; otherwise the system prompt opens directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                clearPendingRingtone();
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio169935.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                                break;
                            default:
                                clearPendingRingtone();
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        clearPendingRingtone();
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
        }
        else {
            switch (requestType) {
                case MENU_GROUP_RINGTONE:
                    saveAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_NOTIFICATION:
                    saveAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_ALARM:
                    saveAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(int requestType, int position) {
        // Stores the request, then offers the system screen where the user can allow this package
        // to change settings. The answer comes back through onActivityResult with request code 50.
        pendingRingtoneType = requestType;
        pendingTrackIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        clearPendingRingtone();
                        break;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.fendalio.lagudespacito"));
                        startActivityForResult(intent, PERMISSION_REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                        break;
                    }
                    default:
                        clearPendingRingtone();
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                clearPendingRingtone();
            }
        });
    }

    private void saveAsRingtone(int position, int ringtoneType) {
        // Requires mounted external storage, a playlist, a valid row, a non-live item, and for
        // ringtones a phone service. Each failure shows its own toast; on success the item, folder
        // and type go to SetRingtoneService, which reports back by broadcast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                else {
                    audioItem = null;
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fendalio.lagudespacito.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.fendalio.lagudespacito.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fendalio.lagudespacito.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored; the shared toast gets the new text and is shown
        // again.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    private void stopBlinking() {
        // Stopping also forces the time visible so it is not left hidden mid-blink; nothing
        // happens until the time view has been looked up.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Sets the playlist's current index even without a service, so the list reflects the choice.
     * The item comes from the adapter to confirm the row exists. The service then receives this
     * playlist and a play intent for the row.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.queueIndex = 0;
            audioService.setAutoPlay(false);

            Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            play.putExtra("com.fendalio.lagudespacito.extra.TRACK_INDEX", position);
            startService(play);

            // Clearing the cached title view makes updateSeekBar set the title from the new track.
            trackTitleView = null;

            // With the service unbound, the play intent also serves to bind it; otherwise the seek
            // bar updates now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(play, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Before handing a newly loaded playlist to the service, carries the service's current track
     * and playback state across. If the service is on an unrelated playlist, it returns without
     * changing the service.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && (loadedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();

                // When the service holds this screen's playlist object, no index search is needed;
                // otherwise the service's list must match the loaded one.
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }

                    // Find where the service's current track is in the loaded playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item there is the current track;
                    // otherwise the current track is looked up in the loaded list by item, then by
                    // url. E.g. an index of -1 with a current item at loaded position 5 yields 5.
                    if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOf(currentItem.url);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index not found (-1) leaves the loaded playlist's current index
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached when the service playlist is null or the two lists match; the service then
            // plays from the loaded list with queue index 0.
            audioService.setPlaylist(loadedPlaylist);
            audioService.queueIndex = 0;
        }
    }

    private void setCurrentTimeText(String text) {
        // The view is looked up on first use; a missing view makes the call a no-op.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // The text is recorded before the view lookup, so it is saved with the instance state even
        // when the view is missing.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void savePlaybackPosition() {
        if (layoutManager != null) {
            // Save the current list position

            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);

                    if (playlist != null) {
                        // Playback state and current track are stored with the row in the
                        // activity's own preferences; commit writes before returning.
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    private void updateSeekBar() {
        // Looked up afresh on each call because onStop nulls the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The bar is disabled unless the service plays this list, so drags cannot seek another
            // playlist.
            if (audioService == null || !isPlayingOwnPlaylist())
            {
                seekBar.setEnabled(false);
            }
            else
            {
                seekBar.setEnabled(true);

                // Max is the track duration; a position or duration of -1 is shown as 0:00. While
                // playing, the progress loop is scheduled one second later.
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int seekPositionTime = audioService.getPosition();
                    if (seekPositionTime != -1) {
                        seekBar.setProgress(seekPositionTime);

                        setCurrentTimeText(TimeFormat.format(seekPositionTime));

                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormat.format(totalTime));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                }
                else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only when the service plays this list; programmatic
                // progress updates do not feed back.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingOwnPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updateControlsVisibility(audioService.isPlaying());
            }
        }
    }

    private void updateControlsVisibility(boolean playing)
    {
        // Exactly one of play and pause is visible: pause only while playing this screen's
        // playlist, play in every other case.
        boolean showPause = playing && isPlayingOwnPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SHUFFLE keeps the current drawable and takes the active color; SEQUENTIAL and other
            // modes restore the shuffle icon in the inactive color.
            switch (mode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the shuffle mode to this playlist and to the service's playlist, redraws the
     * indicator, stores the mode name and optionally shows a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is shuffled on its own only if its tracks differ from this
                // playlist's, or when this screen has none.
                if (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.fendalio.lagudespacito.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // The stored enum name is what getShuffleMode parses back with valueOf.
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // OFF shows the repeat icon in the inactive color; ONE_TRACK switches to the
            // repeat-one icon; ALL_TRACKS keeps the repeat icon in the active color.
            switch (mode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);

                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);

                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Repeat mode goes to the service and to this playlist, then the indicator, the stored
     * preference and the optional toast follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.fendalio.lagudespacito.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.fendalio.lagudespacito.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to SEQUENTIAL when nothing is stored; valueOf throws on an unknown stored
            // name. The fallbacks below run only if no preferences object is returned.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.fendalio.lagudespacito.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to OFF when nothing is stored; as with shuffle, the fallback chain runs
            // only without a preferences object.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private void startProgressIndicator() {
        // Without the refresh item (menu not created yet, or removed) the start is deferred
        // through startProgressWhenReady.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopProgressIndicator() {
        if (refreshMenuItem != null) {
            // Remove the progress action view
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Seeds the manager with a bootstrap playlist carrying the key and current modes, then asks it
     * to expand the track resource arrays and save the result to the json file. The result arrives
     * as the expanded broadcast, which stops the spinner.
     */
    private void expandPlaylist() {
        Intent expand = new Intent("com.fendalio.lagudespacito.Audio169935.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio169935_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        {
            playlistBuilder.key = "Audio169935/playlist_642843_450419_169935";
            playlistBuilder.loadBehavior = Playlist.LoadBehavior.AUTOMATIC;
            playlistBuilder.shuffleMode = getShuffleMode();
            playlistBuilder.repeatMode = getRepeatMode();
            playlistBuilder.launcher = getClass().getName();

            Playlist bootstrapPlaylist = playlistBuilder.build();

            Audio169935_PlaylistManager.setCurrentPlaylist(bootstrapPlaylist);
        }

        expand.putExtra("com.fendalio.lagudespacito.PlaylistManager.extra.FILES_RES_ID", R.array.Audio169935_track_files);
        expand.putExtra("com.fendalio.lagudespacito.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio169935_track_titles);
        expand.putExtra("com.fendalio.lagudespacito.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio169935_track_descriptions);
        expand.putExtra("com.fendalio.lagudespacito.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio169935_track_types);
        expand.putExtra("com.fendalio.lagudespacito.PlaylistManager.extra.FILENAME", "Audio169935_playlist.json");
        expand.putExtra("com.fendalio.lagudespacito.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expand);

        startProgressIndicator();
    }

    /**
     * The manager answers with the loaded broadcast, or with not-loaded when the file is missing
     * or older than maxAgeMillisecs, which triggers an expansion.
     */
    private void loadPlaylistIfStale(long maxAgeMillisecs) {
        Intent load = new Intent("com.fendalio.lagudespacito.Audio169935.PlaylistManager.action.LOAD", null, this, Audio169935_PlaylistManager.class);
        load.putExtra("com.fendalio.lagudespacito.PlaylistManager.extra.FILENAME", "Audio169935_playlist.json");
        load.putExtra("com.fendalio.lagudespacito.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(load);
    }

    private void savePlaylist() {
        Intent save = new Intent("com.fendalio.lagudespacito.Audio169935.PlaylistManager.action.SAVE", null, this, Audio169935_PlaylistManager.class);
        save.putExtra("com.fendalio.lagudespacito.PlaylistManager.extra.FILENAME", "Audio169935_playlist.json");
        // The playlist is handed over through the manager's static setter before the service
        // starts, since the intent carries only the file name.
        Audio169935_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    private void refreshList() {
        // Update the list
        if (recyclerView != null) {
            // The adapter is created once with this activity as both listeners; later calls only
            // swap its playlist so the view keeps its state.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this/*context menu listener*/,
                        this/*item click listener*/,
                        playlist,
                        R.layout.audio_list_row_audio169935));
            }
            else { // The adapter already exists, so we just need to set the playlist
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll to saved view index
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Scrolls to the row saved by savePlaybackPosition, defaulting to 0.
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // Start the first track if an expansion is pending
            if (expandPending && playlist != null && audioService != null) {
                boolean serviceOnQueuedPlaylist = (playlist.matches(audioService.getPlaylist()));

                // A pending start plays the first track when the service is stopped, or paused on
                // another playlist; an active session on this list is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !serviceOnQueuedPlaylist)) {
                    playTrackAt(0);
                }
                expandPending = false;
            }

        }
    }

    /**
     * Static and taking the activity, because CacheSyncTask calls it from its background thread
     * through owner. A null or empty url, or an unbound cache service, gives false.
     */
    private static boolean isCacheFileExisting(Audio169935 activity, String url)
    {
        boolean result = false;

        if (activity.audioCacheService != null && url != null && url.length() > 0) {
            File file = new File(activity.audioCacheService.getFilePath(url));
            if (file.exists()) {
                result = true;
            }
        }

        return result;
    }

    private String buildNowPlayingText(AudioItem currentAudioItem) {
        String nowPlayingText = "";

        // Builds "title (artist, album, year)" from the fields present, e.g. title "Song", artist
        // "A", year "2001" give "Song (A, 2001)", then appends the url when showUrl allows.
        // Without a title the url alone is used.
        if (currentAudioItem != null) {
            String titleText = currentAudioItem.title;
            if (titleText != null && titleText.length() > 0) {
                String artistText = currentAudioItem.artist;
                String albumText = currentAudioItem.album;
                String yearText = currentAudioItem.year;

                boolean hasArtist = (artistText != null && artistText.length() > 0);
                boolean hasAlbum = (albumText != null && albumText.length() > 0);
                boolean hasYear = (yearText != null && yearText.length() > 0);

                nowPlayingText = titleText;

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artistText;
                        if (hasAlbum) {
                            nowPlayingText += ", " + albumText;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + yearText;
                        }
                    }
                    else if (hasAlbum) {
                        nowPlayingText += albumText;
                        if (hasYear) {
                            nowPlayingText += ", " + yearText;
                        }
                    }
                    else if (hasYear) {
                        nowPlayingText += yearText;
                    }
                    nowPlayingText += ")";
                }

                if (currentAudioItem.showUrl()) {
                    // Add the URL if this is a stream
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += currentAudioItem.url;
                }
            }
            else {
                String pathText = currentAudioItem.url;
                if (pathText != null && pathText.length() > 0) {
                    nowPlayingText = currentAudioItem.url;
                }
            }
        }

        // The result is always wrapped in the listening_to string, even when the text inside is
        // empty.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);

        return nowPlayingText;
    }

    // Track info methods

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

    /**
     * Fills the info fields for a live item. With statistics (not null and not the
     * ShoutcastInfo.empty() instance), the genre follows the title after two line separators and
     * five status lines are built: online state, current and unique listeners, peak, maximum and
     * bitrate. Otherwise only title and description are set.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo sci) {
        if (sci != null && sci != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            if (sci.getGenre().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + sci.getGenre();
            }
            else {
                trackInfoTitle = item.title;
            }

            String onlineStatusText = sci.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            String currentListenersText = getString(R.string.metadata_current_listeners, Integer.valueOf(sci.currentListeners), Integer.valueOf(sci.uniqueListeners));
            String peakListenersText = getString(R.string.metadata_peak_listeners, Integer.valueOf(sci.peakListeners));
            String maxListenersText = getString(R.string.metadata_max_listeners, Integer.valueOf(sci.maxListeners));
            String bitRateText = getString(R.string.metadata_bitrate, Integer.valueOf(sci.bitrate));
            trackInfoShoutcast = onlineStatusText + lineSeparator + currentListenersText + lineSeparator + peakListenersText +
                lineSeparator + maxListenersText + lineSeparator + bitRateText;
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    /**
     * Task state is cleared at once on the calling thread; the dialog swap is posted to the
     * handler so it runs on the UI thread.
     */
    private void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo sci) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The busy dialog is removed before the info dialog opens, and scroll resets
                    // to 0 so the new info starts at the top.
                    removeDialog(BUSY_DIALOG_ID);
                    showTrackInfo(item, sci);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(INFO_DIALOG_ID);
                    isDifferentFromLastBadUrl(item.url);
                }
            });
        }
    }

    /**
     * Receives results of the stream-statistics fetch. Success forwards to onTrackInfoLoaded; both
     * failures clear the lookup state and post the matching error dialog.
     */
    private class TrackInfoHtmlListener extends BaseLoadListener<Context, AudioItem, String, ShoutcastInfo>
    {
        public TrackInfoHtmlListener(Context context, AudioItem item) {
            super(context, item);
        }

        @Override
        public void onLoad(final ShoutcastInfo sci)
        {
            onTrackInfoLoaded(getItemIn(), sci);
        }

        @Override
        public void onNetworkUnavailable()
        {
            trackInfoTask = null;
            pendingTrackInfoItem = null;

            handler.post(new TrackInfoNetworkUnavailableRunnable(getContextIn(), getItemIn()));
        }

        @Override
        public void onIOError(IOException e)
        {
            trackInfoTask = null;
            pendingTrackInfoItem = null;

            handler.post(new TrackInfoIoErrorRunnable(getContextIn(), getItemIn()));
        }
    }

    /**
     * Receives file or asset metadata. A result fills all fields, and any error text goes before
     * the multiplexed-stream note; a null result uses the item's own title and description.
     */
    private class TrackInfoFileListener extends BaseLoadListener<Context, AudioItem, ShoutcastInfo, TrackInfo>
    {
        public TrackInfoFileListener(Context context, AudioItem item) {
            super(context, item);
        }

        @Override
        public void onLoad(final TrackInfo fi)
        {
            final AudioItem item = getItemIn();
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(BUSY_DIALOG_ID);
                    if (fi != null) {
                        String lineSeparator = System.getProperty("line.separator");

                        trackInfoTitle = fi.title;
                        trackInfoAlbum = fi.album;
                        trackInfoArtist = fi.artist;
                        trackInfoYear = fi.year;
                        if (fi.error.length() > 0) {
                            trackInfoShoutcast = fi.error + lineSeparator;
                        }
                        else {
                            trackInfoShoutcast = "";
                        }
                        trackInfoShoutcast += getString(R.string.metadata_multiplexed_stream);
                        trackInfoDescription = item.description;
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                    }
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(INFO_DIALOG_ID);
                }
            });
        }

        @Override
        public void onNetworkUnavailable()
        {
            trackInfoTask = null;
            pendingTrackInfoItem = null;

            handler.post(new TrackInfoNetworkUnavailableRunnable(getContextIn(), getItemIn()));
        }

        @Override
        public void onIOError(IOException e)
        {
            trackInfoTask = null;
            pendingTrackInfoItem = null;

            handler.post(new TrackInfoIoErrorRunnable(getContextIn(), getItemIn()));
        }
    }

    /**
     * Removes the busy dialog and shows a non-cancelable alert naming the track and the lack of a
     * connection.
     */
    private class TrackInfoNetworkUnavailableRunnable extends BaseRunnable<Context, AudioItem>
    {
        public TrackInfoNetworkUnavailableRunnable(Context context, AudioItem item) {
            super(context, item);
        }

        @Override
        public void run()
        {
            removeDialog(BUSY_DIALOG_ID);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Audio169935.this)
                    .setTitle(getString(R.string.track_info_title_text, getItemIn().title))
                    .setMessage(getContextIn().getString(R.string.cannot_get_track_metadata_no_connection))
                    .setCancelable(false)
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            dialogBuilder.create().show();
        }
    }

    /**
     * Removes the busy dialog and shows a non-cancelable alert naming the track and a read error;
     * built from the listener's context.
     */
    private class TrackInfoIoErrorRunnable extends BaseRunnable<Context, AudioItem>
    {
        public TrackInfoIoErrorRunnable(Context context, AudioItem item) {
            super(context, item);
        }

        @Override
        public void run()
        {
            removeDialog(BUSY_DIALOG_ID);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContextIn())
                    .setTitle(getContextIn().getString(R.string.track_info_title_text, getItemIn().title))
                    .setMessage(getContextIn().getString(R.string.cannot_get_track_metadata_error))
                    .setCancelable(false)
                    .setPositiveButton(getContextIn().getString(android.R.string.ok), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.dismiss();
                        }
                    });
            dialogBuilder.create().show();
        }
    }

    /**
     * Posted when the busy dialog is prepared with no pending item. The item is null here, so the
     * title uses the generic track-info string rather than a track name.
     */
    private class TrackInfoMissingRunnable extends BaseRunnable<Context, AudioItem>
    {
        public TrackInfoMissingRunnable(Context context) {
            super(context, null);
        }

        @Override
        public void run()
        {
            removeDialog(BUSY_DIALOG_ID);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContextIn())
                .setTitle(R.string.track_info_title)
                .setMessage(R.string.error_track_info_missing)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                    }
                });
            dialogBuilder.create().show();
        }
    }
}
