package com.fendalio.lagudespacito;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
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

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    private static final String PREFIX = "com.fendalio.lagudespacito.SetRingtoneService.";

    /** Test-only media store: keeps inserted rows in memory, the row id being the list index + 1. */
    public static class MediaProvider extends ContentProvider
    {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            rows.add(values);
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort)
        {
            return new MatrixCursor(new String[0]);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args)
        {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args)
        {
            return 0;
        }

        @Override
        public String getType(Uri uri)
        {
            return null;
        }

        ContentValues row(Uri uri)
        {
            return rows.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
        }
    }

    private Application app;
    private MediaProvider media;
    private final List<String> actions = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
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
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        for (int i = 0; i < 500 && actions.isEmpty(); i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, actions.size());
        return actions.get(0);
    }

    /** Checks the copy in the type's folder and that the type's default is its media-store row. */
    private void assertDefault(int type, String folder, String flag, String name, String title, byte[] data) throws IOException
    {
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertNotNull(uri);
        ContentValues row = media.row(uri);
        assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(title, row.getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals(Boolean.TRUE, row.getAsBoolean(flag));
    }

    @Test
    public void assetTrackBecomesDefaultOfEachType() throws Exception
    {
        byte[] data;
        try (InputStream in = app.getAssets().open("track1.mp3"))
        {
            data = in.readAllBytes();
        }
        Object[][] types = {
                {RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.Media.IS_RINGTONE},
                {RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.Media.IS_NOTIFICATION},
                {RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.Media.IS_ALARM}};
        for (Object[] t : types)
        {
            AudioItem item = new AudioItem("track1.mp3", "Track one", "", AudioItem.Type.ASSET);
            assertEquals(PREFIX + "RINGTONE_SET", setAs(item, "", (Integer) t[0]));
            assertDefault((Integer) t[0], (String) t[1], (String) t[2], "track1.mp3", "Track one", data);
        }
    }

    @Test
    public void serverFileBecomesDefault() throws Exception
    {
        byte[] data = "server audio bytes".getBytes("UTF-8");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/media/song.mp3", exchange ->
        {
            exchange.sendResponseHeaders(200, data.length);
            exchange.getResponseBody().write(data);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/media/song.mp3";
        AudioItem item = new AudioItem(url, "Song", "", AudioItem.Type.FILE);
        assertEquals(PREFIX + "RINGTONE_SET", setAs(item, "", RingtoneManager.TYPE_NOTIFICATION));
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.Media.IS_NOTIFICATION, "song.mp3", "Song", data);
    }

    @Test
    public void missingAssetOrDeadServerGivesError() throws Exception
    {
        // track1.mp3 exists at the top, so a folder that is not there must make it missing.
        AudioItem asset = new AudioItem("track1.mp3", "Track one", "", AudioItem.Type.ASSET);
        assertEquals(PREFIX + "ERROR", setAs(asset, "nofolder", RingtoneManager.TYPE_ALARM));
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")))
        {
            port = socket.getLocalPort();
        }
        AudioItem file = new AudioItem("http://127.0.0.1:" + port + "/song.mp3", "Song", "", AudioItem.Type.FILE);
        assertEquals(PREFIX + "ERROR", setAs(file, "", RingtoneManager.TYPE_ALARM));
        assertEquals(0, media.rows.size());
    }
}
