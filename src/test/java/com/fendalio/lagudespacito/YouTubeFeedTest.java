package com.fendalio.lagudespacito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class YouTubeFeedTest
{
    /** The one feed screen of this example: its feed comes from the test's own server. */
    public static class FeedScreen extends YouTubeActivityBase
    {
        static String url;

        @Override
        protected void setContentLayout()
        {
            setContentView(R.layout.audio_main);
        }

        @Override
        protected String getFeedUrl()
        {
            return url;
        }

        @Override
        protected VideoAdapter createAdapter()
        {
            return new VideoAdapter(this);
        }

        @Override
        protected void onRefreshFinished()
        {
        }

        @Override
        protected void onRefreshStarting()
        {
        }
    }

    private HttpServer server;
    private volatile String feed;
    /** Each feed request waits for this, so that a test can look at a refresh in progress. */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    private final CountDownLatch requested = new CountDownLatch(1);
    private Application app;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requested.countDown();
            try
            {
                gate.await();
            }
            catch (InterruptedException e)
            {
                throw new IllegalStateException(e);
            }
            byte[] body = feed.getBytes(StandardCharsets.UTF_8);
            boolean found = exchange.getRequestURI().getPath().equals("/feed");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found)
            {
                try (OutputStream out = exchange.getResponseBody())
                {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        FeedScreen.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed";
        feed = feed("a", "b");
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    private static String feed(String... ids)
    {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\""
                + " xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\" xmlns:media=\"http://search.yahoo.com/mrss/\"><title>Channel</title>");
        for (String id : ids)
        {
            xml.append("<entry><yt:videoId>").append(id).append("</yt:videoId><title>Video ").append(id)
                    .append("</title><published>2017-06-01T12:00:00+00:00</published><media:group><media:title>M</media:title>")
                    .append("<media:thumbnail url=\"http://127.0.0.1:1/none.jpg\"/><media:description>About ").append(id)
                    .append("</media:description></media:group></entry>");
        }
        return xml.append("</feed>").toString();
    }

    /**
     * Runs the service the screen started on a worker thread, as the system would, and delivers
     * its broadcasts.
     */
    private void runStartedService() throws InterruptedException
    {
        startService().join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Thread startService()
    {
        final Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no refresh started", intent);
        final YouTubeService service = Robolectric.buildService(YouTubeService.class, intent).create().get();
        Thread worker = new Thread(() -> service.onHandleIntent(intent));
        worker.start();
        return worker;
    }

    private static MenuItem refreshItem(FeedScreen screen)
    {
        return shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
    }

    private static String row(FeedScreen screen, int position, int viewId)
    {
        VideoAdapter.ViewHolder holder = screen.adapter.onCreateViewHolder(new FrameLayout(screen), 0);
        screen.adapter.onBindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(viewId)).getText().toString();
    }

    @Test
    public void opensRefreshesWithSpinnerAndListsTheFeed() throws Exception
    {
        gate = new CountDownLatch(1);
        FeedScreen screen = Robolectric.buildActivity(FeedScreen.class).setup().get();
        Thread worker = startService();
        requested.await();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(refreshItem(screen).getActionView());
        assertEquals(0, screen.adapter.getItemCount());

        gate.countDown();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(refreshItem(screen).getActionView());
        assertEquals(2, screen.adapter.getItemCount());
        assertEquals("Video a", row(screen, 0, R.id.video_title));
        assertEquals("2017-06-01 12:00:00", row(screen, 0, R.id.video_date));
    }

    private static FeedScreen open()
    {
        return Robolectric.buildActivity(FeedScreen.class).setup().get();
    }

    private String lastUpdate()
    {
        try (Cursor c = app.getContentResolver().query(YouTubeContract.ChannelsTable.CONTENT_URI, new String[] { "last_update" },
                "link = ?", new String[] { FeedScreen.url }, null))
        {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void refreshesAgainOnlyAfterFiveMinutes() throws Exception
    {
        ActivityController<FeedScreen> first = Robolectric.buildActivity(FeedScreen.class).setup();
        runStartedService();
        first.pause().stop().destroy();

        FeedScreen again = open();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(2, again.adapter.getItemCount());

        ContentValues old = new ContentValues();
        old.put("last_update", DateUtils.format(new Date(System.currentTimeMillis() - 6 * 60 * 1000)));
        app.getContentResolver().update(YouTubeContract.ChannelsTable.CONTENT_URI, old, "link = ?", new String[] { FeedScreen.url });
        open();
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void refreshItemForcesARefreshThatDropsVideosGoneFromTheFeed() throws Exception
    {
        FeedScreen screen = open();
        runStartedService();

        feed = feed("b");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        runStartedService();

        assertEquals(1, screen.adapter.getItemCount());
        assertEquals("Video b", row(screen, 0, R.id.video_title));
    }

    @Test
    public void feedThatCannotBeFetchedStillEndsTheRefresh() throws Exception
    {
        FeedScreen.url += "-missing";
        FeedScreen screen = open();
        runStartedService();

        assertNull(refreshItem(screen).getActionView());
        assertEquals(0, screen.adapter.getItemCount());
        assertNotEquals("", lastUpdate());
    }

    @Test
    public void optionsMenuLeadsToTheAboutScreen()
    {
        FeedScreen screen = open();
        Menu menu = shadowOf(screen).getOptionsMenu();
        MenuItem about = null;
        for (int i = 0; i < menu.size(); i++)
        {
            if ("About".contentEquals(menu.getItem(i).getTitle()))
            {
                about = menu.getItem(i);
            }
        }

        assertTrue(screen.onOptionsItemSelected(about));
        assertEquals(AndromoAboutActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
