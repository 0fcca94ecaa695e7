/*
 * Tests AudioCacheService against a real HTTP server on the loopback address and a receiver that
 * records every cache broadcast. setUp serves paths by prefix: /missing answers 404, /page answers
 * as text/html, /slow holds between its two writes until release is counted down, and any other
 * path sends AUDIO twice as audio/mpeg; the request's Accept header is kept each time. Tests call
 * the service's methods or onStartCommand directly. pump then delivers any service intents the
 * cache queued and runs the main looper until a condition holds. Results are read back from the
 * recorded broadcasts by action suffix.
 */
package com.fendalio.lagudespacito;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.fendalio.lagudespacito.CacheItem.CacheItemState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    /**
     * Prefix of every extra key the cache's intents carry.
     */
    private static final String X = "com.fendalio.lagudespacito.extra.";
    /**
     * Each successful response writes this array twice, so a finished download is 16 bytes.
     */
    private static final byte[] AUDIO = {1, 2, 3, 4, 5, 6, 7, 8};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One service instance per class name, reused for every later intent to that class, as the
     * system does.
     */
    private final HashMap<String, Service> services = new HashMap<>();
    /**
     * Holds a /slow response after its first chunk; counted down in a test or in tearDown so a
     * blocked handler can finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    /**
     * Volatile because the server thread writes it and the test thread reads it.
     */
    private volatile String accept;
    /**
     * Created once in setUp with onCreate only; commands are given to it through direct
     * onStartCommand calls.
     */
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            if (path.startsWith("/missing"))
            {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of 0 makes the body chunked with no declared size, so the client reads
            // until the exchange closes.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(AUDIO);
            // Flushing sends the first chunk before any /slow wait, so the client has data and is
            // already downloading while the wait lasts.
            out.flush();
            try
            {
                if (path.startsWith("/slow")) release.await(10, TimeUnit.SECONDS);
                out.write(AUDIO);
            }
            catch (Exception e)
            {
                // the client went away
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        // Lists every broadcast action the tests read back, so the receiver records all of them in
        // arrival order.
        for (String action : new String[] {"STATUS_CHANGE", "ERROR", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "LOADED", "SAVED", "CANCELLED"})
        {
            filter.addAction("com.fendalio.lagudespacito.AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown()
    {
        // Counting down before stopping lets a handler still waiting on /slow return.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void downloadSavesTheFileUnderItsListedNameThenReportsItCached() throws Exception
    {
        String url = base + "song.mp3";
        download(url);
        pump(() -> received("DOWNLOADED") != null);

        // The status broadcasts for this URL must arrive in exactly this order.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        assertEquals("audio/*", accept);
        // The expected file lives in the cache directory under the name getFileName gives the URL.
        File file = new File(cache.getDirectory(), cache.getFileName(url));
        assertEquals(file.getPath(), received("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 1, 2, 3, 4, 5, 6, 7, 8}, Files.readAllBytes(file.toPath()));
        assertTrue(cache.getItem(url).saved);

        // A second download of a saved URL answers ALREADY_IN_CACHE at once and starts no service.
        download(url);
        assertEquals(file.getPath(), received("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void refusedOrFailedAnswersEndInErrorWithNoFile() throws Exception
    {
        // page.mp3 is served as text/html and missing.mp3 answers 404; both must end in ERROR.
        for (String url : new String[] {base + "page.mp3", base + "missing.mp3"})
        {
            // Cleared each round so received("ERROR") sees only this URL's error.
            broadcasts.clear();
            download(url);
            pump(() -> received("ERROR") != null);
            assertEquals(CacheItemState.ERROR, cache.getStatus(url));
            assertFalse(cache.isCached(url));
            assertFalse(new File(cache.getFilePath(url)).exists());
        }
    }

    @Test
    public void cancelWhileDownloadingEndsCancelledWithNoFile() throws Exception
    {
        String url = base + "slow.mp3";
        download(url);
        // The server is blocked on release after the first chunk, so the item stays DOWNLOADING
        // while the cancel is sent.
        pump(() -> cache.getStatus(url) == CacheItemState.DOWNLOADING);
        cache.cancelDownload(url);
        // Any intent cancelDownload queued is delivered before the server is let go, so the cancel
        // lands while the download is still running.
        runStartedServices();
        release.countDown();
        pump(() -> cache.getStatus(url) == CacheItemState.CANCELLED);

        assertFalse(cache.isCached(url));
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertNull(received("DOWNLOADED"));
    }

    @Test
    public void deleteRemovesTheFileAndLeavesTheItemReadyUnsaved() throws Exception
    {
        String url = base + "song.mp3";
        download(url);
        pump(() -> received("DOWNLOADED") != null);
        String path = cache.getFilePath(url);
        // DELETE with the URL in FROM_URI removes the saved file and reports its path in a DELETED
        // broadcast.
        cache.onStartCommand(new Intent("com.fendalio.lagudespacito.AudioCache.action.DELETE", null, app, AudioCacheService.class).putExtra(X + "FROM_URI", url), 0, 2);
        pump(() -> received("DELETED") != null);

        assertFalse(new File(path).exists());
        assertEquals(path, received("DELETED").getStringExtra(X + "TO_PATH"));
        assertEquals(CacheItemState.READY, cache.getStatus(url));
        assertFalse(cache.isCached(url));

        // A file that can't be deleted (here a folder with a file in it) is reported, and the
        // item stays saved.
        String stuck = base + "stuck.mp3";
        // Marks the item saved with a path but no download, so the delete acts on whatever is at
        // that path.
        cache.setPath(stuck, "stuck");
        cache.setSaved(stuck, true);
        // A directory holding a file sits at the cached path, and File.delete fails on a non-empty
        // directory.
        assertTrue(new File(cache.getFilePath(stuck), "inside").mkdirs());
        // The request is accepted at once (true); the failure arrives later as an ERROR broadcast.
        assertTrue(cache.deleteCachedFile(stuck));
        pump(() -> received("ERROR") != null);
        assertEquals("Unable to delete file " + cache.getFilePath(stuck), received("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
        assertTrue(cache.isCached(stuck));
    }

    @Test
    public void savedListingLoadsBackWholeAndSwitchingKeepsEachFile() throws Exception
    {
        // Item a is saved and downloaded with progress 40, b is only queued, and c is added after
        // the save, so the reload shows what the listing kept.
        cache.setPath("a", "a.mp3");
        cache.setSaved("a", true);
        cache.updateItem("a", 40, CacheItemState.DOWNLOADED);
        cache.setStatus("b", CacheItemState.QUEUED);
        command("SAVE_CACHE", "one.dat");
        pump(() -> received("SAVED") != null);
        cache.setStatus("c", CacheItemState.ERROR);

        command("LOAD_CACHE", "one.dat");
        pump(() -> received("LOADED") != null);
        assertItem("a", "a.mp3", true, CacheItemState.DOWNLOADED, 40);
        assertItem("b", "", false, CacheItemState.QUEUED, 0);
        // Loading replaces the listing in memory, so c, added after the save, is gone.
        assertFalse(cache.hasItem("c"));

        // A listing file not written yet loads empty; switching back saves it and reloads the first.
        broadcasts.clear();
        // two.dat has not been written yet, so switching to it loads an empty listing.
        cache.switchCache("two.dat");
        pump(() -> received("LOADED") != null);
        assertFalse(cache.hasItem("a"));
        cache.setStatus("d", CacheItemState.READY);
        broadcasts.clear();
        cache.switchCache("one.dat");
        pump(() -> received("LOADED") != null);
        assertItem("a", "a.mp3", true, CacheItemState.DOWNLOADED, 40);
        assertFalse(cache.hasItem("d"));
        broadcasts.clear();
        cache.switchCache("two.dat");
        pump(() -> received("LOADED") != null);
        assertItem("d", "", false, CacheItemState.READY, 0);

        // A listing that can't be read is an error.
        try (FileOutputStream out = app.openFileOutput("bad.dat", Context.MODE_PRIVATE))
        {
            // These bytes are not a listing the cache can read.
            out.write(new byte[] {0, 0, 0, 1, 7});
        }
        command("LOAD_CACHE", "bad.dat");
        pump(() -> received("ERROR") != null);
        // A failed load leaves the items already held in place.
        assertTrue(cache.hasItem("d"));
    }

    @Test
    public void emptyUrisAndMissingStorageAreRefused()
    {
        // Null and empty URIs are refused with false before anything is queued.
        assertFalse(cache.download(null, false, false));
        assertFalse(cache.download("", false, false));
        assertFalse(cache.deleteCachedFile(""));
        cache.setSaved(base + "song.mp3", true);
        // With storage unmounted, both a new download and a delete of a saved item are refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(cache.download(base + "other.mp3", false, false));
        assertFalse(cache.deleteCachedFile(base + "song.mp3"));
        // Posted main-thread work is run before checking that nothing was started or broadcast.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(broadcasts.isEmpty());
        assertFalse(cache.hasItem(base + "other.mp3"));
    }

    private void download(String url)
    {
        // The DOWNLOAD intent carries the URL in FROM_URI; idling afterwards runs anything the
        // command posted.
        cache.onStartCommand(new Intent("com.fendalio.lagudespacito.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class).putExtra(X + "FROM_URI", url), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void command(String action, String filename)
    {
        // These intents have no component and go straight to the service, not through
        // runStartedServices.
        cache.onStartCommand(new Intent("com.fendalio.lagudespacito.AudioCache.action." + action).putExtra(X + "FILENAME", filename), 0, 1);
    }

    private void assertItem(String url, String name, boolean saved, CacheItemState state, int progress)
    {
        CacheItem item = cache.getItem(url);
        assertEquals(name, item.path);
        assertEquals(saved, item.saved);
        assertEquals(state, item.state);
        assertEquals(progress, item.progress);
    }

    /**
     * Starts the services that were sent intents, as the system would: each intent goes through
     * a parcel, and one instance per service class gets all its commands.
     */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception
    {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null)
        {
            // Each intent goes through a parcel so the service gets a copy with unmarshalled
            // extras, as across processes; a non-parcelable extra fails here.
            Parcel parcel = Parcel.obtain();
            next.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent delivered = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            // The extras class loader is set so parcelable extras of app classes can be read back.
            delivered.setExtrasClassLoader(getClass().getClassLoader());
            String name = next.getComponent().getClassName();
            Service service = services.get(name);
            if (service == null)
            {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create().get();
                services.put(name, service);
            }
            // Every command is delivered with startId 1.
            service.onStartCommand(delivered, 0, 1);
        }
    }

    /**
     * Runs started services and main-thread work until the condition holds, giving the
     * background threads time to answer.
     */
    private void pump(BooleanSupplier done) throws Exception
    {
        // Up to 500 rounds with a 10 ms sleep each, about five seconds plus work, before the final
        // assert fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
        {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (!done.getAsBoolean()) Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private Intent received(String action)
    {
        for (Intent intent : broadcasts)
        {
            // Matches by suffix, so callers pass only the last part of the action name; the first
            // match in arrival order wins.
            if (intent.getAction().endsWith("AudioCache.broadcast." + action)) return intent;
        }
        return null;
    }

    private List<String> statuses(String url)
    {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts)
        {
            // Keeps the STATUS extra of each STATUS_CHANGE whose FILE extra is this URL, in
            // arrival order.
            if (intent.getAction().endsWith("STATUS_CHANGE") && url.equals(intent.getStringExtra(X + "FILE"))) statuses.add(intent.getStringExtra(X + "STATUS"));
        }
        return statuses;
    }
}
