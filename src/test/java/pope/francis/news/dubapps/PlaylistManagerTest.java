/*
 * Checks the per-podcast playlist managers: expanding a podcast's feed into a saved playlist,
 * loading a saved file back as fresh, stale or missing, reporting errors for a failing feed, and
 * cancelling a running expansion. Each manager is driven through service intents delivered by the
 * host, and its answers are the broadcasts recorded under that manager's own action prefix.
 * expand() seeds the manager and the audio service with one empty playlist before sending EXPAND,
 * and expandsTheFeed() asserts the same expected result for every podcast. The feed server, or a
 * handler on its port, must be running before any expansion starts.
 */
package pope.francis.news.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are shared by all managers, while actions and broadcasts carry each podcast's own
     * prefix.
     */
    private static final String EXTRA = "pope.francis.news.dubapps.PlaylistManager.extra.";
    private static final String P2 = "pope.francis.news.dubapps.Podcast_1586691435_8c22d8e6ee.PlaylistManager.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    /**
     * Starts empty so received() works before listen() swaps in the host's recording list.
     */
    private List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;

    @After
    public void tearDown() {
        host.destroy();
        server.stop(0);
    }

    private void listen(String prefix) {
        String broadcast = prefix + "broadcast.";
        // The list the host returns fills as these broadcasts are sent; a later listen() replaces
        // it.
        broadcasts = host.record(broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_EXPANDED", broadcast + "PLAYLIST_NOT_LOADED",
                broadcast + "PLAYLIST_SAVED", broadcast + "ERROR");
    }

    private List<String> received() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // The action's last dot-separated part, plus the STATUS extra when there is one, for
            // example "PLAYLIST_NOT_LOADED STALE".
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }
        return names;
    }

    /** Expands the podcast's feed as its screen does: seeds the manager, then sends EXPAND. */
    private Playlist expand(String id, Class<?> manager, Consumer<Playlist> seed, Supplier<Playlist> current,
                            int files, int titles, int descriptions, int types) throws Exception {
        String prefix = "pope.francis.news.dubapps.Podcast_" + id + ".PlaylistManager.";
        listen(prefix);
        // The same empty playlist goes to the manager and to the audio service, and expandsTheFeed
        // later expects the service to see both expanded items.
        Playlist envelope = new Playlist.Builder(app).build();
        // Managers name their setter and getter differently, so the test passes them in as seed
        // and current.
        seed.accept(envelope);
        // The player holds the podcast's playlist, as while it plays it.
        host.bind(AudioService.class).setPlaylist(envelope);
        app.startService(new Intent(prefix + "action.EXPAND", null, app, manager)
                .putExtra(EXTRA + "FILES_RES_ID", files).putExtra(EXTRA + "TITLES_RES_ID", titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", types)
                .putExtra(EXTRA + "FILENAME", "Podcast_" + id + "_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // Waits for whichever ends the run, the save or an error broadcast; the error tests rely
        // on this to return after a failure.
        host.runUntil(() -> received().contains("PLAYLIST_SAVED") || received().stream().anyMatch(name -> name.startsWith("ERROR")));
        return current.get();
    }

    /**
     * Lets an expansion throw checked exceptions, which a Supplier cannot.
     */
    private interface Expansion {
        Playlist run() throws Exception;
    }

    private Playlist expandsTheFeed(String id, Expansion expansion) throws Exception {
        // Started before the expansion, which fetches its feed from this server.
        server = FeedServer.start(new File("stubs/feeds"));
        Playlist playlist = expansion.run();
        // Exactly two broadcasts, in this order: the expansion, then the save asked for by
        // SAVE_AFTER_EXPANDING.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received());
        assertEquals(2, playlist.size());
        AudioItem episode = playlist.getItem(1);
        assertTrue(episode.title, episode.title.endsWith("episode 1"));
        assertEquals("http://localhost:8765/episode1.wav", episode.url);
        // The feed's publication date must come back through DateParser as this exact millisecond
        // value.
        assertEquals(1591003800000L, DateParser.parse(episode.pubDate).getTime());
        assertEquals(1, episode.duration);
        assertTrue(app.getFileStreamPath("Podcast_" + id + "_playlist.json").exists());
        // The bound audio service must hold the two expanded items.
        assertEquals(2, host.bind(AudioService.class).getPlaylist().size());
        return playlist;
    }

    @Test
    public void expandsPodcast1586691395() throws Exception {
        expandsTheFeed("1586691395_68126a7be9", () -> expand("1586691395_68126a7be9", Podcast_1586691395_68126a7be9_PlaylistManager.class,
                Podcast_1586691395_68126a7be9_PlaylistManager::setLoadedPlaylist, Podcast_1586691395_68126a7be9_PlaylistManager::getLoadedPlaylist,
                R.array.Podcast_1586691395_68126a7be9_track_files, R.array.Podcast_1586691395_68126a7be9_track_titles,
                R.array.Podcast_1586691395_68126a7be9_track_descriptions, R.array.Podcast_1586691395_68126a7be9_track_types));
        // This manager reads its stored status through getStoredStatus; the others use readStatus.
        assertEquals(PlaylistStatus.SAVED, Podcast_1586691395_68126a7be9_PlaylistManager.getStoredStatus(app));
    }

    @Test
    public void expandsPodcast1586691435() throws Exception {
        expandsTheFeed("1586691435_8c22d8e6ee", this::expand2);
        assertEquals(PlaylistStatus.SAVED, Podcast_1586691435_8c22d8e6ee_PlaylistManager.readStatus(app));
    }

    @Test
    public void expandsPodcast1586691502() throws Exception {
        expandsTheFeed("1586691502_faeb7d8579", () -> expand("1586691502_faeb7d8579", Podcast_1586691502_faeb7d8579_PlaylistManager.class,
                Podcast_1586691502_faeb7d8579_PlaylistManager::setCurrentPlaylist, Podcast_1586691502_faeb7d8579_PlaylistManager::getCurrentPlaylist,
                R.array.Podcast_1586691502_faeb7d8579_track_files, R.array.Podcast_1586691502_faeb7d8579_track_titles,
                R.array.Podcast_1586691502_faeb7d8579_track_descriptions, R.array.Podcast_1586691502_faeb7d8579_track_types));
        assertEquals(PlaylistStatus.SAVED, Podcast_1586691502_faeb7d8579_PlaylistManager.readStatus(app));
    }

    @Test
    public void expandsPodcast1586692895() throws Exception {
        expandsTheFeed("1586692895_607e610b6d", () -> expand("1586692895_607e610b6d", Podcast_1586692895_607e610b6d_PlaylistManager.class,
                Podcast_1586692895_607e610b6d_PlaylistManager::setCurrentPlaylist, Podcast_1586692895_607e610b6d_PlaylistManager::getCurrentPlaylist,
                R.array.Podcast_1586692895_607e610b6d_track_files, R.array.Podcast_1586692895_607e610b6d_track_titles,
                R.array.Podcast_1586692895_607e610b6d_track_descriptions, R.array.Podcast_1586692895_607e610b6d_track_types));
        assertEquals(PlaylistStatus.SAVED, Podcast_1586692895_607e610b6d_PlaylistManager.readStatus(app));

        // Read back from its file, it is the current playlist again.
        Podcast_1586692895_607e610b6d_PlaylistManager.setCurrentPlaylist(null);
        // Cleared first so the first recorded broadcast is the load's answer.
        broadcasts.clear();
        app.startService(Podcast_1586692895_607e610b6d_PlaylistManager.createLoadIntent(app, "Podcast_1586692895_607e610b6d_playlist.json"));
        host.runUntil(() -> !broadcasts.isEmpty());
        assertEquals("PLAYLIST_LOADED", received().get(0));
        assertEquals(2, Podcast_1586692895_607e610b6d_PlaylistManager.getCurrentPlaylist().size());
    }

    private Playlist expand2() throws Exception {
        return expand("1586691435_8c22d8e6ee", Podcast_1586691435_8c22d8e6ee_PlaylistManager.class,
                Podcast_1586691435_8c22d8e6ee_PlaylistManager::setCurrentPlaylist, Podcast_1586691435_8c22d8e6ee_PlaylistManager::getCurrentPlaylist,
                R.array.Podcast_1586691435_8c22d8e6ee_track_files, R.array.Podcast_1586691435_8c22d8e6ee_track_titles,
                R.array.Podcast_1586691435_8c22d8e6ee_track_descriptions, R.array.Podcast_1586691435_8c22d8e6ee_track_types);
    }

    private String load(String fileName, long maxAge) throws InterruptedException {
        // Cleared first so get(0) is this load's answer and not an earlier broadcast.
        broadcasts.clear();
        app.startService(new Intent(P2 + "action.LOAD", null, app, Podcast_1586691435_8c22d8e6ee_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", fileName).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
        host.runUntil(() -> !broadcasts.isEmpty());
        return received().get(0);
    }

    @Test
    public void savedPlaylistLoadsBackFreshOrStale() throws Exception {
        Playlist expanded = expandsTheFeed("1586691435_8c22d8e6ee", this::expand2);
        Podcast_1586691435_8c22d8e6ee_PlaylistManager.setCurrentPlaylist(null);

        // A maximum age of one day (86400000 ms) accepts a file just written, and the manager
        // records FRESH.
        assertEquals("PLAYLIST_LOADED", load("Podcast_1586691435_8c22d8e6ee_playlist.json", 86400000L));
        assertEquals(PlaylistStatus.FRESH, Podcast_1586691435_8c22d8e6ee_PlaylistManager.readStatus(app));
        Playlist loaded = Podcast_1586691435_8c22d8e6ee_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSamePlaylist(expanded));
        assertEquals(expanded.size(), loaded.size());
        for (int i = 0; i < loaded.size(); i++) {
            assertEquals(expanded.getItem(i).url, loaded.getItem(i).url);
            assertEquals(expanded.getItem(i).title, loaded.getItem(i).title);
            assertEquals(expanded.getItem(i).pubDate, loaded.getItem(i).pubDate);
        }

        // Sleeping 5 ms makes the file older than a 1 ms maximum age, so the same load is refused
        // as STALE.
        Thread.sleep(5);
        assertEquals("PLAYLIST_NOT_LOADED STALE", load("Podcast_1586691435_8c22d8e6ee_playlist.json", 1L));
        // A file that does not exist gives PLAYLIST_NOT_LOADED with status NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", load("missing.json", 86400000L));
    }

    /** Serves every request on the feed's port with the handler instead of the feed server. */
    private void serve(HttpHandler handler) throws IOException {
        // Binds the loopback address on the feed server's port, so the manager's feed requests
        // reach this handler; only one server can hold the port at a time.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), FeedServer.PORT), 0);
        server.createContext("/", handler);
        server.start();
    }

    @Test
    public void failingFeedEndsInErrorExpanding() throws Exception {
        serve(exchange -> {
            // A 404 with length -1 sends no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        expand2();
        assertEquals("ERROR ERROR_EXPANDING", received().get(0));

        // The first server must be stopped before the second can take the port, and the old
        // broadcasts are cleared so get(0) is the new answer.
        server.stop(0);
        broadcasts.clear();
        serve(exchange -> {
            // A 200 answer whose body is a web page and not a feed also ends in ERROR_EXPANDING.
            byte[] page = "<html><body>Not a feed</body></html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        expand2();
        assertEquals("ERROR ERROR_EXPANDING", received().get(0));
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch released = new CountDownLatch(1);
        // The handler signals that the request arrived, then holds the response for up to 5
        // seconds or until released.
        serve(exchange -> {
            requested.countDown();
            try {
                released.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                // answer at once
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        listen(P2);
        Podcast_1586691435_8c22d8e6ee_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(app).build());
        // Sent without FILENAME or SAVE_AFTER_EXPANDING, so only the expansion itself runs.
        app.startService(new Intent(P2 + "action.EXPAND", null, app, Podcast_1586691435_8c22d8e6ee_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast_1586691435_8c22d8e6ee_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast_1586691435_8c22d8e6ee_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast_1586691435_8c22d8e6ee_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast_1586691435_8c22d8e6ee_track_types));
        host.run();
        // Once the request has arrived, the expansion is known to be waiting on the feed when
        // CANCEL is sent.
        assertTrue(requested.await(5, TimeUnit.SECONDS));

        app.startService(new Intent(P2 + "action.CANCEL", null, app, Podcast_1586691435_8c22d8e6ee_PlaylistManager.class));
        host.runUntil(() -> !broadcasts.isEmpty());
        // Released only after the cancel broadcast, so the answer cannot come from the feed
        // returning its 404 first.
        released.countDown();
        assertEquals("ERROR CANCELLED_EXPANDING", received().get(0));
    }
}
