/*
 * Lets screens look up a cache entry's stored position and status by URI, and hear when a status
 * changes.
 */
package pope.francis.news.dubapps;

/**
 * What the screens read of the audio cache: an item's status and its stored playback position.
 */
public interface AudioCacheApi {
    int getProgress(String uri);

    CacheItem.Status getStatus(String uri);

    interface StatusListener {
        void onStatusChanged(String itemKey, CacheItem.Status status);
    }
}
