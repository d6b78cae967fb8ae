/*
 * Keeps the currently selected audio cache map in memory and coordinates separate worker services
 * that download files, save maps, load maps and update maps that are not selected, talking to them
 * through start intents and local broadcasts. Clients reach it through the binder or through
 * action intents, and most item queries and updates delegate to the current map, falling back to
 * empty answers once the map is gone. Downloads leave through startDownload, and
 * FileDownloaderReceiver turns the downloader's replies into item status changes, client
 * broadcasts and a foreground notification whose holders are counted in activeDownloads. Saving
 * and loading hand maps around through the static sharedMaps registry keyed by filename.
 * savingFilename and loadingFilename stop a second request for a file already in flight, and
 * lastChangeTime against lastSaveTime decides whether a save is due.
 */
package pope.francis.news.dubapps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each AudioCacheApi query or update below checks cache for null first, because onDestroy sets it
 * to null; from then on the methods answer with an empty item, an empty path, false, NONE or -1,
 * and updates do nothing.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Android instantiates services itself through a public no-argument constructor, so all setup
     * happens in field initializers and onCreate instead.
     */
    public AudioCacheService() {
    }

    private String currentFilename = "";         // the currently selected cache
    private String savingFilename;               // the cache currently being saved, if any
    private String loadingFilename;              // the cache currently being loaded, if any
    private String queuedFilename = "";          // loading this cache after saving another

    /**
     * Time of the last status change reported by an attached map, in milliseconds since the epoch;
     * it stays zero until the first change.
     */
    private long lastChangeTime;
    /**
     * Set when the saver replies SAVED, not when the save starts, so a change stamped between
     * starting the saver and receiving its reply counts as saved; hasChanged compares the two
     * times.
     */
    private long lastSaveTime;
    /**
     * Each receiver is created and registered in onCreate only while its field is null, and
     * unregistered and nulled again in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Set in onCreate; every event sent to clients and every reply heard from the worker services
     * goes through this in-process LocalBroadcastManager.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Static, so registered maps outlive a single service instance within the process; created
     * lazily by registerMap and keyed by cache filename. startSaver registers a map here before
     * starting the saver with that name, and selectCache and mergeAndDelete look maps up here.
     */
    private static Map<String, AudioCacheMap> sharedMaps;

    /**
     * Given to every map the service creates or adopts, so a delete done inside a map reaches
     * clients as a DELETED broadcast or as an error naming the path.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String fileName, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(fileName, filePath);
            } else {
                broadcastErrorFor(fileName, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * Working map used until a named cache is selected; it is created without a status listener,
     * which onCreate attaches.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCapacity(), deleteListener);
    /**
     * Optional extra listener that itemListener forwards each change to after broadcasting; while
     * it is null, clients hear only the broadcast.
     */
    private AudioCacheApi.StatusListener statusListener;
    /**
     * Attached as statusListener to each map that becomes current, so each change the map reports
     * marks the cache dirty for saveCurrent, sends STATUS_CHANGE with the status name and item
     * key, and then reaches statusListener.
     */
    private AudioCacheApi.StatusListener itemListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String itemKey, CacheItem.Status status) {
            // Remember we need to persist this cache
            markChanged();
            // Also tell any clients
            broadcastManager.sendBroadcast(new Intent()
                    .setAction("pope.francis.news.dubapps.AudioCache.broadcast.STATUS_CHANGE")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("pope.francis.news.dubapps.extra.STATUS", status.name())
                    .putExtra("pope.francis.news.dubapps.extra.FILE", itemKey)
            );
            if (statusListener != null) {
                statusListener.onStatusChanged(itemKey, status);
            }
        }
    };

    /**
     * URIs whose downloads are counted in activeDownloads; created lazily and set back to null
     * when it empties, so every reader must handle null.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the foreground notification; each showForegroundNotification
     * adds one, each finishDownload removes one, and the notification is dropped when it reaches
     * zero.
     */
    private int activeDownloads;
    // The default capacity of a newly instantiated AudioCacheMap.
    static int defaultCapacity() {
        return 1024;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a new binder wrapping this instance; the system calls this once per distinct
        // bind intent and hands the same binder to later clients of that intent.
        return new ServiceBinder<AudioCacheService>(this);
    }

        @Override
        public void onCreate() {
            super.onCreate();

            this.broadcastManager = LocalBroadcastManager.getInstance(this);

            this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // Notification channels exist only from Android O; the id "audio_cache" must match the
            // one given to the notification builder, and low importance with no lights, vibration,
            // badge or lock-screen content keeps download progress quiet.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(
                        "audio_cache",
                        getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW
                );
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                notificationChannel.setShowBadge(false);
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            // The field initializer has already made a map, so this only replaces a null map or
            // the shared EMPTY map with a fresh one.
            if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
                this.cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), this.deleteListener);
            }

            // Without this listener, status changes reported by the initial map would neither mark
            // the cache dirty nor reach clients.
            this.cache.statusListener = this.itemListener;

            // The downloader receiver takes all five FileDownloader broadcasts: downloading,
            // progress, downloaded, cancelled and error.
            if (this.downloaderReceiver == null) {
                IntentFilter filter = new IntentFilter("pope.francis.news.dubapps.FileDownloader.broadcast.DOWNLOADED");
                filter.addAction("pope.francis.news.dubapps.FileDownloader.broadcast.DOWNLOADING");
                filter.addAction("pope.francis.news.dubapps.FileDownloader.broadcast.PROGRESS");
                filter.addAction("pope.francis.news.dubapps.FileDownloader.broadcast.CANCELLED");
                filter.addAction("pope.francis.news.dubapps.FileDownloader.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                this.downloaderReceiver = new FileDownloaderReceiver();
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }

            // Saver replies report SAVED, CANCELLED or ERROR together with the filename that was
            // being saved.
            if (this.saverReceiver == null) {
                IntentFilter filter = new IntentFilter("pope.francis.news.dubapps.AudioCacheSaver.broadcast.SAVED");
                filter.addAction("pope.francis.news.dubapps.AudioCacheSaver.broadcast.CANCELLED");
                filter.addAction("pope.francis.news.dubapps.AudioCacheSaver.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                this.saverReceiver = new AudioCacheSaverReceiver();
                this.broadcastManager.registerReceiver(this.saverReceiver, filter);
                // An empty name means no save is in flight; startSaver compares against it to skip
                // a second save of the same file.
                this.savingFilename = "";
            }

            if (this.loaderReceiver == null) {
                IntentFilter filter = new IntentFilter("pope.francis.news.dubapps.AudioCacheLoader.broadcast.LOADED");
                filter.addAction("pope.francis.news.dubapps.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
                filter.addAction("pope.francis.news.dubapps.AudioCacheLoader.broadcast.CANCELLED");
                filter.addAction("pope.francis.news.dubapps.AudioCacheLoader.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                this.loaderReceiver = new AudioCacheLoaderReceiver();
                this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
                // An empty name means no load is in flight; loadFile compares against it to skip a
                // second load of the same file.
                this.loadingFilename = "";
            }

            // Replies from AudioCacheUpdater, which setDownloaded starts for downloads that
            // finished under a cache name other than the current one.
            if (this.updaterReceiver == null) {
                IntentFilter filter = new IntentFilter("pope.francis.news.dubapps.AudioCacheUpdater.broadcast.SAVED");
                filter.addAction("pope.francis.news.dubapps.AudioCacheUpdater.broadcast.CANCELLED");
                filter.addAction("pope.francis.news.dubapps.AudioCacheUpdater.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                this.updaterReceiver = new AudioCacheUpdaterReceiver();
                this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            String action = intent.getAction();
            if (action.equals("pope.francis.news.dubapps.AudioCache.action.START")) {
            }
            else if (action.equals("pope.francis.news.dubapps.AudioCache.action.SAVE_CACHE")) {
                // A missing or empty FILENAME falls back to the current cache name; if both are
                // empty, startSaver ignores the request.
                String filename = intent.getStringExtra("pope.francis.news.dubapps.extra.FILENAME");
                if ((filename == null || filename.length() == 0)
                        && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                // saveCache sets ONLY_IF_CHANGED, so its requests save only when hasChanged is
                // true; without the flag the save starts regardless.
                boolean onlyIfChanged = intent.getBooleanExtra("pope.francis.news.dubapps.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfChanged || hasChanged()) {
                    saveFile(filename);
                }
            }
            else if (action.equals("pope.francis.news.dubapps.AudioCache.action.LOAD_CACHE")) {
                // Same fallback as for saving; loadFile then ignores an empty name and a name that
                // is already loading.
                String filename = intent.getStringExtra("pope.francis.news.dubapps.extra.FILENAME");
                if ((filename == null || filename.length() == 0)
                        && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                loadFile(filename);
            }
            else if (action.equals("pope.francis.news.dubapps.AudioCache.action.SET_ITEM")) {

            }
            else if (action.equals("pope.francis.news.dubapps.AudioCache.action.DOWNLOAD")) {
                // OVERWRITE becomes startDownload's force flag, which only skips the
                // already-cached check.
                String uri = intent.getStringExtra("pope.francis.news.dubapps.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("pope.francis.news.dubapps.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("pope.francis.news.dubapps.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("pope.francis.news.dubapps.extra.AUTOPLAY_INTENT");
                startDownload(uri, overwrite, autoplay, autoplayIntent);
            }
            else if (action.equals("pope.francis.news.dubapps.AudioCache.action.DELETE")) {
                // The DELETE action reads the item key from FROM_URI, the same extra that
                // downloads use.
                String file = intent.getStringExtra("pope.francis.news.dubapps.extra.FROM_URI");
                deleteCached(file);
            }
            // The system will not recreate the service after killing it unless a new start intent
            // arrives.
            return START_NOT_STICKY;
        }

        @Override
        public void onTaskRemoved(Intent rootIntent) {
            super.onTaskRemoved(rootIntent);
        }

        @Override
        public void onDestroy() {
            if (this.downloaderReceiver != null) {
                this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
                this.downloaderReceiver = null;
            }
            if (this.saverReceiver != null) {
                this.broadcastManager.unregisterReceiver(this.saverReceiver);
                this.saverReceiver = null;
                this.savingFilename = "";
            }
            if (this.loaderReceiver != null) {
                this.broadcastManager.unregisterReceiver(this.loaderReceiver);
                this.loaderReceiver = null;
                this.loadingFilename = "";
            }
            if (this.updaterReceiver != null) {
                this.broadcastManager.unregisterReceiver(this.updaterReceiver);
                this.updaterReceiver = null;
            }
            saveCurrent();
            if (this.cache != null) {
                // Detaching the listeners stops a map still held in sharedMaps from calling back
                // into this destroyed instance.
                this.cache.statusListener = null;
                this.cache.deleteListener = null;
            }

            // From here on, every delegating method takes its null fallback.
            this.cache = null;

            super.onDestroy();
        }

        @Override
        public boolean onUnbind(Intent intent) {
            // Returning true asks the system to call onRebind, instead of onBind, when clients
            // bind again later.
            return true;
        }

        @Override
        public void onLowMemory() {
            super.onLowMemory();
        }

        /**
         * Returns the map's item, or CacheItem.empty() when there is no map.
         */
        public final CacheItem getItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        }
        else {
            return CacheItem.empty();
        }
    }

        public final String getCachePath() {
        if (cache != null) {
            return cache.getCachePath();
        }
        else {
            return "";
        }
    }

        public final String getFilePath(String uri) {
        if (cache != null) {
            return cache.getFilePath(uri);
        }
        else {
            return "";
        }
    }

        public final String getFileName(String uri) {
        if (cache != null) {
            return cache.getFileName(uri);
        }
        else {
            return "";
        }
    }

        public final void updateItem(String uri, int kilobytes, CacheItem.Status status) {
            if (cache != null) {
                cache.updateItem(uri, kilobytes, status);
            }
        }

        public final void setProgress(String uri, int kilobytes) {
        if (cache != null) {
            cache.setProgress(uri, kilobytes);
        }
    }

        @Override
        public final int getProgress(String uri) {
        if (cache != null) {
            return cache.getProgress(uri);
        }
        else {
            // -1 is the answer when there is no map to ask.
            return -1;
        }
    }

        /**
         * Asks AudioCacheLoader to read another saved cache with MERGE_AND_DELETE set, and the
         * LOADED reply goes to mergeAndDelete. loadingFilename is not set, so a preload does not
         * block a normal load. An empty name does nothing.
         */
        public final void preloadFile(String filename) {
            if (filename.length() > 0) {
                // The notfound_ flag is written by markNotFound when a preload finds no file or
                // has been merged.
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                boolean notFound = prefs.getBoolean("notfound_" + filename, false);
                // Skip caches already known to be missing, and the current one
                if (!notFound && !filename.equals(currentFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("pope.francis.news.dubapps.extra.FILENAME", filename);
                    intent.putExtra("pope.francis.news.dubapps.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }

        /**
         * With a live instance the save is direct and checked by saveCurrent. Otherwise a
         * SAVE_CACHE intent with ONLY_IF_CHANGED and no filename starts the service, which falls
         * back to currentFilename, so a freshly created instance with an empty currentFilename
         * saves nothing.
         */
        static void saveCache(Context context, AudioCacheService service) {
            if (service != null) {
                service.saveCurrent();
            }
            else {
                Intent intent = new Intent("pope.francis.news.dubapps.AudioCache.action.SAVE_CACHE", null,
                        context.getApplicationContext(),
                        AudioCacheService.class);
                intent.putExtra("pope.francis.news.dubapps.extra.ONLY_IF_CHANGED", true);
                context.startService(intent);
            }
        }

        /**
         * Three cases: the same name returns at once; with a named current cache, that map is
         * registered and saved under its old name and the new one is selected without merging;
         * with no current name, the unnamed working map is merged into the selected map. Example:
         * after two downloads into the unnamed map, switchTo("a") with "a" already registered
         * merges those two items into "a". An empty name does nothing.
         */
        public final void switchTo(String filename) {
            if (filename.length() > 0) {
                if (this.cache != null) {
                    if (filename.equals(this.currentFilename)) {
                        return;
                    }
                    if (this.currentFilename != null && this.currentFilename.length() > 0) {
                        // Registering and saving before selectCache matters: saveFile reads
                        // this.cache, so the saver gets the old map under the old name before
                        // this.cache is replaced.
                        registerMap(currentFilename, cache);
                        saveFile(currentFilename);
                    }
                    else {
                        selectCache(filename, true);
                        return;
                    }
                }
                // Also reached when there is no map at all, and after the previous named cache has
                // been saved.
                selectCache(filename, false);
            }
        }

        public final boolean isKnown(String uri) {
        if (cache != null) {
            return cache.isKnown(uri);
        }
        else {
            return false;
        }
    }
        public final boolean isInCache(String uri) {
            if (cache != null) {
                return cache.isInCache(uri);
            }
            else {
                return false;
            }
        }

        public final void setKeep(String uri, boolean keep) {
        if (cache != null) {
            cache.setKeep(uri, keep);
        }
    }

        public final void setStatus(String uri, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

        @Override
        public final CacheItem.Status getStatus(String uri) {
        if (cache != null) {
            return cache.getStatus(uri);
        }
        else {
            return CacheItem.Status.NONE;
        }
    }

        /**
         * Plain client download: uses the cached file when it exists and passes no autoplay
         * intent.
         */
        public final boolean download(String uri, boolean autoplay) {
            return startDownload(uri, false, autoplay, null);
        }

        /**
         * Returns true when the download is already pending, already cached with its file present,
         * or just started. Returns false when there is no map, the URI is null or empty, or
         * ConnectionPolicy refuses.
         */
        public final boolean startDownload(String uri, boolean force, boolean autoplay, PendingIntent autoplayIntent) {
            // Checked before anything else, so a second request for a URI in flight changes
            // nothing and starts no second download.
            if (isPending(uri)) {
                return true;
            }
            if (cache != null && uri != null && uri.length() > 0) {
                // See if we already have this
                if (!force && cache.isInCache(uri)) {
                    // The file is checked on disk as well, so an item the map lists as cached
                    // whose file has vanished is downloaded again.
                    String filePath = cache.getFilePath(uri);
                    if (new File(filePath).exists()) {
                        cache.setStatus(uri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(uri, filePath);
                        return true;
                    }
                }
                if (!ConnectionPolicy.isAllowed()) {
                    return false;
                }
                // The item is marked QUEUED before the downloader starts; the downloader's
                // DOWNLOADING, DOWNLOADED, CANCELLED or ERROR reply replaces it later.
                cache.setStatus(uri, CacheItem.Status.QUEUED);
                // The cache directory is created first so the downloader can write to the new
                // path; the path is stored in the item before TO_PATH reads it back.
                new File(cache.getCachePath()).mkdirs();
                String path = cache.createFilePath(uri);
                cache.setPath(uri, path);
                Intent dlIntent = new Intent(this, FileDownloader.class);
                dlIntent.putExtra("pope.francis.news.dubapps.extra.FROM_URI", uri);
                dlIntent.putExtra("pope.francis.news.dubapps.extra.TO_PATH", cache.getFilePath(uri));
                dlIntent.putExtra("pope.francis.news.dubapps.extra.ACCEPT_HEADER", "audio/*");
                dlIntent.putExtra("pope.francis.news.dubapps.extra.AUTOPLAY", autoplay);
                // The downloader's replies carry this name back, and FileDownloaderReceiver
                // compares it with currentFilename to tell whether a reply belongs to the cache
                // selected now.
                dlIntent.putExtra("pope.francis.news.dubapps.extra.AUDIO_CACHE_FILENAME", currentFilename);
                dlIntent.putExtra("pope.francis.news.dubapps.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    dlIntent.putExtra("pope.francis.news.dubapps.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                dlIntent.putExtra("pope.francis.news.dubapps.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                dlIntent.putStringArrayListExtra("pope.francis.news.dubapps.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                // Start in the foreground once a download really starts, so each call is paired
                // with the finishDownload of its reply
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(dlIntent);
                // Marking pending after the foreground count keeps the pair balanced: the
                // DOWNLOADING reply finds the URI pending and adds no second count, and the
                // finishing reply removes it and calls finishDownload once. For example, two
                // started downloads raise activeDownloads to 2, and their two finishing replies
                // bring it back to 0.
                addPending(uri);
                return true;
            }
            return false;
        }

        /**
         * Only a QUEUED or DOWNLOADING item is cancelled; its status and the pending count change
         * later, when the downloader answers with CANCELLED.
         */
        public final void cancelDownload(String uri) {
            if (cache != null && uri != null && uri.length() > 0) {
                CacheItem.Status status = cache.getStatus(uri);
                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                    Intent cancelIntent = new Intent("pope.francis.news.dubapps.FileDownloader.action.CANCEL", null,
                            getApplicationContext(),
                            FileDownloader.class);
                    cancelIntent.putExtra("pope.francis.news.dubapps.extra.FROM_URI", uri);
                    cancelIntent.putExtra("pope.francis.news.dubapps.extra.TIMESTAMP", System.currentTimeMillis());
                    cancelIntent.putExtra("pope.francis.news.dubapps.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(cancelIntent);
                }
            }
        }

        /**
         * Returns true whenever isInCache holds for the key, even if the path is empty or the
         * delete is still running. Returns false when there is no map, the key is null or empty,
         * ConnectionPolicy refuses, or the item is not in the cache.
         */
        public final boolean deleteCached(final String fileName) {
            if (cache != null && fileName != null && fileName.length() > 0) {
                if (!ConnectionPolicy.isAllowed()) {
                    return false;
                }
                if (cache.isInCache(fileName)) {
                    final String filePath = cache.getFilePath(fileName);
                    if (filePath != null && filePath.length() > 0) {
                        File f = new File(filePath);
                        boolean deleteStarted = false;
                        if (f.exists()) {
                            // The delete runs in FileDeleteTask and reports through the callback,
                            // which reads the cache field when it runs, so it updates whichever
                            // map is current by then.
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean result) {
                                    if (result) {
                                        // On success keep is cleared and the item set to READY; a
                                        // failure leaves the item unchanged and only sends an
                                        // error naming the path.
                                        cache.setKeep(fileName, false);
                                        cache.setStatus(fileName, CacheItem.Status.READY);
                                        broadcastDeleted(fileName, filePath);
                                    }
                                    else {
                                        broadcastErrorFor(fileName, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            });
                            task.execute(filePath);
                            deleteStarted = true;
                        }
                        // No DELETED broadcast is sent on this path; only the item's keep flag and
                        // status change.
                        if (!deleteStarted) {
                            // The file is already gone; just update the entry.
                            cache.setKeep(fileName, false);
                            cache.setStatus(fileName, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
                return false;
            }
            return false;
        }

    /**
     * Null or empty names are ignored, and a null map removes the entry. Example: registerMap("a",
     * m) stores m under "a", and registerMap("a", null) removes it again.
     */
    public static void registerMap(String filename, AudioCacheMap cache) {
        if (filename != null) {
            if (filename.length() > 0) {
                if (AudioCacheService.sharedMaps == null) {
                    AudioCacheService.sharedMaps = new ConcurrentHashMap<>();
                }
                if (cache != null) {
                    sharedMaps.put(filename, cache);
                } else {
                    sharedMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Called from itemListener for each reported status change, and after each successful load or
     * preload merge.
     */
    private void markChanged() {
        lastChangeTime = System.currentTimeMillis();
    }

    private void markSaved() {
        lastSaveTime = System.currentTimeMillis();
    }

    /**
     * Dirty when the last change is newer than the last save; with both still zero, no save is
     * due. Example: a change at 5000 and a save reply at 4000 gives true, and a further reply at
     * 6000 gives false.
     */
    private boolean hasChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Returns the text after the last '/', or after the last backslash only when there is no '/',
     * and "" for null. Example: /data/cache/a.mp3 gives a.mp3, and a path with no separator comes
     * back unchanged.
     */
    private static String baseName(String path) {
        if (path == null) {
            return "";
        }
        int offset = -1;
        int lastSlash = path.lastIndexOf('/');
        if (lastSlash >= 0) {
            offset = lastSlash;
        }
        else {
            int lastBackslash = path.lastIndexOf('\\');
            if (lastBackslash >= 0) {
                offset = lastBackslash;
            }
        }
        if (offset >= 0) {
            path = path.substring(offset + 1);
        }
        return path;
    }

    /**
     * With no map registered under the name, a fresh empty map with this service's listeners
     * becomes current, is registered, and a load starts; mergePrevious has no effect in this case.
     * With a registered map, its listeners are replaced by this service's, the previous map is
     * merged in when asked and when it differs, and it becomes current. currentFilename changes in
     * both cases, and only at the end.
     */
    private void selectCache(String filename, boolean mergePrevious) {
        AudioCacheMap oldCache = this.cache;
        AudioCacheMap selected = getMap(filename);
        if (selected == null) {
            this.cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), this.deleteListener);
            this.cache.statusListener = this.itemListener;
            registerMap(filename, this.cache);
            loadFile(filename);
        }
        else {
            selected.deleteListener = this.deleteListener;
            selected.statusListener = this.itemListener;
            if (mergePrevious && oldCache != null && selected != oldCache) {
                // Merge the previous cache into the selected one
                selected.merge(this.cache);
            }
            this.cache = selected;
        }
        this.currentFilename = filename;
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is registered under the name.
     */
    public static AudioCacheMap getMap(String filename) {
        if (filename != null) {
            if (filename.length() > 0 && AudioCacheService.sharedMaps != null) {
                return AudioCacheService.sharedMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Nothing happens unless hasChanged is true, and startSaver also skips an empty
     * currentFilename.
     */
    private void saveCurrent() {
        if (hasChanged()) {
            startSaver(currentFilename, this.cache);
        }
    }

    /**
     * Unlike saveCurrent, this does not check hasChanged.
     */
    private void saveFile(String filename) {
        // Always writes out the current cache
        startSaver(filename, this.cache);
    }

    /**
     * A request for the file already being saved is dropped. A request for another file overwrites
     * savingFilename, so the earlier file's reply no longer matches and AudioCacheSaverReceiver
     * ignores it. The saver is started with startForegroundService, which on Android O and later
     * lets it start from the background but obliges it to enter the foreground soon after.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(this.savingFilename)) {
                // Tell the saver which cache to look for
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                registerMap(filename, map);
                saveIntent.putExtra("pope.francis.news.dubapps.extra.FILENAME", filename);
                // Make a note of what we're saving
                this.savingFilename = filename;
                // Tell the service to start
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * Handles a preload reply: the map registered under the preloaded name gets merge called with
     * the current map, becomes current, and is re-registered under currentFilename, so the current
     * name now points to that map. The preloaded file is then deleted in the background, flagged
     * not found, and dropped from sharedMaps. Returns false and changes nothing for a null or
     * empty name, the current name, or a name with no registered map.
     */
    private boolean mergeAndDelete(String filename) {
        if (filename != null) {
            if (filename.length() > 0) {
                if (!filename.equals(this.currentFilename)) {
                    AudioCacheMap merge = getMap(filename);
                    if (merge != null) {
                        merge.deleteListener = this.deleteListener;
                        merge.statusListener = this.itemListener;
                        if (merge != this.cache && this.cache != null) {
                            merge.merge(this.cache);
                        }
                        this.cache = merge;
                        // When currentFilename is empty, registerMap ignores this call, and the
                        // merged map stays reachable only through this.cache.
                        registerMap(this.currentFilename, this.cache);
                        // getFileStreamPath resolves the name inside the app's private files
                        // directory.
                        File deleted = getFileStreamPath(filename);
                        if (deleted.exists()) {
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean result) {
                                    // Do nothing; just removing extra file anyway
                                }
                            });
                            deleteTask.execute(deleted.getAbsolutePath());
                        }
                        // We want to mark this as non-existent so we don't keep
                        // trying to merge a file we know we're about to delete.
                        markNotFound(this, filename);
                        // sharedMaps cannot be null here, because getMap just found a map in it.
                        sharedMaps.remove(filename);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Writes notfound_<filename> into the "AudioCacheService" preferences that preloadFile reads;
     * apply updates memory at once and writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null) {
            if (filename.length() > 0) {
                SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                SharedPreferences.Editor e = prefs.edit();
                e.putBoolean("notfound_" + filename, true);
                e.apply();
            }
        }
    }

    /**
     * A name already loading is not requested again; AudioCacheLoaderReceiver clears
     * loadingFilename when the loader replies.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(this.loadingFilename)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("pope.francis.news.dubapps.extra.FILENAME", filename);
                this.loadingFilename = filename;
                startService(loadIntent);
                // Clears queuedFilename when the queued name is the one now being loaded.
                if (filename.equals(this.queuedFilename)) {
                    this.queuedFilename = "";
                }
            }
        }
    }

    /**
     * Handles both a null set and a null URI; a null URI is never pending.
     */
    final boolean isPending(String uri) {
        return this.pendingDownloads != null && uri != null && this.pendingDownloads.contains(uri);
    }

    private void addPending(String uri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        // ArraySet keeps each URI once, so adding a URI that is already pending leaves the set
        // unchanged.
        this.pendingDownloads.add(uri);
    }

    private void removePending(String uri) {
        if (this.pendingDownloads != null) {
            this.pendingDownloads.remove(uri);
            if (this.pendingDownloads.isEmpty()) {
                this.pendingDownloads = null;
            }
        }
    }

    /**
     * One builder is kept and changed in place, so content text or progress set by one caller
     * stays in every later build until changed again; its channel id matches the channel made in
     * onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Each call counts one more download; startForeground with the same id every time keeps a
     * single notification for all downloads and replaces its content.
     */
    private void showForegroundNotification(Notification notification) {
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Example: with two downloads running, the first finish leaves 1 and keeps the notification;
     * the second reaches 0, saves the cache if dirty and removes the notification. A count that
     * would go negative is reset to 0.
     */
    private void finishDownload() {
        this.activeDownloads--;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            saveCurrent();
            stopForeground(true);
        }
    }

    /**
     * Generic error for clients, with an empty FILE extra and no message.
     */
    final void broadcastError() {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("pope.francis.news.dubapps.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("pope.francis.news.dubapps.extra.FILE", "")
        );
    }

    /**
     * Error that carries both a message and the file or item key it concerns.
     */
    final void broadcastErrorFor(String fileName, String message) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("pope.francis.news.dubapps.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("pope.francis.news.dubapps.extra.ERROR_MESSAGE", message)
                .putExtra("pope.francis.news.dubapps.extra.FILE", fileName)
        );
    }

    /**
     * Tells clients the request was met from the cache, with the path already stored.
     */
    private void broadcastAlreadyInCache(String uri, String filePath) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("pope.francis.news.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("pope.francis.news.dubapps.extra.FROM_URI", uri)
                .putExtra("pope.francis.news.dubapps.extra.TO_PATH", filePath)
        );
    }

    /**
     * Sent after a load for the current name or a preload merge has been applied.
     */
    final void broadcastLoaded(String filename) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("pope.francis.news.dubapps.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("pope.francis.news.dubapps.extra.FILENAME", filename)
        );
    }

    /**
     * Sent when a save or load of the named file is cancelled.
     */
    final void broadcastCancelled(String filename) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("pope.francis.news.dubapps.AudioCache.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("pope.francis.news.dubapps.extra.FILENAME", filename)
        );
    }

    /**
     * Used both by the maps' delete listener and by the deleteCached callback.
     */
    final void broadcastDeleted(String fromUri, String path) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("pope.francis.news.dubapps.AudioCache.broadcast.DELETED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("pope.francis.news.dubapps.extra.FROM_URI", fromUri)
                .putExtra("pope.francis.news.dubapps.extra.TO_PATH", path)
        );
    }

    /**
     * Sent for finished downloads from both the downloader and the updater replies.
     */
    final void broadcastDownloaded(String fromUri, String path) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("pope.francis.news.dubapps.AudioCache.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("pope.francis.news.dubapps.extra.FROM_URI", fromUri)
                .putExtra("pope.francis.news.dubapps.extra.TO_PATH", path)
        );
    }

    /**
     * Handles downloader replies. A reply is applied to the current map when its
     * AUDIO_CACHE_FILENAME matches currentFilename or when the current map already knows the URI,
     * and a DOWNLOADED reply for another cache is also passed to setDownloaded. Replies with an
     * empty FROM_URI are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("pope.francis.news.dubapps.extra.AUDIO_CACHE_FILENAME");
            // A missing cache name makes isCurrent false, so only isKnown can admit the reply.
            boolean isCurrent = cacheFilename != null && cacheFilename.equals(currentFilename);
            if ("pope.francis.news.dubapps.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("pope.francis.news.dubapps.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.isKnown(fromUri)) {
                        String path = intent.getStringExtra("pope.francis.news.dubapps.extra.TO_PATH");
                        // Make sure the cache knows about the change
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Also tracks downloads that this service did not start itself, counted as
                        // its own, so their finish events stay paired.
                        if (!isPending(fromUri)) {
                            showForegroundNotification(getNotificationBuilder().setContentText("").build());
                        }
                        // After the first DOWNLOADING reply the URI is pending, so repeated
                        // DOWNLOADING replies add no further count.
                        addPending(fromUri);
                        broadcastManager.sendBroadcast(new Intent()
                                .setAction("pope.francis.news.dubapps.AudioCache.broadcast.DOWNLOADING")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("pope.francis.news.dubapps.extra.FROM_URI", fromUri)
                                .putExtra("pope.francis.news.dubapps.extra.TO_PATH", path)
                        );
                    }
                }
            }
            if ("pope.francis.news.dubapps.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("pope.francis.news.dubapps.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.isKnown(fromUri)) {
                        String path = intent.getStringExtra("pope.francis.news.dubapps.extra.TO_PATH");
                        // Make sure the cache knows about the change
                        cache.setKeep(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("pope.francis.news.dubapps.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("pope.francis.news.dubapps.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled autoplay intent is ignored; the download still
                                    // counts as finished.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Read before removePending, which would otherwise make isPending false
                        // and skip finishDownload.
                        boolean shouldFinish = isCurrent || isPending(fromUri);
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, path);
                        if (shouldFinish) {
                            finishDownload();
                        }
                    }
                    // A download tagged with another cache's name is handed to AudioCacheUpdater
                    // through setDownloaded, even when the current map has also taken the reply
                    // above.
                    if (!isCurrent) {
                        String path = intent.getStringExtra("pope.francis.news.dubapps.extra.TO_PATH");
                        AudioCacheService.this.setDownloaded(cacheFilename, fromUri, path, intent);
                    }
                }
            }
            if ("pope.francis.news.dubapps.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("pope.francis.news.dubapps.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.isKnown(fromUri)) {
                        long progressBytes = intent.getLongExtra("pope.francis.news.dubapps.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("pope.francis.news.dubapps.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("pope.francis.news.dubapps.extra.TO_PATH");
                        String baseName = "";
                        if (path != null) {
                            baseName = baseName(path);
                        }
                        // The update uses the same id as the foreground notification, so the
                        // single download notification changes in place, showing the file's base
                        // name and the byte counts as a progress bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText(baseName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("pope.francis.news.dubapps.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("pope.francis.news.dubapps.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A known item becomes CANCELLED, but the foreground count drops only for
                    // current or pending downloads, and finishDownload keeps it from going below
                    // zero.
                    if (isCurrent || cache.isKnown(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        if (isCurrent || isPending(fromUri)) {
                            removePending(fromUri);
                            finishDownload();
                        }
                    }
                }
            }
            if ("pope.francis.news.dubapps.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("pope.francis.news.dubapps.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.isKnown(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("pope.francis.news.dubapps.extra.ERROR_MESSAGE");
                        // A reply with a message is passed on with the URI in FROM_URI; without
                        // one, clients get the generic error with an empty FILE.
                        if (message != null && message.length() > 0) {
                            broadcastManager.sendBroadcast(new Intent()
                                    .setAction("pope.francis.news.dubapps.AudioCache.broadcast.ERROR")
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra("pope.francis.news.dubapps.extra.ERROR_MESSAGE", message)
                                    .putExtra("pope.francis.news.dubapps.extra.FROM_URI", fromUri)
                            );
                        }
                        else {
                            broadcastError();
                        }
                        if (isCurrent || isPending(fromUri)) {
                            removePending(fromUri);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, matched by the KEY extra that setDownloaded set.
     * SAVED fires the autoplay intent when asked and sends DOWNLOADED, and SAVED, CANCELLED and
     * ERROR each release the foreground count only while the key is still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("pope.francis.news.dubapps.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("pope.francis.news.dubapps.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String path = intent.getStringExtra("pope.francis.news.dubapps.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("pope.francis.news.dubapps.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("pope.francis.news.dubapps.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    if (isPending(fromUri)) {
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, path);
                        finishDownload();
                    }
                    else {
                        broadcastDownloaded(fromUri, path);
                    }
                }
            }
            if ("pope.francis.news.dubapps.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("pope.francis.news.dubapps.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        removePending(fromUri);
                        finishDownload();
                    }
                }
            }
            if ("pope.francis.news.dubapps.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("pope.francis.news.dubapps.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        removePending(fromUri);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Acts only on replies whose filename equals savingFilename, so a reply for a save replaced by
     * a newer request is ignored. SAVED, CANCELLED and ERROR each clear savingFilename and load
     * any queued filename, but only SAVED calls markSaved, so a failed or cancelled save leaves
     * the cache dirty.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("pope.francis.news.dubapps.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("pope.francis.news.dubapps.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Make a note of when we last saved
                    markSaved();
                    // Tell any clients
                    broadcastManager.sendBroadcast(new Intent()
                            .setAction("pope.francis.news.dubapps.AudioCache.broadcast.SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("pope.francis.news.dubapps.extra.FILENAME", filename)
                    );
                    // Nothing currently saving
                    savingFilename = "";
                    // If another file is queued for loading, load it now
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            if ("pope.francis.news.dubapps.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("pope.francis.news.dubapps.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    // Nothing currently saving
                    savingFilename = "";
                    // If another file is queued for loading, load it now
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            if ("pope.francis.news.dubapps.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("pope.francis.news.dubapps.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    // Nothing currently saving
                    savingFilename = "";
                    // If another file is queued for loading, load it now
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * A plain LOADED reply is acted on only when it is for the current filename; for another file
     * it only ends the load. Preload replies carry MERGE_AND_DELETE and go to mergeAndDelete.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("pope.francis.news.dubapps.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("pope.francis.news.dubapps.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("pope.francis.news.dubapps.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (mergeAndDelete(filename)) {
                            // Remember the change as it might need saving
                            markChanged();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // Load up the cache data for the new filename
                        selectCache(filename, true);
                        if (filename.equals(queuedFilename)) {
                            // If we were also waiting to load this, remove it from the queue
                            queuedFilename = "";
                        }
                        // Remember the change as it might need saving
                        markChanged();
                        broadcastLoaded(filename);
                        // Nothing in progress
                        loadingFilename = "";
                    }
                    else if (filename.equals(loadingFilename)) {
                        // Loaded for a later switch: the map is registered, nothing in progress
                        loadingFilename = "";
                    }
                }
            }
            // A preload that finds nothing is flagged so preloadFile skips that name from then on.
            // A normal load that finds nothing reports an error and leaves the current map as it
            // is, which for a name that had no map is the fresh empty map selectCache registered.
            if ("pope.francis.news.dubapps.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("pope.francis.news.dubapps.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("pope.francis.news.dubapps.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // We were preloading in order to merge the values into the
                    // current cache so we can delete this one.  Mark the cache
                    // as not existing so we don't keep trying it.
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    // Nothing in progress
                    loadingFilename = "";
                }
            }
            // Only the load now in flight can be cancelled; a cancel for any other name is
            // ignored.
            if ("pope.francis.news.dubapps.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("pope.francis.news.dubapps.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    // Nothing in progress
                    loadingFilename = "";
                }
            }
            // Errors from preloads are dropped, and so are errors for any name other than the one
            // loading.
            if ("pope.francis.news.dubapps.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("pope.francis.news.dubapps.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("pope.francis.news.dubapps.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    // Nothing in progress
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Starts AudioCacheUpdater for a download that finished under another cache name: all extras
     * of the downloader's reply are copied, then the cache name, KEY and PATH are set, and KEY is
     * what AudioCacheUpdaterReceiver reads later. Does nothing if any of the three strings is null
     * or empty.
     */
    void setDownloaded(String cacheFilename, String fromUri, String path, Intent intent) {
        if (cacheFilename != null && !cacheFilename.isEmpty()
                && fromUri != null && !fromUri.isEmpty()
                && path != null && !path.isEmpty() ) {
            Intent updateIntent = new Intent("pope.francis.news.dubapps.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(),
                    AudioCacheUpdater.class);
            if (intent != null) {
                updateIntent.putExtras(intent.getExtras());
            }
            updateIntent.putExtra("pope.francis.news.dubapps.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            updateIntent.putExtra("pope.francis.news.dubapps.extra.KEY", fromUri);
            updateIntent.putExtra("pope.francis.news.dubapps.extra.PATH", path);
            // startForegroundService lets the updater start from the background on Android O and
            // later, which obliges it to call startForeground soon after starting.
            ContextCompat.startForegroundService(this, updateIntent);
        }
    }
}
