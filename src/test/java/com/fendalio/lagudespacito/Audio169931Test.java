/*
 * Drives the second player screen, Audio169931, through Robolectric, with its own playlist manager
 * service run either by hand or through host. Each test opens the screen with host.open or from
 * the launcher's menu, acts through clicks, the options menu or row context menus, then reads
 * views, toasts, dialogs and the intents recorded in host.started or queued on the application.
 * Track-info lookups finish after the menu call returns, so infoDialog polls until the progress
 * dialog gives way, and lookUp removes the dialog it made so the next showing is prepared again.
 * Rotation tests recreate the controller and show the dialog again by hand.
 */
package com.fendalio.lagudespacito;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/**
 * The jobs of the second player screen (two media-server files, expanded by its PlaylistManager),
 * each run from the launcher's options menu as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio169931Test
{
    /**
     * Prefix shared by the manager's actions; tests append LOAD or EXPAND.
     */
    private static final String MANAGER = "com.fendalio.lagudespacito.Audio169931.PlaylistManager.action.";

    private final Host host = new Host();

    private static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String rowTitle(Activity activity, int pos)
    {
        return ((TextView) Host.row(activity, pos).findViewById(R.id.row_title)).getText().toString();
    }

    private static ListView list(Activity activity)
    {
        return (ListView) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0);
    }

    private static boolean shown(Activity activity, int id)
    {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static boolean spinning(Activity activity)
    {
        // A non-null action view on the refresh item is read as the spinner turning.
        return menu(activity).findItem(R.id.refresh).getActionView() != null;
    }

    /** The options menu the action bar made, prepared for showing. */
    private static Menu menu(Activity activity)
    {
        Menu menu = shadowOf(activity).getOptionsMenu();
        // onPrepareOptionsMenu runs on every read, so check states reflect the current shuffle and
        // repeat modes, not those at creation.
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static boolean checked(Activity activity, int id)
    {
        return menu(activity).findItem(id).isChecked();
    }

    private static void menu(Activity activity, int id)
    {
        // Same name, another job: selects the item with the given id as a tap would, without
        // settling, so callers settle when they need to.
        activity.onOptionsItemSelected(menu(activity).findItem(id));
    }

    private void click(Activity activity, int id)
    {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private long count(String action)
    {
        // Counts recorded intents by action, so a test can assert how many LOAD or EXPAND requests
        // one start produced.
        return host.started.stream().filter(intent -> action.equals(intent.getAction())).count();
    }

    private Activity open()
    {
        // Each call builds a new activity instance of this screen through host.
        return host.open(Audio169931.class).get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> service(Intent intent) throws ClassNotFoundException
    {
        // Turns the intent's component back into a class so that host.service can run it; the cast
        // is unchecked.
        return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
    }

    @Test
    public void opensWithTitleAndExpandedListThenLoadsTheSavedList() throws Exception
    {
        // The launcher's options menu leads here; the manager has not run yet.
        Activity launcher = host.launch().get();
        for (MenuItem item : Host.items(Host.optionsMenu(launcher)))
        {
            // Of all the launcher's options items, only those whose intent targets this screen are
            // selected.
            if (item.getIntent() != null && Audio169931.class.getName().equals(item.getIntent().getComponent().getClassName()))
            {
                launcher.onOptionsItemSelected(item);
            }
        }
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        // The screen is built with the very intent the launcher started.
        Activity screen = Robolectric.buildActivity(Audio169931.class, intent).setup().get();
        assertEquals("More Songs", screen.getTitle().toString());
        // No saved list: the manager's answer asks it to expand, and the spinner turns meanwhile.
        Intent load = shadowOf(host.app).getNextStartedService();
        assertEquals(MANAGER + "LOAD", load.getAction());
        host.service(Audio169931_PlaylistManager.class).onStartCommand(load, 0, 1);
        Intent expand = null;
        // Polls for up to 5 s of wall time, running any other services as they start. A manager
        // intent ends the loop, while a null next leaves expand null and polling goes on.
        long deadline = System.currentTimeMillis() + 5000;
        while (expand == null && System.currentTimeMillis() < deadline)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(host.app).getNextStartedService();
            if (next != null && !next.getComponent().getClassName().endsWith("_PlaylistManager"))
            {
                host.service(service(next)).onStartCommand(next, 0, 1);
            }
            else
            {
                expand = next;
            }
        }
        assertEquals(MANAGER + "EXPAND", expand.getAction());
        // The spinner must turn between the expand request and its completion.
        assertTrue(spinning(screen));
        // Running EXPAND with start id 2 fills the list with the two server files.
        host.service(Audio169931_PlaylistManager.class).onStartCommand(expand, 0, 2);
        host.settle();
        assertFalse(spinning(screen));
        assertEquals("Server Track Four", rowTitle(screen, 0));
        assertEquals("Server Track Five", rowTitle(screen, 1));

        // A later start loads the saved list without expanding it again.
        host.started.clear();
        Activity again = open();
        // The later start must send one LOAD and no EXPAND, yet still show the saved rows.
        assertEquals(1L, count(MANAGER + "LOAD"));
        assertEquals(0L, count(MANAGER + "EXPAND"));
        assertEquals("Server Track Five", rowTitle(again, 1));
    }

    @Test
    public void playsPausesStopsSkipsAndSeeks()
    {
        Activity screen = open();
        Host.row(screen, 0).performClick();
        host.settle();
        assertEquals("Server Track Four", text(screen, R.id.track_title));
        // Track four lasts two seconds, shown as "0:02".
        assertEquals("0:02", text(screen, R.id.time_total));
        assertTrue(shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // After 1.1 s of looper time, the posted updates must have moved the bar.
        assertTrue(seekBar.getProgress() > 0);

        // Paused: play comes back and the time flashes.
        click(screen, R.id.pause);
        assertTrue(shown(screen, R.id.play));
        // Blinking is checked by collecting visibilities: four samples 500 ms apart must give two
        // distinct values.
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 4; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            seen.add(screen.findViewById(R.id.time_current).getVisibility());
        }
        assertEquals(2, seen.size());
        click(screen, R.id.play);
        assertTrue(shown(screen, R.id.pause));
        assertTrue(shown(screen, R.id.time_current));

        // Dragging the seek bar back to the start seeks there: the track plays on past its old end.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 100, true);
        // At 100 ms the clock reads "0:00", and a second later the same track is still playing
        // below 1500 ms, so the position really moved back.
        assertEquals("0:00", text(screen, R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("Server Track Four", text(screen, R.id.track_title));
        assertTrue(seekBar.getProgress() < 1500);

        // next and prev step between the two rows in list order.
        click(screen, R.id.next);
        assertEquals("Server Track Five", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Server Track Four", text(screen, R.id.track_title));

        // Stop, chosen from the menu, brings back the play button and zeroes the clock.
        menu(screen, R.id.stop);
        host.settle();
        assertTrue(shown(screen, R.id.play));
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatCycleWithToastsAndAreRemembered()
    {
        Activity screen = open();
        assertTrue(checked(screen, R.id.shuffle_mode_off));
        assertTrue(checked(screen, R.id.repeat_mode_off));
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertTrue(checked(screen, R.id.shuffle_mode_on));
        // The three arrays run in parallel: the i-th repeat tap must show toasts[i], check
        // items[i] and display icons[i]. The cycle goes single, all, off, single, and both single
        // steps use the repeat-one icon.
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off", "Repeating the current track"};
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off, R.id.repeat_mode_single};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_one_black_24dp};
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        for (int i = 0; i < toasts.length; i++)
        {
            click(screen, R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertTrue(checked(screen, items[i]));
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
        }

        // A new start shows the modes chosen before.
        Activity again = open();
        // The last tap left repeat on single, which the new screen must restore along with shuffle
        // on.
        assertTrue(checked(again, R.id.shuffle_mode_on));
        assertTrue(checked(again, R.id.repeat_mode_single));
        click(again, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertTrue(checked(again, R.id.shuffle_mode_off));
    }

    @Test
    public void sharesRefreshesAndGoesToTheCurrentTrack()
    {
        Activity screen = open();
        // Playing row 1 gives the menu share a current track, Server Track Five.
        Host.row(screen, 1).performClick();
        host.settle();
        menu(screen, R.id.share);
        Intent share = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // startsWith allows more text after the title, and the message argument shows the actual
        // text on failure.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to Server Track Five"));
        // The context-menu share uses the long-pressed row, here row 0, whatever is playing.
        Host.chooseFromContextMenu(screen, 0, R.string.audio_context_menu_share);
        share = shadowOf(host.app).getNextStartedActivity();
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to Server Track Four"));

        host.started.clear();
        menu(screen, R.id.refresh);
        // The spinner must show as soon as refresh is chosen, stop once settled, and the refresh
        // must have sent exactly one EXPAND.
        assertTrue(spinning(screen));
        host.settle();
        assertFalse(spinning(screen));
        assertEquals(1L, count(MANAGER + "EXPAND"));
        assertEquals("Server Track Four", rowTitle(screen, 0));
        // The playing track's title must survive the refresh.
        assertEquals("Server Track Five", text(screen, R.id.track_title));

        menu(screen, R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    private static TextView info(Dialog dialog, int id)
    {
        return dialog.findViewById(id);
    }

    /** Waits for the track-info lookup, which runs off the main thread, to show its dialog. */
    private Dialog infoDialog()
    {
        // Waits at most 10 s of wall time; on timeout it returns whatever dialog is latest,
        // possibly still the progress one.
        long deadline = System.currentTimeMillis() + 10000;
        while (ShadowDialog.getLatestDialog() instanceof ProgressDialog && System.currentTimeMillis() < deadline)
        {
            host.settle();
        }
        return ShadowDialog.getLatestDialog();
    }

    /** The dialog's title, artist, album, year and description; a hidden section reads "-". */
    private static String fields(Dialog dialog)
    {
        // Each section appends its text, or "-", then a "|", so five sections give five
        // separators, the last one trailing.
        StringBuilder fields = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text})
        {
            TextView view = info(dialog, id);
            fields.append(view.getVisibility() == View.VISIBLE ? view.getText() : "-").append('|');
        }
        return fields.toString();
    }

    private String lookUp(Activity screen, int position)
    {
        Host.chooseFromContextMenu(screen, position, R.string.audio_context_menu_track_info);
        // The progress dialog must already be up before any waiting, because the lookup doesn't
        // end inside the menu call.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog dialog = infoDialog();
        assertTrue(dialog.isShowing());
        String fields = fields(dialog);
        // Dismissing it means the next lookup's latest dialog is a new showing.
        dialog.dismiss();
        // Robolectric's showDialog prepares a dialog only when it makes it, the platform's on
        // each showing: drop it, so that the next showing is prepared as on a device.
        screen.removeDialog(2);
        return fields;
    }

    @Test
    public void trackInfoShowsTheTagsOfAServerFileAndAnAssetAndOnlyTheTrackAfterAFailedLookup() throws Exception
    {
        // Only the first lookup has the server running, and finally stops it even when that
        // assertion fails.
        HttpServer server = Host.mediaServer();
        Activity screen = open();
        try
        {
            assertEquals("Server Track Four|Server Tones|Stand-in Server|2018|A track played from the media server.|", lookUp(screen, 0));
        }
        finally
        {
            server.stop(0);
        }
        // With the server stopped the lookup fails: title and description still come from the
        // playlist item, while artist, album and year are hidden.
        assertEquals("Server Track Five|-|-|-|Another track played from the media server.|", lookUp(screen, 1));

        AudioItem item = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        // Turning row 0 into an asset pointing at track1.mp3 makes the lookup read the bundled
        // file's tags, while title and description stay the item's.
        item.type = AudioItem.Type.ASSET;
        item.url = "track1.mp3";
        assertEquals("Server Track Four|Bundled Tones|Placeholder Tones|2017|A track played from the media server.|", lookUp(screen, 0));
    }

    @Test
    public void rotationDuringAnAssetLookupShowsItsTagsWhileTheListStillLoads()
    {
        ActivityController<? extends Activity> controller = host.open(Audio169931.class);
        Activity screen = controller.get();
        // Row 0 becomes an asset so that the lookup can read bundled tags without any server.
        AudioItem item = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        item.type = AudioItem.Type.ASSET;
        item.url = "track1.mp3";
        Host.chooseFromContextMenu(screen, 0, R.string.audio_context_menu_track_info);
        // The waiting dialog is kept so it can be dismissed after the recreate, as the platform
        // would.
        Dialog waiting = ShadowDialog.getLatestDialog();

        // Turned before the lookup ends: the new screen's list is loaded again by the manager,
        // which runs only once the platform has brought back the waiting dialog.
        controller.recreate();
        waiting.dismiss();
        // Showing that dialog id on the new screen lets its list load, and infoDialog then waits
        // for the lookup's result to replace it.
        controller.get().showDialog(3);
        assertEquals("Bundled Tones", info(infoDialog(), R.id.artist_text).getText().toString());
    }

    private void writeSettings(int mode)
    {
        // Sets the write-settings op for this app's uid directly through AppOpsManager.
        host.app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    private void assertSetsSound(int type)
    {
        // Takes the next queued service start and checks that it targets SetRingtoneService with
        // the given type.
        Intent set = shadowOf(host.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(type, set.getIntExtra("com.fendalio.lagudespacito.SetRingtoneService.RINGTONE_TYPE", -1));
    }

    @Test
    public void leavingBeforeThePlayerConnectsReleasesItAndComingBackBindsAgain()
    {
        assertArrayEquals(new int[] {0, 2}, host.leaveAtOnceAndComeBack(Audio169931.class));
    }

    @Test
    public void soundsAskForPermissionsThenStartSetRingtoneService()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With write settings refused, a ringtone choice must first show an explanation dialog
        // carrying the write-settings message.
        writeSettings(AppOpsManager.MODE_ERRORED);
        Activity screen = open();
        Host.chooseFromContextMenu(screen, 0, R.string.audio_context_menu_ringtone);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting sends the user to the system's settings page; the screen then waits for its
        // result.
        Intent settings = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // The user allows it on the system's page and comes back; then storage is asked for.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // No service yet: storage permission is requested instead, and nothing starts until it is
        // granted.
        assertNull(shadowOf(host.app).getNextStartedService());
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The request's own code and permissions are passed back, so the test doesn't depend on
        // the code the screen picked.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertSetsSound(RingtoneManager.TYPE_RINGTONE);

        // Once allowed, the other sounds go straight ahead.
        Host.chooseFromContextMenu(screen, 1, R.string.audio_context_menu_notification_sound);
        assertSetsSound(RingtoneManager.TYPE_NOTIFICATION);
        // Notification and alarm both use row 1 here; once both permissions are held, each starts
        // the service directly.
        Host.chooseFromContextMenu(screen, 1, R.string.audio_context_menu_alarm_sound);
        assertSetsSound(RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void rotationBringsBackTheDialogTheStatusAndTheListPosition() throws Exception
    {
        HttpServer server = Host.mediaServer();
        try
        {
            ActivityController<? extends Activity> controller = host.open(Audio169931.class);
            Activity screen = controller.get();
            Host.row(screen, 1).performClick();
            host.settle();
            Host.chooseFromContextMenu(screen, 0, R.string.audio_context_menu_track_info);
            Dialog dialog = infoDialog();
            // The list's first visible position is taken before the recreate, to compare with the
            // rotated screen's.
            int first = list(screen).getFirstVisiblePosition();

            controller.recreate();
            Activity rotated = controller.get();
            // Robolectric keeps shown dialogs to itself and doesn't carry them over a recreation
            // as the platform does with its managed dialogs: do the platform's part.
            dialog.dismiss();
            // The id comes from the old screen's shadow, which recorded the last showDialog call.
            rotated.showDialog(shadowOf(screen).getLastShownDialogId());
            host.settle();
            Dialog again = ShadowDialog.getLatestDialog();
            // There must be a new activity and a new dialog, not the old ones carried over.
            assertTrue(rotated != screen && again != dialog && again.isShowing());
            assertEquals("Server Track Four", info(again, R.id.title_text).getText().toString());
            assertEquals("Server Track Five", text(rotated, R.id.track_title));
            // The rotated screen must keep the scroll position, the playing track and the rows.
            assertEquals(first, list(rotated).getFirstVisiblePosition());
            assertEquals("Server Track Five", rowTitle(rotated, 1));
        }
        finally
        {
            server.stop(0);
        }
    }
}
