/*
 * Runs SetRingtoneService under Robolectric for asset and downloaded tracks and checks the outcome
 * three ways: the action it broadcasts back, the bytes the chosen type's default sound now opens
 * to, and the media store rows named after the file. setUp registers a receiver that records every
 * RINGTONE_SET or ERROR action into actions, and setAs clears that list, starts the service and
 * waits for exactly one. Local HTTP servers and sockets on free ports supply the downloads, and
 * tearDown stops any HttpServer a test started.
 */
package com.fendalio.lagudespacito;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    /**
     * Prefix shared by the service's extra names and the actions it broadcasts.
     */
    private static final String PREFIX = "com.fendalio.lagudespacito.SetRingtoneService.";

    private Application app;
    private final List<String> actions = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // With the category in the filter, broadcasts that carry CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                actions.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        if (server != null)
        {
            server.stop(0);
        }
    }

    /** Starts the service with the extras a screen puts, and returns the action it broadcasts. */
    private String setAs(AudioItem item, String folder, int type) throws InterruptedException
    {
        actions.clear();
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // startCommand passes flags 0 and start id 1, as for a first start.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // The service answers asynchronously, so this polls up to 500 times 10 ms, 5 seconds in
        // all, idling the main looper each time so queued broadcasts reach the receiver.
        for (int i = 0; i < 500 && actions.isEmpty(); i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Polling stops at the first broadcast, so this fails on a timeout or when two actions
        // arrived together.
        assertEquals(1, actions.size());
        return actions.get(0);
    }

    /** The bytes that the type's default sound opens to. */
    private byte[] defaultSound(int type) throws IOException
    {
        // The system setting for the type names the media entry the service chose; opening it
        // yields that entry's bytes.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertNotNull(uri);
        try (InputStream in = app.getContentResolver().openInputStream(uri))
        {
            return in.readAllBytes();
        }
    }

    /** The media store's rows of this name. */
    private int rows(String name)
    {
        // Counts external audio rows whose DISPLAY_NAME equals name exactly.
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[] {name}, null))
        {
            return c.getCount();
        }
    }

    @Test
    public void assetTrackBecomesDefaultOfEachTypeReplacingAnEarlierCopy() throws Exception
    {
        byte[] data;
        try (InputStream in = app.getAssets().open("track1.mp3"))
        {
            data = in.readAllBytes();
        }
        AudioItem item = new AudioItem("track1.mp3", "Track one", "", AudioItem.Type.ASSET);
        // Each of the three types becomes the default in turn, and each must open to the asset's
        // exact bytes.
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM})
        {
            assertEquals(PREFIX + "RINGTONE_SET", setAs(item, "", type));
            assertArrayEquals(data, defaultSound(type));
        }
        // One row per type: the three calls left three rows named track1.mp3.
        assertEquals(3, rows("track1.mp3"));
        assertEquals(PREFIX + "RINGTONE_SET", setAs(item, "", RingtoneManager.TYPE_ALARM));
        // Setting the alarm again leaves the count at 3, so the earlier alarm copy was replaced
        // rather than joined by a fourth, and the new default still opens to the same bytes.
        assertEquals(3, rows("track1.mp3"));
        assertArrayEquals(data, defaultSound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void serverFileBecomesDefault() throws Exception
    {
        byte[] data = "server audio bytes".getBytes("UTF-8");
        // Port 0 lets the system pick a free port, read back through getAddress when the URL is
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/media/song.mp3", exchange ->
        {
            // The declared length equals the body, so the download ends cleanly with exactly these
            // bytes.
            exchange.sendResponseHeaders(200, data.length);
            exchange.getResponseBody().write(data);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/media/song.mp3";
        AudioItem item = new AudioItem(url, "Song", "", AudioItem.Type.FILE);
        assertEquals(PREFIX + "RINGTONE_SET", setAs(item, "", RingtoneManager.TYPE_NOTIFICATION));
        assertArrayEquals(data, defaultSound(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void missingAssetDeadServerOrCutDownloadGivesErrorAndLeavesNoRow() throws Exception
    {
        // track1.mp3 exists at the top, so a folder that is not there must make it missing.
        AudioItem asset = new AudioItem("track1.mp3", "Track one", "", AudioItem.Type.ASSET);
        assertEquals(PREFIX + "ERROR", setAs(asset, "nofolder", RingtoneManager.TYPE_ALARM));
        assertEquals(0, rows("track1.mp3"));
        int port;
        // The socket only reserves a free port; it closes when this block ends, so nothing listens
        // there when the service connects.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
        {
            port = socket.getLocalPort();
        }
        AudioItem file = new AudioItem("http://127.0.0.1:" + port + "/song.mp3", "Song", "", AudioItem.Type.FILE);
        assertEquals(PREFIX + "ERROR", setAs(file, "", RingtoneManager.TYPE_ALARM));
        // A download cut off midway fails after the row was added: the row goes again.
        try (ServerSocket cut = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
        {
            new Thread(() ->
            {
                try (Socket socket = cut.accept())
                {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Reads and discards the request line and headers up to the blank line that
                    // ends them.
                    while (!request.readLine().isEmpty())
                    {
                    }
                    // Sends a chunked response with one five-byte chunk and no closing zero-length
                    // chunk; leaving the block closes the socket, so the body ends early.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nbytes\r\n".getBytes("US-ASCII"));
                }
                catch (IOException e)
                {
                    throw new IllegalStateException(e);
                }
            }).start();
            // The same item is reused with only its URL pointed at the cutting server.
            file.url = "http://127.0.0.1:" + cut.getLocalPort() + "/song.mp3";
            assertEquals(PREFIX + "ERROR", setAs(file, "", RingtoneManager.TYPE_ALARM));
        }
        // Neither the dead server nor the cut download left a row named song.mp3.
        assertEquals(0, rows("song.mp3"));
    }
}
