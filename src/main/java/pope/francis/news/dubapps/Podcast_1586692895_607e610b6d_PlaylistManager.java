/*
 * Runs playlist work on the IntentService worker thread: a load request reads a playlist file and
 * keeps it only if it is recent enough, an expand request builds a full playlist from the current
 * one plus four string-array resources, and a save request writes the current playlist to a file.
 * Each step records a PlaylistStatus both in a field and in private shared preferences, so other
 * components can check progress through the static helpers without binding to the service. Results
 * go out as local broadcasts carrying the filename, playlist id or status name. The loaded or
 * expanded playlist sits in a static field that expand and save read, so an expand needs an
 * earlier load or setCurrentPlaylist call. Cancel intents are acted on in onStartCommand on the
 * main thread, which flags the active loader or expander while the worker thread is still busy.
 */
package pope.francis.news.dubapps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// Loads, expands and saves playlists in the background and reports the results through local broadcasts.
public class Podcast_1586692895_607e610b6d_PlaylistManager extends IntentService {

    // Actions handled by the service.
    private static final String LOAD_ACTION = "pope.francis.news.dubapps.Podcast_1586692895_607e610b6d.PlaylistManager.action.LOAD";
    private static final String EXPAND_ACTION = "pope.francis.news.dubapps.Podcast_1586692895_607e610b6d.PlaylistManager.action.EXPAND";
    private static final String SAVE_ACTION = "pope.francis.news.dubapps.Podcast_1586692895_607e610b6d.PlaylistManager.action.SAVE";
    private static final String CANCEL_ACTION = "pope.francis.news.dubapps.Podcast_1586692895_607e610b6d.PlaylistManager.action.CANCEL";

    // Constants for response broadcast messages.
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = "pope.francis.news.dubapps.Podcast_1586692895_607e610b6d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_LOADED_BROADCAST = "pope.francis.news.dubapps.Podcast_1586692895_607e610b6d.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = "pope.francis.news.dubapps.Podcast_1586692895_607e610b6d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST = "pope.francis.news.dubapps.Podcast_1586692895_607e610b6d.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST = "pope.francis.news.dubapps.Podcast_1586692895_607e610b6d.PlaylistManager.broadcast.ERROR";

    // Constants for intent extras.
    private static final String FILENAME_EXTRA = "pope.francis.news.dubapps.PlaylistManager.extra.FILENAME";
    /**
     * Age limit in milliseconds; zero or less turns off the age check in loadPlaylist.
     * createLoadIntent sets 0, while a LOAD intent without this extra falls back to one day
     * (86400000).
     */
    private static final String MAX_AGE_MILLISECS_EXTRA = "pope.francis.news.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID_EXTRA = "pope.francis.news.dubapps.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "pope.francis.news.dubapps.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "pope.francis.news.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "pope.francis.news.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_ID_EXTRA = "pope.francis.news.dubapps.PlaylistManager.extra.PLAYLIST_ID";
    private static final String STATUS_EXTRA = "pope.francis.news.dubapps.PlaylistManager.extra.STATUS";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "pope.francis.news.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Constants for shared preferences.
    private static final String PREFERENCES = "pope.francis.news.dubapps.Podcast_1586692895_607e610b6d.PlaylistManager";
    private static final String STATUS_PREFERENCE = "STATUS";

    // Used to broadcast LocalIntents.
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    // Loader and builder for the playlist currently being worked on.
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    // The currently loaded or expanded playlist.
    private static Playlist currentPlaylist;

    // The current status of the playlist manager.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Used to manage cancellations.
    private volatile boolean cancelled;

    public Podcast_1586692895_607e610b6d_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Podcast_1586692895_607e610b6d_PlaylistManager");
    }

    // Creates an Intent for loading the given playlist file.
    static Intent createLoadIntent(Context context, String playlistFilename) {
        // Explicit intent aimed at this service; the zero age limit makes the load accept the file
        // however old it is.
        Intent intent = new Intent(LOAD_ACTION, null, context, Podcast_1586692895_607e610b6d_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, playlistFilename);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    /**
     * Shared leading part of every action and broadcast name, which receivers can use to build
     * their filter strings.
     */
    public static String getActionPrefix() {
        return "pope.francis.news.dubapps.Podcast_1586692895_607e610b6d.PlaylistManager.";
    }

    // Loads the playlist from the given file, unless it is older than maxAgePlaylist.
private Playlist loadPlaylist(String filename, long maxAgePlaylist) {
    // Returns null when the file is stale, missing, unreadable, or the loader failed or was
    // cancelled; in the last two cases the status is left as the caller set it.
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    try {
        // Taken before load() so the file's timestamp is measured against the request start rather
        // than the end of reading.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isFailed() && !loader.isCancelled()) {
            // Example: with a limit of 86400000 and a timestamp three hours back, age is 10800000,
            // within range, so the playlist is FRESH; a timestamp in the future gives a negative
            // age and counts as STALE unless the limit is zero or less.
            long age = (now - loader.timestamp);
            if ((maxAgePlaylist <= 0) || (age >= 0 && age <= maxAgePlaylist)) {
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears about the playlist before onHandleIntent stores it in
                // currentPlaylist and broadcasts.
                AudioService.onPlaylistLoaded(playlist);
            } else {
                setStatus(PlaylistStatus.STALE);
            }
        }
    } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
}

	/**
	 * Works from any component with a ContextWrapper because it reads the persisted value, not the
	 * service field. Returns UNKNOWN when nothing was stored; a stored name that matches no
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = wrapper.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_PREFERENCE)) {
			String name = preferences.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(name);
		}
		return result;
	}

    private void broadcastSaved(String filename) {
		    Intent broadcastIntent = new Intent();
		    broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
		    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		    broadcaster.sendBroadcast(broadcastIntent);
	 }

    /**
     * Sends the name of the status field, so callers call setStatus before this; filename and id
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
		    Intent broadcastIntent = new Intent();
		    broadcastIntent.setAction(ERROR_BROADCAST); 
		    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    broadcastIntent.putExtra(STATUS_EXTRA, status.name());
		    if (filename != null) {
				  broadcastIntent.putExtra(FILENAME_EXTRA, filename);			   
		    }
		    if (playlistId != null) {
				   broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		    }
		    broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit() writes synchronously on the calling thread, so the new status is stored before the
	 * broadcast that follows it is sent.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		    SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		    if (preferences != null) {
				   SharedPreferences.Editor editor = preferences.edit();
				   if (editor != null) {
					   editor.putString(key, status.name());
					   editor.commit();
				   }
		    }
	}

    // Saves the playlist to the given file and broadcasts the result.
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
        // touching the loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader means a cancel arriving now targets the save, though onDestroy
            // leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
				    setStatus(PlaylistStatus.ERROR_SAVING);
				    broadcastError(filename, null);
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Every status change goes through here so the field and the stored preference agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_PREFERENCE, status);
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Like the helpers above, this reads the stored status, so the answer can lag behind or
     * outlast the running service.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because the service's context is first usable once onCreate runs.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
            // A loader that is writing a file is left to finish; any other running or pending
            // loader is marked cancelled, and an active expander is cancelled.
            if (status != PlaylistStatus.SAVING) {
                if (loader != null && (loader.isRunning() || loader.isPending())) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
            if (expander != null && (expander.isRunning() || expander.isPending())) {
                expander.cancel();
            }
        super.onDestroy();
    }

    // This is where we actually do the work.
    @Override
    protected void onHandleIntent(Intent intent) {
			   if (intent != null) {
			       final String action = intent.getAction();
			       if (LOAD_ACTION.equals(action)) {
			    	   // LOADING is set before the filename is checked, so the stored status never
			    	   // keeps a value from an earlier request.
			    	   setStatus(PlaylistStatus.LOADING);
			           final String filename = intent.getStringExtra(FILENAME_EXTRA);
			           final long maxAgePlaylist = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);
			           if (filename == null || "".equals(filename)) {
			               setStatus(PlaylistStatus.ERROR_LOADING);
			               broadcastError(filename, null);
			           } else {
			               final Playlist playlist = loadPlaylist(filename, maxAgePlaylist);
				           // Combines the global flag with both helpers; the expander tested here
				           // is whichever one an earlier expand left on this instance.
				           boolean stoppedLoading = (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()));
				           if (stoppedLoading) {
					           setStatus(PlaylistStatus.CANCELLED_LOADING);
					           broadcastError(filename, null);
				           } else if (playlist != null) {                                   
				                   // Broadcast to BroadcastReceivers.
				                   Intent broadcastIntent = new Intent();
				                   broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
				                   broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				                   // currentPlaylist changes only on a successful load, so a
				                   // failed load leaves the previous playlist in place.
				                   currentPlaylist = playlist;
				                   broadcastIntent.putExtra(FILENAME_EXTRA, filename);
				                   broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
				                   broadcaster.sendBroadcast(broadcastIntent);
                           } else {
		                       // The status name tells receivers why: STALE, NOT_FOUND,
		                       // ERROR_LOADING, or still LOADING when the loader failed without
		                       // throwing.
		                       Intent broadcastIntent = new Intent();
		                       broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
		                       broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                       broadcastIntent.putExtra(STATUS_EXTRA, status.name());
		                       broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		                       broadcaster.sendBroadcast(broadcastIntent);
				           }
			              }
			       } else if (EXPAND_ACTION.equals(action)) {
			    	   setStatus(PlaylistStatus.EXPANDING);
			    	   Playlist playlist = null;
			           // Expanding starts from the playlist left by the last load or expand; with
			           // none, the request ends as ERROR_EXPANDING with neither filename nor id.
			           Playlist envelope = currentPlaylist;
			           String playlistId = null;
			           if (envelope != null) {
		                   playlistId = envelope.id;
				           final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				           final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
				           final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
				           final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
				           String filename = intent.getStringExtra(FILENAME_EXTRA);
				           // False when the filename is empty or the flag is absent; a null
				           // filename passes the empty check, and savePlaylist then reports
				           // ERROR_SAVING.
				           boolean saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));
				           // Returns before building anything when a cancel has already reached
				           // this instance.
				           if (cancelled) {
				        	   setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                       broadcastError(null, envelope.id);
		                       return;
		                   } else {
				                   Resources resources = getResources();
				                   if (resources != null) {
				                           // The expander takes the envelope's id and title and
				                           // copies its link, media type, description and
				                           // modification time; the four arrays are passed to
				                           // expand() together.
				                           expander = new Playlist.PlaylistExpander(envelope.id, envelope.title);
				                        	       String[] files = resources.getStringArray(filesResId);
				                        	       String[] titles = resources.getStringArray(titlesResId);
				                        	       String[] descriptions = resources.getStringArray(descriptionsResId);
				                        	       String[] trackTypes = resources.getStringArray(trackTypesResId);
				                        	       expander.link = envelope.link;
				                        	       expander.mediaType = envelope.mediaType;
				                        	       expander.description = envelope.description;
				                        	       expander.lastModified = envelope.lastModified;
				                        	       playlist = expander.expand(files, titles, descriptions, trackTypes).build();
				                   }
		                       }
				           // A cancel that arrived during expand() wins over a built playlist.
				           if (expander != null && expander.isCancelled()) {
                               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                               broadcastError(null, playlistId);
				           } else if (playlist != null) {                                   
						           // EXPANDED is stored before AudioService and receivers hear
						           // about the new playlist.
						           setStatus(PlaylistStatus.EXPANDED);
				                   AudioService.onPlaylistExpanded(playlist);
				                   // Broadcast to BroadcastReceivers.
				                   Intent broadcastIntent = new Intent();
				                   broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
				                   broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				                   // The expanded playlist replaces the envelope, so a later SAVE
				                   // writes the full version.
				                   currentPlaylist = playlist;
				                   broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
				                   broadcaster.sendBroadcast(broadcastIntent);
			                       // Now, save it if that was requested. 
			                       if (saveAfterExpanding) {
			                               // Runs after the expanded broadcast and moves the
			                               // status on to SAVING, then SAVED or ERROR_SAVING.
			                               savePlaylist(playlist, filename);
			                       }
                           } else {
						       // Reached when no playlist was built, for example when getResources
						       // returned null.
						       setStatus(PlaylistStatus.ERROR_EXPANDING);
							   broadcastError(null, playlistId);
						   }
			           } else {
						       setStatus(PlaylistStatus.ERROR_EXPANDING);
							   broadcastError(null, null);
						   }
				   } else if (SAVE_ACTION.equals(action)) {
			           // Saves the static current playlist, which may be null if nothing was
			           // loaded; savePlaylist reports that as an error.
			           setStatus(PlaylistStatus.SAVING);
			           savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
			       } else if (CANCEL_ACTION.equals(action)) {
			           // Cancellation is handled in onStartCommand().
			       }
			   }
		}

    // Sets the cancel flags and stops the service when the cancel action arrives.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before super queues the intent, so a cancel takes effect while a
        // long load or expand is still running; the queued cancel later reaches onHandleIntent and
        // does nothing.
        if (intent != null) {
            if (CANCEL_ACTION.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    // Marking the loader cancelled lets loadPlaylist skip reading and makes the
                    // stoppedLoading check in onHandleIntent report CANCELLED_LOADING.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
