package pope.francis.news.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastEpisodeTest {
    private final PodcastHost.Variant podcast;
    private PodcastHost host;
    private AppCompatActivity list;
    private AppCompatActivity episode;

    public PodcastEpisodeTest(PodcastHost.Variant podcast) {
        this.podcast = podcast;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> podcasts() {
        return PodcastHost.Variant.ALL;
    }

    @Before
    public void setUp() throws Exception {
        host = new PodcastHost();
        podcast.resetManager();
        list = host.start(podcast.list, null);
        host.runUntil(() -> PodcastHost.rows(list).size() == 2);
    }

    @After
    public void tearDown() {
        host.destroy();
    }

    /** Opens the episode at that row of the list, as a tap on it does. */
    private void open(int row) {
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(row).performClick();
        Intent tap = shadowOf(list).getNextStartedActivity();
        episode = host.start(podcast.episode, tap);
        idle();
    }

    private void idle() {
        host.run();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        host.run();
    }

    private String text(int id) {
        return ((TextView) episode.findViewById(id)).getText().toString();
    }

    private AudioService player() {
        return host.services.bind(AudioService.class);
    }

    private void menu(int id) {
        assertTrue(shadowOf(episode).clickMenuItem(id));
        idle();
    }

    @Test
    public void showsTheEpisode() throws Exception {
        open(1);
        assertEquals(podcast.title + ", episode 1", text(R.id.title_text));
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
        assertTrue(player().isStreaming());
        assertEquals("Playing", text(R.id.status_text));

        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        idle();
        assertTrue(player().getPosition() >= 2000);

        episode.findViewById(R.id.pause).performClick();
        idle();
        assertTrue(player().isPaused());
        assertEquals("Paused", text(R.id.status_text));
    }

    @Test
    public void playsFromTheCacheWhenItHoldsTheFile() throws Exception {
        open(1);
        AudioCacheService cache = host.services.bind(AudioCacheService.class);
        String url = "http://localhost:8765/episode1.wav";
        cache.download(url, false);
        host.runUntil(() -> cache.isInCache(url));
        episode.findViewById(R.id.play).performClick();
        idle();
        assertTrue(player().isPlaying());
        assertTrue(player().isPlayingLocal());
        assertEquals("Downloaded", text(R.id.status_text));
    }

    @Test
    public void menuGoesToTheCurrentTrackRewindsStopsAndOpensThePreferences() throws Exception {
        list.findViewById(R.id.play).performClick();
        idle();
        open(1);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        menu(R.id.goto_current_track);
        assertEquals(podcast.title + ", episode 2", text(R.id.title_text));

        menu(R.id.rewind);
        assertTrue(player().getPosition() < 1000);
        menu(R.id.stop);
        assertTrue(player().isStopped());

        menu(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showsDownloadProgressAndStatusAsTheCacheReportsThem() throws Exception {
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
        ShadowLooper.idleMainLooper(PodcastHost.DURATION + 200, TimeUnit.MILLISECONDS);
        idle();
        assertEquals(1, player().trackIndex);
        assertEquals(podcast.title + ", episode 1", text(R.id.title_text));
        assertEquals("2 of 2", text(R.id.track_text));
    }
}
