/*
 * Drives the launcher player screen through Robolectric as a user would. Each test launches it
 * through host, taps rows and buttons, picks options or context-menu items, then reads the
 * resulting views, toasts, dialogs and intents. Every tap and menu choice is followed by
 * host.settle(), so the assertions see the state after the work it set off. host.started records
 * started intents, and the tests check their actions for the manager's LOAD and EXPAND. Some tests
 * destroy the screen and launch it again to show that the playlist and the shuffle and repeat
 * modes outlast it, and rotate() does by hand the dialog handling that Robolectric leaves out.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The launcher screen's jobs, run as a user does: from the launcher, by taps and menu choices.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio169611Test
{
    /**
     * JUnit makes a new instance for each test, so each test gets its own host and its own record
     * of started intents.
     */
    private final Host host = new Host();

    private static String text(Activity screen, int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity screen, int id)
    {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void tap(Activity screen, int id)
    {
        tap(screen.findViewById(id));
    }

    /**
     * performClick runs the listener synchronously; settle then lets whatever it posted or started
     * finish before the caller asserts.
     */
    private void tap(View view)
    {
        view.performClick();
        host.settle();
    }

    private void choose(Activity screen, int itemId)
    {
        // The item comes from the menu the screen built and goes straight to
        // onOptionsItemSelected, as an action-bar tap would send it.
        screen.onOptionsItemSelected(Host.optionsMenu(screen).findItem(itemId));
        host.settle();
    }

    private static List<String> actions(List<Intent> intents)
    {
        return intents.stream().map(Intent::getAction).collect(Collectors.toList());
    }

    private static List<String> rows(Activity screen)
    {
        List<String> titles = new ArrayList<>();
        // The adapter's count bounds the loop, so every row it reports is read through Host.row.
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++)
        {
            titles.add(((TextView) Host.row(screen, i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Full action strings of the manager's intents, compared against the actions recorded in
     * host.started.
     */
    private static final String LOAD = "com.fendalio.lagudespacito.Audio169611.PlaylistManager.action.LOAD";
    private static final String EXPAND = "com.fendalio.lagudespacito.Audio169611.PlaylistManager.action.EXPAND";

    @Test
    public void opensWithTitleAndTrackListThenLoadsTheSavedList()
    {
        ActivityController<? extends Activity> first = host.launch();
        Activity screen = first.get();
        assertEquals("Lagu Despacito", screen.getTitle().toString());
        // All three rows must be present on the first launch, and that launch must have asked the
        // manager to expand the list.
        assertEquals(List.of("First Tone", "Second Tone", "Server Track Three"), rows(screen));
        assertTrue(actions(host.started).contains(EXPAND));
        // A null action view on the refresh item means its spinner has stopped once the launch
        // work has settled.
        assertNull(Host.optionsMenu(screen).findItem(R.id.refresh).getActionView());
        // The first screen is destroyed and settled before relaunching, so whatever it saved is in
        // place for the second launch.
        first.pause().stop().destroy();
        host.settle();

        // Clearing the record keeps the first launch's intents out of the checks on the second.
        host.started.clear();
        Activity later = host.launch().get();
        assertEquals(List.of("First Tone", "Second Tone", "Server Track Three"), rows(later));
        assertTrue(actions(host.started).contains(LOAD));
        // With a saved list, the second launch must load it without expanding again, and still
        // show the same three rows.
        assertFalse(actions(host.started).contains(EXPAND));
    }

    @Test
    public void playsPausesStopsStepsAndSeeks()
    {
        Activity screen = host.launch().get();
        tap(Host.row(screen, 0));
        assertEquals("First Tone", text(screen, R.id.track_title));
        // The first track's length shows as "0:02": minutes, then two-digit seconds.
        assertEquals("0:02", text(screen, R.id.time_total));
        assertTrue(shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Idling the main looper for 1.1 s lets the posted progress updates run; the bar counts
        // milliseconds, so it reads at least 1000 and the clock "0:01".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals("0:01", text(screen, R.id.time_current));

        tap(screen, R.id.pause);
        assertTrue(shown(screen, R.id.play));
        List<Boolean> flashes = new ArrayList<>();
        // Four samples 500 ms apart while paused must catch the current time both shown and
        // hidden, so the display blinks rather than staying put.
        for (int i = 0; i < 4; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            flashes.add(shown(screen, R.id.time_current));
        }
        assertTrue(flashes.contains(true) && flashes.contains(false));

        tap(screen, R.id.play);
        assertTrue(shown(screen, R.id.pause));
        assertTrue(shown(screen, R.id.time_current));

        // Two nexts from the first row reach the third and prev steps back one, so with shuffle
        // off, stepping follows list order.
        tap(screen, R.id.next);
        assertEquals("Second Tone", text(screen, R.id.track_title));
        tap(screen, R.id.next);
        assertEquals("Server Track Three", text(screen, R.id.track_title));
        tap(screen, R.id.prev);
        assertEquals("Second Tone", text(screen, R.id.track_title));

        // Passing fromUser as true takes the drag path; 1500 ms shows as "0:01" because the
        // partial second is dropped.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.settle();
        assertEquals("0:01", text(screen, R.id.time_current));
        assertEquals(1500, seekBar.getProgress());

        // Unlike pause, stop clears the title and puts both the clock and the bar back to zero.
        choose(screen, R.id.stop);
        assertTrue(shown(screen, R.id.play));
        assertEquals("", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(0, seekBar.getProgress());
    }

    private static boolean checked(Activity screen, int itemId)
    {
        return Host.optionsMenu(screen).findItem(itemId).isChecked();
    }

    @Test
    public void shuffleAndRepeatCycleWithToastsAndAreRemembered()
    {
        ActivityController<? extends Activity> controller = host.launch();
        Activity screen = controller.get();
        // A first launch starts with both modes off.
        assertTrue(checked(screen, R.id.shuffle_mode_off));
        assertTrue(checked(screen, R.id.repeat_mode_off));

        // Each indicator tap cycles its mode, shows a toast naming the new mode and checks the
        // matching menu item.
        tap(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertTrue(checked(screen, R.id.shuffle_mode_on));
        // Repeat cycles from off to single to all, and the tap after the relaunch below brings it
        // back to off.
        tap(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // getCreatedFromResId tells which drawable resource the indicator now shows; repeating one
        // track has its own icon.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertTrue(checked(screen, R.id.repeat_mode_single));
        tap(screen, R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertTrue(checked(screen, R.id.repeat_mode_all));

        // A destroyed screen launched again must bring back shuffle on and repeat all from what it
        // saved.
        controller.pause().stop().destroy();
        Activity later = host.launch().get();
        assertTrue(checked(later, R.id.shuffle_mode_on));
        assertTrue(checked(later, R.id.repeat_mode_all));
        tap(later, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        tap(later, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertTrue(checked(later, R.id.shuffle_mode_off));
        assertTrue(checked(later, R.id.repeat_mode_off));
    }

    private String shared()
    {
        // Takes the next started activity off the application's queue, so each call uses up
        // exactly one share intent, in order.
        Intent share = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void sharesRefreshesAndGoesToTheCurrentTrack()
    {
        Activity screen = host.launch().get();
        choose(screen, R.id.goto_current_track);
        // With nothing played yet, going to the current track only shows a toast.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        // Sharing from a row's context menu works without playing it, while the menu share needs a
        // current track, hence the tap on row 0 before it.
        assertTrue(Host.chooseFromContextMenu(screen, 1, R.string.audio_context_menu_share));
        assertEquals("Listening to Second Tone", shared());
        tap(Host.row(screen, 0));
        choose(screen, R.id.share);
        assertEquals("Listening to First Tone", shared());

        host.started.clear();
        choose(screen, R.id.refresh);
        // Refresh must send exactly one intent, an expand, and leave the same rows and a stopped
        // spinner.
        assertEquals(List.of(EXPAND), actions(host.started));
        assertEquals(List.of("First Tone", "Second Tone", "Server Track Three"), rows(screen));
        assertNull(Host.optionsMenu(screen).findItem(R.id.refresh).getActionView());
    }

    private Dialog trackInfo(Activity screen, int position)
    {
        // The context-menu choice opens the dialog; settle lets any lookup behind it finish before
        // the dialog is read.
        Host.chooseFromContextMenu(screen, position, R.string.audio_context_menu_track_info);
        host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String field(Dialog dialog, int id)
    {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden section reads as null, so tests can tell an absent tag from an empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoShowsTheAssetsAndTheServerFilesTags() throws Exception
    {
        Activity screen = host.launch().get();
        Dialog dialog = trackInfo(screen, 0);
        assertEquals("First Tone", field(dialog, R.id.title_text));
        assertEquals("Bundled Tones", field(dialog, R.id.artist_text));
        assertEquals("Placeholder Tones", field(dialog, R.id.album_text));
        assertEquals("2017", field(dialog, R.id.year_text));
        // The shoutcast_text section must stay hidden for this bundled track.
        assertNull(field(dialog, R.id.shoutcast_text));

        // A screen of its own: Robolectric's showDialog doesn't prepare a dialog again once made.
        HttpServer server = Host.mediaServer();
        // The server is stopped in finally, so a failed assertion leaves no listener behind for
        // the next test.
        try
        {
            dialog = trackInfo(host.launch().get(), 2);
            assertEquals("Server Track Three", field(dialog, R.id.title_text));
            assertEquals("Server Tones", field(dialog, R.id.artist_text));
            assertEquals("Stand-in Server", field(dialog, R.id.album_text));
            assertEquals("2018", field(dialog, R.id.year_text));
        }
        finally
        {
            server.stop(0);
        }
    }

    private int ringtoneType()
    {
        // Started services queue up like activities; this takes the next one and checks that it
        // targets SetRingtoneService.
        Intent intent = shadowOf(host.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        // The -1 default means a missing extra can't match any expected RingtoneManager type.
        return intent.getIntExtra("com.fendalio.lagudespacito.SetRingtoneService.RINGTONE_TYPE", -1);
    }

    @Test
    public void leavingBeforeThePlayerConnectsReleasesItAndComingBackBindsAgain()
    {
        // The whole leave-at-once-and-return scenario runs inside host for this screen class; the
        // test only compares the two values it returns.
        assertArrayEquals(new int[] {0, 2}, host.leaveAtOnceAndComeBack(Audio169611.class));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundAfterThePermissionSteps()
    {
        // Storage must read as mounted and the write-settings op as errored, so choosing a
        // ringtone has to pass through both permission steps.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Activity screen = host.launch().get();

        Host.chooseFromContextMenu(screen, 0, R.string.audio_context_menu_ringtone);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the explanation dialog must send the user to the system's
        // manage-write-settings page and wait for a result.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The op is allowed before the result arrives, as if the user switched it on there, and
        // the screen checks it again on return.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Still no service: the storage permission is missing, so the screen requests it with code
        // 1 instead.
        assertNull(shadowOf(host.app).getNextStartedService());
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting the permission and then delivering the result by hand is what finally starts
        // the ringtone service.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(RingtoneManager.TYPE_RINGTONE, ringtoneType());

        // With both permissions held, the notification and alarm choices start the service at
        // once, each with its own type.
        Host.chooseFromContextMenu(screen, 1, R.string.audio_context_menu_notification_sound);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, ringtoneType());
        Host.chooseFromContextMenu(screen, 2, R.string.audio_context_menu_alarm_sound);
        assertEquals(RingtoneManager.TYPE_ALARM, ringtoneType());
    }

    /**
     * Turns the device. Robolectric keeps dialogs out of the managed ones, so this does the
     * platform's part: the old screen's dialog goes and the new screen shows it again.
     */
    private Activity rotate(ActivityController<? extends Activity> controller)
    {
        Dialog shown = ShadowDialog.getLatestDialog();
        // The dialog id must be read from the old activity before recreate replaces it; if no
        // dialog is showing, nothing is brought back.
        Integer dialogId = shown != null && shown.isShowing() ? shadowOf(controller.get()).getLastShownDialogId() : null;
        controller.recreate();
        if (dialogId != null)
        {
            shown.dismiss();
            // Calling showDialog(int) on the new activity through ReflectionHelpers makes it
            // create and show that dialog as a managed one.
            ReflectionHelpers.callInstanceMethod(Activity.class, controller.get(), "showDialog", ReflectionHelpers.ClassParameter.from(int.class, dialogId));
        }
        host.settle();
        return controller.get();
    }

    private static ListView list(Activity screen)
    {
        // The list is reached as the recycler's first child.
        return (ListView) ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    /**
     * The small qualifiers keep the screen short, so selecting the third row can move the first
     * visible position above zero.
     */
    @Test
    @Config(qualifiers = "w320dp-h330dp")
    public void rotationBringsBackTheDialogTheStatusAndTheListPosition()
    {
        ActivityController<? extends Activity> controller = host.launch();
        list(controller.get()).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Registering an IOException for the third track's URL makes loading it fail, so the title
        // then shows an error that names the track.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8765/audio/track3.mp3"), new IOException("no server"));
        tap(Host.row(controller.get(), 2));
        String error = text(controller.get(), R.id.track_title);
        assertTrue(error.contains("Server Track Three"));
        // A dialog is left open so the rotation has one to bring back.
        trackInfo(controller.get(), 0);

        Activity screen = rotate(controller);
        // The error status, the dialog's content and the scrolled list position must all survive
        // the recreate.
        assertEquals(error, text(screen, R.id.track_title));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("First Tone", field(dialog, R.id.title_text));
        assertEquals("Bundled Tones", field(dialog, R.id.artist_text));
        assertTrue(list(screen).getFirstVisiblePosition() > 0);
    }

    @Test
    public void rotationDuringAnAssetLookupShowsItsTagsWhileTheListStillLoads()
    {
        ActivityController<? extends Activity> controller = host.launch();
        // The info is asked for and the screen turned before any settling, so the lookup is still
        // pending when the activity changes.
        Host.chooseFromContextMenu(controller.get(), 1, R.string.audio_context_menu_track_info);
        rotate(controller);
        assertEquals("Second Tone", field(ShadowDialog.getLatestDialog(), R.id.title_text));
        assertEquals("Bundled Tones", field(ShadowDialog.getLatestDialog(), R.id.artist_text));
    }
}
