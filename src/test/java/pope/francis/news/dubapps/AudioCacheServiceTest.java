/*
 * Robolectric tests that drive AudioCacheService against a local HTTP server and check its
 * broadcasts, files and cache maps. setUp fills TRACK and starts the server on a free port. It
 * then records every AudioCache and download-progress broadcast through ServiceHost, starts and
 * binds the service and switches it to audio_cache.dat, in that order. Each test starts work
 * through the bound service or startService. It then lets the pending work and broadcasts run with
 * host.run or runUntil before asserting. tearDown destroys the host and stops the server, so no
 * port or handler thread outlives a test.
 */
package pope.francis.news.dubapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "pope.francis.news.dubapps.";
    /**
     * 100000 bytes, all 7 after setUp; the byte-for-byte comparison shows a download arrived
     * whole.
     */
    private static final byte[] TRACK = new byte[100000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private List<Intent> broadcasts;
    private HttpServer server;
    private String base;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // Filled again on every setUp; the array is static, so every test sees the same content.
        Arrays.fill(TRACK, (byte) 7);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which base reads back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/slow")) {
                    // 50 pieces, a tenth of a second apart, unless the client goes away first.
                    exchange.sendResponseHeaders(200, 50 * 10000);
                    for (int i = 0; i < 50; i++) {
                        out.write(TRACK, 0, 10000);
                        out.flush();
                        Thread.sleep(100);
                    }
                } else if (path.startsWith("/track")) {
                    exchange.sendResponseHeaders(200, TRACK.length);
                    out.write(TRACK);
                } else {
                    // -1 sends no body; failedDownloadEndsInErrorWithItsMessage expects this 404
                    // in the error message.
                    exchange.sendResponseHeaders(404, -1);
                }
            } catch (IOException | InterruptedException ignored) {
                // the client cancelled
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        List<String> actions = new ArrayList<>();
        // Every AudioCache broadcast action the tests look for, each with the package prefix;
        // received matches them by suffix.
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            actions.add(P + "AudioCache.broadcast." + action);
        }
        actions.add(P + "FileDownloader.broadcast.PROGRESS");
        // Recording starts before the service does, so its first broadcasts are captured too.
        broadcasts = host.record(actions.toArray(new String[0]));

        // As the screens do: start it, bind it, select the shared cache.
        app.startService(new Intent(P + "AudioCache.action.START").setClass(app, AudioCacheService.class));
        host.run();
        cache = host.bind(AudioCacheService.class);
        cache.switchTo("audio_cache.dat");
        host.run();
    }

    @After
    public void tearDown() {
        host.destroy();
        server.stop(0);
    }

    private List<String> received(String action, String uri) {
        List<String> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Matches when the action ends with the name and, if uri is given, FILE, FROM_URI or
            // FILENAME equals it; FILENAME lets SAVED and LOADED be matched by cache-file name.
            if (intent.getAction().endsWith(action) && (uri == null || uri.equals(intent.getStringExtra(P + "extra.FILE"))
                    || uri.equals(intent.getStringExtra(P + "extra.FROM_URI")) || uri.equals(intent.getStringExtra(P + "extra.FILENAME")))) {
                // STATUS_CHANGE entries give the status, so a test can compare the order of
                // states; other entries give the action, so size() counts broadcasts.
                found.add(action.equals("STATUS_CHANGE") ? intent.getStringExtra(P + "extra.STATUS") : intent.getAction());
            }
        }
        return found;
    }

    /**
     * Starts a download, waits until it is DOWNLOADED and gives back the cached file's path.
     */
    private String download(String uri) throws InterruptedException {
        assertTrue(cache.download(uri, false));
        host.runUntil(() -> cache.getStatus(uri) == CacheItem.Status.DOWNLOADED);
        return cache.getFilePath(uri);
    }

    @Test
    public void downloadsATrackIntoTheCache() throws Exception {
        String uri = base + "/track.mp3";
        assertTrue(cache.download(uri, false));
        // Read right after download returns and before any run, so the foreground notification is
        // shown at once.
        assertEquals("Downloading", shadowOf(cache).getLastForegroundNotification().extras.getString("android.title"));
        host.runUntil(() -> cache.getStatus(uri) == CacheItem.Status.DOWNLOADED);

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), received("STATUS_CHANGE", uri));
        assertFalse(received("PROGRESS", uri).isEmpty());
        assertEquals(1, received("DOWNLOADED", uri).size());
        // Compares the file's bytes with TRACK, so a truncated or padded file fails.
        assertArrayEquals(TRACK, Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));
        assertTrue(cache.isInCache(uri));
        // The service has to leave the foreground once the download has ended.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A second request finds it, with no new download and no notification left behind.
        assertTrue(cache.download(uri, false));
        host.run();
        assertEquals(1, received("ALREADY_IN_CACHE", uri).size());
        // Still 1, so the second request started no new download.
        assertEquals(1, received("DOWNLOADED", uri).size());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        String uri = base + "/slow.mp3";
        cache.download(uri, false);
        // Cancels only once DOWNLOADING is reached, while the slow server is still sending.
        host.runUntil(() -> cache.getStatus(uri) == CacheItem.Status.DOWNLOADING);
        cache.cancelDownload(uri);
        host.runUntil(() -> cache.getStatus(uri) == CacheItem.Status.CANCELLED);
        // The partial file must be gone from the cache path, not left behind.
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(cache.isInCache(uri));
    }

    @Test
    public void failedDownloadEndsInErrorWithItsMessage() throws Exception {
        String uri = base + "/missing.mp3";
        cache.download(uri, false);
        host.runUntil(() -> cache.getStatus(uri) == CacheItem.Status.ERROR);
        String message = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "AudioCache.broadcast.ERROR")) {
                message = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
            }
        }
        // The message is also the assert's text, so a failure shows what arrived; a null message
        // throws here instead.
        assertTrue(message, message.contains("404"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deletesACachedFile() throws Exception {
        String uri = base + "/track-to-delete.mp3";
        String path = download(uri);
        assertTrue(cache.deleteCached(uri));
        // Waits for DELETED rather than checking at once, since deletion may finish after
        // deleteCached returns.
        host.runUntil(() -> !received("DELETED", uri).isEmpty());
        assertFalse(new File(path).exists());
        assertFalse(cache.isInCache(uri));
        // Deleting puts the item back to READY rather than forgetting it.
        assertEquals(CacheItem.Status.READY, cache.getStatus(uri));
    }

    @Test
    public void storedPlaybackPositionIsReadBack() {
        String uri = base + "/track.mp3";
        // -1 is the answer for a URI with no stored position.
        assertEquals(-1, cache.getProgress(uri));
        cache.setProgress(uri, 61000);
        assertEquals(61000, cache.getProgress(uri));
        // updateItem sets the position and the status in one call.
        cache.updateItem(uri, 62000, CacheItem.Status.PAUSED);
        assertEquals(62000, cache.getProgress(uri));
        assertEquals(CacheItem.Status.PAUSED, cache.getStatus(uri));
    }

    @Test
    public void savesLoadsAndSwitchesCacheFiles() throws Exception {
        String uri = base + "/saved.mp3";
        cache.switchTo("saved.dat");
        host.run();
        cache.updateItem(uri, 5000, CacheItem.Status.PAUSED);
        // With no FILENAME extra, the current file, saved.dat, is saved.
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE").setClass(app, AudioCacheService.class));
        host.runUntil(() -> received("SAVED", "saved.dat").size() == 1);

        cache.switchTo("other.dat");
        // Switching away saves the file being left, which is the second SAVED for saved.dat.
        host.runUntil(() -> received("SAVED", "saved.dat").size() == 2);
        assertEquals(-1, cache.getProgress(uri));
        cache.switchTo("saved.dat");
        // Read without a run: saved.dat's map is still in memory, so switching back takes effect
        // at once.
        assertEquals(5000, cache.getProgress(uri));

        // Once the map is gone from memory, as in a new process, it is read back from its file.
        cache.switchTo("other.dat");
        host.runUntil(() -> received("SAVED", "saved.dat").size() == 3);
        // Clears saved.dat's map from memory, so the next switch has to read the file.
        AudioCacheService.registerMap("saved.dat", null);
        // The first load of saved.dat may have found the file already written and replied LOADED.
        int loads = received("LOADED", "saved.dat").size();
        cache.switchTo("saved.dat");
        // Waits for a LOADED beyond those counted, which is the one this switch caused.
        host.runUntil(() -> received("LOADED", "saved.dat").size() > loads);
        assertEquals(5000, cache.getProgress(uri));
        assertEquals(CacheItem.Status.PAUSED, cache.getStatus(uri));

        // A file other than the current one loads as often as it is asked for.
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE").setClass(app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "copy.dat"));
        host.runUntil(() -> received("SAVED", "copy.dat").size() == 1);
        for (int load = 0; load < 2; load++) {
            // Clearing first makes getMap null, so the wait below ends only once this load has
            // finished.
            AudioCacheService.registerMap("copy.dat", null);
            app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE").setClass(app, AudioCacheService.class)
                    .putExtra(P + "extra.FILENAME", "copy.dat"));
            host.runUntil(() -> AudioCacheService.getMap("copy.dat") != null);
        }
        // copy.dat holds saved.dat's entries, so the position 5000 came through a save and a load.
        assertEquals(5000, AudioCacheService.getMap("copy.dat").getProgress(uri));
    }

    @Test
    public void preloadMergesAScreensOldCacheAndDeletesIt() throws Exception {
        String old = "Podcast_old_cache.dat";
        cache.switchTo(old);
        host.run();
        cache.updateItem(base + "/old.mp3", 7000, CacheItem.Status.STOPPED);
        cache.switchTo("audio_cache.dat");
        // Switching away writes old's file, which preloadFile reads later.
        host.runUntil(() -> received("SAVED", old).size() == 1);
        // Drops old's map from memory, so the preload has to read the file.
        AudioCacheService.registerMap(old, null);
        // An entry already in the current cache, which the merge must keep.
        cache.setProgress(base + "/new.mp3", 8000);

        cache.preloadFile(old);
        // The deletion of old's file marks the end of the preload.
        host.runUntil(() -> !app.getFileStreamPath(old).exists());
        assertEquals(7000, cache.getProgress(base + "/old.mp3"));
        assertEquals(8000, cache.getProgress(base + "/new.mp3"));
        // Known to be gone, it is not tried again.
        cache.preloadFile(old);
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String uri = base + "/track-elsewhere.mp3";
        cache.switchTo("first.dat");
        host.run();
        cache.download(uri, false);
        // Switches while the download is still running, so its result must still go to first.dat.
        cache.switchTo("second.dat");
        host.runUntil(() -> !received("DOWNLOADED", uri).isEmpty());

        // second.dat, now current, never hears of the track.
        assertFalse(cache.isKnown(uri));
        // Read by name rather than from the current cache, so the record must be in first.dat
        // itself.
        AudioCacheMap first = AudioCacheMap.load(app, "first.dat");
        assertTrue(first.isInCache(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getStatus(uri));
        assertTrue(new File(first.getFilePath(uri)).exists());
    }
}
