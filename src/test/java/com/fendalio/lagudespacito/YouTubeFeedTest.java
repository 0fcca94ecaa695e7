/*
 * Drives YouTubeActivity end to end under Robolectric against a local HttpServer that serves the
 * channel feed. Each test sets the feed text (null gives a 404), opens the screen through Host,
 * then lets the refresh run by settling until the channel row's last_update is no longer empty.
 * The assertions read the refresh item's action view, the adapter's rows and the number of
 * YouTubeService starts. The gate latch lets a test hold back the server's answer, so it can look
 * at a refresh that is still running.
 */
package com.fendalio.lagudespacito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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
    private final Host host = new Host();
    private HttpServer server;
    /** The feed the server hands out at /feed.xml; null answers 404. */
    private volatile String feed;
    /** Each feed request waits for this, so that a test can look at a refresh in progress. */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    /**
     * Reaches zero on the first feed request the server receives, so a test can wait until the app
     * has really asked for the feed.
     */
    private final CountDownLatch requested = new CountDownLatch(1);

    /** The feed server, on the port that YouTubeActivity_feed_url names. */
    @Before
    public void setUp() throws Exception
    {
        // Backlog 0 lets the system choose its default; if the fixed port is still held, create
        // throws a BindException and no test runs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/feed.xml", exchange -> {
            requested.countDown();
            try
            {
                // The gate field is read when each request arrives, so a closed latch that a test
                // sets before opening the screen holds this answer back until the test counts it
                // down.
                gate.await();
            }
            catch (InterruptedException e)
            {
                throw new IllegalStateException(e);
            }
            // Read once, so the status and the body agree even if a test swaps the feed in the
            // meantime.
            String body = feed;
            // A length of -1 tells HttpServer to send no body, which is what the 404 branch relies
            // on.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length() : -1);
            if (body != null)
            {
                try (OutputStream out = exchange.getResponseBody())
                {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Ends the exchange on both paths; the 404 branch never opens the body stream, so this
            // close is what finishes it.
            exchange.close();
        });
        server.start();
        // Every test starts with two videos, a and b, unless it replaces the feed.
        feed = feed("a", "b");
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    /**
     * Builds an Atom feed with one entry per id, in the given order. For example, id b gives title
     * "Video b" and description "About b", and every entry shares the same publish time.
     */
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

    private ActivityController<YouTubeActivity> openController()
    {
        @SuppressWarnings("unchecked")
        ActivityController<YouTubeActivity> controller = (ActivityController<YouTubeActivity>) host.open(YouTubeActivity.class);
        return controller;
    }

    private YouTubeActivity open()
    {
        return openController().get();
    }

    private String lastUpdate()
    {
        // Reads last_update from the channel row whose link is the feed URL; moveToFirst is not
        // checked, so that row must already exist.
        try (Cursor c = host.app.getContentResolver().query(YouTubeContract.ChannelsTable.CONTENT_URI, new String[] { "last_update" },
                "link = ?", new String[] { host.app.getString(R.string.YouTubeActivity_feed_url) }, null))
        {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /** Lets the refresh run to its end, when the screen stamps the channel's last update. */
    private void refreshed()
    {
        // Settles at least once, then stops after 10000 ms, so a refresh that never stamps the row
        // ends in a failed assertion instead of a hang; it relies on last_update being empty until
        // a refresh finishes.
        long deadline = System.currentTimeMillis() + 10000;
        do
        {
            host.settle();
        }
        while ("".equals(lastUpdate()) && System.currentTimeMillis() < deadline);
    }

    private long refreshes()
    {
        // Counts the started intents whose component is YouTubeService, one for each refresh the
        // screen set off.
        return host.started.stream().filter(intent -> YouTubeService.class.getName().equals(intent.getComponent().getClassName())).count();
    }

    private static MenuItem refreshItem(YouTubeActivity screen)
    {
        return shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
    }

    private static String row(YouTubeActivity screen, int position, int viewId)
    {
        // A throwaway FrameLayout acts as the parent; binding the position then fills the holder,
        // so its TextView shows what that list row would show.
        VideoAdapter.ViewHolder holder = screen.adapter.onCreateViewHolder(new FrameLayout(screen), 0);
        screen.adapter.onBindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(viewId)).getText().toString();
    }

    @Test
    public void opensFromTheMenuRefreshesWithSpinnerAndListsTheFeed() throws Exception
    {
        // A gate with count 1 stalls the server, so the screen is caught mid-refresh: the spinner
        // is showing and the list is still empty.
        gate = new CountDownLatch(1);
        YouTubeActivity screen = open();
        // Waits until the feed request has reached the server before checking the in-progress
        // state.
        requested.await();
        host.settle();
        assertNotNull(refreshItem(screen).getActionView());
        assertEquals(0, screen.adapter.getItemCount());

        // Releases the held answer, letting the refresh complete.
        gate.countDown();
        refreshed();

        assertNull(refreshItem(screen).getActionView());
        assertEquals(2, screen.adapter.getItemCount());
        assertEquals("Video a", row(screen, 0, R.id.video_title));
        assertEquals("2017-06-01 12:00:00", row(screen, 0, R.id.video_date));
    }

    @Test
    public void refreshesAgainOnlyAfterFiveMinutes() throws Exception
    {
        ActivityController<YouTubeActivity> first = openController();
        refreshed();
        // Destroying the first screen resets its loaders, so the second screen has to get its two
        // rows from the stored data.
        first.pause().stop().destroy();

        YouTubeActivity again = open();
        // Still one start: the reopen comes within five minutes of the stamp, so no new refresh is
        // made.
        assertEquals(1, refreshes());
        assertEquals(2, again.adapter.getItemCount());

        ContentValues old = new ContentValues();
        // Backdates every channel row (the update has no selection) by 6 × 60 × 1000 = 360000 ms,
        // past the 300000 ms five-minute window, so the next open refreshes.
        old.put("last_update", DateUtils.format(new Date(System.currentTimeMillis() - 6 * 60 * 1000)));
        host.app.getContentResolver().update(YouTubeContract.ChannelsTable.CONTENT_URI, old, null, null);
        open();
        assertEquals(2, refreshes());
    }

    @Test
    public void refreshItemForcesARefreshThatDropsVideosGoneFromTheFeed() throws Exception
    {
        YouTubeActivity screen = open();
        refreshed();

        // The new feed lacks a; the menu refresh runs even though the last refresh was moments
        // ago.
        feed = feed("b");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        refreshed();

        assertEquals(1, screen.adapter.getItemCount());
        assertEquals("Video b", row(screen, 0, R.id.video_title));
    }

    @Test
    public void feedThatCannotBeFetchedStillEndsTheRefresh() throws Exception
    {
        // A null feed makes the server answer 404.
        feed = null;
        YouTubeActivity screen = open();
        refreshed();

        assertNull(refreshItem(screen).getActionView());
        assertEquals(0, screen.adapter.getItemCount());
        // The row is stamped even though the fetch failed, and that stamp is what lets refreshed()
        // return.
        assertNotEquals("", lastUpdate());
    }
}
