/*
 * Handles one request at a time on IntentService's worker thread. The loaded map is registered
 * with AudioCacheService before the reply is broadcast, so a receiver of LOADED can already fetch
 * it.
 */
package pope.francis.news.dubapps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME and registers the map with AudioCacheService under that name, then
 * replies LOADED, FILE_NOT_FOUND or ERROR, echoing the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("pope.francis.news.dubapps.extra.FILENAME");
        String reply = "LOADED";
        try {
            AudioCacheService.registerMap(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            reply = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            reply = "ERROR";
        }
        // putExtras copies the request's extras, so the receiver can tell which request this reply
        // answers.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("pope.francis.news.dubapps.AudioCacheLoader.broadcast." + reply)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}
