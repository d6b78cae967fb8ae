/*
 * Runs playlist work on the IntentService's single worker thread. A load request reads a playlist
 * file and keeps it only if it is young enough, or at any age when the max age is zero or less. An
 * expand request rebuilds the current playlist from four string-array resources, and a save
 * request writes the current playlist to a file. Each stage stores a status both in a volatile
 * field and in private SharedPreferences, so the static helpers can report progress to other
 * components. A loaded or expanded playlist becomes the static current playlist, which later
 * expand and save requests read. Cancel requests are caught in onStartCommand on the main thread,
 * which flags the running loader or expander and stops the service.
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

/**
 * This {@link IntentService} supports loading, expanding, and saving of playlists, as well
 * as checking playlist status.
 * <p/>
 * When loading, expanding or saving starts, this service sets the current playlist status in
 * {@link SharedPreferences}. Load, expand and save success and failure are sent as local
 * broadcasts.
 * <p/>
 * Loading and expanding can be cancelled with {@link #ACTION_CANCEL}.
 */
public class Podcast_1586691502_faeb7d8579_PlaylistManager extends IntentService {

    /**
     * Name of the private preferences file that holds the persisted status; the service writes it
     * and the static helpers read it through any context.
     */
    private static final String SHARED_PREFS_NAME = "pope.francis.news.dubapps.Podcast_1586691502_faeb7d8579" + ".PlaylistManager";

    // status constants
    private static final String SHARED_PREFS_STATUS = "STATUS";

    // action prefix
    private static final String ACTION_PREFIX =
    "pope.francis.news.dubapps.Podcast_1586691502_faeb7d8579" + ".PlaylistManager.";

    // extra prefix
    private static final String EXTRA_PREFIX = "pope.francis.news.dubapps.PlaylistManager.";

    // broadcast message actions
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends uncancelled without a playlist: the status is STALE, NOT_FOUND,
     * ERROR_LOADING, or still LOADING when the loader reported failure.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Carries EXTRA_STATUS plus the filename or playlist id when the failing request had one.
     */
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    // actions
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // extras
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * When this extra is absent, onHandleIntent uses 86400000 ms (24 hours); zero or a negative
     * value accepts a playlist of any age.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Honoured only when the filename extra is not the empty string; a null filename still passes
     * this test, and savePlaylist then reports ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * This and the next three extras are resource ids of string arrays; each defaults to 0 when
     * absent.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance and is shared with the static accessors and
     * with later expand and save requests.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by onStartCommand on the main thread; the load and expand handlers read it on the worker
     * thread.
     */
    private volatile boolean cancelled;
    /**
     * Reused for both loading and saving, which is why onDestroy checks for SAVING before
     * cancelling it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Podcast_1586691502_faeb7d8579_PlaylistManager() {
        super("Podcast_1586691502_faeb7d8579_PlaylistManager");
    }

    /**
     * Creates an {@link Intent} for a playlist load operation.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The data URI is null; the class argument makes the intent target this service
        // explicitly.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1586691502_faeb7d8579_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // this informs the playlist loader to attempt to load the playlist, no matter how stale
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the prefix shared by this service's actions and broadcast messages.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns the playlist only when the loader finishes without cancel or failure and the file is
     * fresh enough; otherwise it returns null. Cancel and failure leave the status unchanged, and
     * the caller sorts those cases out.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        try {
            // The time is taken before loading, so the time spent reading the file does not count
            // toward the file's age.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                // Example: maxAge 86400000 and a timestamp 3600000 ms before now give elapsed
                // 3600000, so the playlist is FRESH; a timestamp in the future makes elapsed
                // negative and counts as STALE.
                long elapsed = now - playlistLoader.timestamp;
                if (maxAge <= 0 || (elapsed >= 0 && elapsed <= maxAge)) {
                    playlist = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // hand the freshly loaded playlist to the audio service
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException ignored) {
            // A missing file gets its own status, so receivers can tell it apart from a read
            // error.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioex) {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise it returns the last stored
     * value, which stays after the service stops until the next setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREFS_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    private void saveStatus(String key, PlaylistStatus status) {
        // make status visible to other threads using SharedPreferences
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows it.
                editor.commit();
            }
        }
    }

    /**
     * Reports the status field as it stands at call time, so callers set the status first.
     */
    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once, without touching the loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // A new loader wraps the given playlist; it replaces any loader left by an earlier
            // load.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendError(filename, null);
            }
        }
    }

    /**
     * Keeps the in-memory status and the persisted status in step; every status change in this
     * class passes through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(SHARED_PREFS_STATUS, status);
    }

    /**
     * These helpers read the persisted status rather than the field, so callers outside the
     * service can use them.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here so it is set before onHandleIntent sends any broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels an unfinished loader or expander when the service stops. A loader is left alone
     * while the status is SAVING, so an in-progress save runs on.
     */
    @Override
    public void onDestroy() {
        // cancel the loader
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
            // The state is set directly; the loader has no cancel method used here, unlike the
            // expander.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // cancel the expander
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread one intent at a time and dispatches on the action; a null intent
     * is ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so even a rejected request
                // briefly shows as loading.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked first, so a cancel wins even when a playlist was
                    // read.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    } else if (playlist != null) {
                        // mark the playlist as the current one
                        setCurrentPlaylist(playlist);
                        // Receivers get both the filename and the playlist id of the new current
                        // playlist.
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    } else {
                        // Includes the status so receivers can tell a stale, missing, unreadable
                        // or failed load apart.
                        Intent intentNotLoaded = new Intent();
                        intentNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intentNotLoaded);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion needs a current playlist from an earlier load or expand; otherwise the
                // else branch reports ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist expandedPlaylist = null;
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    playlistId = playlist.id;
                    Resources resources = getResources();
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: filename "a.pls" with the flag true gives true; filename "" gives
                    // false whatever the flag is.
                    boolean saveAfterExpanding = !("".equals(saveFileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                    // A cancel that arrived before expansion starts returns early, without
                    // building an expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);
                        return;
                    } else if (resources != null) {
                        // The expander keeps the current playlist's id and title, and the next
                        // lines copy its other metadata, so the expanded playlist keeps the same
                        // id.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        String files[] = resources.getStringArray(filesResId);
                        String titles[] = resources.getStringArray(titlesResId);
                        String descriptions[] = resources.getStringArray(descriptionsResId);
                        String trackTypes[] = resources.getStringArray(trackTypesResId);
                        playlistExpander.description = playlist.description;
                        playlistExpander.imageUrl = playlist.imageUrl;
                        playlistExpander.author = playlist.author;
                        playlistExpander.lastModified = playlist.lastModified;
                        expandedPlaylist = playlistExpander.expand(files, titles, descriptions,
                                trackTypes).build();
                    }
                    // A cancel during expansion takes priority over any result that was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // mark the expanded version of the playlist as current
                        setCurrentPlaylist(expandedPlaylist);
                        // The status becomes EXPANDED before the broadcast; a save that follows
                        // moves it on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // hand the expanded playlist to the audio service
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                        // The save runs after the expanded broadcast, so receivers learn of the
                        // expansion before the file is written.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFileName);
                        }
                    } else {
                        // error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                } else {
                    // no current playlist so there's an error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // If no playlist is current, savePlaylist turns this into ERROR_SAVING and sends
                // an error.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // The stop self call in onStartCommand should provide the proper behavior
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker thread is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf without a start id stops the service, which leads to onDestroy and its
            // cancel checks.
            stopSelf();
        }
        // The cancel intent is still queued here; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
