/*
 * Drives HtmlFetchTask, FileInfoTask and AssetInfoTask against a local HTTP server and temporary
 * files, checking what each delivers to the two listener shapes it accepts: a single-purpose
 * listener, and a BaseLoadListener that separates results, network loss and I/O errors. Every
 * callback appends to events, so each test asserts the exact sequence of calls. run executes a
 * task, waits for its background work, then idles the main looper so result callbacks run before
 * the assertions. Helpers build ID3v2 and ID3v1 tags byte by byte, so the expected tag text is
 * known exactly.
 */
package com.fendalio.lagudespacito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest
{
    private HttpServer server;
    private String base;
    /**
     * Set by tests on the JUnit thread and read by the server's handler threads, hence volatile.
     */
    private volatile String statusPage;
    private volatile byte[] mp3;
    /**
     * requested signals that /slow.mp3 has been asked for; release lets that handler answer, or
     * after 5 seconds it answers anyway.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<Object> events = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Item given to each BaseLoadListener; the addresses fetched are passed to execute instead.
     */
    private final AudioItem stream = new AudioItem("", "Radio", "", AudioItem.Type.STREAM);

    @Before
    public void startServer() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The status page is served only at /7.html, so a stream address of base + stream finds it
        // and one under /missing/ does not.
        server.createContext("/7.html", exchange -> send(exchange, statusPage.getBytes(StandardCharsets.UTF_8)));
        server.createContext("/a.mp3", exchange -> send(exchange, mp3));
        server.createContext("/slow.mp3", exchange ->
        {
            requested.countDown();
            try
            {
                release.await(5, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            send(exchange, mp3);
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    @Test
    public void statusPageGivesStreamFiguresToEachListenerShape() throws Exception
    {
        // Comma-separated figures in the order the assertions read them: current, online, peak,
        // maximum and unique listeners and bitrate, then the genre, which keeps its own comma
        // because it takes all the rest.
        statusPage = "<html><body>12,1,30,100,9,128,Latin, Pop</body></html>";
        String url = base + "stream";

        run(new HtmlFetchTask(trackLoadListener()), url);
        ShoutcastInfo info = (ShoutcastInfo) events.get(0);
        assertEquals(1, events.size());
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(30, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Latin, Pop", info.getGenre());

        events.clear();
        // The same page through a BaseLoadListener arrives via onLoad.
        run(new HtmlFetchTask(loadListener(ShoutcastInfo.class)), url);
        assertEquals(128, ((ShoutcastInfo) events.get(0)).bitrate);
    }

    @Test
    public void statusPageErrorsTakeEachShapesErrorPath() throws Exception
    {
        // No status page on the server: the stream's address is kept with -1, then empty info.
        run(new HtmlFetchTask(trackLoadListener()), base + "missing/stream");
        // Both callbacks fire: onLookupFailed records the URL and status, then onTrackInfoLoaded
        // records the empty info.
        assertEquals(List.of(base + "missing/stream", -1, ShoutcastInfo.empty()), events);

        // A page that holds no status line: -3, then empty info.
        statusPage = "<html><body>Server is down</body></html>";
        events.clear();
        run(new HtmlFetchTask(trackLoadListener()), base + "stream");
        assertEquals(List.of(base + "stream", -3, ShoutcastInfo.empty()), events);
        // A non-number among the figures yields the shared empty instance itself, not an equal
        // copy.
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("1,1,x,4,5,6,Pop"));

        events.clear();
        run(new HtmlFetchTask(loadListener(ShoutcastInfo.class)), base + "stream");
        // For this shape an unusable page counts as an I/O error, not a load.
        assertTrue(events.get(0) instanceof IOException);

        // Without a connection the page isn't asked for at all.
        statusPage = "<html><body>12,1,30,100,9,128,Pop</body></html>";
        // Only onNetworkUnavailable is heard, although the valid page set above would otherwise
        // load.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        events.clear();
        run(new HtmlFetchTask(loadListener(ShoutcastInfo.class)), base + "stream");
        assertEquals(List.of("no network"), events);
    }

    @Test
    public void serverFileTagsReachEachListenerShape() throws Exception
    {
        // ID3v2.3 frames with the artist in UTF-16 with a byte order mark and the rest in
        // ISO-8859-1.
        mp3 = id3v2(3, frame(3, "TIT2", 0, "Despacito"), frame(3, "TPE1", 1, "Luis Fonsi"),
                frame(3, "TALB", 0, "Vida"), frame(3, "TYER", 0, "2017"));

        run(new FileInfoTask(trackInfoListener()), base + "a.mp3");
        assertTags("Despacito", "Luis Fonsi", "Vida", "2017", (TrackInfo) events.get(0));

        events.clear();
        run(new FileInfoTask(loadListener(TrackInfo.class)), base + "a.mp3");
        assertEquals("Vida", ((TrackInfo) events.get(0)).album);
    }

    @Test
    public void assetTagsAreReadFromID3v24OrID3v1AndMissingTagsAreEmpty() throws Exception
    {
        // The asset lookup needs no connection, even for a listener that would hear of its lack.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // An ID3v2.4 tag with syncsafe frame sizes, the year in TDRC, a non-ASCII title in UTF-8,
        // the album in UTF-16BE and no artist frame, so the artist comes back empty.
        run(new AssetInfoTask(loadListener(TrackInfo.class)),
                asset(id3v2(4, frame(4, "TIT2", 3, "Canción"), frame(4, "TDRC", 0, "2017"), frame(4, "TALB", 2, "Vida"))));
        assertTags("Canción", "", "Vida", "2017", (TrackInfo) events.get(0));

        // ID3v1 fills the last 128 bytes, so 300 - 128 = 172 holds TAG, then 30-byte title, artist
        // and album fields at 175, 205 and 235 and the 4-byte year at 265, unused bytes left zero.
        byte[] v1 = new byte[300];
        byte[] tag = "TAG".getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(tag, 0, v1, 172, 3);
        put(v1, 175, "Despacito");
        put(v1, 205, "Luis Fonsi");
        put(v1, 235, "Vida");
        put(v1, 265, "2017");
        events.clear();
        run(new AssetInfoTask(trackInfoListener()), asset(v1));
        assertTags("Despacito", "Luis Fonsi", "Vida", "2017", (TrackInfo) events.get(0));

        events.clear();
        // Five hundred zero bytes carry neither tag, so every field is empty rather than null.
        run(new AssetInfoTask(trackInfoListener()), asset(new byte[500]));
        assertTags("", "", "", "", (TrackInfo) events.get(0));
    }

    @Test
    public void failedFileLookupsTakeTheErrorPathAndACancelledOneReportsNothing() throws Exception
    {
        run(new FileInfoTask(trackInfoListener()), base + "missing.mp3");
        assertEquals(1, events.size());
        // A 404 reaches trackInfoListener as a single null.
        assertNull(events.get(0));

        events.clear();
        run(new FileInfoTask(loadListener(TrackInfo.class)), base + "missing.mp3");
        assertTrue(events.get(0) instanceof IOException);

        events.clear();
        mp3 = id3v2(3, frame(3, "TIT2", 0, "Despacito"));
        FileInfoTask task = new FileInfoTask(trackInfoListener());
        // The slow handler holds its response, so awaiting requested guarantees the task is
        // mid-request when cancel(true) interrupts it.
        task.execute(new String[]{base + "slow.mp3"});
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        task.cancel(true);
        // Releasing afterwards lets the handler finish answering the cancelled request.
        release.countDown();
        // Tasks run one after another, so this one ends after the cancelled one.
        new FileInfoTask(trackInfoListener()).execute(new String[]{base + "a.mp3"}).get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the second task's title is recorded, so the cancelled task delivered no callback
        // even after the server answered.
        assertEquals(1, events.size());
        assertEquals("Despacito", ((TrackInfo) events.get(0)).title);
    }

    @SafeVarargs
    private final <P> void run(LoadTask<P, ?> task, P... params) throws Exception
    {
        // The 5-second get waits for the background work; idling the main looper then runs the
        // result callbacks queued there.
        task.execute(params).get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private HtmlFetchTask.TrackLoadListener trackLoadListener()
    {
        return new HtmlFetchTask.TrackLoadListener()
        {
            @Override
            public void onTrackInfoLoaded(ShoutcastInfo info)
            {
                events.add(info);
            }

            @Override
            public void onLookupFailed(String url, int status)
            {
                events.add(url);
                events.add(status);
            }
        };
    }

    private TrackInfoListener trackInfoListener()
    {
        return trackInfo -> events.add(trackInfo);
    }

    private <R> BaseLoadListener<Context, AudioItem, String, R> loadListener(Class<R> result)
    {
        return new BaseLoadListener<Context, AudioItem, String, R>(context, stream)
        {
            @Override
            public void onLoad(R loaded)
            {
                events.add(loaded);
            }

            @Override
            public void onNetworkUnavailable()
            {
                events.add("no network");
            }

            @Override
            public void onIOError(IOException e)
            {
                events.add(e);
            }
        };
    }

    private static void assertTags(String title, String artist, String album, String year, TrackInfo info)
    {
        // The fifth entry requires an empty error string on every successful lookup.
        assertEquals(List.of(title, artist, album, year, ""), List.of(info.title, info.artist, info.album, info.year, info.error));
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException
    {
        // Declaring the exact length sends an unchunked body; closing the stream ends the
        // exchange.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    /**
     * An ID3v2 text frame; version 4 writes its size syncsafe, the encodings are ID3's 0 to 3.
     */
    private static byte[] frame(int version, String id, int encoding, String text)
    {
        // The array index is the ID3 encoding byte: 0 ISO-8859-1, 1 UTF-16, whose Java encoder
        // prefixes a byte order mark, 2 UTF-16BE, 3 UTF-8.
        byte[] body = text.getBytes(new java.nio.charset.Charset[]{StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16,
                StandardCharsets.UTF_16BE, StandardCharsets.UTF_8}[encoding]);
        // The frame size counts the text plus its one encoding byte, so "Vida" in ISO-8859-1 gives
        // 4 + 1 = 5.
        int size = body.length + 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(id.getBytes(StandardCharsets.ISO_8859_1));
        out.writeBytes(version == 4 ? syncsafe(size) : new byte[]{(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size});
        // Two zero flag bytes, then the encoding byte that begins the frame body.
        out.writeBytes(new byte[]{0, 0, (byte) encoding});
        out.writeBytes(body);
        return out.toByteArray();
    }

    /**
     * An mp3 that starts with an ID3v2 tag holding the frames (and some padding), then audio bytes.
     */
    private static byte[] id3v2(int version, byte[]... frames)
    {
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        for (byte[] frame : frames)
        {
            tag.writeBytes(frame);
        }
        // Twenty zero bytes of padding follow the frames inside the tag size.
        tag.writeBytes(new byte[20]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Header: ID3, the major version, revision 0 and no flags, then the syncsafe size of
        // frames plus padding.
        out.writeBytes(new byte[]{'I', 'D', '3', (byte) version, 0, 0});
        out.writeBytes(syncsafe(tag.size()));
        out.writeBytes(tag.toByteArray());
        // Bytes after the tag, outside its size, where the audio begins.
        out.writeBytes(new byte[]{(byte) 0xff, (byte) 0xfb, (byte) 0x90, 0x64, 1, 2, 3});
        return out.toByteArray();
    }

    private static byte[] syncsafe(int size)
    {
        // Seven bits per byte with the top bit clear, most significant first: 200 becomes 0, 0, 1,
        // 72 since 200 = 1 × 128 + 72.
        return new byte[]{(byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f), (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f)};
    }

    private static void put(byte[] bytes, int offset, String text)
    {
        // Copies the text without a terminator; the zero-filled array ends each field.
        byte[] b = text.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(b, 0, bytes, offset, b.length);
    }

    private static AssetFileDescriptor asset(byte[] bytes) throws IOException
    {
        // A real temporary file, deleted when the JVM exits, backs the descriptor.
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write(bytes);
        }
        // The descriptor covers the whole file from offset 0.
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
    }
}
