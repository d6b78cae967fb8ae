/*
 * Robolectric tests that drive RSSActivity against a real HTTP server on the loopback port and
 * check what the list shows, how often a feed fetch starts, the refresh indicator, and the intents
 * its rows start. setUp copies the sample feed into a temporary folder and counts every
 * FEED_STARTING broadcast in fetches. served() then starts FeedServer on that folder, opens a
 * screen and pumps ServiceHost and the main looper until two rows appear. Tests rewrite the feed
 * file on disk to change what the next fetch sees. tearDown stops server without a null check, so
 * every test must assign it.
 */
package pope.francis.news.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RssListTest {
    /**
     * A fresh folder per test, used as the server's root, so feed edits never leak between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Delivers the service starts the screens record; a started service makes no progress unless
     * host is pumped.
     */
    private final ServiceHost host = new ServiceHost();
    /**
     * Every screen opened through open(), so tearDown can take each one down; each must still be
     * resumed then, since tearDown begins with pause().
     */
    private final List<ActivityController<RSSActivity>> screens = new ArrayList<>();
    /**
     * Counts global broadcasts of FEED_STARTING, not local ones, one per fetch begun.
     */
    private int fetches;
    private File feed;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        feed = new File(folder.getRoot(), "news.xml");
        // The relative path needs the working directory at the project root; the copy keeps the
        // shared sample untouched.
        Files.copy(new File("stubs/feeds/news.xml").toPath(), feed.toPath());
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                fetches++;
            }
        }, new IntentFilter("pope.francis.news.dubapps.intent.action.FEED_STARTING"));
    }

    @After
    public void tearDown() {
        // Screens are ended before the services and the server they may still be using.
        for (ActivityController<RSSActivity> screen : screens) {
            screen.pause().stop().destroy();
        }
        host.destroy();
        // A delay of 0 closes the port at once, so the next test can bind 8765 again.
        server.stop(0);
    }

    /** Opens the list as the launcher does and lets its fetch run. */
    private RSSActivity open() throws Exception {
        // setup() takes the screen through create, start, resume and visible, but nothing here
        // pumps host, so a fetch it starts only proceeds in a later run or runUntil.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, RSSActivity.class);
        ActivityController<RSSActivity> screen = Robolectric.buildActivity(RSSActivity.class, launch).setup();
        screens.add(screen);
        return screen.get();
    }

    private void runUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        host.runUntil(() -> {
            // Each round first runs host, then moves the main looper's clock 20 ms so posted work
            // due by then runs, and only then tests the condition; it gives up after ten seconds
            // of real time.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    /**
     * Reads only the child views the RecyclerView has laid out, top to bottom, so it suits feeds
     * of two or three stories, not rows scrolled off screen.
     */
    private static List<String> rows(RSSActivity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.title_text)).getText().toString());
        }
        return rows;
    }

    private RSSActivity served() throws Exception {
        server = FeedServer.start(folder.getRoot());
        RSSActivity screen = open();
        // The sample feed holds two stories, so two rows means the first fetch has been stored and
        // shown.
        runUntil(() -> rows(screen).size() == 2);
        return screen;
    }

    @Test
    public void listsTheItemsOfTheFeed() throws Exception {
        // Newest first: the second story is listed above the first, after exactly one fetch.
        assertEquals(List.of("Second sample story", "First sample story"), rows(served()));
        assertEquals(1, fetches);
    }

    @Test
    public void fetchesAgainOnlyAfterFiveMinutesOrFromTheRefreshItem() throws Exception {
        served();
        // A newer story, first in the feed
        String item = "    <item>\n      <title>Third sample story</title>\n      <link>http://localhost:8765/news/3.html</link>\n"
                + "      <pubDate>Thu, 04 Jun 2020 08:00:00 GMT</pubDate>\n    </item>\n    <item>";
        // The inserted text ends with the opening tag it replaces, so the old first item stays
        // whole and the new story goes before it.
        Files.write(feed.toPath(), new String(Files.readAllBytes(feed.toPath())).replaceFirst("    <item>", item).getBytes());

        RSSActivity again = open();
        // A second opening within five minutes: after all pending starts are delivered, fetches
        // stays 1 and the two stored rows are shown.
        host.run();
        assertEquals(1, fetches);
        assertEquals(2, rows(again).size());

        // The refresh item fetches whatever the age, giving the second fetch and the third story
        // on top.
        assertTrue(shadowOf(again).clickMenuItem(R.id.refresh));
        runUntil(() -> rows(again).size() == 3);
        assertEquals(List.of("Third sample story", "Second sample story", "First sample story"), rows(again));
        assertEquals(2, fetches);

        // Six minutes on, an opening fetches again.
        ContentValues old = new ContentValues();
        old.put("last_update", "Mon, 01 Jun 2020 08:00:00 GMT");
        // A null selection updates every channel row, so whichever channel the screen checks looks
        // stale.
        app.getContentResolver().update(RssContract.ChannelsTable.CONTENT_URI, old, null, null);
        open();
        runUntil(() -> fetches == 3);
    }

    /** A list of another feed, as a second feed list screen of the app would be. */
    public static class OtherFeed extends RSSActivity {
        @Override
        protected String getFeedUrl() {
            // Same port as FeedServer, which serves other.xml from the test folder.
            return "http://localhost:8765/other.xml";
        }
    }

    @Test
    public void aListReturnedToRefreshesItsOwnFeed() throws Exception {
        // The other feed is a byte copy of news.xml, written before any request for it can arrive.
        Files.write(new File(folder.getRoot(), "other.xml").toPath(), Files.readAllBytes(feed.toPath()));
        RSSActivity first = served();
        // Paused and stopped as when another screen covers it; it stays in screens, so it must be
        // resumed again before tearDown.
        ActivityController<RSSActivity> firstScreen = screens.get(0).pause().stop();
        // Not added to screens, so it is destroyed here by hand.
        ActivityController<OtherFeed> other = Robolectric.buildActivity(OtherFeed.class).setup();
        runUntil(() -> rows(other.get()).size() == 2);
        other.pause().stop().destroy();
        firstScreen.restart().start().resume();

        // Title and link of the first story both change, so refreshing news.xml yields a story the
        // list lacks and the list grows to three rows; a refresh of the other feed would leave it
        // at two.
        Files.write(feed.toPath(), new String(Files.readAllBytes(feed.toPath())).replace("First sample", "Third sample").replace("news/1.html", "news/3.html").getBytes());
        assertTrue(shadowOf(first).clickMenuItem(R.id.refresh));
        runUntil(() -> rows(first).size() == 3);
    }

    @Test
    public void refreshIndicatorShowsWhileAFetchRunsAlsoWhenItFails() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        // Takes FeedServer's port so the screen's default feed URL reaches this handler.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), FeedServer.PORT), 0);
        server.createContext("/", exchange -> {
            try {
                // Holds the answer for up to five seconds, so the indicator can be seen while the
                // fetch waits.
                answer.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                // answer at once
            }
            // A 404 with length -1 sends no body, so the fetch fails.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        RSSActivity screen = open();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // Waits until the indicator shows; the request is still held here.
        runUntil(refresh::isActionViewExpanded);
        answer.countDown();
        runUntil(() -> !refresh.isActionViewExpanded());
        // A failed fetch with nothing stored before leaves the list empty.
        assertTrue(rows(screen).isEmpty());
    }

    @Test
    public void tappingAnItemOpensItsLink() throws Exception {
        RSSActivity screen = served();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        // Row 1 is the first sample story, so its link is news/1.html.
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://localhost:8765/news/1.html", opened.getDataString());
    }

    /** What the row's share button sends. */
    private static Intent share(RSSActivity screen, int row) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).findViewById(R.id.share).performClick();
        // The row starts a chooser; the intent actually sent is carried in its EXTRA_INTENT.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void sharingAnItemSendsItsLink() throws Exception {
        Intent sent = share(served(), 0);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // Row 0 is the second story: its link, a colon and a space, with nothing after.
        assertEquals("http://localhost:8765/news/2.html: ", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void storiesWithoutALinkAreListedOnceAndSharedAsEmpty() throws Exception {
        Files.write(feed.toPath(), new String(Files.readAllBytes(feed.toPath()))
                .replaceAll("      <link>http://localhost:8765/news/.*</link>\n", "").getBytes());
        RSSActivity screen = served();
        // With no link the shared text is empty, without even the colon.
        assertEquals("", share(screen, 0).getStringExtra(Intent.EXTRA_TEXT));

        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        // Waits for the second fetch to end; the rows still number two, so a linkless story is not
        // added again on refresh.
        runUntil(() -> fetches == 2 && !refresh.isActionViewExpanded());
        assertEquals(List.of("Second sample story", "First sample story"), rows(screen));
    }
}
