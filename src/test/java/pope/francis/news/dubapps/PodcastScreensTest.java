/*
 * Runs the same behavior checks against every podcast Variant. Each test gets a fresh PodcastHost
 * and a reset playlist manager, and starts with the list screen launched and both episode rows
 * shown. The list tests drive transport buttons, options menus and row context menus, then read
 * back the player's and the cache's state through services bound from the host. The episode tests
 * open an episode from a row tap and check its views as the player moves. Helpers such as click,
 * menu, choose and idle follow each action with service runs and main-looper idling, so the
 * effects have landed before the assertions.
 */
package pope.francis.news.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The parameterized runner creates one instance per Variant and runs every test once for each.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastScreensTest {
    /**
     * Audio address of the older episode, which the list shows in its second row, index 1.
     */
    private static final String EPISODE_1 = "http://localhost:8765/episode1.wav";

    private final PodcastHost.Variant podcast;
    private PodcastHost host;
    /**
     * The list screen started in setUp; episode is set only by open.
     */
    private AppCompatActivity list;
    private AppCompatActivity episode;

    public PodcastScreensTest(PodcastHost.Variant podcast) {
        this.podcast = podcast;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> podcasts() {
        // Each element is a one-item array holding a Variant, which the runner passes to the
        // constructor.
        return PodcastHost.Variant.ALL;
    }

    @Before
    public void setUp() throws Exception {
        // A new host per test clears the cache and starts a fresh feed server before any screen
        // exists.
        host = new PodcastHost();
        // The reset comes before the screen starts, so each test's list is loaded without a
        // playlist left in memory by an earlier test.
        podcast.resetManager();
        list = host.start(podcast.list, null);
        // setUp returns only after both episode rows are laid out, and every test relies on that.
        host.runUntil(() -> PodcastHost.rows(list).size() == 2);
    }

    @After
    public void tearDown() {
        host.destroy();
    }

    private AudioService player() {
        // Binds through the host on each call, so each call reaches whatever service the host is
        // running at that moment.
        return host.services.bind(AudioService.class);
    }

    private AudioCacheService cache() {
        return host.services.bind(AudioCacheService.class);
    }

    private void click(int id) {
        list.findViewById(id).performClick();
        // After the click the services run, then 200 ms of main-thread time pass, then the
        // services run again, so anything the UI sent them during the idle is handled as well.
        host.run();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        host.run();
    }

    private void menu(int id) {
        // The assertion fails the test when the screen does not handle the item.
        assertTrue(shadowOf(list).clickMenuItem(id));
        host.run();
        // Unlike click, no second service run follows the idle.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    /** The row's context menu, as a long press builds it: the titles it offers. */
    private ContextMenuBuilder rowMenu(int row) {
        // The builder takes the list screen as its context. createContextMenu on a row view lets
        // the screen's context-menu handler fill it, as a long press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        RecyclerView rows = list.findViewById(R.id.recycler);
        // Rows are counted among the attached children from the top, and 0 is the first episode
        // shown.
        rows.getChildAt(row).createContextMenu(menu);
        return menu;
    }

    private static List<String> titles(ContextMenuBuilder menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    private void choose(ContextMenuBuilder menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(title)) {
                // The screen's handler must return true for the choice to count.
                assertTrue(list.onContextItemSelected(item));
                host.run();
                ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
                return;
            }
        }
        // Reached only when no item had that title; the message lists the titles the menu did
        // offer.
        throw new AssertionError(title + " not in " + titles(menu));
    }

    /** Opens the episode at that row of the list, as a tap on it does. */
    private void open(int row) {
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(row).performClick();
        // The tap only records the intent in Robolectric. The episode screen is started from it
        // here, so extras such as the track index reach it.
        Intent tap = shadowOf(list).getNextStartedActivity();
        // start points the recorded intent at the variant's episode class before launching it.
        episode = host.start(podcast.episode, tap);
        idle();
    }

    private void idle() {
        // Services, main looper, then services again: the same sequence as click, used after
        // actions on the episode screen.
        host.run();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        host.run();
    }

    private String text(int id) {
        // Reads from the episode screen, so it is valid only after open.
        return ((TextView) episode.findViewById(id)).getText().toString();
    }

    private void episodeMenu(int id) {
        assertTrue(shadowOf(episode).clickMenuItem(id));
        idle();
    }

    @Test
    public void showsTheEpisodesAndLoadsThemBackWhenRecreated() throws Exception {
        // The first row is episode 2, then episode 1; each row's status part stays empty before
        // anything plays.
        assertEquals(List.of(podcast.title + ", episode 2 | ", podcast.title + ", episode 1 | "), PodcastHost.rows(list));
        assertEquals(podcast.title, list.getSupportActionBar().getTitle().toString());
        // The playlist file named after the podcast id appears once the loaded list has been
        // written out.
        host.runUntil(() -> RuntimeEnvironment.getApplication().getFileStreamPath(podcast.id + "_playlist.json").exists());

        // Opened again while the manager is still at work: the list it holds is shown meanwhile.
        host.runUntil(() -> podcast.status() == PlaylistStatus.SAVED);
        // The status is written straight into the manager's preferences, so the next screen sees a
        // load still running. The file name joins the package prefix with the variant id, so each
        // podcast's manager has its own preferences.
        SharedPreferences manager = RuntimeEnvironment.getApplication().getSharedPreferences("pope.francis.news.dubapps." + podcast.id + ".PlaylistManager", 0);
        manager.edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        AppCompatActivity loading = host.start(podcast.list, null);
        // Two rows must appear even though the stored status says a load is running.
        host.runUntil(() -> PodcastHost.rows(loading).size() == 2);
        // SAVED is put back so the next screen takes the saved-playlist path.
        manager.edit().putString("STATUS", PlaylistStatus.SAVED.name()).commit();

        // From here on, no feed can be fetched.
        host.stopFeeds();
        AppCompatActivity again = host.start(podcast.list, null);
        // With no feed to expand, the rows can only come from the saved playlist.
        host.runUntil(() -> PodcastHost.rows(again).size() == 2);
    }

    @Test
    public void refreshExpandsTheFeedAgainWithTheIndicator() throws Exception {
        // The item is looked up before the click so its action view can be watched.
        MenuItem refresh = shadowOf(list).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
        // The expanded action view is the refresh indicator; the next wait requires it to collapse
        // when the refresh ends.
        assertTrue(refresh.isActionViewExpanded());
        host.runUntil(() -> !refresh.isActionViewExpanded());
        host.runUntil(() -> podcast.status() == PlaylistStatus.SAVED);
        assertEquals(2, PodcastHost.rows(list).size());

        // A new episode above the one last played: that one stays the list's current track.
        click(R.id.play);
        // Playing and then stopping makes episode 2, at index 0, the list's current track.
        click(R.id.stop);
        host.stopFeeds();
        // A copy of the feed with one extra item is written to a temporary folder and served by a
        // new server, because the host's server serves stubs/feeds.
        File feeds = Files.createTempDirectory("feeds").toFile();
        String feed = new String(Files.readAllBytes(new File("stubs/feeds/" + podcast.id + ".xml").toPath()), "UTF-8");
        // replaceFirst puts the new item ahead of the first existing item in the feed.
        feed = feed.replaceFirst("<item>", "<item><title>" + podcast.title + ", episode 3</title>"
                + "<pubDate>Wed, 03 Jun 2020 09:30:00 GMT</pubDate>"
                + "<enclosure url=\"http://localhost:8765/episode3.wav\" length=\"4044\" type=\"audio/wav\"/></item><item>");
        Files.write(new File(feeds, podcast.id + ".xml").toPath(), feed.getBytes("UTF-8"));
        HttpServer newer = FeedServer.start(feeds);
        try {
            assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
            // The adapter's count is read rather than the laid-out rows, because a third row need
            // not be attached yet.
            host.runUntil(() -> ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount() == 3);
            assertEquals(podcast.title + ", episode 2", player().getCurrentItem().title);
            // The played episode stays current, and its index moves from 0 to 1 because one
            // episode now sits above it.
            assertEquals(1, player().getPlaylist().getCurrentIndex());
        } finally {
            newer.stop(0);
        }
    }

    @Test
    public void tappingAnEpisodeOpensIt() {
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(1).performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(podcast.episode.getName(), opened.getComponent().getClassName());
        // Row 1 is the older episode, and its list index travels as TRACK_INDEX; -1 would mean the
        // extra is missing.
        assertEquals(1, opened.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void transportButtonsDriveThePlayer() {
        click(R.id.play);
        assertTrue(player().isPlaying());
        // The row of the playing track shows Playing, while the other row keeps an empty status.
        assertEquals(List.of(podcast.title + ", episode 2 | Playing", podcast.title + ", episode 1 | "), PodcastHost.rows(list));
        click(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(podcast.title + ", episode 2 | Paused", PodcastHost.rows(list).get(0));
        click(R.id.play);
        assertTrue(player().isPlaying());
        click(R.id.next);
        assertEquals(1, player().trackIndex);
        // Next while playing moves to index 1, and the row it left reports Stopped.
        assertEquals(List.of(podcast.title + ", episode 2 | Stopped", podcast.title + ", episode 1 | Playing"), PodcastHost.rows(list));
        click(R.id.prev);
        assertEquals(0, player().trackIndex);
        click(R.id.next);
        click(R.id.stop);
        assertTrue(player().isStopped());

        // Play goes on with the list's current track.
        click(R.id.play);
        // The last next before stop left the track at index 1, and play resumes there rather than
        // at the top.
        assertEquals(1, player().trackIndex);
        // Stop this time comes from the options menu, a second path to the same action.
        menu(R.id.stop);
        assertTrue(player().isStopped());
    }

    @Test
    public void repeatModesReachThePlayerAndAreKept() {
        click(R.id.play);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getPlaylist().repeatMode);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getPlaylist().repeatMode);
        // The chosen mode is stored by its enum name under REPEAT_MODE, in the preferences named
        // after SoundBoardActivity.
        assertEquals("ALL_TRACKS", list.getSharedPreferences("pope.francis.news.dubapps.SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, player().getPlaylist().repeatMode);

        // The indicator goes round OFF, ONE_TRACK, ALL_TRACKS and OFF again.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getPlaylist().repeatMode);
        // Only the last two steps of the cycle are checked against a toast.
        assertEquals(list.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, player().getPlaylist().repeatMode);
        assertEquals(list.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowMenuStreamsPausesRewindsAndStops() {
        // A row not yet played offers only Stream.
        assertEquals(List.of("Stream"), titles(rowMenu(0)));
        choose(rowMenu(0), "Stream");
        assertTrue(player().isPlaying());
        // A second of main-thread time lets position updates reach the list's views.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // The player's position reaches the list's seek bar and elapsed time.
        assertTrue(((SeekBar) list.findViewById(R.id.seekbar)).getProgress() > 0);
        // The elapsed time shown must match the formatter's output for the player's current
        // position.
        assertEquals(TimeFormatter.formatMillis(player().getPosition()), ((TextView) list.findViewById(R.id.time_current)).getText().toString());

        // Once playing, the row menu swaps Stream for Pause and adds Stop and Rewind; when paused,
        // Stream returns to first place.
        assertEquals(List.of("Pause", "Stop", "Rewind"), titles(rowMenu(0)));
        choose(rowMenu(0), "Pause");
        assertTrue(player().isPaused());
        assertEquals(List.of("Stream", "Stop", "Rewind"), titles(rowMenu(0)));
        choose(rowMenu(0), "Rewind");
        assertEquals(0, player().getPosition());
        // Rewind also resets the cache's saved progress for that url to 0.
        assertEquals(0, cache().getProgress(player().getCurrentItem().url));
        choose(rowMenu(0), "Stop");
        assertTrue(player().isStopped());
    }

    @Test
    public void aListLeftAndReturnedToFollowsThePlayer() {
        choose(rowMenu(0), "Stream");
        // The screen goes through onRestart, onStart and onResume, and its first row must take
        // Playing from the player's state.
        host.leaveAndReturn(list);
        assertEquals(podcast.title + ", episode 2 | Playing", PodcastHost.rows(list).get(0));
        choose(rowMenu(0), "Pause");
        assertEquals(List.of("Stream", "Stop", "Rewind"), titles(rowMenu(0)));
        click(R.id.stop);
        assertTrue(player().isStopped());
        assertEquals(podcast.title + ", episode 2 | Stopped", PodcastHost.rows(list).get(0));
        // After stop the menu offers Stream first again.
        assertEquals("Stream", titles(rowMenu(0)).get(0));
    }

    @Test
    public void aListLeftWhileItsCachePassesRunStopsThemSafely() throws Exception {
        List<Runnable> passes = new ArrayList<>();
        // AsyncTask work is collected in this list instead of being run, so the test chooses when
        // and on which thread each pass runs.
        ShadowPausedAsyncTask.overrideExecutor(passes::add);
        // Coming back binds both services again, and each connection starts a pass.
        host.leaveAndReturn(list);
        // At least two passes are expected, one for each service connection.
        assertTrue(passes.size() >= 2);
        // The earlier of the two, superseded by the later, runs while the screen is left.
        final Throwable[] crash = new Throwable[1];
        // size - 2 picks the earlier of the last two passes queued.
        Thread pass = new Thread(passes.get(passes.size() - 2));
        pass.setUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        // The test holds the cache map's monitor, so a pass that needs the map blocks, and the
        // screen is left while it waits.
        Object map = AudioCacheService.getMap("audio_cache.dat");
        synchronized (map) {
            pass.start();
            // Waits until the pass thread blocks or ends; if it ends first, leave still runs.
            while (pass.isAlive() && pass.getState() != Thread.State.BLOCKED) {
                Thread.sleep(1);
            }
            host.leave(list);
        }
        // The join is bounded, so a stuck pass cannot hang the test.
        pass.join(10000);
        // The executor override is undone before back, so the screen's later tasks run normally.
        ShadowPausedAsyncTask.reset();
        host.back(list);
        // The handler captured anything thrown on the pass thread, and it fails the test here.
        assertNull(crash[0]);
    }

    @Test
    public void rowMenuCancelsDownloadsAndPlaysAndDeletesCachedOnes() throws Exception {
        // Setting DOWNLOADING directly, with no download running, is enough for the row menu to
        // offer a cancel.
        cache().setStatus(EPISODE_1, CacheItem.Status.DOWNLOADING);
        assertTrue(titles(rowMenu(1)).contains("Cancel download"));

        // The status is set back to NONE before a real download from the feed server starts.
        cache().setStatus(EPISODE_1, CacheItem.Status.NONE);
        cache().download(EPISODE_1, false);
        host.runUntil(() -> cache().isInCache(EPISODE_1));
        assertEquals(List.of("Play", "Delete download"), titles(rowMenu(1)));
        choose(rowMenu(1), "Play");
        assertTrue(player().isPlaying());
        // isPlayingLocal shows that the cached file was played rather than the stream.
        assertTrue(player().isPlayingLocal());

        choose(rowMenu(1), "Stop");
        choose(rowMenu(1), "Delete download");
        host.runUntil(() -> !cache().isInCache(EPISODE_1));
        assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listMenuGoesToTheCurrentTrackAndThePreferences() {
        menu(R.id.goto_current_track);
        // With nothing played there is no current track, and only a toast appears.
        assertEquals(list.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        click(R.id.play);
        click(R.id.next);
        menu(R.id.goto_current_track);
        // After play and next the current track is at index 1, which the started episode intent
        // carries.
        Intent episode = shadowOf(list).getNextStartedActivity();
        assertEquals(podcast.episode.getName(), episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));

        menu(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    // The episode screen

    @Test
    public void showsTheEpisode() throws Exception {
        open(1);
        assertEquals(podcast.title + ", episode 1", text(R.id.title_text));
        // The track text counts from 1, so index 1 reads as the second of two.
        assertEquals("2 of 2", text(R.id.track_text));
        assertEquals("Jun 1, 2020", text(R.id.date_text));
        assertEquals("The first sample episode.", text(R.id.description_text));
        assertEquals("", text(R.id.status_text));
        assertEquals("0:01", text(R.id.time_total));
    }

    @Test
    public void playsPausesAndSeeks() throws Exception {
        open(0);
        episode.findViewById(R.id.play).performClick();
        idle();
        assertTrue(player().isPlaying());
        // Nothing is cached, so play on the episode screen streams.
        assertTrue(player().isStreaming());
        assertEquals("Streaming", text(R.id.status_text));

        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, the case a user drag produces.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        idle();
        // Compared with >= because the player keeps advancing after the seek.
        assertTrue(player().getPosition() >= 2000);

        episode.findViewById(R.id.pause).performClick();
        idle();
        assertTrue(player().isPaused());
        assertEquals("Paused", text(R.id.status_text));
        episode.findViewById(R.id.play).performClick();
        idle();
        assertEquals("Streaming", text(R.id.status_text));

        // Paused, then back from the next track
        episode.findViewById(R.id.pause).performClick();
        // Next and prev are clicked on the list screen; afterwards the player streams track 0
        // again even though it had been paused.
        click(R.id.next);
        click(R.id.prev);
        idle();
        assertEquals(0, player().trackIndex);
        assertEquals(podcast.title + ", episode 2", text(R.id.title_text));
        assertEquals("Streaming", text(R.id.status_text));
        episodeMenu(R.id.stop);
        assertTrue(player().isStopped());
        // After stop, either a cleared status or Stopped is accepted.
        assertTrue(List.of("", "Stopped").contains(text(R.id.status_text)));
    }

    /** The elapsed time's visibility at each half second over two seconds. */
    private Set<Integer> timeVisibility() {
        Set<Integer> seen = new HashSet<>();
        // Four samples 500 ms apart; a blink shows up as both values being seen.
        for (int i = 0; i < 4; i++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            seen.add(episode.findViewById(R.id.time_current).getVisibility());
        }
        return seen;
    }

    @Test
    public void theElapsedTimeBlinksOnlyWhilePaused() {
        open(0);
        episode.findViewById(R.id.play).performClick();
        idle();
        assertEquals(Set.of(View.VISIBLE), timeVisibility());
        episode.findViewById(R.id.pause).performClick();
        idle();
        assertEquals(Set.of(View.VISIBLE, View.INVISIBLE), timeVisibility());
        episodeMenu(R.id.stop);
        assertEquals(Set.of(View.VISIBLE), timeVisibility());
    }

    @Test
    public void playsFromTheCacheWhenItHoldsTheFile() throws Exception {
        // The player holds the other episode, paused part way: its place is not this one's.
        click(R.id.play);
        click(R.id.pause);
        open(1);
        // Progress of 1500 is set for the opened episode before its download, and it must still be
        // 1500 once the file is cached.
        AudioCacheService cache = host.services.bind(AudioCacheService.class);
        String url = "http://localhost:8765/episode1.wav";
        cache.setProgress(url, 1500);
        cache.download(url, false);
        host.runUntil(() -> cache.isInCache(url));
        idle();
        assertEquals(1500, cache.getProgress(url));
        episode.findViewById(R.id.play).performClick();
        idle();
        assertTrue(player().isPlaying());
        assertTrue(player().isPlayingLocal());
        assertEquals("Playing", text(R.id.status_text));
    }

    @Test
    public void episodeMenuGoesToTheCurrentTrackRewindsStopsAndOpensThePreferences() throws Exception {
        list.findViewById(R.id.play).performClick();
        idle();
        open(1);
        // A second of playback puts the position ahead, so the rewind below has something to undo.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // The opened episode is the older one, and goto_current_track switches the screen to the
        // one playing.
        episodeMenu(R.id.goto_current_track);
        assertEquals(podcast.title + ", episode 2", text(R.id.title_text));

        episodeMenu(R.id.rewind);
        assertTrue(player().getPosition() < 1000);
        episodeMenu(R.id.stop);
        assertTrue(player().isStopped());

        episodeMenu(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showsDownloadProgressAndStatusAsTheCacheReportsThem() throws Exception {
        // The player type is set to DOWNLOAD before the episode opens, so play goes through the
        // cache and the status ends at Downloaded.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("player_type", PlayerType.DOWNLOAD.name()).commit();
        open(1);
        episode.findViewById(R.id.play).performClick();
        host.runUntil(() -> text(R.id.status_text).equals("Downloaded"));
        // The progress came in kilobytes of the file's 4,044 bytes.
        assertEquals(3, ((ProgressBar) episode.findViewById(R.id.download_progress)).getMax());
    }

    @Test
    public void followsThePlayerWhenTheTrackChanges() throws Exception {
        open(0);
        episode.findViewById(R.id.play).performClick();
        idle();
        // Idling past DURATION lets the first track end, so the player moves on to index 1 by
        // itself.
        ShadowLooper.idleMainLooper(PodcastHost.DURATION + 200, TimeUnit.MILLISECONDS);
        idle();
        assertEquals(1, player().trackIndex);
        assertEquals(podcast.title + ", episode 1", text(R.id.title_text));
        assertEquals("2 of 2", text(R.id.track_text));

        // The player moves on in another playlist: the screen keeps its episode.
        Playlist ours = player().getPlaylist();
        // The new playlist holds the same two items under another name, so only the playlist
        // differs from the screen's.
        player().setPlaylist(new Playlist("Other", "Other", List.of(ours.getItem(0), ours.getItem(1))));
        // A play intent for index 0 is sent straight to the service, from outside any screen.
        RuntimeEnvironment.getApplication().startService(new Intent(player().getPlayAction(), null,
                RuntimeEnvironment.getApplication(), AudioService.class).putExtra("pope.francis.news.dubapps.extra.TRACK_INDEX", 0));
        idle();
        assertEquals(0, player().trackIndex);
        // The screen keeps episode 1, because the player's new track belongs to another playlist.
        assertEquals(podcast.title + ", episode 1", text(R.id.title_text));
    }
}
