/*
 * Drives the Audio169935 screen under Robolectric the way a user would. Each test opens the screen
 * through Host, acts on its views, its options menu or a row's context menu, then runs the queued
 * service intents and the main looper with Host.settle or settleUntil before checking views,
 * toasts, dialogs and started intents. The host, server and screen fields are shared within a
 * test. The screen field holds the controller from the last open(), so the rotation test can
 * recreate that same activity. Only tests that call serve() start the HTTP server, and tearDown
 * stops it.
 */
package com.fendalio.lagudespacito;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The radio screen's jobs, as a user does them: opened from the launcher's options menu, on its
 * server file and live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio169935Test
{
    /**
     * Action of the service intent that rebuilds the list; tests compare started intents against
     * it to tell whether a start expanded the list or loaded the saved one.
     */
    private static final String EXPAND = "com.fendalio.lagudespacito.Audio169935.PlaylistManager.action.EXPAND";
    /**
     * Expected multi-line dialog texts are joined with the platform separator, so they match text
     * built with it on any host.
     */
    private static final String NL = System.getProperty("line.separator");

    /**
     * JUnit makes a new test-class instance per test, so each test gets its own Host and its own
     * record of started intents.
     */
    private final Host host = new Host();
    /**
     * Stays null unless serve() ran; tearDown relies on that to skip stopping.
     */
    private HttpServer server;
    /**
     * Set by open(); recreate() in the rotation test needs this controller rather than the
     * Activity it returned.
     */
    private ActivityController<? extends Activity> screen;

    /**
     * Starts the media-server stand-in.
     */
    private void serve() throws Exception
    {
        server = Host.mediaServer();
    }

    @After
    public void tearDown()
    {
        // Only tests that called serve() have a server; stop(0) ends it without waiting for open
        // exchanges.
        if (server != null)
        {
            server.stop(0);
        }
    }

    private Activity open()
    {
        // The controller is kept in a field so a later recreate acts on this same screen.
        screen = host.open(Audio169935.class);
        return screen.get();
    }

    private static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns View.VISIBLE, INVISIBLE or GONE, compared directly in the asserts.
     */
    private static int shown(Activity activity, int id)
    {
        return activity.findViewById(id).getVisibility();
    }

    private void tap(View view)
    {
        // Settling after the click means anything the click started, such as service commands or
        // posted work, has run before the caller asserts.
        view.performClick();
        host.settle();
    }

    private void choose(Activity activity, int id)
    {
        // The item comes from a menu built for this activity and goes straight to
        // onOptionsItemSelected, bypassing the action bar; settle then delivers what it started.
        activity.onOptionsItemSelected(Host.optionsMenu(activity).findItem(id));
        host.settle();
    }

    private static boolean checked(Activity activity, int id)
    {
        return Host.optionsMenu(activity).findItem(id).isChecked();
    }

    private static String row(Activity activity, int position)
    {
        return ((TextView) Host.row(activity, position).findViewById(R.id.row_title)).getText().toString();
    }

    private static void idle(long millis)
    {
        // idleFor moves the paused main looper's clock ahead by millis and runs tasks due by then;
        // idle(0) runs only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the started services and the main looper, as Host.settle does, until the condition holds.
     */
    @SuppressWarnings("unchecked")
    private void settleUntil(BooleanSupplier condition) throws Exception
    {
        // A ten-second wall-clock limit; the assert fails the test instead of looping forever when
        // the condition never holds.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            assertTrue(System.currentTimeMillis() < deadline);
            // getNextStartedService removes the intent from the queue, so it is recorded in
            // host.started for later checks and then handed to the service instance from
            // host.service, with the running count as startId.
            Intent next = shadowOf(host.app).getNextStartedService();
            if (next != null)
            {
                host.started.add(next);
                host.service((Class<? extends Service>) Class.forName(next.getComponent().getClassName())).onStartCommand(next, 0, host.started.size());
            }
            idle(0);
            // The short sleep gives background threads time to post their results before the next
            // check.
            Thread.sleep(10);
        }
    }

    private String shared()
    {
        // getNextStartedActivity consumes the intent, so each share must be read exactly once, in
        // order.
        Intent share = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithTitleAndExpandedListThenLoadsTheSavedList() throws Exception
    {
        Activity launcher = host.launch().get();
        // Finds the launcher menu item whose intent targets this screen and selects it, so the
        // screen starts with exactly the intent the launcher builds.
        for (MenuItem item : Host.items(Host.optionsMenu(launcher)))
        {
            if (item.getIntent() != null && Audio169935.class.getName().equals(item.getIntent().getComponent().getClassName()))
            {
                launcher.onOptionsItemSelected(item);
            }
        }
        Intent start = shadowOf(host.app).getNextStartedActivity();
        // setup() takes the activity through create, start, resume and visible, as a real launch
        // would.
        Activity activity = Robolectric.buildActivity(Audio169935.class, start).setup().get();
        assertEquals("Radio", activity.getTitle().toString());
        MenuItem refresh = Host.optionsMenu(activity).findItem(R.id.refresh);

        // No list is saved yet: the manager expands the arrays, with the spinner meanwhile.
        settleUntil(() -> shadowOf(host.app).peekNextStartedService() != null && EXPAND.equals(shadowOf(host.app).peekNextStartedService().getAction()));
        // settleUntil only peeks, so the EXPAND intent is still queued and the refresh spinner is
        // still up; the next settle delivers it and the spinner goes away.
        assertNotNull(refresh.getActionView());
        host.settle();
        assertNull(refresh.getActionView());
        assertEquals("Server Track Six", row(activity, 0));
        assertEquals("Live Radio", row(activity, 1));

        // A later start loads the saved list without expanding it.
        activity.finish();
        // Marks where this start's intents begin in host.started, so the loop checks only what the
        // second start sent.
        int before = host.started.size();
        assertEquals("Live Radio", row(host.start(start).get(), 1));
        for (Intent intent : host.started.subList(before, host.started.size()))
        {
            assertFalse(EXPAND.equals(intent.getAction()));
        }
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsPauseResumeSeekSkipAndStop()
    {
        Activity activity = open();
        tap(Host.row(activity, 0));
        assertEquals("Server Track Six", text(activity, R.id.track_title));
        // The total time is formatted as minutes and seconds of the track's length.
        assertEquals("0:02", text(activity, R.id.time_total));
        assertEquals(View.GONE, shown(activity, R.id.play));
        assertEquals(View.VISIBLE, shown(activity, R.id.pause));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // One simulated second lets the position updater run, so the bar and the current-time text
        // reflect about 1000 ms of playback.
        idle(1000);
        // Greater-or-equal because updates can land slightly past the second.
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals("0:01", text(activity, R.id.time_current));

        // Paused, the time flashes; play resumes.
        tap(activity.findViewById(R.id.pause));
        assertEquals(View.VISIBLE, shown(activity, R.id.play));
        assertEquals(View.INVISIBLE, shown(activity, R.id.time_current));
        idle(500);
        assertEquals(View.VISIBLE, shown(activity, R.id.time_current));
        tap(activity.findViewById(R.id.play));
        assertEquals(View.GONE, shown(activity, R.id.play));

        // A drag (here while paused) moves playback to where the bar is let go.
        tap(activity.findViewById(R.id.pause));
        // The listener is called directly with fromUser true, as a drag would; the seek is then
        // applied when playback resumes.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1800, true);
        host.settle();
        tap(activity.findViewById(R.id.play));
        assertTrue(seekBar.getProgress() >= 1800);

        tap(activity.findViewById(R.id.next));
        assertEquals("Live Radio", text(activity, R.id.track_title));
        tap(activity.findViewById(R.id.prev));
        assertEquals("Server Track Six", text(activity, R.id.track_title));

        // Stop from the options menu clears the title, resets the time and brings back the play
        // button.
        choose(activity, R.id.stop);
        assertEquals("", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals(View.VISIBLE, shown(activity, R.id.play));
    }

    @Test
    public void shuffleAndRepeatCycleWithToastsAreRememberedAndCheckedInTheMenu()
    {
        Activity activity = open();
        tap(activity.findViewById(R.id.indicator_shuffle));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        tap(activity.findViewById(R.id.indicator_repeat));
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        // The repeat indicator's drawable is identified by the resource it was created from.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

        // A new start of the screen has the same modes.
        activity.finish();
        // A fresh activity from a new intent, so the checked modes can only come from what the
        // finished instance saved.
        activity = host.start(new Intent(host.app, Audio169935.class)).get();
        assertTrue(checked(activity, R.id.shuffle_mode_on));
        assertTrue(checked(activity, R.id.repeat_mode_single));

        // From single-track repeat, the indicator cycles to all tracks and then off.
        tap(activity.findViewById(R.id.indicator_repeat));
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertTrue(checked(activity, R.id.repeat_mode_all));
        tap(activity.findViewById(R.id.indicator_repeat));
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        tap(activity.findViewById(R.id.indicator_shuffle));
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertTrue(checked(activity, R.id.shuffle_mode_off));
        assertTrue(checked(activity, R.id.repeat_mode_off));

        // The menu's items set the modes too.
        choose(activity, R.id.shuffle_mode_on);
        choose(activity, R.id.repeat_mode_all);
        assertTrue(checked(activity, R.id.shuffle_mode_on));
        assertTrue(checked(activity, R.id.repeat_mode_all));
    }

    @Test
    public void shareGoToCurrentTrackStopAndRefresh()
    {
        Activity activity = open();
        // Before anything plays, the list's current track is shared.
        choose(activity, R.id.share);
        // Nothing has been tapped, so the shared text names the list's current track, row 0, with
        // its URL.
        assertEquals("Listening to Server Track Six http://127.0.0.1:8765/audio/track6.mp3", shared());
        tap(Host.row(activity, 1));
        choose(activity, R.id.share);
        assertEquals("Listening to Live Radio http://127.0.0.1:8765/stream", shared());
        // The context menu shares the long-pressed row, not the current one.
        Host.chooseFromContextMenu(activity, 0, R.string.audio_context_menu_share);
        assertEquals("Listening to Server Track Six http://127.0.0.1:8765/audio/track6.mp3", shared());

        // With no track playing, going to the current track shows a toast only.
        choose(activity, R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        choose(activity, R.id.stop);
        assertEquals(View.VISIBLE, shown(activity, R.id.play));
        assertEquals("", text(activity, R.id.track_title));

        // Refresh expands the list again, with the spinner until it is back.
        int before = host.started.size();
        // The menu is kept so the same refresh item's action view can be checked before and after
        // settling.
        Menu menu = Host.optionsMenu(activity);
        activity.onOptionsItemSelected(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        host.settle();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        // The first intent started after refresh must be the EXPAND command.
        assertEquals(EXPAND, host.started.get(before).getAction());
        assertEquals("Live Radio", row(activity, 1));
    }

    /**
     * Opens a row's track-info dialog and waits until the latest dialog has its title_text view,
     * so callers can read its fields at once.
     */
    private Dialog trackInfo(Activity activity, int position) throws Exception
    {
        Host.chooseFromContextMenu(activity, position, R.string.audio_context_menu_track_info);
        settleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id)
    {
        TextView view = (TextView) dialog.findViewById(id);
        // A field that is not VISIBLE reads as null, so hidden fields can be checked with
        // assertNull.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoShowsTheServerFileTagsAndTheStreamFigures() throws Exception
    {
        // The HTTP server is running before the screen opens, so track info for both rows can be
        // looked up.
        serve();
        Activity activity = open();
        Dialog dialog = trackInfo(activity, 0);
        assertTrue(dialog.isShowing());
        assertEquals("Tone F", text(dialog, R.id.title_text));
        assertEquals("Server Tones", text(dialog, R.id.artist_text));
        assertEquals("Stand-in Server", text(dialog, R.id.album_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        assertEquals("Multiplexed stream", text(dialog, R.id.shoutcast_text));
        assertEquals("A track played from the media server.", text(dialog, R.id.description_text));

        // Robolectric prepares a managed dialog only when it first makes it (Android does on every
        // show), so the stream is looked up on a new start of the screen.
        activity.finish();
        dialog = trackInfo(host.start(new Intent(host.app, Audio169935.class)).get(), 1);
        // The stream's title field joins the name and the genre with a blank line between them,
        // and the artist field is hidden.
        assertEquals("Live Radio" + NL + NL + "Latin Pop", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        assertEquals("Stream is online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 30" + NL
                + "Maximum listeners: 100" + NL + "Bit rate: 128 kbps", text(dialog, R.id.shoutcast_text));
    }

    /**
     * Sets the app op behind the write-settings permission for this app's uid and package;
     * MODE_ERRORED makes the screen see it as refused.
     */
    private void allowWriteSettings(boolean allowed)
    {
        shadowOf((AppOpsManager) host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private Intent answerSettingsDialog()
    {
        // Expects the explanation dialog, presses its positive button, runs the posted click work,
        // then takes the settings intent it started.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Setting a sound needs permission to change system settings.", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent settings = shadowOf(host.app).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        return settings;
    }

    private void assertSetRingtoneStarted(int type)
    {
        // Consumes the next started service and checks that it targets SetRingtoneService with the
        // expected sound type and row 0's item.
        Intent set = shadowOf(host.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(type, set.getIntExtra("com.fendalio.lagudespacito.SetRingtoneService.RINGTONE_TYPE", -1));
        assertEquals("Server Track Six", ((AudioItem) set.getParcelableExtra("com.fendalio.lagudespacito.SetRingtoneService.AUDIO_ITEM")).title);
    }

    @Test
    public void leavingBeforeThePlayerConnectsReleasesItAndComingBackBindsAgain()
    {
        assertArrayEquals(new int[] {0, 2}, host.leaveAtOnceAndComeBack(Audio169935.class));
    }

    @Test
    public void ringtoneNotificationAndAlarmRunThePermissionStepsAndStartSetRingtoneService()
    {
        // Storage is marked mounted and write-settings refused before the screen opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(false);
        Activity activity = open();

        // Back from the settings screen without allowing it, nothing more is asked.
        Host.chooseFromContextMenu(activity, 0, R.string.audio_context_menu_ringtone);
        // A cancelled return from settings while still refused ends the flow: no storage
        // permission is requested.
        shadowOf(activity).receiveResult(answerSettingsDialog(), Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Allowed, then storage granted: the service sets the ringtone.
        Host.chooseFromContextMenu(activity, 0, R.string.audio_context_menu_ringtone);
        Intent settings = answerSettingsDialog();
        // The permission is allowed before the result is delivered, so the check made on return
        // sees it granted.
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", request.requestedPermissions[0]);
        // Nothing is started yet because the storage permission is still pending.
        assertNull(shadowOf(host.app).peekNextStartedService());
        shadowOf(host.app).grantPermissions(request.requestedPermissions);
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED, which lets the pending
        // ringtone request go ahead.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
        assertSetRingtoneStarted(RingtoneManager.TYPE_RINGTONE);

        // With both permissions held, the sound is set at once; never a live stream.
        Host.chooseFromContextMenu(activity, 0, R.string.audio_context_menu_notification_sound);
        assertSetRingtoneStarted(RingtoneManager.TYPE_NOTIFICATION);
        // Row 1 is the live stream, so it is refused with a toast and no service is started.
        Host.chooseFromContextMenu(activity, 1, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    private static int firstWholeRow(Activity activity)
    {
        // A short idle lets layout and scrolling finish before reading the first fully visible row
        // from the screen's layoutManager field.
        idle(100);
        return ((Audio169935) activity).layoutManager.findFirstCompletelyVisibleItemPosition();
    }

    @Test
    @Config(qualifiers = "land")
    public void afterRotationTheDialogTheStatusTextAndTheListPositionComeBack() throws Exception
    {
        serve();
        // ShadowMediaPlayer throws this IOException when that URL is set as the data source, so
        // playing row 1 fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8765/stream"), new IOException("unreachable"));
        Activity activity = open();
        tap(Host.row(activity, 1));
        assertEquals("Unable to play Live Radio", text(activity, R.id.track_title));
        // In landscape the list shows one whole row; the user scrolls to the second.
        ((ListView) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0)).scrollListBy(200);
        // With one whole row per screen in landscape, a 200-pixel scroll leaves row 1 first.
        assertEquals(1, firstWholeRow(activity));
        trackInfo(activity, 1);
        // The id is kept because the recreated activity does not reshow the dialog by itself here.
        int dialogId = shadowOf(activity).getLastShownDialogId();

        // recreate() goes through the configuration-change path with saved instance state, as a
        // rotation does.
        screen.recreate();
        host.settle();
        activity = screen.get();
        assertEquals("Unable to play Live Radio", text(activity, R.id.track_title));
        assertEquals(1, firstWholeRow(activity));

        // Android shows the managed dialog that was up again (Robolectric's activity doesn't).
        activity.showDialog(dialogId);
        // The shown dialog must have its fields filled again after recreation, including the
        // stream figures.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Live Radio" + NL + NL + "Latin Pop", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Stream is online" + NL));
    }
}
