/*
 * Base for activities that list the videos of one YouTube feed. On create and resume, refreshFeed
 * makes sure a channel row exists for the feed URL. It refreshes when forced, when the row has no
 * readable stamp, or when the stamp is more than five minutes old. A refresh clears the stamp,
 * starts YouTubeService and waits for a FEED_PROCESSED broadcast, which writes a new stamp. A
 * CursorLoader reads that channel's videos into the adapter, and the refresh menu item shows a
 * progress view while a refresh runs.
 */
package com.fendalio.lagudespacito;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.Calendar;
import java.util.Date;

public abstract class YouTubeActivityBase extends AndromoActivity implements LoaderManager.LoaderCallbacks {
    public class YouTubeResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts about another feed URL are ignored. A final one (STARTING false) hides
            // progress, unregisters this receiver so refreshFeed can run again, and writes the
            // current time as the stamp that the five-minute check reads.
            String url = intent.getStringExtra("URL");
            boolean starting = intent.getBooleanExtra("STARTING", false);

            String action = intent.getAction();
            if (action.equals("com.fendalio.lagudespacito.intent.action.FEED_STARTING")) {
                showRefreshProgress();
            } else if (url != null && url.equals(feedUrl)) {
                if (starting) {
                    showRefreshProgress();
                } else {
                    hideRefreshProgress();
                    unregisterResponseReceiver();
                    String lastUpdated = DateUtils.now();

                    ContentResolver cr = getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put("last_update", lastUpdated);
                    cr.update(YouTubeContract.ChannelsTable.CONTENT_URI, values, BaseColumns._ID + "=?", new String[] { channelId + "" });
                }
            }
        }
    }
    public class YouTubeStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            if (url != null && url.equals(feedUrl)) {
                showRefreshProgress();
            }
        }
    }

    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    protected VideoAdapter adapter;

    protected abstract String getFeedUrl();
    protected abstract VideoAdapter createAdapter();
    protected abstract void onRefreshFinished();
    protected abstract void onRefreshStarting();

    private YouTubeResponseReceiver responseReceiver;
    private YouTubeStartReceiver startReceiver;
    /**
     * Calling it again does nothing; clearing the field is what lets refreshFeed start a new
     * refresh.
     */
    protected final void unregisterResponseReceiver() {
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    private void registerStartReceiver() {
        // Registers at most once until onPause clears it, so the calls in both onCreate and
        // onResume add only one receiver.
        if (startReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fendalio.lagudespacito.intent.action.FEED_STARTING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new YouTubeStartReceiver();
            registerReceiver(startReceiver, filter);
        }
    }

    public final void refreshFeed(boolean force) {
        // A registered response receiver marks a refresh in progress, so both automatic and menu
        // refreshes return here until it finishes.
        if (responseReceiver != null) {
            return;
        }

        if (feedUrl == null || feedUrl.equals("")) {
            return;
        }

        ContentResolver cr = getContentResolver();
        ContentValues values = new ContentValues();
        values.put("title", feedUrl);
        values.put("link", feedUrl);

        // The row returned by the provider's insert is read back to get its id and stamp.
        Uri uri = cr.insert(YouTubeContract.ChannelsTable.CONTENT_URI, values);

        boolean needsRefresh;
        String now = DateUtils.now();

        Cursor c = cr.query(uri, null, null, null, null);

        if (c != null && c.moveToFirst()) {
            // The channel id is the numeric last path segment of the returned URI.
            channelId = ContentUris.parseId(uri);

            if (!force) {
                String stamp = c.getString(c.getColumnIndexOrThrow("last_update"));
                if (stamp != null && !stamp.equals("")) {
                    Date lastUpdate = DateUtils.parse(stamp);
                    if (lastUpdate != null) {
                        // Refresh only once the last update is more than five minutes old.
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(lastUpdate);
                        calendar.add(Calendar.MINUTE, 5);
                        Date plus5 = calendar.getTime();
                        Date nowDate = DateUtils.parse(now);
                        // Example: last update at 10:00 gives 10:05. At 10:07 compareTo is
                        // negative, so it refreshes; at 10:03 or exactly 10:05 it does not. If
                        // either date is null, -1 forces a refresh.
                        needsRefresh = (plus5 == null || nowDate == null ? -1 : plus5.compareTo(nowDate)) < 0;
                    } else {
                        needsRefresh = true;
                    }
                } else {
                    needsRefresh = true;
                }
            } else {
                needsRefresh = true;
            }

            c.close();
        } else {
            // A null or empty cursor means no channel row, so nothing is refreshed.
            needsRefresh = false;
        }

        if (needsRefresh) {
            // onRefreshStarting is only called for automatic refreshes, not for the menu's forced
            // one.
            if (!force) {
                onRefreshStarting();
            }

            IntentFilter filter = new IntentFilter("com.fendalio.lagudespacito.intent.action.FEED_PROCESSED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // The receiver is registered before the service starts, so the completion broadcast
            // cannot arrive unheard.
            responseReceiver = new YouTubeResponseReceiver();

            registerReceiver(responseReceiver, filter);

            ContentValues cleanValues = new ContentValues();
            cleanValues.put("last_update", "");
            // With the stamp emptied, a refresh cut off by onPause has no stamp, so the next
            // refreshFeed always refreshes.
            cr.update(YouTubeContract.ChannelsTable.CONTENT_URI, cleanValues, BaseColumns._ID + "=?", new String[]{channelId + ""});

            Intent serviceIntent = new Intent(this, YouTubeService.class);
            serviceIntent.putExtra("URL", feedUrl);
            serviceIntent.putExtra("CHANNEL_ID", channelId);
            serviceIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
            startService(serviceIntent);
        } else {
            unregisterResponseReceiver();
        }
    }

    /**
     * Static, so every instance compares broadcasts against the value most recently set by an
     * onCreate.
     */
    private static String feedUrl;
    /**
     * Stays -1 until refreshFeed reads a channel row; onCreateLoader queries with this value.
     */
    private long channelId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        feedUrl = getFeedUrl();

        if (themeResId == -1) {
            themeResId = ThemeUtils.getThemeResId(this);
        }

        recyclerView = findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = createAdapter();
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
        }

        // onResume repeats both calls; the registration is skipped and refreshFeed returns early
        // while this refresh runs.
        registerStartReceiver();
        refreshFeed(false);

        if (feedUrl != null && !feedUrl.equals("")) {
            // Loader id 1 must match the case in onLoadFinished; the loader starts after
            // refreshFeed has set channelId.
            getSupportLoaderManager().initLoader(1, null, this);
        }

        AdsHelper.showAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        String[] queryColumns = { "_id", "title", "video_id", "description", "pubdate", "thumb" };
        String selection = "channel_id = ?";
        String channelIdStr = Long.toString(channelId);
        String[] queryArgs = new String[] { channelIdStr };
        String lastUpdate = null;

        // Preferences are keyed by the channel id as text, for example "7". When a date is stored,
        // only videos with last_update at or after it are selected.
        SharedPreferences prefs = getSharedPreferences("com.fendalio.lagudespacito.YouTubeRefreshDates", MODE_PRIVATE);
        if (prefs != null) {
            lastUpdate = prefs.getString(channelIdStr, null);
        }

        if (lastUpdate != null) {
            selection = selection + " AND last_update >= ?";
            queryArgs = new String[] { channelIdStr, lastUpdate };
        }

        // A null sort order leaves the row order to the provider.
        return new android.support.v4.content.CursorLoader(this, YouTubeContract.VideosTable.CONTENT_URI, queryColumns, selection, queryArgs, null);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor)data;
        switch (loader.getId()) {
            case 1:
                adapter.swapCursor(cursor);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Dropping the cursor keeps the adapter from holding one the loader has closed.
        adapter.swapCursor(null);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private MenuItem refreshItem;
    private boolean refreshPending;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.youtube_options_menu, menu);

        refreshItem = menu.findItem(R.id.refresh);
        // Progress asked for before the menu existed is shown now.
        if (refreshPending) {
            showRefreshProgress();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // A forced refresh skips the five-minute check but is still refused while one is
                // running.
                refreshFeed(true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pausing drops both receivers, hides progress, which also calls onRefreshFinished, and
        // stops the service; onResume registers and refreshes again.
        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }

        unregisterResponseReceiver();
        hideRefreshProgress();

        stopService(new Intent(this, YouTubeService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerStartReceiver();
        refreshFeed(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected final void showRefreshProgress() {
        if (refreshItem != null) {
            // The refresh item's icon is replaced by an indeterminate progress view until
            // hideRefreshProgress resets it.
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        } else {
            // The menu is not created yet; show the progress once it is.
            refreshPending = true;
        }
    }

    protected final void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        // Runs even when the menu item does not exist, so subclasses always hear that the refresh
        // ended.
        onRefreshFinished();
        refreshPending = false;
    }

    /**
     * -1 means the theme has not been resolved; onCreate looks it up only then.
     */
    int themeResId = -1;

    private int unusedCounterP = 0, unusedCounterQ = 0, unusedCounterR = 0, unusedCounterS = 0;
}
