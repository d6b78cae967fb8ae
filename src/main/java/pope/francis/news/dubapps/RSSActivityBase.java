/*
 * Base screen that lists the items of one RSS feed kept in a content provider. On create and
 * resume it inserts a channel row for the subclass's feed URL, reads it back to learn the channel
 * id, and starts RssService when the row has never been updated, was updated more than five
 * minutes ago, or the user forces a refresh. A cursor loader then shows the item rows with that
 * channel id. Two broadcast receivers follow the fetch: both show the refresh action view, and the
 * response receiver, once its URL finishes, hides it, unregisters itself and stamps last_update.
 * Because a registered response receiver means a refresh is running, refreshFeed skips while it
 * exists.
 */
package pope.francis.news.dubapps;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public abstract class RSSActivityBase extends AndromoRecyclerActivity implements LoaderManager.LoaderCallbacks<Cursor>, ItemListeners.OnItemClickListener, ItemListeners.OnItemShareListener {

    /**
     * Stays -1 until refreshFeed reads back the channel row; the item loader filters on this
     * value.
     */
    private long channelId = -1;

    /**
     * Non-null only while a refresh is running; refreshFeed uses this as its in-progress flag.
     */
    private RSSResponseReceiver responseReceiver;
    private RSSStartReceiver startReceiver;
    private MenuItem refreshItem;

    /**
     * Remembers a request to show the refresh view that arrived before the menu existed, for
     * onCreateOptionsMenu to apply.
     */
    private boolean refreshPending;
    /**
     * -1 means unset; onCreate looks the title up only in that case.
     */
    int titleResId = -1;

    private String feedUrl;

    @Override
    public void onBackPressed() {
       super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // This screen's own feed URL. The receivers compare incoming URLs against it.
        feedUrl = getFeedUrl();

        if (titleResId == -1) {
            titleResId = ActivityUtils.getTitleResId(this);
        }

        // The start receiver is registered before the first refresh so this screen hears the
        // service start its feed.
        registerStartReceiver();
        // Runs before initLoader so channelId is already set when onCreateLoader builds its
        // selection.
        refreshFeed(false);

        // Without a feed URL no loader starts and the list stays empty.
        if (!(feedUrl == null || feedUrl.equals(""))) {
            getSupportLoaderManager().initLoader(1, null, this);
        }

        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {

        String[] projection = new String[] {"_id", "title", "summary",
                "description", "content", "link",
                "media_link", "pubdate", "_data",
                "thumb"};

            // Selects only the items of this screen's channel; with channelId still -1 the query
            // matches no channel id set by refreshFeed.
            String[] selectionArgs = new String[] {Long.toString(channelId)};

        return new android.support.v4.content.CursorLoader(this, RssContract.ItemsTable.CONTENT_URI, projection,
                "channel_id = ?", selectionArgs, null);

    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, final Cursor data) {
        // Loader id 1 is the only one started, in onCreate.
        switch (loader.getId()) {
            case 1:
                swapCursor(data);
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        // Drops the old cursor so the adapter holds no reference to it.
        swapCursor(null);
    }

    @Override
    public final void onItemClick(final Cursor data, final int position) {

        if (position >= 0) {

            String url = data.getString(data.getColumnIndexOrThrow("link"));

            Intent intent = null;

            // DETAIL and DETAIL_IN_APP differ only in OPEN_LINK_IN_APP; BROWSER opens the link
            // itself and leaves intent null, and any other value does nothing.
            switch (getLinkAction()) {

                case LinkAction.DETAIL:
                    intent = new Intent(this, getDetailActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", false);
                    break;

                case LinkAction.DETAIL_IN_APP:
                    intent = new Intent(this, getDetailActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", true);
                    break;

                case LinkAction.BROWSER:
                    try {
                        BrowserUtils.openUrl(this, url);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                    }
                    break;

            }

            if (intent != null) {

                // Position and channel id let the detail screen query the same channel and open
                // the tapped item.
                intent.putExtra("POSITION", position);
                intent.putExtra("CHANNELID", channelId);
                intent.putExtra("FEED_LIST_ACTIVITY_TITLE", ActivityUtils.getTitle(this, titleResId));
                intent.putExtra("SUPPRESS_ADMOB", false);
                intent.putExtra("SUPPRESS_ADS", false);
                intent.putExtra("UP_INTENT", getUpIntent());
                intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
                intent.putExtra("ThemeResourceId", getThemeResId());

            }

            if (intent != null) {

                // If no activity can handle the intent, the tap is ignored without a message.
                try {
                    IntentUtils.startIntent(this, intent);
                } catch (ActivityNotFoundException e) {
                }

            }

        }

    }

    @Override
    public final void onItemShare(final Cursor data, final int position) {

        if (position >= 0) {

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");

            String url = data.getString(data.getColumnIndexOrThrow("link"));

            // An empty link is shared as empty text; any other link L is shared as "L: ".
            intent.putExtra(Intent.EXTRA_TEXT, (url.equals("") ? url : url + ": "));

            startActivity(Intent.createChooser(intent, getString(R.string.share_using)));

        }

    }

    /**
     * Returns one of the LinkAction constants, which onItemClick switches on.
     */
    protected abstract int getLinkAction();

    protected abstract Class<?> getDetailActivityClass();

    protected abstract Intent getUpIntent();

    public abstract int getThemeResId();

    protected abstract boolean supportsMedia();

    protected abstract String getFeedUrl();

    protected abstract String getAnalyticsTitle();

    protected abstract String getAnalyticsType();

    protected abstract void onRefreshStarted();

    protected abstract void onRefreshStopped();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getAnalyticsTitle();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return getAnalyticsType();
    }

    /**
     * Setting the field to null also lets refreshFeed start a new refresh.
     */
    protected final void unregisterResponseReceiver() {

        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }

    }

    /**
     * With no menu yet, the request is held in refreshPending until onCreateOptionsMenu supplies
     * the item.
     */
    protected final void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Calls onRefreshStopped and clears the pending flag even when the menu does not exist yet.
     */
    protected final void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        onRefreshStopped();
        refreshPending = false;
    }

    public final void refreshFeed(boolean force) {

        // Skip if a refresh is already in progress
        if (responseReceiver != null) {
            return;
        }

        if (!(feedUrl == null || feedUrl.equals(""))) {

            ContentResolver contentResolver = getContentResolver();

            ContentValues channel = new ContentValues();
            channel.put("title", feedUrl);
            channel.put("link", feedUrl);

            // The insert returns the row's URI; the query that follows reads that row and parseId
            // takes the channel id from it.
            Uri insertUri = contentResolver.insert(RssContract.ChannelsTable.CONTENT_URI, channel);

            boolean refresh = false;

            String nowDate = DateParser.now();

            Cursor data = contentResolver.query(insertUri, null, null, null, null);

            // When the query finds no row, channelId and refresh are left as they were, so no
            // fetch starts.
            if (data != null && data.moveToFirst()) {

                channelId = ContentUris.parseId(insertUri);

                if (! force) {

                    String lastDate = data.getString(data.getColumnIndexOrThrow("last_update"));
                    // Only do a refresh every 5 minutes
                    if (lastDate == null || lastDate.equals("")) {
                        // An empty or missing last_update means either no fetch has finished or
                        // one was started and never completed, so a refresh is due.
                        refresh = true;
                    } else {
                        Date last = DateParser.parse(lastDate);
                        if (last != null) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(last);
                            calendar.add(Calendar.MINUTE, 5);
                            Date next = calendar.getTime();
                            Date now = DateParser.parse(nowDate);

                            // Starts at -1 so that a failed parse of either date still triggers a
                            // refresh.
                            int compare = -1;
                            if (next != null && now != null) {
                                compare = next.compareTo(now);
                            }
                            // Example: last update at 10:00 gives next = 10:05; at 10:07 next is
                            // before now, so the feed refreshes, while at 10:03 it does not.
                            if (compare < 0) {
                                refresh = true;
                            }
                        } else {
                            refresh = true;
                        }
                    }

                } else {
                    refresh = true;
                }

                data.close();

            } else if (data != null) {
                data.close();
            }

            if (refresh) {

                // onRefreshStarted is called only for automatic refreshes, not forced ones.
                if (!force) {
                    onRefreshStarted();
                }

                IntentFilter intentFilter = new IntentFilter("pope.francis.news.dubapps.intent.action.FEED_PROCESSED");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                responseReceiver = new RSSResponseReceiver();
                // Registered before the service starts, so the completion broadcast for this URL
                // finds a receiver.
                this.registerReceiver(responseReceiver, intentFilter);

                ContentValues values = new ContentValues();
                // Clearing last_update means an interrupted fetch leaves the row empty, and the
                // next refreshFeed refreshes regardless of the five-minute rule.
                values.put("last_update", "");

                contentResolver.update(RssContract.ChannelsTable.CONTENT_URI, values,
                        "_id=?", new String[]{"" + channelId});

                Intent rssIntent = new Intent(this, RssService.class);
                rssIntent.putExtra("URL", feedUrl);
                rssIntent.putExtra("CHANNEL_ID", channelId);
                rssIntent.putExtra("MEDIA_SUPPORT", supportsMedia());
                rssIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
                startService(rssIntent);

            } else {

                unregisterResponseReceiver();

            }

        }

    }

    /**
     * Holds the values that getLinkAction may return.
     */
    public static final class LinkAction {

        protected LinkAction() {

        }

        public static final int DETAIL = 1;
        public static final int DETAIL_IN_APP = 2;
        public static final int BROWSER = 3;

    }

    private void registerStartReceiver() {

        // Does nothing if already registered, so onCreate and onResume can both call it.
        if (startReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("pope.francis.news.dubapps.intent.action.FEED_STARTING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new RSSStartReceiver();
            this.registerReceiver(startReceiver, intentFilter);
        }

    }

    public class RSSResponseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String url = intent.getStringExtra("URL");
            // A FEED_PROCESSED broadcast with STARTING set for this URL only shows the refresh
            // view; one without it ends this screen's refresh.
            boolean starting = intent.getBooleanExtra("STARTING", false);

            if (intent.getAction().equals("pope.francis.news.dubapps.intent.action.FEED_STARTING")
                    || (starting && url != null && url.equals(feedUrl))) {

                showRefreshItem();

            } else {

                if (url != null && url.equals(feedUrl)) {

                    hideRefreshItem();

                    // Unregistering clears the in-progress flag, so later refreshFeed calls can
                    // fetch again.
                    unregisterResponseReceiver();

                    // Completion time stored here is what the five-minute check in refreshFeed
                    // compares against.
                    String now = DateParser.now();

                    ContentResolver contentResolver = getContentResolver();

                    ContentValues channel = new ContentValues();
                    channel.put("last_update", now);

                    contentResolver.update(RssContract.ChannelsTable.CONTENT_URI, channel,
                            "_id=?", new String[]{"" + channelId});

                }

            }

        }

    }

    public class RSSStartReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String url = intent.getStringExtra("URL");

            // Broadcasts for other feeds are ignored, since the action is shared by every feed.
            if (url != null && url.equals(feedUrl)) {

                showRefreshItem();

            }

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Captures the menu item and applies any show request that arrived before the menu was
        // created.
        refreshItem = menu.findItem(R.id.refresh);

        if (refreshPending) {
            showRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.refresh:
                // A forced refresh bypasses the five-minute rule and onRefreshStarted, but is
                // still skipped if a refresh is already running.
                refreshFeed(true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        // Loads the ad again into the content ad area when the base class signals a delayed load.
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {

        super.onPause();

        // Both receivers are dropped and the service stopped so no fetch outlives the visible
        // screen; onResume registers again and refreshes, and since last_update was cleared when
        // the fetch began, an interrupted fetch is restarted.
        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }

        unregisterResponseReceiver();

        hideRefreshItem();

        stopService(new Intent(this, RssService.class));

    }

    @Override
    public void onResume() {

        super.onResume();

        registerStartReceiver();

        refreshFeed(false);

    }

}
