/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Every status change is kept in the
 * status field and also written to shared preferences under "STATUS", so the static helpers can
 * read it from any component. The playlist produced by a load or an expand is held in the static
 * currentPlaylist. EXPAND and SAVE both read currentPlaylist, so EXPAND fails unless a load or
 * setCurrentPlaylist has supplied one. CANCEL is handled in onStartCommand on the main thread: it
 * marks the loader and expander cancelled, and the worker checks for this after each step.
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

public class Podcast_1586691435_8c22d8e6ee_PlaylistManager extends IntentService {

    /**
     * Builds the action names, the broadcast names and the shared-preferences file name;
     * actionPrefix() returns it with ".PlaylistManager." appended.
     */
    private final static String ACTION_PREFIX = "pope.francis.news.dubapps.Podcast_1586691435_8c22d8e6ee";

    /*
     *  Actions.
     */
    private final static String ACTION_LOAD   = ACTION_PREFIX + ".PlaylistManager.action.LOAD";
    private final static String ACTION_EXPAND = ACTION_PREFIX + ".PlaylistManager.action.EXPAND";
    private final static String ACTION_SAVE   = ACTION_PREFIX + ".PlaylistManager.action.SAVE";
    private final static String ACTION_CANCEL = ACTION_PREFIX + ".PlaylistManager.action.CANCEL";

    /*
     *  Intent extras.
     */
    private final static String EXTRA_FILENAME                  = "pope.francis.news.dubapps.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_PLAYLIST_ID               = "pope.francis.news.dubapps.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read as a long. A value of 0 or less turns off the staleness check in loadPlaylist; if the
     * extra is absent, onHandleIntent uses one day.
     */
    private final static String EXTRA_MAX_AGE_MILLISECS         = "pope.francis.news.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_FILES_RES_ID              = "pope.francis.news.dubapps.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID             = "pope.francis.news.dubapps.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID       = "pope.francis.news.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID        = "pope.francis.news.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING      = "pope.francis.news.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries a PlaylistStatus name, so receivers can tell apart the causes of an error or a
     * not-loaded result.
     */
    private final static String EXTRA_STATUS                    = "pope.francis.news.dubapps.PlaylistManager.extra.STATUS";

    /*
     *  Broadcast Intent actions.
     */
    private final static String BROADCAST_PLAYLIST_LOADED       = ACTION_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED     = ACTION_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED   = ACTION_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_SAVED        = ACTION_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    private final static String BROADCAST_ERROR                 = ACTION_PREFIX + ".PlaylistManager.broadcast.ERROR";

    /*
     *  Executor variables.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Both this field and loader are volatile because onStartCommand and onDestroy read and cancel
     * them on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent in onStartCommand; the load and expand paths check it before
     * they report success.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it survives when the service instance stops itself after its queue drains, and
     * the next instance's EXPAND or SAVE can still use it.
     */
    private static Playlist currentPlaylist;

    // Communicator for sending LocalBroadcasts.
    private LocalBroadcastManager broadcastManager;

    /**
     * The last value passed to setStatus; sendErrorBroadcast and the NOT_LOADED broadcast send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast_1586691435_8c22d8e6ee_PlaylistManager() {
        super("Podcast_1586691435_8c22d8e6ee_PlaylistManager");
    }

    /**
     * A max age of 0 disables the age check, so any saved copy is loaded however old it is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1586691435_8c22d8e6ee_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public static String actionPrefix() {
        return ACTION_PREFIX + ".PlaylistManager.";
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the persisted status, so these checks work without the service running and report the
     * last status written, even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);

        return (s == PlaylistStatus.LOADING)
            || (s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);

        return (s == PlaylistStatus.SAVING)
            || (s == PlaylistStatus.EXPANDING);
    }

    /*
     *  Private methods.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        // Returns null unless the file loads and is fresh. It sets STALE, NOT_FOUND, ERROR_LOADING
        // or FRESH; a cancelled or failed loader returns null and leaves the status at LOADING for
        // the caller to judge.
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();
        try {
            // The current time is taken before loading and compared with the timestamp stored in
            // the file.
            long currentTimeMillisecs = System.currentTimeMillis();

            this.loader.load(this, fileName);

            if (this.loader.isCancelled() ||
                (this.loader.isFailed())) {
                return playlist;
            }

            long ageMillis = currentTimeMillisecs - this.loader.timestamp;

            // For example, with maxAge 86,400,000 and a file saved 90,000,000 ms ago, the age
            // exceeds the limit and the result is STALE. A negative age, meaning a timestamp in
            // the future, is also treated as stale.
            if ((maxAgeMillisecs > 0) &&
                    ((ageMillis < 0) ||
                    (ageMillis > maxAgeMillisecs))) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = this.loader.readPlaylist(this);

            // FRESH is recorded before AudioService is told, so anything it triggers that calls
            // readStatus sees the new state.
            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Stays UNKNOWN when the preferences have no "STATUS" key yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences
            (ACTION_PREFIX + ".PlaylistManager", MODE_PRIVATE);

        if ((sharedPreferences != null) &&
            sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    private void sendSavedBroadcast(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    private void sendErrorBroadcast(String fileName, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status name current at the moment of the call, such as ERROR_SAVING or
        // CANCELLED_EXPANDING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String preferencesKey, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences
            (ACTION_PREFIX + ".PlaylistManager", MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(preferencesKey, status.name());
                // commit() writes synchronously, so readStatus sees the new value before any
                // broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Lets other code set the source playlist for later EXPAND and SAVE requests.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, or a null or empty file name, fails with ERROR_SAVING and an error
        // broadcast, and no write is attempted.
        if ((playlist == null) ||
                (fileName == null) ||
                "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Reuses the loader field for the save; onDestroy does not cancel the loader while the
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
        }
    }
    
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persisting on every change keeps readStatus in step with the in-memory field.
        saveStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /*
     *  Overrides.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // All results go through this manager, so broadcasts stay inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels a loader that is running or pending only while not saving. The loader is
        // cancelled by setting its state directly, whereas the expander has a cancel() method.
        if ((status != PlaylistStatus.SAVING) &&
            (loader != null) &&
            (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) &&
            (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and the status is left unchanged.
        if (intent == null) {
			return;
		}

        Playlist playlist;
        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is set first so isLoadingOrExpanding reports true for the whole load,
            // including when the file name is rejected just below.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Default maximum age: one day.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if ((filename == null) ||
                    "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }

            playlist = loadPlaylist(filename, maxAgeMillis);

            // && binds tighter than ||, so this reads: cancelled, or a cancelled loader, or a
            // cancelled expander.
            if (cancelled ||
                (loader != null) &&
                    loader.isCancelled() ||
                (expander != null) &&
                    expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }

            if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced only on success, so a failed load keeps the previous
                // playlist for EXPAND and SAVE.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion works from whatever an earlier load, expand or setCurrentPlaylist left
            // here.
            final Playlist sourcePlaylist = currentPlaylist;

            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }

            // The id is captured now so that error broadcasts after a cancellation still name the
            // source playlist.
            String id = sourcePlaylist.id;
           
            // Each array's resource id comes from the intent; a missing extra gives 0.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty file name turns off saving after expansion. A null name still enables it,
            // and savePlaylist then rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(filename) &&
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, sourcePlaylist.id);
                return;
            } else {
                Resources res = getResources();
                if (res != null) {
                    // The expander starts from the source playlist's id, title and metadata.
                    // expand() takes the four parallel arrays and build() produces the new
                    // playlist.
                    expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                                             sourcePlaylist.title);
                    String[] fileElements = res.getStringArray(filesResId);
                    String[] titleElements = res.getStringArray(titlesResId);
                    String[] descriptionElements = res.getStringArray(descriptionsResId);
                    String[] trackTypeElements = res.getStringArray(trackTypesResId);

                    expander.description = sourcePlaylist.description;
                    expander.imageUrl = sourcePlaylist.imageUrl;
                    expander.author = sourcePlaylist.author;
                    expander.category = sourcePlaylist.category;

                    playlist = (expander.expand(fileElements,
                        titleElements,
                        descriptionElements,
                        trackTypeElements)).build();
                } else {
                    playlist = null;
                }
            }

            // Checked again after the expansion, because onStartCommand can cancel the expander
            // while it runs.
            if ((expander != null) &&
                    expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                sendErrorBroadcast(null, id);

                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist, with its tracks.
                AudioService.onPlaylistExpanded(playlist);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The expanded playlist replaces the source, so later EXPAND or SAVE requests use
                // it.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);

                // The save runs after the EXPANDED broadcast, moving the status on to SAVING and
                // then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, id);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Saves whatever currentPlaylist holds; when it is null, savePlaylist ends with
            // ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // The cancellation has already been applied in onStartCommand, so the queued CANCEL
            // intent has nothing left to do here.
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as soon as the intent arrives, so a cancel takes
		// effect while the worker is still inside an earlier load or expand.
		if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
		}
		// The super call still queues the intent, including CANCEL, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
    }
}
