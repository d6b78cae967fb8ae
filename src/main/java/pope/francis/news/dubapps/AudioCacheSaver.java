/*
 * Saves one registered cache map per request, on IntentService's worker thread. The map must still
 * be registered when the request is handled. AudioCacheUpdater extends this class and reuses its
 * foreground notification and reply().
 */
package pope.francis.news.dubapps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that cache file, then replies
 * SAVED or ERROR with FILENAME. Started as a foreground service, it stays in the foreground until
 * it is done.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs before super.onStartCommand queues the work, so every request is
        // handled in the foreground. IntentService stops itself once its queue is empty, which
        // ends the foreground state.
        startForeground(R.id.audio_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("pope.francis.news.dubapps.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        // ERROR is the default, so both a missing map and a failed write reply ERROR.
        String reply = "ERROR";
        try {
            if (map != null) {
                map.save(this, filename);
                reply = "SAVED";
            }
        } catch (IOException ignored) {
        }
        reply("pope.francis.news.dubapps.AudioCacheSaver.broadcast." + reply, intent);
    }

    /**
     * The request's extras are echoed, so a receiver can match the reply to its request.
     */
    final void reply(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(request));
    }
}
