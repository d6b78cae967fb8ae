/*
 * Holds the provider authority and the two content URIs that RssService and the lists pass to the
 * content resolver. RssProvider takes the table name from the URI's first path segment, so these
 * paths must match its table names.
 */
package pope.francis.news.dubapps;

import android.net.Uri;

/**
 * The addresses of the feed lists' channels and items in RssProvider.
 */
final class RssContract {
    static final String AUTHORITY = "pope.francis.news.dubapps.rss";

    private RssContract() {
    }

    static final class ChannelsTable {
        static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");

        private ChannelsTable() {
        }
    }

    static final class ItemsTable {
        static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/items");

        private ItemsTable() {
        }
    }
}
