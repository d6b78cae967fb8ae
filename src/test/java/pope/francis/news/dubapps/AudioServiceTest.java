/*
 * Drives the audio service the way a screen and the system would, and checks its broadcasts, state
 * and position. setUp expands one podcast's two-item playlist, registers each item's media with
 * the shadow player, binds the service and hands it that playlist. Each test then sends actions as
 * service intents, which the host delivers on run(), and advances the main looper clock so
 * preparation, playback position and track ends happen. The broadcasts the host records are read
 * back through received(), keyed by action suffix and extra name.
 */
package pope.francis.news.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix for the intent extra keys; send() and received() append the extra's name to it.
     */
    private static final String EXTRA = "pope.francis.news.dubapps.extra.";
    /**
     * Prefix for the broadcast actions that setUp records and received() filters on.
     */
    private static final String BROADCAST = "pope.francis.news.dubapps.broadcast.";
    /**
     * Length in milliseconds that every registered item reports, so a test that idles DURATION +
     * 200 is past the end of the current track.
     */
    private static final int DURATION = 3000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private HttpServer server;
    /**
     * Filled by the host while the test runs, in send order, so the received lists keep the order
     * of the service's broadcasts.
     */
    private List<Intent> broadcasts;
    private Playlist playlist;
    private AudioService player;

    @Before
    public void setUp() throws IOException {
        // Started before the playlist is built and stopped in tearDown, so that any feed request
        // made by the service finds a server.
        server = FeedServer.start(new File("stubs/feeds"));
        broadcasts = host.record(BROADCAST + "STATE_CHANGED", BROADCAST + "POSITION_CHANGED", BROADCAST + "TRACK_CHANGED", BROADCAST + "ERROR");
        // The podcast's feed, expanded as its manager does: two episodes on this machine.
        playlist = new Playlist.PlaylistExpander("Podcast_1586691435_8c22d8e6ee", "Podcast").expand(
                app.getResources().getStringArray(R.array.Podcast_1586691435_8c22d8e6ee_track_files),
                app.getResources().getStringArray(R.array.Podcast_1586691435_8c22d8e6ee_track_titles),
                app.getResources().getStringArray(R.array.Podcast_1586691435_8c22d8e6ee_track_descriptions),
                app.getResources().getStringArray(R.array.Podcast_1586691435_8c22d8e6ee_track_types)).build();
        // The host's part: its player knows the media it plays.
        for (int i = 0; i < playlist.size(); i++) {
            // The second MediaInfo argument is the preparation delay in milliseconds, which is why
            // play() idles 100 ms before its callers expect the Playing state.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getItem(i).url), new ShadowMediaPlayer.MediaInfo(DURATION, 100));
        }
        // As a screen does: bind it, hand it the playlist.
        player = host.bind(AudioService.class);
        // The playlist and settings are set directly on the bound instance before any intent
        // arrives, so the first play intent finds them in place.
        player.setPlaylist(playlist);
        // Matches the PLAYER_TYPE extra that send() puts on every intent.
        player.playerType = 2;
        player.setUseCache(true);
    }

    @After
    public void tearDown() {
        // The service host is torn down before the server so the service sees no closed port while
        // it is still running.
        host.destroy();
        server.stop(0);
    }

    private static void idle(long millis) {
        // Moves the looper clock forward and runs every task that falls due; the shadow player's
        // position follows this clock, not wall time.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private void send(String action, int index) {
        // Actions that take no track get index -1; startService only queues the intent, and
        // host.run() delivers it to the bound service.
        app.startService(new Intent(action, null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", index).putExtra(EXTRA + "PLAYER_TYPE", 2));
        host.run();
    }

    private void play(int index) {
        send(player.getPlayAction(), index);
        // 100 ms covers the registered preparation delay, so after play() the item has gone from
        // Preparing to Playing.
        idle(100);
    }

    private List<String> received(String action, String extra) {
        List<String> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + action)) {
                // String.valueOf turns numeric extras into text, for example track index 1 into
                // "1", and a missing extra into "null", so all results compare as strings.
                found.add(String.valueOf(intent.getExtras().get(EXTRA + extra)));
            }
        }
        return found;
    }

    @Test
    public void playsAStreamedItem() {
        play(1);
        assertEquals(List.of("Preparing", "Playing"), received("STATE_CHANGED", "STATE"));
        assertEquals(List.of("1"), received("TRACK_CHANGED", "TRACK_INDEX"));
        assertTrue(player.isStreaming());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.state);
        assertEquals(playlist.getItem(1).title, shadowOf(player).getLastForegroundNotification().extras.getString("android.title"));

        // With the clock advanced by 1000 ms, the position must have moved by at least as much,
        // showing playback follows the clock.
        int position = player.getPosition();
        idle(1000);
        assertTrue(player.getPosition() >= position + 1000);
        assertTrue(received("POSITION_CHANGED", "FILE").contains(playlist.getItem(1).url));
    }

    @Test
    public void pausesResumesAndStops() {
        play(0);
        idle(1000);
        // After 1000 ms of play the pause must freeze the position: another second of idling
        // leaves it unchanged.
        send(player.getPauseAction(), -1);
        assertTrue(player.isPaused());
        int position = player.getPosition();
        idle(1000);
        assertEquals(position, player.getPosition());

        // Sending play again for the same index resumes at the paused position instead of
        // restarting the item.
        send(player.getPlayAction(), 0);
        assertTrue(player.isPlaying());
        assertEquals(position, player.getPosition());

        send(player.getStopAction(), -1);
        assertTrue(player.isStopped());
        // A stopped service reports -1 as its position and leaves the foreground.
        assertEquals(-1, player.getPosition());
        assertTrue(shadowOf(player).isForegroundStopped());
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), received("STATE_CHANGED", "STATE"));
    }

    @Test
    public void nextAndPrevious() {
        play(0);
        // Next and previous take no index; starting from 0 they move to 1 and back, and each move
        // sends its own TRACK_CHANGED.
        send(player.getNextAction(), -1);
        assertEquals(1, player.trackIndex);
        send(player.getPrevAction(), -1);
        assertEquals(0, player.trackIndex);
        assertEquals(List.of("0", "1", "0"), received("TRACK_CHANGED", "TRACK_INDEX"));
    }

    @Test
    public void atATracksEndFollowsTheRepeatMode() {
        play(0);
        // With no repeat mode set, passing the end of track 0 moves on to track 1, and passing the
        // end of track 1, the last of two, stops.
        idle(DURATION + 200);
        assertEquals("repeat off plays on", 1, player.trackIndex);
        idle(DURATION + 200);
        assertTrue("and stops after the last track", player.isStopped());

        player.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Replaying index 1 under ONE_TRACK: at its end the same index plays again.
        play(1);
        idle(DURATION + 200);
        assertEquals(1, player.trackIndex);
        assertTrue(player.isPlaying());

        player.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Under ALL_TRACKS a further DURATION of idling passes the end of the repeated track 1
        // again and wraps to index 0.
        idle(DURATION);
        assertEquals(0, player.trackIndex);
        assertTrue(player.isPlaying());
    }

    @Test
    public void seeks() {
        play(0);
        // Seeking on the running item reports the target in a POSITION_CHANGED broadcast's
        // SEEK_POSITION extra.
        player.seekTo(2000);
        idle(10);
        assertTrue(player.getPosition() >= 2000);
        assertTrue(received("POSITION_CHANGED", "SEEK_POSITION").contains("2000"));

        // A play intent can carry a start position too: it switches to track 1 and starts it at or
        // past 1500 ms; it carries no PLAYER_TYPE extra.
        app.startService(new Intent(player.getPlayAction(), null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "SEEK_TO", 1500));
        host.run();
        idle(100);
        assertEquals(1, player.trackIndex);
        assertTrue(player.getPosition() >= 1500);
    }

    @Test
    public void playsACachedItemFromItsFile() throws Exception {
        // The cache writes to external storage, so the shadow storage is marked mounted before the
        // cache service is bound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService cache = host.bind(AudioCacheService.class);
        cache.switchTo("audio_cache.dat");
        String url = playlist.getItem(0).url;
        cache.download(url, false);
        // The download runs outside the test thread, so the host keeps running until the item
        // reports DOWNLOADED.
        host.runUntil(() -> cache.getStatus(url) == CacheItem.Status.DOWNLOADED);
        // The local file is registered with no preparation delay, so the 100 ms idle in play() is
        // enough for it to be playing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(url)), new ShadowMediaPlayer.MediaInfo(DURATION, 0));

        play(0);
        assertTrue(player.isPlaying());
        assertTrue(player.isPlayingLocal());
        assertFalse(player.isStreaming());
    }

    @Test
    public void anItemThatCannotPlayEndsInAnError() {
        // Setting the data source for this URL throws, so preparation fails before playback
        // starts.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItem(0).url), new IOException("unreachable"));
        play(0);
        assertEquals(List.of("Unable to play " + playlist.getItem(0).title), received("ERROR", "ERROR_MESSAGE"));
        assertTrue(player.isStopped());
        // The last STATE_CHANGED broadcast, not just any of them, must be Stopped.
        assertEquals("Stopped", received("STATE_CHANGED", "STATE").get(received("STATE_CHANGED", "STATE").size() - 1));
    }

    @Test
    public void playAfterADownloadLoadsItsPlaylistFirst() throws Exception {
        String file = "Podcast_1586691435_8c22d8e6ee_playlist.json";
        // The playlist is written to a file and the service forgets it, so the play intent below
        // must bring it back through the load intent it carries.
        new Playlist.PlaylistLoader(playlist).save(app, file);
        player.setPlaylist(null);
        PendingIntent load = PendingIntent.getService(app, 1, Podcast_1586691435_8c22d8e6ee_PlaylistManager.createLoadIntent(app, file), 0);
        app.startService(new Intent(player.getPlayAction(), null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYER_TYPE", 2)
                .putExtra(EXTRA + "PLAYLIST_ID", playlist.id).putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", load));
        // Playback of index 1 can only start after the pending load intent has run and the
        // playlist with this id is back in the service.
        host.runUntil(() -> player.trackIndex == 1);
        idle(100);
        assertTrue(player.isPlaying());
        assertEquals(playlist.getItem(1).url, player.getCurrentItem().url);
    }
}
