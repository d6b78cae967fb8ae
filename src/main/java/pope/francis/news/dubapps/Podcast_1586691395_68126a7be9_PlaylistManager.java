/*
 * Loads, expands and saves one playlist on the IntentService worker thread, and keeps the current
 * playlist in a static field that outlives each service instance. onHandleIntent dispatches LOAD,
 * EXPAND and SAVE intents. LOAD reads a saved playlist through Playlist.PlaylistLoader and rejects
 * it if it is too old. EXPAND builds a new playlist from four resource string arrays plus the
 * loaded playlist's metadata, so it needs a prior LOAD or setLoadedPlaylist. SAVE writes the
 * static playlist to a file. Every status change is persisted to shared preferences for the static
 * query helpers, and each outcome is announced by a local broadcast, while CANCEL intents are
 * caught in onStartCommand on the main thread.
 */
package pope.francis.news.dubapps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1586691395_68126a7be9_PlaylistManager extends IntentService
{
    /**
     * Static so it survives the service stopping once its queue is empty. A successful LOAD or
     * EXPAND replaces it, and EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile. No
     * shown code resets it, so every later LOAD or EXPAND in this instance reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Shared with the main thread so onStartCommand and onDestroy can mark the running task
     * cancelled. savePlaylist also reuses this field for its writer.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * In-memory copy of the persisted status, kept in step by setStatus and read by onDestroy and
     * the error broadcasts.
     */
    private volatile PlaylistStatus status;
    
    public Podcast_1586691395_68126a7be9_PlaylistManager() {
        super("Podcast_1586691395_68126a7be9_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Sets the maximum age to 0, which loadPlaylist treats as no age limit. A LOAD intent without
     * this extra gets the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent("pope.francis.news.dubapps.Podcast_1586691395_68126a7be9.PlaylistManager.action.LOAD", null, context, Podcast_1586691395_68126a7be9_PlaylistManager.class);
        intent.putExtra("pope.francis.news.dubapps.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("pope.francis.news.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Matches the action and broadcast names, but not the extra keys, which use the shorter
     * "pope.francis.news.dubapps.PlaylistManager.extra." prefix.
     */
    public static String getNamePrefix() {
        return "pope.francis.news.dubapps.Podcast_1586691395_68126a7be9.PlaylistManager.";
    }
    
    /**
     * Returns a playlist only when the loader finished without cancel or failure and the saved
     * copy is young enough; otherwise it returns null. If the loader reports cancelled or failed,
     * no status is set here, so the status stays LOADING.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist playlist = null;
        this.loadTask = new Playlist.PlaylistLoader();
        try {
            // Taken before the load so the age is measured from when the request started, not from
            // when reading ended.
            final long currentTimeMillis = System.currentTimeMillis();
            this.loadTask.load(this, fileName);
            if (!this.loadTask.isCancelled() && !this.loadTask.isFailed()) {
                // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms old, the age
                // exceeds the limit, so the status is STALE and null is returned. A timestamp in
                // the future gives a negative age and is also treated as stale.
                final long ageMillis = currentTimeMillis - this.loadTask.timestamp;
                // A non-positive maximum age accepts a saved playlist of any age
                if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                }
                else {
                    playlist = this.loadTask.readPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent stores the static playlist and
                    // broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        }
        catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        }
        catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    
    /**
     * Lets other components check progress without a reference to the service. Returns UNKNOWN
     * when nothing is stored. valueOf throws IllegalArgumentException if the stored text is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus getStoredStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("pope.francis.news.dubapps.Podcast_1586691395_68126a7be9.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            storedStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return storedStatus;
    }
    
    static Playlist getLoadedPlaylist() {
        return Podcast_1586691395_68126a7be9_PlaylistManager.loadedPlaylist;
    }
    
    /**
     * Lets other code supply the playlist that the next EXPAND or SAVE will use.
     */
    static void setLoadedPlaylist(final Playlist loadedPlaylist) {
        Podcast_1586691395_68126a7be9_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }
    
    private void broadcastPlaylistSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("pope.francis.news.dubapps.Podcast_1586691395_68126a7be9.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("pope.francis.news.dubapps.PlaylistManager.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(intent);
    }
    
    /**
     * Carries the current status name so receivers can tell which failure happened. The file name
     * and playlist id extras are added only when non-null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("pope.francis.news.dubapps.Podcast_1586691395_68126a7be9.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("pope.francis.news.dubapps.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("pope.francis.news.dubapps.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("pope.francis.news.dubapps.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * These helpers read the persisted status, not the field, so they keep returning true until a
     * later setStatus call writes another value.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
        return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
        return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
    }
    
    /**
     * A null playlist or a null or empty file name fails at once with ERROR_SAVING. SAVING is set
     * before the writer is stored in loadTask, so onDestroy, which skips SAVING, never marks a
     * running save cancelled.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        this.loadTask = new Playlist.PlaylistLoader(playlist);
        try {
            this.loadTask.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(fileName);
        }
        catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
        }
    }
    
    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("pope.francis.news.dubapps.Podcast_1586691395_68126a7be9.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the caller goes
                // on to broadcast, and receivers that call getStoredStatus see it.
                edit.commit();
            }
        }
    }
    
    /**
     * Every status change goes through here, so the field and the stored value match after each
     * step.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatus("STATUS", status);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled because every result is sent through this
        // broadcaster.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A running load is marked cancelled and a running expand is cancelled, but a save in
        // progress is left to finish.
        if (this.status != PlaylistStatus.SAVING && this.loadTask != null && (this.loadTask.isRunning() || this.loadTask.isPending())) {
            this.loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expandTask != null && (this.expandTask.isPending() || this.expandTask.isRunning())) {
            this.expandTask.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("pope.francis.news.dubapps.Podcast_1586691395_68126a7be9.PlaylistManager.action.LOAD".equals(action)) {
            // Stored before the file name is checked, so an empty name moves from LOADING to
            // ERROR_LOADING.
            this.setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra("pope.francis.news.dubapps.PlaylistManager.extra.FILENAME");
            // Defaults to 86400000 ms, one day, when the intent lacks the extra.
            final long maxAgeMillis = intent.getLongExtra("pope.francis.news.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (fileName != null && !"".equals(fileName)) {
                final Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                // Checked after loading, so a cancel that arrives mid-load discards the result and
                // reports CANCELLED_LOADING. A cancelled expand task left from earlier in this
                // instance also counts.
                if (this.cancelled || (this.loadTask != null && this.loadTask.isCancelled()) || (this.expandTask != null && this.expandTask.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                }
                else if (playlist != null) {
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction("pope.francis.news.dubapps.Podcast_1586691395_68126a7be9.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so receivers that call getLoadedPlaylist get
                    // this playlist.
                    Podcast_1586691395_68126a7be9_PlaylistManager.loadedPlaylist = playlist;
                    loadedIntent.putExtra("pope.francis.news.dubapps.PlaylistManager.extra.FILENAME", fileName);
                    loadedIntent.putExtra("pope.francis.news.dubapps.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcaster.sendBroadcast(loadedIntent);
                }
                else {
                    // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING when
                    // the loader reported a failure without an exception.
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("pope.francis.news.dubapps.Podcast_1586691395_68126a7be9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("pope.francis.news.dubapps.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("pope.francis.news.dubapps.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcaster.sendBroadcast(notLoadedIntent);
                }
            }
            else {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
            }
        }
        else {
            if ("pope.francis.news.dubapps.Podcast_1586691395_68126a7be9.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the whole expansion uses the same playlist even if
                // setLoadedPlaylist is called meanwhile.
                final Playlist loadedPlaylist = Podcast_1586691395_68126a7be9_PlaylistManager.loadedPlaylist;
                if (loadedPlaylist != null) {
                    final String playlistId = loadedPlaylist.id;
                    // All four ids must name string-array resources; the default 0 names none.
                    final int filesResId = intent.getIntExtra("pope.francis.news.dubapps.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("pope.francis.news.dubapps.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("pope.francis.news.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("pope.francis.news.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("pope.francis.news.dubapps.PlaylistManager.extra.FILENAME");
                    // An empty file name turns saving off. A null name passes this check, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("pope.francis.news.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist playlist = null;
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, loadedPlaylist.id);
                        return;
                    }
                    else {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander takes the id and title, and then author, image URL,
                            // description and link, from the loaded playlist, so only the tracks
                            // come from the resource arrays.
                            this.expandTask = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.expandTask.author = loadedPlaylist.author;
                            this.expandTask.imageUrl = loadedPlaylist.imageUrl;
                            this.expandTask.description = loadedPlaylist.description;
                            this.expandTask.link = loadedPlaylist.link;
                            playlist = this.expandTask.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A cancel that arrives during expand discards the built playlist and reports
                    // CANCELLED_EXPANDING.
                    if (this.expandTask != null && this.expandTask.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        // The order is status, AudioService, static field, broadcast, then the
                        // optional save.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction("pope.francis.news.dubapps.Podcast_1586691395_68126a7be9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Podcast_1586691395_68126a7be9_PlaylistManager.loadedPlaylist = playlist;
                        expandedIntent.putExtra("pope.francis.news.dubapps.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcaster.sendBroadcast(expandedIntent);
                        if (saveAfterExpanding) {
                            // Saving overwrites the stored status with SAVING and then SAVED or
                            // ERROR_SAVING, so EXPANDED does not stay stored.
                            this.savePlaylist(playlist, fileName);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    // EXPAND without a loaded playlist fails at once with neither an id nor a file
                    // name in the error.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("pope.francis.news.dubapps.Podcast_1586691395_68126a7be9.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is currently static; if none is loaded, savePlaylist
                // reports ERROR_SAVING.
                final Playlist playlistToSave = Podcast_1586691395_68126a7be9_PlaylistManager.loadedPlaylist;
                final String fileName = intent.getStringExtra("pope.francis.news.dubapps.PlaylistManager.extra.FILENAME");
                this.savePlaylist(playlistToSave, fileName);
            }
        }
    }
    
    // Cancel requests are handled here, before they would wait in the work queue
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Sets the flag and marks both tasks cancelled on the main thread, where the worker
            // thread sees it at its next check.
            if ("pope.francis.news.dubapps.Podcast_1586691395_68126a7be9.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loadTask != null) {
                    this.loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expandTask != null) {
                    this.expandTask.cancel();
                }
                // Without a start id, stopSelf requests a stop even if later start requests exist.
                // The CANCEL intent still reaches super and is queued, but onHandleIntent ignores
                // its action.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
