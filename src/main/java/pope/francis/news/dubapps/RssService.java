package pope.francis.news.dubapps;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;

import org.w3c.dom.Element;

import java.io.InputStream;
import java.net.URL;

/**
 * Fetches the RSS feed URL over HTTP into the items of the channel CHANNEL_ID. It broadcasts
 * FEED_STARTING, then FEED_PROCESSED, with the URL, also when the fetch fails.
 */
public class RssService extends IntentService {
    private static final String ACTION = "pope.francis.news.dubapps.intent.action.";

    public RssService() {
        super("RssService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        boolean media = intent.getBooleanExtra("MEDIA_SUPPORT", false);
        sendBroadcast(new Intent(ACTION + "FEED_STARTING").putExtra("URL", url));
        try (InputStream in = new URL(url).openStream()) {
            for (Element entry : RssFeed.items(in)) {
                ContentValues item = new ContentValues();
                item.put("channel_id", channelId);
                item.put("title", RssFeed.text(entry, "title"));
                item.put("description", RssFeed.text(entry, "description"));
                item.put("summary", RssFeed.text(entry, "description"));
                item.put("content", RssFeed.text(entry, "content:encoded"));
                // An item without a link is told apart by its guid
                String link = RssFeed.text(entry, "link");
                item.put("link", link != null ? link : String.valueOf(RssFeed.text(entry, "guid")));
                item.put("pubdate", RssFeed.text(entry, "pubDate"));
                if (media) {
                    item.put("media_link", RssFeed.url(entry, "enclosure"));
                    item.put("thumb", RssFeed.url(entry, "media:thumbnail"));
                }
                getContentResolver().insert(RssContract.ItemsTable.CONTENT_URI, item);
            }
        } catch (Exception e) {
            // The list keeps what it has; the fetch ends all the same.
        }
        sendBroadcast(new Intent(ACTION + "FEED_PROCESSED").putExtra("URL", url));
    }
}
