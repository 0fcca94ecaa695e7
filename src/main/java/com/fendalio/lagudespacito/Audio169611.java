/*
 * Runs an Android screen that lists a fixed set of audio tracks in a RecyclerView and controls
 * their playback through a bound AudioService. It also binds an AudioCacheService for cached
 * copies and uses a separate playlist manager service that loads, expands and saves the list in
 * the background. onCreate either builds the playlist from resource arrays or asks the manager to
 * load it; onStart binds both services and registers three broadcast receivers, and onStop unbinds
 * and unregisters them. Service broadcasts update the seek bar, title and play/pause buttons, but
 * only while the service plays a playlist matching the one shown here. Shuffle and repeat modes
 * are kept in a named preferences file and pushed to both the shown playlist and the service's
 * playlist. A per-track context menu opens a track info dialog, shares text, manages cached
 * downloads and sets a track as ringtone, notification or alarm sound after a chain of permission
 * checks.
 */
package com.fendalio.lagudespacito;

import android.app.Activity;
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
import android.content.res.Resources;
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
 * Listens to its own control buttons and to the adapter's row click and context menu callbacks.
 * The field playlist is the list shown on screen; the service may hold a different Playlist, and
 * isPlayingPlaylist() compares the two before service broadcasts or control actions are applied.
 */
public class Audio169611 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	/**
	 * Background reconciliation of cache entries with the current settings and playback state.
	 * cacheConnection creates one per cache connection, sets activity before execute(), and onStop
	 * cancels it.
	 */
	final class CacheUpdateTask extends AsyncTask {

		Audio169611 activity;

		/**
		 * Returns Boolean.TRUE when at least one setSaved or setStatus call was made, so
		 * onPostExecute knows whether the list must be redrawn; with no playlist or no cache
		 * service it does nothing and returns false.
		 */
		@Override
		protected final Object doInBackground(Object[] args) {
			boolean cacheSaveChanged = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean saveCachedItems = CacheSettings.shouldKeepCached();
				boolean saveQueuedItems = CacheSettings.shouldCacheQueued();

				if (activity.audioService != null) {
					// When the service plays some other list, currentItem becomes
					// AudioItem.empty(), so sameTrackAs below compares against that empty item
					// instead of the service's real track.
					boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					// isCancelled() is checked before each item, so cancel(true) from onStop ends
					// the walk between items rather than after the whole list.
					for (int i = 0, playlistSize = activity.playlist.size(); i < playlistSize && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemKey = item.url;
							boolean isCurrentItem = item.sameTrackAs(currentItem);
							if (activity.cacheService.hasItem(itemKey)) {
								CacheItem data = activity.cacheService.getItem(itemKey);
								if (data.saved) {
									// A saved entry loses its saved flag when keeping cached files
									// is turned off, or when the file at
									// cacheService.getFilePath(url) no longer exists on disk.
									if (!saveCachedItems || !isCachedFile(activity, itemKey)) {
										activity.cacheService.setSaved(itemKey, false);
										cacheSaveChanged = true;
									}
								}
								CacheItem.CacheItemState itemState = data.state;
								// With queued caching enabled, a QUEUED entry is handed back to
								// the cache service for download, skipping items that are not
								// cacheable or are live streams; because of the else-if, a QUEUED
								// entry in that case skips the check below.
								if (saveQueuedItems && itemState == CacheItem.CacheItemState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.url, false, false);
									}
								} else if (itemState == CacheItem.CacheItemState.PLAYING || itemState == CacheItem.CacheItemState.STREAMING) {
									if (!isCurrentPlaylist || !isCurrentItem) {
										activity.cacheService.setStatus(itemKey, CacheItem.CacheItemState.STOPPED);
										cacheSaveChanged = true;
									}
								}
							}
							// The track the service is playing from this list gets STREAMING or
							// PLAYING from isStreaming(), or PAUSED when paused; this runs even if
							// the cache had no entry for its URL, and a stopped service leaves the
							// status as set above.
							if (isCurrentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(itemKey, CacheItem.CacheItemState.STREAMING);
									} else {
										activity.cacheService.setStatus(itemKey, CacheItem.CacheItemState.PLAYING);
									}
									cacheSaveChanged = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(itemKey, CacheItem.CacheItemState.PAUSED);
									cacheSaveChanged = true;
								}
							}
						}
					}
				} else {
					// Without a bound playback service there is no current track, so only the
					// saved-flag check is applied.
					for (int i = 0, playlistSize = activity.playlist.size(); i < playlistSize && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemKey = item.url;
							if (activity.cacheService.hasItem(itemKey)) {
								CacheItem data = activity.cacheService.getItem(itemKey);
								if (data.saved) {
									if (!saveCachedItems || !isCachedFile(activity, itemKey)) {
										activity.cacheService.setSaved(itemKey, false);
										cacheSaveChanged = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(cacheSaveChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the UI thread; the adapter is refreshed only when the task was not cancelled
			// and something changed.
			Boolean cacheSaveChanged = (Boolean) result;
			if (!isCancelled() && cacheSaveChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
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
	 * Receives the playback service's broadcasts while registered between onStart and onStop;
	 * every action is ignored unless this screen's playlist matches the service's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.fendalio.lagudespacito.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.fendalio.lagudespacito.extra.STATE");
					intent.getIntExtra("com.fendalio.lagudespacito.extra.PLAYER_TYPE", 0);
					// The STATE extra must hold the name of a PlaybackState constant, because
					// valueOf is applied to it directly.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						// On Stopped the progress is reset and the title is blanked, except when
						// statusText already holds the no-track string, which is then kept.
						case Stopped:
							resetProgress();
							updatePlayPauseButtons(false);
							stopBlinking();
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTitleText("");
							}
							break;
						// On Preparing the title comes from the service, the pause button is shown
						// and the progress is put back to 0:00 before the new track's duration is
						// known.
						case Preparing:
							if (audioService != null) {
								setTitleText(audioService.getTrackTitle());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						default:
							break;
					}
					// Every state change redraws the list so row state indicators follow the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.fendalio.lagudespacito.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position extra is on the same scale as the seek bar maximum, which
						// updateSeekBar takes from audioService.getDuration().
						int position = intent.getIntExtra("com.fendalio.lagudespacito.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
				} else if ("com.fendalio.lagudespacito.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.fendalio.lagudespacito.extra.NOW_PLAYING_TEXT");
					// An empty or missing text shows the no-track string; non-empty text is
					// replaced by an empty title when the service is stopped and the title is not
					// already the no-track string, matching what the Stopped case does.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
					setTitleText(text);
				} else if ("com.fendalio.lagudespacito.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.fendalio.lagudespacito.broadcast.ERROR".equals(action)) {
					// A missing error message leaves the title unchanged.
					String text = intent.getStringExtra("com.fendalio.lagudespacito.extra.ERROR_MESSAGE");
					if (text != null) {
						setTitleText(text);
					}
				}
			}
		}

	}

	/**
	 * Applies results reported by the playlist manager service: loaded or expanded playlists
	 * replace the shown one, a failed load falls back to expanding, and expansion errors stop the
	 * progress indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fendalio.lagudespacito.Audio169611.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service's list with the
				// old shown list; a service with no playlist at all counts as playing it.
				boolean playingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist savedPlaylist = Audio169611_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					// Repeat and shuffle come from preferences rather than from the stored
					// playlist, so the user's current choice wins over what was saved.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded playlist is written back at once, which also makes it the
					// manager's current playlist through savePlaylist().
					savePlaylist();
					// attachPlaylistToService may already have given the list to the service; this
					// repeats it whenever the service was playing the previous list or had none.
					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}
					updateSeekBar();
					// A paused service restarts the blinking time display after the seek bar is
					// rebound to the new list.
					if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.fendalio.lagudespacito.Audio169611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist could be loaded it is rebuilt from resources;
				// expandPlaylist shows the progress indicator, which the EXPANDED or ERROR branch
				// hides again.
				expandPlaylist();
			} else if ("com.fendalio.lagudespacito.Audio169611.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same replacement as in the loaded case, but without savePlaylist and
				// updateSeekBar: expandPlaylist already asks the manager to save after expanding.
				boolean playingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist savedPlaylist = Audio169611_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}
				}
				hideProgressIndicator();
			} else if ("com.fendalio.lagudespacito.Audio169611.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.fendalio.lagudespacito.Audio169611.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING hides the progress indicator; other statuses, or a missing
				// STATUS extra, leave it as it is.
				String statusName = intent.getStringExtra("com.fendalio.lagudespacito.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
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
	 * Keys for the list position, playback state and current index, written by savePositionState
	 * into the activity's own getPreferences file.
	 */
	static final String INDEX_PREF = "listIndex";
	static final String PLAYERSTATE_PREF = "playerState";
	static final String CURRENT_TRACK_PREF = "currentTrack";
	/**
	 * Shuffle and repeat mode keys, stored by name in the PREFS_NAME file rather than in
	 * getPreferences.
	 */
	static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
	static final String REPEAT_MODE_PREF = "REPEAT_MODE";
	static final String PREFS_NAME = "com.fendalio.lagudespacito.AudioActivity";

	private static boolean enabled = true;

	private static AndromoActivity.AdHelper adHelper = new AndromoActivity.AdHelper();

	/**
	 * True only with a bound cache service, a non-empty URL, and an existing file at the path the
	 * cache service maps that URL to.
	 */
	static boolean isCachedFile(Audio169611 activity, String url) {
		return activity.cacheService != null && url != null && url.length() > 0 && new File(activity.cacheService.getFilePath(url)).exists();
	}

	/**
	 * -1 means not yet resolved; onCreate fills it from AppUtils and the share actions use it for
	 * the fallback text.
	 */
	int appLabelResId = -1;

	private int backgroundColor;

	/**
	 * Last text given to setTitleText, kept even when the title view is missing; saved and
	 * restored with the instance state and compared with the no-track string.
	 */
	String statusText;

	private AudioService audioService;

	private AudioServiceReceiver serviceReceiver;

	private boolean cacheBound;

	private AudioCacheService cacheService;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	private CacheUpdateTask cacheTask;

	/**
	 * The track info dialog's content view, created in onCreateDialog(2) and filled in
	 * onPrepareDialog(2).
	 */
	private View trackInfoView;

	/**
	 * Scroll offset of the info dialog's scroll view, saved while the dialog shows and reapplied
	 * after its text is laid out.
	 */
	int trackInfoScrollY;

	/**
	 * Text fields shown by the track info dialog, filled by setTrackInfo and kept across
	 * recreation through the saved instance state.
	 */
	String infoTitle;

	String infoAlbum;

	String infoArtist;

	String infoYear;

	String infoShoutcast;

	String infoDescription;

	/**
	 * The track whose info is being fetched; non-null while the progress dialog 3 is up, and saved
	 * so a recreated activity knows a fetch was pending.
	 */
	AudioItem pendingItem;

	/**
	 * The running info fetch, cancelled when dialog 3 is cancelled or the activity is destroyed.
	 */
	LoadTask infoTask;

	/**
	 * Read by isDifferentFromLastBadUrl and saved and restored under the key "LastBad7Html".
	 */
	volatile String lastBadUrl;

	/**
	 * True when hasSavedTracks reports tracks for this playlist; then loading, saving and restart
	 * handling go through the playlist manager service instead of the resource arrays alone.
	 */
	private boolean playlistExpandable;

	/**
	 * When true, the first track starts once both the playlist and the service are available;
	 * onCreate resets it to false.
	 */
	private boolean pendingLoad;

	private boolean retainingInstance;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	private MenuItem refreshItem;

	/**
	 * Set when the progress indicator is requested before the refresh menu item exists, so
	 * onCreateOptionsMenu can show it once the menu is built.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog is meant to be visible; cleared by its OK button or cancel.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;

	private CacheServiceHolder cacheServiceHolder;

	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private TextView trackTitleView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * A ringtone request carried across permission dialogs: type 1, 2 or 3 selects ringtone,
	 * notification or alarm and doubles as the permission request code; position is the playlist
	 * index; -1 means no request is pending.
	 */
	private int pendingType = -1;

	private int pendingPosition = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Both tints start with the same constant and are replaced by applyTheme, which onCreate
	 * calls.
	 */
	private int activeTint = -536870913;

	private int inactiveTint = -536870913;

	/**
	 * serviceBound follows the connection callbacks, while bindRequested is set as soon as
	 * bindService is called, so onStart does not bind twice before the connection arrives and
	 * onStop still unbinds a bind that has not connected yet.
	 */
	private boolean serviceBound = false;

	private boolean bindRequested = false;

	/**
	 * Menu switches; the context menu adds an entry only when its flag is true and
	 * onContextItemSelected checks the same flag again.
	 */
	private boolean showRingtoneMenu = true;

	private boolean showNotificationMenu = true;

	private boolean showAlarmMenu = true;

	private boolean showShareMenu = true;

	private boolean showShareAction = true;

	private boolean blinkVisible = false;

	private final Handler handler = new Handler();

	private int rotation = -1;

	/**
	 * Each run flips the elapsed time view between visible and invisible; blinkVisible holds the
	 * state to apply on the next run, and nothing changes while the view has not been looked up.
	 */
	private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {

		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}

	});

	/**
	 * Refreshes the seek bar and elapsed time, then posts itself again after 1000 ms as long as
	 * the service reports playing; it stops rescheduling once playback stops or the seek bar
	 * reference is cleared in onStop.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {

				if (seekBar != null) {
					int position = audioService.getPosition();
					// The service reports -1 when it has no position; the label then reads 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}

	};

	/**
	 * Binding to the playback service: the binder carries a reference to the service instance
	 * itself, so the activity calls it directly instead of only through intents.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).ref.get();
			serviceBound = true;

			updateSeekBar();
			// A service that is already paused makes the elapsed time blink immediately after
			// binding.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null) {
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					// A service with no list is given the shown playlist with autoplay off; if it
					// already plays a matching list, the activity adopts the service's instance so
					// both sides and the adapter share one Playlist object.
					if (serviceList == null || serviceList.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
						audioService.setAutoPlay(false);
					} else if (playlist.matches(serviceList)) {
						playlist = serviceList;
						audioService.queueIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}
				// A play request made before the connection existed is carried out now, starting
				// at index 0.
				if (pendingLoad) {
					playTrack(0);
					pendingLoad = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only the flag is cleared; audioService keeps its reference until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}

	};

	/**
	 * Binding to the cache service: the cache file for this screen is selected first, so the
	 * update task that follows works on this playlist's entries.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).ref.get();
			cacheBound = true;

			cacheService.switchCache("Audio169611_cache.dat");
			cacheTask = new CacheUpdateTask();
			cacheTask.activity = Audio169611.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheServiceHolder = null;
		}

	};

	/**
	 * accentColor -1 means the accent is taken from the toolbar theme; the inactive tint is
	 * derived from the active one and stays equal to it when no toolbar theme is set. Playback
	 * controls and time texts take the active tint, while the shuffle and repeat indicators start
	 * inactive until updateShuffleIcon and updateRepeatIcon recolor them.
	 */
	private void applyTheme(int accentColor) {
		if (accentColor == -1) {
			int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				activeTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			activeTint = accentColor;
		}
		inactiveTint = activeTint;
		{
			int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), activeTint);
			}
		}
		ImageView play = findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeTint);
		}
		TextView elapsedTime = findViewById(R.id.time_current);
		if (elapsedTime != null) {
			elapsedTime.setTextColor(activeTint);
		}
		ImageView prev = findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeTint);
		}
	}

	/**
	 * Before API 23 there is no runtime write-settings permission, so the check passes
	 * unconditionally there.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;

		if (Build.VERSION.SDK_INT >= 23) {
			canWriteSettings = Settings.System.canWrite(this);
		}

		return canWriteSettings;
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays: the expander's
	 * result is published as the manager's current playlist before the EXPAND intent is sent, the
	 * manager is told to save after expanding, and the progress indicator stays up until
	 * PLAYLIST_EXPANDED or an ERROR broadcast arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.fendalio.lagudespacito.Audio169611.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio169611_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = "Audio169611/playlist_642843_450419_169611";
		builder.loadBehavior = Playlist.LoadBehavior.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.launcher = getClass().getName();
		Playlist expanded = builder.build();
		Audio169611_PlaylistManager.setCurrentPlaylist(expanded);

		intent.putExtra("com.fendalio.lagudespacito.PlaylistManager.extra.FILES_RES_ID", R.array.Audio169611_track_files);
		intent.putExtra("com.fendalio.lagudespacito.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio169611_track_titles);
		intent.putExtra("com.fendalio.lagudespacito.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio169611_track_descriptions);
		intent.putExtra("com.fendalio.lagudespacito.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio169611_track_types);

		intent.putExtra("com.fendalio.lagudespacito.PlaylistManager.extra.FILENAME", "Audio169611_playlist.json");
		intent.putExtra("com.fendalio.lagudespacito.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showProgressIndicator();
	}

	/**
	 * Builds share text such as title "Song", album empty, artist "Band", year "2001" giving "Song
	 * (Band, 2001)", with the URL appended after a space when item.showUrl() is true. Without a
	 * title the URL alone is used; the result is passed through the listening_to string even when
	 * the text is empty.
	 */
	private String getListeningText(AudioItem item) {
		String text = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean showAlbum = album != null && album.length() > 0;
				boolean showArtist = artist != null && artist.length() > 0;
				boolean showYear = year != null && year.length() > 0;
				if (showAlbum || showArtist || showYear) {
					trackTitle = trackTitle + " (";
					if (showAlbum) {
						trackTitle = trackTitle + album;
						if (showArtist) {
							trackTitle = trackTitle + ", " + artist;
						}
						if (showYear) {
							trackTitle = trackTitle + ", " + year;
						}
					} else if (showArtist) {
						trackTitle = trackTitle + artist;
						if (showYear) {
							trackTitle = trackTitle + ", " + year;
						}
					} else if (showYear) {
						trackTitle = trackTitle + year;
					}
					trackTitle = trackTitle + ")";
				}
				if (item.showUrl()) {
					if (trackTitle.length() > 0) {
						trackTitle = trackTitle + " ";
					}
					trackTitle = trackTitle + item.url;
				}
				text = trackTitle;
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					trackTitle = item.url;
					text = trackTitle;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Reads the mode name stored in the PREFS_NAME file with SEQUENTIAL as default; valueOf throws
	 * IllegalArgumentException for a stored name that is not a constant. The playlist, service and
	 * SEQUENTIAL fallbacks are used only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		if (settings != null) {
			String modeName = settings.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	@Override
	protected final boolean shouldShowAds() {
		return adHelper.shouldShow(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * colorPrimary -1 leaves the controls background unchanged; the accent is passed on to
	 * applyTheme, where -1 again means the theme's accent.
	 */
	@Override
	protected final void applyColors(int colorPrimary, int accentColor) {
		if (colorPrimary != -1) {
			backgroundColor = colorPrimary;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(backgroundColor);
			}
		}
		applyTheme(accentColor);
	}

	@Override
	public final String[] getActivityClasses() {
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Request code 50 comes back from the system write-settings screen opened by
	 * requestWriteSettingsPermission; if the permission is now granted the pending ringtone
	 * request continues with the storage permission step, otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingPosition != -1) {
						requestStoragePermission(pendingType, pendingPosition);
					}
				} else {
					pendingType = -1;
					pendingPosition = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play always hands the shown playlist to the service and starts it at the playlist's current
	 * index. Prev and next go through the service only while it plays this list; otherwise they
	 * just move the shown playlist's cursor. The repeat indicator cycles OFF, ONE_TRACK,
	 * ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int which = view.getId();
		if (which == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.queueIndex = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.fendalio.lagudespacito.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.fendalio.lagudespacito.extra.PLAYER_TYPE", 0);
				startService(playIntent);
			}
		} else if (which == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (which == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (which == R.id.prev) {
			if (isPlayingPlaylist()) {
				Intent changeTrackIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(changeTrackIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (which == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent changeTrackIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(changeTrackIntent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (which == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (which == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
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
			}
		}
	}

	/**
	 * Inflates the control bar, wires the buttons, then either asks the playlist manager for the
	 * saved playlist or builds one straight from resources, depending on whether saved tracks
	 * exist and whether an expansion is already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Audio169611_activity_title);

		ViewStub controlsStub = findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id that the inflated control layout declares for itself.
			controlsStub.setInflatedId(ViewStub.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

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

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelResId == -1) {
			appLabelResId = AppUtils.getAppLabelResId(this);
		}

		boolean hadTrackInfo = false;
		// Restores dialog, title and menu state saved by onSaveInstanceState; hadTrackInfo records
		// that an info fetch was under way when the activity was destroyed.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			hadTrackInfo = pendingItem != null;
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		pendingLoad = false;
		// While the manager is not expanding, a playlist with saved tracks is loaded through it
		// with a maximum age of 0 when track info is involved and 86400000 ms (one day) otherwise;
		// without saved tracks the playlist is built from the resource arrays and shown at once.
		if (!Audio169611_PlaylistManager.isExpanding(this)) {
			playlistExpandable = Playlist.hasSavedTracks(this, R.array.Audio169611_track_types, R.array.Audio169611_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || hadTrackInfo ? 0L : 86400000L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.key = "Audio169611/playlist_642843_450419_169611";
				Playlist.PlaylistExpander parsed = builder.parseRes(this, R.array.Audio169611_track_files,
						R.array.Audio169611_track_titles,
						R.array.Audio169611_track_descriptions,
						R.array.Audio169611_track_types);
				parsed.loadBehavior = Playlist.LoadBehavior.AUTOMATIC;
				parsed.shuffleMode = getShuffleMode();
				parsed.repeatMode = getRepeatMode();
				parsed.launcher = getClass().getName();
				playlist = parsed.build();
				refreshList();
			}
		} else {
			// An expansion already in progress will deliver the playlist later through
			// PLAYLIST_EXPANDED; here only the flags are set on a fresh start and the progress
			// indicator is shown while loading.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.hasSavedTracks(this, R.array.Audio169611_track_types, R.array.Audio169611_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio169611_PlaylistManager.isLoading(this)) {
				showProgressIndicator();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdsHelper.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		applyTheme(-1);
	}

	/**
	 * Dialog 2 is the track info dialog, whose view is kept in trackInfoView so onPrepareDialog
	 * can fill it; dialog 3 is the progress dialog shown while the info is fetched, and cancelling
	 * it stops the fetch and forgets the pending track.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.a()
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}

						}).setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}

						}).create();
				break;
			}
			case 3: {
				ProgressDialog infoDialog = new ProgressDialog(this);
				infoDialog.setMessage(getString(R.string.getting_track_info));
				infoDialog.setIndeterminate(true);
				infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}

				});
				dialog = infoDialog;
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * Share is shown as an action with its own icon when showShareAction is set; the refresh item
	 * survives only when needRefreshAction is true, and a progress request that arrived before the
	 * menu existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showProgressIndicator();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Stops any running info fetch and drops the service reference so later callbacks see no
	 * service.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		audioService = null;
	}

	/**
	 * Refresh saves the list position before expanding again. The shuffle choices leave consumed
	 * false, so they are also passed to super; the repeat choices are handled only when a playlist
	 * exists. Share prefers the service's current track, then the shown playlist's current item,
	 * then the app title.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		int itemId = item.getItemId();
		if (itemId == R.id.refresh) {
			consumed = true;

			savePositionState();
			expandPlaylist();
		} else if (itemId == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (itemId == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (itemId == R.id.repeat_mode_off) {
			if (playlist != null) {
				consumed = true;

				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				consumed = true;

				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				consumed = true;

				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
		} else if (itemId == R.id.stop) {
			consumed = true;

			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (itemId == R.id.share) {
			consumed = true;

			String text = "";
			if (audioService != null && audioService.hasCurrentTrack()) {
				String trackTitle = audioService.getTrackTitle();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (currentItem.showUrl()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.url;
					}
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = getListeningText(playlist.getCurrentItem());
				}
			}
			if (text.length() == 0) {
				String appTitle = AppUtils.getAppTitle(this, appLabelResId);
				text = getString(R.string.listening_to, appTitle);
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
		} else if (itemId == R.id.goto_current_track) {
			consumed = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}
		if (!consumed) {
			consumed = super.onOptionsItemSelected(item);
		}

		return consumed;
	}

	/**
	 * Stores the scroll position and playback cursor every time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePositionState();

		retainingInstance = false;
	}

	/**
	 * Dialog 2 is filled from the info fields, hiding the heading, separator and text of each
	 * empty section. Dialog 3 starts the fetch for pendingItem: an HTML fetch for live streams, an
	 * asset read for bundled files, or a file read otherwise; a missing pendingItem posts the
	 * error task.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				View view = null;
				TextView text = null;
				TextView titleView = trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (infoTitle != null && infoTitle.length() > 0) {
						titleView.setText(infoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				view = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				text = trackInfoView.findViewById(R.id.artist_text);
				if (infoArtist != null && infoArtist.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(infoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				text = trackInfoView.findViewById(R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(infoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				text = trackInfoView.findViewById(R.id.year_text);
				if (infoYear != null && infoYear.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(infoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				text = trackInfoView.findViewById(R.id.shoutcast_text);
				if (infoShoutcast != null && infoShoutcast.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(infoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				text = trackInfoView.findViewById(R.id.description_text);
				// The description text decides the dialog's height, so the saved scroll offset is
				// applied in a posted runnable after layout has taken place.
				if (infoDescription != null && infoDescription.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(infoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							scroll.post(new Runnable() {

								@Override
								public final void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream is fetched only if its URL differs from the one last recorded
					// in lastBadUrl. Otherwise the dialog opens with empty stream info.
					if (isDifferentFromLastBadUrl(item.url)) {
						pendingItem = item;
						Audio169611TrackLoadCallback callback = new Audio169611TrackLoadCallback(this, item);
						HtmlFetchTask fetch = new HtmlFetchTask(callback);
						infoTask = fetch;
						fetch.execute(new String[]{item.url});
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingItem = item;
					Audio169611TrackInfoCallback callback = new Audio169611TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						infoTask = assetTask;
						try {
							String filename = item.url;
							String folder = playlist != null ? playlist.folder : null;
							String path;
							// Assets are looked up under the playlist folder when one is set, e.g.
							// folder "music" and url "a.mp3" give "music/a.mp3".
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + filename;
							} else {
								path = filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(path);
							assetTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio169611ShowTrackInfoTask(this, item));
							}
						}
					} else {
						FileInfoTask fetch = new FileInfoTask(callback);
						infoTask = fetch;
						fetch.execute(new String[]{item.url});
					}
				}
			} else if (handler != null) {
				handler.post(new Audio169611TrackInfoErrorTask(this));
			}
		}
	}

	/**
	 * Ticks the submenu entries that match the current shuffle and repeat modes each time the menu
	 * is about to show.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final Playlist.RepeatMode repeatMode;
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null) {
				MenuItem selectedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null) {
				MenuItem selectedItem = null;
				repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						selectedItem = subMenu.findItem(R.id.repeat_mode_off);
						break;
					case ONE_TRACK:
						selectedItem = subMenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						selectedItem = subMenu.findItem(R.id.repeat_mode_all);
						break;
					default:
						selectedItem = subMenu.findItem(R.id.repeat_mode_off);
						break;
				}
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 are the pendingType values used by requestStoragePermission; on a
	 * grant the stored position is set as ringtone, notification or alarm sound, and the pending
	 * request is cleared in every case, including denials.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingType = -1;
		pendingPosition = -1;
	}

	/**
	 * For an expandable playlist, an EXPANDED status triggers a new expansion and a SAVED status
	 * reloads the saved file with the one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdsHelper.refresh();

			PlaylistStatus status = Audio169611_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The info dialog's scroll offset is read only while it is showing; otherwise the last stored
	 * value is saved unchanged.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service unless already bound or requested, binds the cache service, and
	 * registers each receiver only if it is not already registered, so repeated starts do not
	 * register twice. cacheBound holds bindService's return value until the connection callback
	 * confirms it.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent playIntent = new Intent("com.fendalio.lagudespacito.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.fendalio.lagudespacito.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent("com.fendalio.lagudespacito.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		if (serviceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.fendalio.lagudespacito.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.fendalio.lagudespacito.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.fendalio.lagudespacito.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.fendalio.lagudespacito.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.fendalio.lagudespacito.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null) {
				registerReceiver(serviceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fendalio.lagudespacito.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fendalio.lagudespacito.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fendalio.lagudespacito.Audio169611.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fendalio.lagudespacito.Audio169611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fendalio.lagudespacito.Audio169611.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fendalio.lagudespacito.Audio169611.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fendalio.lagudespacito.Audio169611.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		updateSeekBar();
	}

	/**
	 * Saves the playlist unless the manager is already saving, cancels the cache task, unbinds
	 * both services and unregisters the receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio169611_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (serviceReceiver != null) {
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these views makes setTitleText and updateSeekBar look them up again after the
		// next start; updateSeekBar restores the title only when trackTitleView is null.
		trackTitleView = null;
		seekBar = null;

		hideProgressIndicator();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Negative positions from the adapter are ignored.
	 */
	@Override
	public final void onItemClick(int pos) {
		if (pos >= 0) {
			playTrack(pos);
		}
	}

	/**
	 * The item id of each entry carries the row position and the group id selects the action,
	 * which onContextItemSelected decodes. The ringtone entry appears only when isNotPhone() is
	 * true, meaning a phone type other than PHONE_TYPE_NONE is reported or no TelephonyManager is
	 * available.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
		if (playlist != null && playlist.isValidIndex(pos)) {
			AudioItem item = playlist.getItem(pos);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneMenu && isNotPhone()) {
				menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu) {
				menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu) {
				menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu) {
				menu.add(4, pos, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id is the playlist position and the group id picks the action; an id of -1, or an
	 * unknown group, is passed on to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean consumed = false;
		int position = item.getItemId();
		if (position != -1) {
			consumed = true;
			switch (item.getGroupId()) {
				// Groups 12 and 11 download a cacheable, non-live track without and with autoplay;
				// without a bound cache service the same request goes to AudioCacheService as a
				// DOWNLOAD intent.
				case 12: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.url, false, false);
							} else {
								Intent cacheIntent = new Intent("com.fendalio.lagudespacito.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.fendalio.lagudespacito.extra.FROM_URI", audioItem.url);
								cacheIntent.putExtra("com.fendalio.lagudespacito.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;
				}
				case 11: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.url, false, true);
							} else {
								Intent cacheIntent = new Intent("com.fendalio.lagudespacito.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.fendalio.lagudespacito.extra.FROM_URI", audioItem.url);
								cacheIntent.putExtra("com.fendalio.lagudespacito.extra.AUTOPLAY", true);
								startService(cacheIntent);
							}
						}
					}
					break;
				}
				case 13: {
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.url);
						}
					}
					break;
				}
				// Deletes the cached copy, through the bound service or, when unbound, with a
				// DELETE intent.
				case 19: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.url);
							} else {
								Intent cacheIntent = new Intent("com.fendalio.lagudespacito.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.fendalio.lagudespacito.extra.FROM_URI", audioItem.url);
								startService(cacheIntent);
							}
						}
					}
					break;
				}
				case 14: {
					playTrack(position);
					break;
				}
				case 15: {
					playTrack(position);
					break;
				}
				// Pause and stop act only when the service plays this list and the chosen row is
				// its current track.
				case 16: {
					if (audioService != null) {
						boolean isOurPlaylist = playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isOurPlaylist) {
							audioService.queueIndex = 0;
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				}
				case 17: {
					if (audioService != null) {
						boolean isOurPlaylist = playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isOurPlaylist) {
							audioService.queueIndex = 0;
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				}
				// Rewinds: the current track of the service's list is sought to 0, and the stored
				// cache progress for the row's URL is reset; the list is redrawn when either
				// happened.
				case 18: {
					if (audioService != null && playlist != null) {
						boolean isOurPlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						boolean isCachedTrack = false;
						if (isOurPlaylist) {
							audioService.queueIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUrl(position), 0);
							}
							isCachedTrack = true;
						} else {
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUrl(position), 0);
								isCachedTrack = true;
							}
						}
						if (isCachedTrack) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Setting a sound first needs write-settings access, then storage access; both
				// steps carry the type and position in pendingType and pendingPosition.
				case 1: {
					if (showRingtoneMenu) {
						if (canWriteSettings()) {
							requestStoragePermission(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				}
				case 2: {
					if (showNotificationMenu) {
						if (canWriteSettings()) {
							requestStoragePermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				}
				case 3: {
					if (showAlarmMenu) {
						if (canWriteSettings()) {
							requestStoragePermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				}
				case 4: {
					if (showShareMenu) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String text = getListeningText(audioItem);
								if (text.length() == 0) {
									String appTitle = AppUtils.getAppTitle(this, appLabelResId);
									text = getString(R.string.listening_to, appTitle);
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				}
				// Stores the track as pendingItem and shows the progress dialog, whose preparation
				// starts the info fetch.
				case 6: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;
				}
				default: {
					consumed = false;
					break;
				}
			}
		}
		if (!consumed) {
			consumed = super.onContextItemSelected(item);
		}
		return consumed;
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing the maximum age the
	 * caller chooses.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.fendalio.lagudespacito.Audio169611.PlaylistManager.action.LOAD", null, this, Audio169611_PlaylistManager.class);
		intent.putExtra("com.fendalio.lagudespacito.PlaylistManager.extra.FILENAME", "Audio169611_playlist.json");
		intent.putExtra("com.fendalio.lagudespacito.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * False for a null URL; when lastBadUrl is null, any non-null URL counts as different.
	 */
	private boolean isDifferentFromLastBadUrl(String url) {
		boolean result = false;
		if (url != null) {
			result = !url.equals(lastBadUrl);
		}
		return result;
	}

	/**
	 * With stream info present, the title gets the genre after a blank line, e.g. "Radio" and
	 * "Jazz" give "Radio", two separators, then "Jazz", and the info text lists status, listeners,
	 * peak, maximum and bitrate on separate lines. Artist, album and year are always cleared; the
	 * description comes from the item.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
		String content = "";
		String nl = System.getProperty("line.separator");
		// The empty info instance is compared by identity and treated like no info at all.
		if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
			if (shoutcastInfo.getGenre().length() > 0) {
				infoTitle = item.title + nl + nl + shoutcastInfo.getGenre();
			} else {
				infoTitle = item.title;
			}
			content = (shoutcastInfo.online != 0 ? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline)
			) + nl + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
					nl + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
					nl + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
					nl + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
			infoShoutcast = content;
		} else {
			infoTitle = item.title;
			content = "";
			infoShoutcast = content;
		}
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = item.description;
	}

	/**
	 * Forgets the finished lookup, so it is neither cancelled nor restarted later.
	 */
	void clearPendingTrackInfo() {
		infoTask = null;
		pendingItem = null;
	}

	/**
	 * The track info dialog opens at the top of the new track's info.
	 */
	void refreshTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * Clears the fetch state at once, then on the UI handler swaps the progress dialog for the
	 * info dialog, resetting its scroll position to the top.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public final void run() {
					removeDialog(3);
					setTrackInfo(item, shoutcastInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBadUrl(item.url);
				}

			});
		}
	}

	/**
	 * The shown list is shuffled when shuffle is switched on; the service's list is shuffled only
	 * when it does not hold the same tracks, so a shared list is not shuffled twice. Switching
	 * back to SEQUENTIAL only changes the mode. The mode is written synchronously with commit().
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!serviceList.hasSameTracks(playlist)) {
						serviceList.shuffle();
					}
				} else {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIcon(newMode);
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_PREF, newMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and applies the active tint; any other mode restores the
	 * plain shuffle drawable with the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Same lookup as getShuffleMode, with OFF as the default stored name and the last fallback.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		if (settings != null) {
			String modeName = settings.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and OFF share the plain repeat
	 * drawable and differ only in tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the service and the shown playlist, updates the icon and persists the
	 * name; a null or empty message suppresses the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		updateRepeatIcon(newMode);
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_PREF, newMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the text of the one already showing.
	 */
	private void showToast(String message) {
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

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	private boolean isPlayingPlaylist() {
		boolean matches = false;
		if (audioService != null && playlist != null) {
			matches = playlist.matches(audioService.getPlaylist());
		}
		return matches;
	}

	/**
	 * The pause button is visible only while playing this screen's own playlist; in every other
	 * case the play button shows instead.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		final boolean show = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * With storage permission already granted, the sound is set immediately and the pending
	 * request cleared. Otherwise the system dialog is requested with type as request code,
	 * preceded by a rationale dialog when the platform asks for one; declining or cancelling that
	 * dialog clears the request.
	 */
	private void requestStoragePermission(int type, int position) {
		pendingType = type;
		pendingPosition = position;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio169611.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
							default:
								pendingType = -1;
								pendingPosition = -1;
								break;
						}
					}

				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingPosition = -1;
					}

				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			switch (type) {
				case 1:
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Opens the system write-settings screen for this package with request code 50, handled in
	 * onActivityResult; declining or cancelling the explanation clears the pending request.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		pendingType = type;
		pendingPosition = position;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.fendalio.lagudespacito"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingType = -1;
						pendingPosition = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingPosition = -1;
			}

		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * The playlist is published as the manager's current playlist before the SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.fendalio.lagudespacito.Audio169611.PlaylistManager.action.SAVE", null, Audio169611.this, Audio169611_PlaylistManager.class);
		saveIntent.putExtra("com.fendalio.lagudespacito.PlaylistManager.extra.FILENAME", "Audio169611_playlist.json");
		Audio169611_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void setCurrentTimeText(String text) {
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

	/**
	 * Moves the shown playlist's cursor, then hands the whole list to the service with the chosen
	 * index; nothing is started when the adapter has no item at that index or the service is not
	 * bound. An unbound connection is re-bound with the same intent, otherwise the seek bar is
	 * refreshed at once.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.queueIndex = 0;
				audioService.setAutoPlay(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.fendalio.lagudespacito.extra.TRACK_INDEX", index);
				startService(playIntent);

				trackTitleView = null;

				if (!serviceBound) {
					bindRequested = true;
					bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * statusText is updated even when the title view cannot be found, so the text survives
	 * recreation.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private boolean isNotPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only the three RingtoneManager types are accepted; others throw IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String typeName = null;
		switch (ringtoneType) {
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream and, for a ringtone, that isNotPhone() is true; each failure
	 * shows its own toast, otherwise SetRingtoneService receives the item, the playlist folder and
	 * the type.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						if (!isNotPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.fendalio.lagudespacito.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.fendalio.lagudespacito.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.fendalio.lagudespacito.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Creates the adapter on first use, with this activity as both listeners, and later only swaps
	 * its playlist; the scroll position saved by savePositionState is restored, and a pending load
	 * starts track 0 if the service is stopped, or paused on another list.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio169611));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
			if (preferences != null) {
				int index = preferences.getInt(INDEX_PREF, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			if (pendingLoad && playlist != null && audioService != null) {
				boolean inOurPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !inOurPlaylist)) {
					playTrack(0);
				}
				pendingLoad = false;
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's playback state name and current index.
	 */
	private void savePositionState() {
		if (layoutManager != null) {
			int firstCompletelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompletelyVisibleItem == RecyclerView.NO_POSITION) {
				firstCompletelyVisibleItem = 0;
			}
			SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt(INDEX_PREF, firstCompletelyVisibleItem);
					if (playlist != null) {
						editor.putString(PLAYERSTATE_PREF, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Without the refresh menu item the request is remembered and applied by onCreateOptionsMenu.
	 */
	private void showProgressIndicator() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	void hideProgressIndicator() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up again on every call; it is enabled only while the service plays this
	 * list. The maximum is the track duration, positions of -1 read as 0:00, and a playing service
	 * starts the once-per-second progress updater.
	 */
	private void updateSeekBar() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {
						setTitleText(audioService.getTrackTitle());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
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

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// User drags seek the service only while it plays this list; the elapsed time
				// label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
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

				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	// Hands the given playlist to the service, keeping the service's current track position when it plays the same list.
	private void attachPlaylistToService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.reset();
				// A service list that is the same as the shown playlist keeps its cursor;
				// otherwise it must match the new list, or the service keeps its own list
				// untouched.
				if (!serviceList.sameAs(playlist)) {
					if (!serviceList.matches(newPlaylist)) {
						return;
					}
					int currentIndex = serviceList.getCurrentIndex();
					// When the service list's cursor does not point at the track actually playing,
					// the index is found in the new list by item first and then by URL; e.g. the
					// playing track at position 4 of the new list gives index 4, and an invalid
					// index leaves the new list's cursor as it was.
					if (currentIndex == -1 || !AudioItem.isSameTrack(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(currentItem.url);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes over the service's playback state so the rows show the right
				// status.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.queueIndex = 0;
		}
	}

	private void startBlinking() {
		if (blinkHandler != null) {
			blinkHandler.start();
		}
	}

	/**
	 * The time view is made visible again after stopping, so blinking never leaves it hidden;
	 * nothing happens before the view has been looked up.
	 */
	private void stopBlinking() {
		if (blinkHandler != null && currentTimeView != null) {
			blinkHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Puts the seek bar back to 0 and the elapsed time to 0:00, looking the seek bar up first if
	 * onStop cleared it.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

}
