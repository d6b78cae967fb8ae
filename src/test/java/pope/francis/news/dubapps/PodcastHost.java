/*
 * Sets up a simulated device for the podcast screen tests and drives its lifecycle. The
 * constructor clears the audio cache's registered map and its files, reports storage as mounted,
 * starts an HTTP server on the stub feed folder and makes every media source report a fixed
 * duration. start builds each screen through Robolectric and records its controller, so that
 * leave, back and destroy can later find it by the activity instance. run and runUntil advance the
 * ServiceHost's services together with the main looper. Variant bundles one podcast's screen
 * classes and playlist manager hooks, so a parameterized test can run the same checks against each
 * podcast.
 */
package pope.francis.news.dubapps;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * The device a podcast screen runs on in the tests: storage, the feed server stand-in, the player's
 * media, and the services, which a ServiceHost runs.
 */
final class PodcastHost {
    /**
     * Length in milliseconds that every media source reports to the shadow player; a test that
     * waits for a track to end idles past this value.
     */
    static final int DURATION = 3000;

    /** A podcast's screens and its playlist manager's static calls, as its own files name them. */
    static final class Variant {
        /**
         * Each Variant is wrapped in its own one-element array because the parameterized runner
         * passes an array's elements as constructor arguments. Podcast A uses setLoadedPlaylist
         * and getStoredStatus while the other three use setCurrentPlaylist and readStatus, and the
         * method references hide that difference from the tests.
         */
        static final List<Object[]> ALL = Arrays.asList(
                new Object[]{new Variant("Podcast_1586691395_68126a7be9", "Podcast A",
                        Podcast_1586691395_68126a7be9.class, Podcast_1586691395_68126a7be9_Episode.class,
                        Podcast_1586691395_68126a7be9_PlaylistManager::setLoadedPlaylist,
                        Podcast_1586691395_68126a7be9_PlaylistManager::getStoredStatus)},
                new Object[]{new Variant("Podcast_1586691435_8c22d8e6ee", "Podcast B",
                        Podcast_1586691435_8c22d8e6ee.class, Podcast_1586691435_8c22d8e6ee_Episode.class,
                        Podcast_1586691435_8c22d8e6ee_PlaylistManager::setCurrentPlaylist,
                        Podcast_1586691435_8c22d8e6ee_PlaylistManager::readStatus)},
                new Object[]{new Variant("Podcast_1586691502_faeb7d8579", "Podcast C",
                        Podcast_1586691502_faeb7d8579.class, Podcast_1586691502_faeb7d8579_Episode.class,
                        Podcast_1586691502_faeb7d8579_PlaylistManager::setCurrentPlaylist,
                        Podcast_1586691502_faeb7d8579_PlaylistManager::readStatus)},
                new Object[]{new Variant("Podcast_1586692895_607e610b6d", "Podcast D",
                        Podcast_1586692895_607e610b6d.class, Podcast_1586692895_607e610b6d_Episode.class,
                        Podcast_1586692895_607e610b6d_PlaylistManager::setCurrentPlaylist,
                        Podcast_1586692895_607e610b6d_PlaylistManager::readStatus)});

        final String id;
        final String title;
        final Class<? extends AppCompatActivity> list;
        final Class<? extends AppCompatActivity> episode;
        /**
         * Static setter on the podcast's playlist manager; resetManager passes null through it.
         */
        private final Consumer<Playlist> setPlaylist;
        /**
         * Reads the manager's status given a context; status supplies the application.
         */
        private final Function<ContextWrapper, PlaylistStatus> readStatus;

        Variant(String id, String title, Class<? extends AppCompatActivity> list, Class<? extends AppCompatActivity> episode,
                Consumer<Playlist> setPlaylist, Function<ContextWrapper, PlaylistStatus> readStatus) {
            this.id = id;
            this.title = title;
            this.list = list;
            this.episode = episode;
            this.setPlaylist = setPlaylist;
            this.readStatus = readStatus;
        }

        /** A new process: the manager holds no playlist. */
        void resetManager() {
            // The test setup calls this before the list screen starts, so the screen finds no
            // playlist held in memory.
            setPlaylist.accept(null);
        }

        PlaylistStatus status() {
            // Needs no screen, because the running test's application is passed as the context.
            return readStatus.apply(RuntimeEnvironment.getApplication());
        }

        @Override
        public String toString() {
            // Fills the {0} in the runner's test names, so each run is labeled with the podcast
            // id.
            return id;
        }
    }

    /**
     * Runs the app's services; the tests bind AudioService and AudioCacheService through it.
     */
    final ServiceHost services = new ServiceHost();
    /**
     * The stub feed server started in the constructor; stopFeeds and destroy both stop it with no
     * delay.
     */
    private final HttpServer feeds;
    /**
     * Every controller built by start, in order. leave, back and destroy walk only this list, so a
     * screen started any other way is not driven by them.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    PodcastHost() throws IOException {
        // A new device: no cache in memory, nor its files on the storage.
        AudioCacheService.registerMap("audio_cache.dat", null);
        // The cache folder is taken from the empty map's path. listFiles returns null when the
        // folder does not exist, and the loop below treats that as no files.
        File[] cached = new File(AudioCacheMap.EMPTY.getCachePath()).listFiles();
        for (File file : cached != null ? cached : new File[0]) {
            file.delete();
        }
        // Storage is reported mounted before any screen starts, so code that checks the external
        // storage state finds it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Serves the files under stubs/feeds. It is started before any screen, so the first feed
        // fetch in the test setup can reach it.
        feeds = FeedServer.start(new File("stubs/feeds"));
        // The device's player plays whatever it is given, streamed or from a file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 100));
    }

    /** Starts the screen as Android does, the list from its launcher entry. */
    <T extends Activity> T start(Class<T> screen, Intent intent) {
        // A null intent means a cold launch: the list gets the main action and the launcher
        // category, as the home screen would send them.
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        // The component is set on either kind of intent, so an intent taken from
        // getNextStartedActivity is pointed at the class the caller passes.
        intent.setClassName(RuntimeEnvironment.getApplication(), screen.getName());
        // setup takes the screen through create, start, postCreate, resume and visible in one
        // call.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        // Lets the services and the main looper handle what the new screen queued before the
        // caller inspects it.
        run();
        return controller.get();
    }

    /** The screen is left and come back to, as from the home screen. */
    void leaveAndReturn(Activity screen) {
        // Together these give onPause and onStop, then onRestart, onStart and onResume, the same
        // sequence as going home and returning.
        leave(screen);
        back(screen);
    }

    /** The screen is left, as for the home screen, without being come back to. */
    void leave(Activity screen) {
        for (ActivityController<?> controller : screens) {
            // Matched by identity, so only the controller of that activity instance moves.
            if (controller.get() == screen) {
                controller.pause().stop();
            }
        }
    }

    /** A screen left with leave is come back to. */
    void back(Activity screen) {
        for (ActivityController<?> controller : screens) {
            if (controller.get() == screen) {
                // restart comes before start, following the order Android uses for a stopped
                // activity.
                controller.restart().start().resume();
            }
        }
        // Only back calls run afterwards; leave does not, so the caller decides when queued work
        // proceeds while the screen is stopped.
        run();
    }

    /** Lets the services and the main thread work for a moment, frames included. */
    void run() {
        // Services go first, then the main looper advances 20 ms of clock time, which also runs
        // frame callbacks that fall due in that time.
        services.run();
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    void runUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The condition is checked after each main-looper step inside the services' loop, so both
        // the services and the UI keep progressing while it is false. How long it waits before
        // giving up is left to ServiceHost.
        services.runUntil(() -> {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    /** The texts of each row a list shows. */
    static List<String> rows(Activity screen) {
        // Expects a RecyclerView with id recycler whose rows hold title_text and status_text
        // views.
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        // Reads only the child views attached to the RecyclerView, not the adapter's count, so a
        // row not yet laid out is missing; callers use runUntil on the size to wait for layout.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Each row becomes "title | status". An empty status leaves a trailing " | ", as the
            // first test's expected rows show.
            rows.add(((TextView) row.findViewById(R.id.title_text)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.status_text)).getText());
        }
        return rows;
    }

    /** The feed server goes away, as when the device is offline. */
    void stopFeeds() {
        // Stops at once without waiting for open exchanges. Later fetches then fail, which lets a
        // test prove its data came from saved state.
        feeds.stop(0);
    }

    void destroy() {
        // Every screen ever started is taken down, including ones already left with leave.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        services.destroy();
        feeds.stop(0);
    }
}
