/*
 * Handles fetch requests one at a time on the IntentService worker thread. Each request gives the
 * feed URL, a channel id and a media flag. The feed is parsed with RssFeed, and each entry is
 * inserted through the content resolver into RssProvider's items table, whose unique indexes drop
 * entries the channel already has. One broadcast goes out before the work and one after it.
 */
package pope.francis.news.dubapps;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;

import org.w3c.dom.Element;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.List;

/**
 * Fetches the RSS feed URL over HTTP into the items of the channel CHANNEL_ID. It broadcasts
 * FEED_STARTING, then FEED_PROCESSED, with the URL, also when the fetch fails.
 */
public class RssService extends IntentService {
    /**
     * Prefix of both broadcast actions only; the extras' names carry no prefix.
     */
    private static final String ACTION = "pope.francis.news.dubapps.intent.action.";

    public RssService() {
        super("RssService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        // -1 when the caller gives no channel; the items are then stored under channel_id -1.
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        // Off by default, so media_link and thumb stay unset unless the caller asks for them.
        boolean media = intent.getBooleanExtra("MEDIA_SUPPORT", false);
        sendBroadcast(new Intent(ACTION + "FEED_STARTING").putExtra("URL", url));
        // A null or malformed URL makes the URL constructor throw; the catch turns that into an
        // empty fetch, with both broadcasts still sent.
        try (InputStream in = new URL(url).openStream()) {
            List<Element> entries = RssFeed.items(in);
            // Oldest first, as the feed lists the newest first: a newer item gets a higher _id
            Collections.reverse(entries);
            for (Element entry : entries) {
                ContentValues item = new ContentValues();
                item.put("channel_id", channelId);
                item.put("title", RssFeed.text(entry, "title"));
                item.put("description", RssFeed.text(entry, "description"));
                // summary gets the same description text; nothing else in the entry is read for
                // it.
                item.put("summary", RssFeed.text(entry, "description"));
                item.put("content", RssFeed.text(entry, "content:encoded"));
                // An item without a link is told apart by its guid, else by its title
                String link = RssFeed.text(entry, "link");
                String guid = RssFeed.text(entry, "guid");
                // An entry with no link but guid abc stores abc. With neither it stores "", so the
                // provider's title index keeps the entry unique.
                item.put("link", link != null ? link : guid != null ? guid : "");
                item.put("pubdate", RssFeed.text(entry, "pubDate"));
                if (media) {
                    item.put("media_link", RssFeed.url(entry, "enclosure"));
                    item.put("thumb", RssFeed.url(entry, "media:thumbnail"));
                }
                // A duplicate is dropped by the provider rather than overwriting the stored row,
                // so later edits to a known item in the feed are not stored; items inserted before
                // an exception stay stored.
                getContentResolver().insert(RssContract.ItemsTable.CONTENT_URI, item);
            }
        } catch (Exception e) {
            // The list keeps what it has; the fetch ends all the same.
        }
        sendBroadcast(new Intent(ACTION + "FEED_PROCESSED").putExtra("URL", url));
    }
}
