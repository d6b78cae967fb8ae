/*
 * Runs after a download, on the saver's worker thread, and writes the result straight into the
 * named cache file, which is rewritten whole.
 */
package pope.francis.news.dubapps;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: the entry KEY of the
 * cache AUDIO_CACHE_FILENAME gets the file PATH and is kept as DOWNLOADED. Replies SAVED or ERROR,
 * echoing the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("pope.francis.news.dubapps.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("pope.francis.news.dubapps.extra.KEY");
        String reply = "SAVED";
        try {
            // A map still registered under the name is newer than its file.
            AudioCacheMap map = AudioCacheService.getMap(filename);
            // When a map is registered, the change is made to it in place, so the running cache
            // sees it as well. Otherwise the file is read, or a new empty map is used when no file
            // exists yet.
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                }
            }
            // setPath keeps only the file name of PATH and drops the folder.
            map.setPath(key, intent.getStringExtra("pope.francis.news.dubapps.extra.PATH"));
            map.setKeep(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The map is saved even when it is registered, so the file holds the update at once.
            map.save(this, filename);
        } catch (IOException | IllegalArgumentException e) {
            reply = "ERROR";
        }
        reply("pope.francis.news.dubapps.AudioCacheUpdater.broadcast." + reply, intent);
    }
}
