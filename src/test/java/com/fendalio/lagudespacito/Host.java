package com.fendalio.lagudespacito;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the Android system's part for the app's screens under Robolectric: one instance of each
 * service, bound when a screen binds it and handed every intent started for it, and a media player
 * that knows every track (two seconds long).
 */
final class Host
{
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, built lazily by service(); bindings and started intents
     * reach the same object, so state set through one is seen through the other.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /** Every intent a service was started with, in order. */
    final List<Intent> started = new ArrayList<>();
    /**
     * Pre-incremented, so delivered intents get start ids 1, 2, 3 and so on.
     */
    private int startId;

    Host()
    {
        // Every data source gets a 2000 ms duration and no preparation delay, so any URL is
        // playable and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        bindable(AudioService.class, "com.fendalio.lagudespacito.audio.action.START");
        bindable(AudioCacheService.class, "com.fendalio.lagudespacito.AudioCache.action.START");
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type)
    {
        // computeIfAbsent builds and creates each service only on first request; the cast holds
        // because each key is its value's class.
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get());
    }

    private void bindable(Class<? extends Service> type, String action)
    {
        Intent intent = new Intent(action, null, app, type);
        // Registers the binder for this intent's component, so a later bindService with a matching
        // intent connects to the shared instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service(type).onBind(intent));
    }

    /**
     * Starts the app from its launcher, as a user taps its icon.
     */
    ActivityController<? extends Activity> launch()
    {
        // The component of the launch intent names the launcher activity, which start loads by
        // class name.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(launch);
    }

    /**
     * Starts the activity an intent names and lets it settle.
     */
    @SuppressWarnings("unchecked")
    ActivityController<? extends Activity> start(Intent intent)
    {
        try
        {
            // Requires an explicit component; a class that cannot be found fails the test as an
            // AssertionError.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup drives the activity through create, start, postCreate, resume and visible
            // before settle runs the work it posted.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            settle();
            return controller;
        }
        catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts a screen and leaves it before its player connects, as a user who goes back at once,
     * then starts it again: how many connections stay bound after the stop, and after the start.
     */
    int[] leaveAtOnceAndComeBack(Class<? extends Activity> screen)
    {
        // Without an idle between start and stop, the bind requested at start has not connected
        // when the activity stops. The first count shows what stop left bound, and the second,
        // taken after settle, what the restart left bound.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).create().start();
        controller.stop();
        int afterStop = shadowOf(app).getBoundServiceConnections().size();
        controller.start();
        settle();
        return new int[] {afterStop, shadowOf(app).getBoundServiceConnections().size()};
    }

    /**
     * Opens a screen as a user does: the launcher, then the options-menu item of the screen.
     */
    ActivityController<? extends Activity> open(Class<? extends Activity> screen)
    {
        ActivityController<? extends Activity> launcher = launch();
        // The launcher is itself the wanted screen, so no menu is needed.
        if (launcher.get().getClass() == screen)
        {
            return launcher;
        }
        for (MenuItem item : items(optionsMenu(launcher.get())))
        {
            // Matches the item whose intent names the screen's class; selecting it records a
            // started activity, which the shadow application then returns below.
            if (item.getIntent() != null && screen.getName().equals(item.getIntent().getComponent().getClassName()))
            {
                launcher.get().onOptionsItemSelected(item);
            }
        }
        return start(shadowOf(app).getNextStartedActivity());
    }

    /**
     * The options menu as the action bar shows it, prepared for showing.
     */
    static Menu optionsMenu(Activity activity)
    {
        // An internal MenuBuilder gives a real Menu for the activity to inflate into, as the
        // action bar would.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    static Iterable<MenuItem> items(Menu menu)
    {
        List<MenuItem> items = new ArrayList<>();
        // Copies the items in menu order, including any the activity hid in onPrepareOptionsMenu.
        for (int i = 0; i < menu.size(); i++)
        {
            items.add(menu.getItem(i));
        }
        return items;
    }

    /**
     * The row view the screen's list shows for a position.
     */
    static View row(Activity activity, int position)
    {
        // Expects the recycler view to hold a ListView as its first child; the adapter builds a
        // fresh row view instead of reading the one on screen.
        ListView list = (ListView) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Long-presses a row and chooses the context-menu entry with the given title.
     */
    static boolean chooseFromContextMenu(Activity activity, int position, int titleRes)
    {
        ContextMenu menu = new ContextMenuBuilder(activity);
        // The row fills the menu through its context-menu handling, as a long press would.
        row(activity, position).createContextMenu(menu);
        for (MenuItem item : items(menu))
        {
            // Compares against the resolved string resource and selects the first match; if
            // nothing matches, the test fails below.
            if (item.getTitle().toString().equals(activity.getString(titleRes)))
            {
                return activity.onContextItemSelected(item);
            }
        }
        throw new AssertionError("no context-menu entry " + activity.getString(titleRes));
    }

    /**
     * The media-server stand-in: stubs/media served on the port the track lists name.
     */
    static HttpServer mediaServer() throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange ->
        {
            // The request path is resolved under stubs/media, relative to the working directory:
            // /audio/track3.mp3 maps to stubs/media/audio/track3.mp3.
            Path file = Paths.get("stubs/media", exchange.getRequestURI().getPath());
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", file.toString().endsWith(".html") ? "text/html" : "audio/mpeg");
            // A missing or empty file is answered with 404, and length -1 means no body; otherwise
            // 200 with the exact length. Files ending in .html are sent as text/html and
            // everything else as audio/mpeg.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * Runs the started services and the main looper until nothing has happened for a while.
     */
    void settle()
    {
        // Stops after 300 ms without activity, or after 10 s overall, so that background work that
        // keeps posting cannot hang the test.
        long deadline = System.currentTimeMillis() + 10000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 300 && System.currentTimeMillis() < deadline)
        {
            // Queued service starts are delivered before looper tasks, and each delivery restarts
            // the quiet period.
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null)
            {
                started.add(next);
                try
                {
                    service((Class<? extends Service>) Class.forName(next.getComponent().getClassName())).onStartCommand(next, 0, ++startId);
                }
                catch (ClassNotFoundException e)
                {
                    throw new AssertionError(e);
                }
                quietSince = System.currentTimeMillis();
            }
            else if (!shadowOf(Looper.getMainLooper()).isIdle())
            {
                shadowOf(Looper.getMainLooper()).idle();
                quietSince = System.currentTimeMillis();
            }
            else
            {
                try
                {
                    // Nothing is pending, so the loop sleeps briefly to give other threads time to
                    // post work before the quiet period is checked again.
                    Thread.sleep(10);
                }
                catch (InterruptedException e)
                {
                    throw new AssertionError(e);
                }
            }
        }
    }
}
