/*
 * Shows a podcast playlist in a RecyclerView and drives playback and downloads for it by binding
 * to AudioService and AudioCacheService and listening to their local broadcasts. The playlist is
 * either built at once from resource arrays or, when those arrays describe an expandable feed,
 * obtained by sending LOAD, EXPAND and SAVE requests to the playlist manager service.
 * PlaylistManagerReceiver handles the manager's answers: it syncs the delivered playlist with the
 * one the audio service holds, so the current track and playback state carry over, and then gives
 * it to the adapter. onStart binds the services and registers the receivers, and onStop saves,
 * cancels the background CacheSyncTask, unbinds and unregisters, so bindings and receivers exist
 * only between those two calls. Per-track context menus put the track index in the menu item id
 * and the action in the group id, and track details come from async lookups shown in managed
 * dialogs.
 */
package pope.francis.news.dubapps;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Serves as its own click listener for the transport buttons and as the adapter's episode-click
 * and item-menu listener, so row taps arrive at openEpisode and context menus are filled by
 * populateContextMenu.
 */
public class Podcast_1586691395_68126a7be9 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ItemMenuListener
{
   /**
    * Set in audioServiceConnection.onServiceConnected and cleared only in onDestroy, so it can
    * still point at the service after onStop has unbound; nearly every use checks it for null
    * because actions can arrive before the binding completes.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * audioCacheBinding turns true when onStart calls bindService and audioCacheBound when the
    * connection arrives; onStop unbinds whenever binding is set, so a bind that is still pending
    * is undone too, and together the flags keep onStart from binding twice.
    */
   private boolean audioCacheBound;
   private boolean audioCacheBinding;
   private AudioCacheService audioCache;
   private AudioCacheServiceReceiver audioCacheReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * The single sync task allowed to run; startCacheSync cancels the previous task before
    * replacing it, and onStop cancels and clears it.
    */
   private CacheSyncTask cacheSyncTask;
   private View trackInfoView;
   /**
    * Scroll offset of the track info dialog's scroll view, captured in onSaveInstanceState and
    * reapplied by a posted scrollTo in onPrepareDialog.
    */
   int trackInfoScrollY;
   /**
    * The trackInfo strings are the texts onPrepareDialog places in the track info dialog;
    * applyTrackInfo fills them and onSaveInstanceState stores each one so a recreated activity can
    * show the same dialog.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Track whose details are being looked up; non-null means the lookup is pending, which
    * onSaveInstanceState records so onCreate can resume it.
    */
   AudioItem trackInfoItem;
   /**
    * The lookup task in flight; it is cancelled when the progress dialog is cancelled and in
    * onDestroy, and cleared by showTrackInfo once results arrive.
    */
   TrackInfoTask trackInfoTask;
   /**
    * Url of the last live stream whose info lookup reported onError; isNewTrackInfo compares
    * against it so that stream is not queried again and only the item's own text is shown. It is
    * volatile because the task callback writes it.
    */
   volatile String lastBadTrackInfoHtml;
   private static boolean downloadsAllowed;
   /**
    * Result of Playlist.isExpandable on the track types and files arrays; true routes the playlist
    * through the manager service, turns on the refresh action, and makes onStop save and onRestart
    * reload or re-expand.
    */
   private boolean playlistIsExpandable;
   /**
    * When set, updateAdapter or onServiceConnected plays the first track once both the playlist
    * and the service exist, then clears it.
    */
   private boolean pendingAutoPlay;
   private boolean configChanging; // true while the activity is being recreated for a configuration change
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
    * whether the parent can be reached.
    */
   private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();
   private MenuItem refreshMenuItem;
   /**
    * Records that the refresh spinner was asked to start before the refresh menu item existed;
    * onCreateOptionsMenu starts it once the item is created, and the value survives recreation
    * through the saved instance state.
    */
   private boolean progressPending;
   /**
    * Keeps the refresh action in the options menu; only expandable playlists set it.
    */
   private boolean needRefresh;
   /**
    * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
    * clear it.
    */
   boolean showingTrackInfo;
   private SeekBar seekBar;

   /**
    * Replaced as a whole whenever the manager delivers a playlist, and it may become the very
    * object the audio service holds after onServiceConnected adopts it, in which case index
    * changes made here are seen by the service too.
    */
   private Playlist playlist;
   /**
    * -1 means not yet resolved; onCreate fills it from ActivityUtils.getThemeColor, and the share
    * paths pass it to ActivityUtils.getAppName.
    */
   int themeColor = -1;
   /**
    * A ringtone request parked while a permission dialog, the system permission prompt or the
    * write settings screen is open; -1 means none, and every path that finishes or abandons the
    * request resets both fields.
    */
   private int pendingRequestType = -1;
   private int pendingTrackIndex = -1;
   private PlayerType playerType = PlayerType.STREAM;
   private Toast toast = null;
   private int lastSwatchColor = -536870913;
   private int swatchColorCache = -536870913;
   private AudioCacheApi cacheStatus;
   /**
    * serviceBinding is set when bindService is called and serviceBound when the connection
    * arrives; onStart binds only when both are false, and playTrackAt binds again whenever bound
    * is false.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   private boolean showShareItem = false;
   private boolean shareEnabled = false;
   private boolean timeVisible = false;
   private TextView timeCurrentView;
   private TextView trackTitleView;
   private String statusText;
   /**
    * Created with the activity on the main thread, so runnables posted here by track info
    * callbacks run on the main thread, where dialogs may be shown and removed.
    */
   private final Handler handler = new Handler();
   private int displayRotation = -1;
   /**
    * Track index from the launching intent's AutoPlayTrack extra, -1 for none; whichever of
    * updateAdapter and onServiceConnected first sees both the playlist and the service consumes it
    * and resets it to -1.
    */
   private int autoPlayTrack = -1;

   /**
    * Primary toolbar colour reported by onToolbarSwatchReady; a reported -1 leaves the previous
    * value in place.
    */
   private int toolbarColor;

   /**
    * Request code for the write settings screen started with startActivityForResult, kept apart
    * from the values 1 to 3 that go to requestPermissions.
    */
   private static final int REQUEST_WRITE_SETTINGS = 50;

   // Request types for setting a track as ringtone, notification or alarm sound
   private static final int REQUEST_SET_RINGTONE = 1;
   /**
    * These values also serve as permission request codes, so onRequestPermissionsResult can map a
    * storage grant back to the sound type that was asked for.
    */
   private static final int REQUEST_SET_NOTIFICATION = 2;
   private static final int REQUEST_SET_ALARM = 3;

   /**
    * Bridges the bound AudioService to this screen's playlist; on connection it decides which
    * playlist object both sides use, then resumes cache syncing and any pending auto-play.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection()
   {
      // called when the connection with the service is established
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         // The service runs in our own process, so the binder gives direct access to it.
         audioService = (AudioService) (((ServiceBinder) service).serviceRef.get());
         serviceBound = true;

         // Without a playlist or a service only the options menu is refreshed.
         if (playlist != null && audioService != null) {
            Playlist servicesPlaylist = audioService.getPlaylist();
            if (servicesPlaylist == null || servicesPlaylist.size() == 0) {
               // The service has no playlist yet, so give it ours.
               audioService.setPlaylist(playlist);
               audioService.playerType = 2;
               audioService.setUseCache(true);
            } else if (playlist.isSamePlaylist(servicesPlaylist)) {
               playlist = servicesPlaylist;
               audioService.playerType = 2;
               audioService.setUseCache(true);
               PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
               if (adapter != null)
                  adapter.setPlaylist(servicesPlaylist);
            }

            // Restarted now that audioService is known, so the task takes its branch that also
            // mirrors the player's state into the cache.
            startCacheSync();

            // An explicit track from the launching intent wins over pendingAutoPlay; both are
            // cleared so a later reconnection does not start playback again.
            if (autoPlayTrack >= 0) {
               playTrackAt(autoPlayTrack);
               autoPlayTrack = -1;
               pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
               playTrackAt(0);
               pendingAutoPlay = false;
            }
         }

         // onPrepareOptionsMenu needs audioService to decide whether Go to current track is
         // visible, so the menu is rebuilt once the service is available.
         supportInvalidateOptionsMenu();
      }

      // called when the connection with the service goes down unexpectedly
      public void onServiceDisconnected(final ComponentName className)
      {
         // Only the flag is cleared; audioService keeps its reference, and playTrackAt sees the
         // false flag and binds again.
         serviceBound = false;
      }
   };

   /**
    * Holds the AudioCacheService binding; on connection it selects the cache files, re-enables
    * cache use when the service is playing this playlist, and gives the cache to the adapter.
    */
   private ServiceConnection audioCacheConnection = new ServiceConnection() {
      public void onServiceConnected(ComponentName className, IBinder service) {
         audioCache = (AudioCacheService)(((ServiceBinder)service).serviceRef.get());
         audioCacheBound = true;
         // The service switches to the shared cache file and then preloads this screen's own file;
         // a LOADED broadcast naming either file makes AudioCacheServiceReceiver resync and
         // redraw.
         audioCache.switchTo("audio_cache.dat");
         audioCache.preloadFile("Podcast_1586691395_68126a7be9_cache.dat");
         if (audioService != null && playlist != null) {
            Playlist servicesPlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicesPlaylist))
               audioService.setUseCache(true);
         }
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null)
            adapter.setCache(audioCache);

         startCacheSync();
      }
      // called when the connection with the service goes down unexpectedly
      public void onServiceDisconnected(ComponentName className) {
         // The adapter loses the cache and cacheStatus is dropped, but the audioCache reference is
         // left for onStop to clear.
         audioCacheBound = false;
         cacheStatus = null;

         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null)
            adapter.setCache(null);
      }
   };

   // Receives broadcasts from the AudioService.
   public class AudioServiceReceiver extends BroadcastReceiver {
      /**
       * Every action is ignored unless the service is playing this screen's playlist, so another
       * screen's playback never moves this seek bar or redraws this list; STATE_CHANGED redraws
       * rows, POSITION_CHANGED moves the seek bar and time text, and ERROR shows the message in
       * the title view.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!isPlayingThisPlaylist())
            return;
         if ("pope.francis.news.dubapps.broadcast.STATE_CHANGED".equals(action)) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         } else if ("pope.francis.news.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
            // Looked up lazily because onStop clears the reference; a layout without a seek bar
            // skips the update.
            if (seekBar == null)
               seekBar = findViewById(R.id.seekbar);
            if (seekBar != null) {
               int seekPosition = intent.getIntExtra("pope.francis.news.dubapps.extra.SEEK_POSITION", 0);
               // The maximum is reset from the service's duration on every update, since a new
               // track can change it while the same receiver keeps running.
               seekBar.setMax(audioService.getDuration());
               seekBar.setProgress(seekPosition);
               setCurrentTimeText(formatTime(seekPosition));
            }
         } else if ("pope.francis.news.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) { // Shoutcast info
         } else if ("pope.francis.news.dubapps.broadcast.TRACK_CHANGED".equals(action)) { // Now playing a different track
         } else if ("pope.francis.news.dubapps.broadcast.ERROR".equals(action)) {
            // setStatusText also stores the message so it survives recreation.
            String error = intent.getStringExtra("pope.francis.news.dubapps.extra.ERROR_MESSAGE");
            if (error != null) {
               setStatusText(error);
            }
         }
      }
   }

   // Receives broadcasts from the AudioCacheService.
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      /**
       * Unlike the audio receiver this one is not limited to the playing playlist: STATUS_CHANGE
       * and LOADED redraw every row, DELETED checks the uri against this playlist, and ERROR
       * toasts the message.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("pope.francis.news.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // Update list
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         } else if ("pope.francis.news.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action) || "pope.francis.news.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
         } else if ("pope.francis.news.dubapps.AudioCache.broadcast.DELETED".equals(action)) {
            String fromUri = intent.getStringExtra("pope.francis.news.dubapps.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && playlist != null) {
               // The toast only appears when the deleted uri belongs to this playlist. indexOf
               // returns -1 for other uris.
               int index = playlist.indexOf(fromUri);
               if (index != -1)
                  Toast.makeText(Podcast_1586691395_68126a7be9.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
            }
         } else if ("pope.francis.news.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra("pope.francis.news.dubapps.extra.FILENAME");
            // Only the two cache files chosen in audioCacheConnection count, so a LOADED for
            // another file is ignored; a load can change statuses, so the sync task is restarted
            // before the redraw.
            if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1586691395_68126a7be9_cache.dat"))) {
               startCacheSync();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
         } else if ("pope.francis.news.dubapps.AudioCache.broadcast.CANCELLED".equals(action)) {
         } else if ("pope.francis.news.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
            String message = intent.getStringExtra("pope.francis.news.dubapps.extra.ERROR_MESSAGE");
            // Null or empty messages produce no toast.
            if (message != null && message.length() > 0)
               Toast.makeText(Podcast_1586691395_68126a7be9.this, message, Toast.LENGTH_LONG).show();
         }
      }
   }

   // call to create an intent that indicates that the playlist should be played
   static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
      Intent intent = createPlayIntent(context, playlist, trackIndex, title);
      return PendingIntent.getService(context, requestCode, intent, 0);
   }

   private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
      // Builds a PLAY request for AudioService carrying the track index, player type, the playlist
      // id when there is a playlist, the manager's name prefix and an optional title.
      Intent intent = new Intent("pope.francis.news.dubapps.audio.action.PLAY", null, context, AudioService.class);
      intent.putExtra("pope.francis.news.dubapps.extra.TRACK_INDEX", trackIndex);
      intent.putExtra("pope.francis.news.dubapps.extra.PLAYER_TYPE", 2);
      if (playlist != null)
         intent.putExtra("pope.francis.news.dubapps.extra.PLAYLIST_ID", playlist.id);
      intent.putExtra("pope.francis.news.dubapps.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1586691395_68126a7be9_PlaylistManager.getNamePrefix());
      if (title != null && !title.isEmpty())
         intent.putExtra("pope.francis.news.dubapps.extra.TITLE", title);
// pending intent that lets the service load the playlist itself
      Intent loadIntent = Podcast_1586691395_68126a7be9_PlaylistManager.createLoadIntent(context, "Podcast_1586691395_68126a7be9_playlist.json");
      // A new request code from RequestCodes.next keeps this PendingIntent from matching an
      // existing one with equal intent data, which the platform would otherwise hand back in its
      // place.
      intent.putExtra("pope.francis.news.dubapps.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
      return intent;
   }

   // Receives broadcasts from the SetRingtoneService.
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("pope.francis.news.dubapps.SetRingtoneService.RINGTONE_SET".equals(action)) {
         } else if ("pope.francis.news.dubapps.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   // Receives broadcasts from the PlaylistManager.
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      /**
       * LOADED and EXPANDED both adopt the manager's static loaded playlist with repeat forced off
       * and the play order from getShuffleMode, sync it with the service and refill the adapter;
       * NOT_LOADED falls back to expanding, and ERROR_EXPANDING stops the spinner.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("pope.francis.news.dubapps.Podcast_1586691395_68126a7be9.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Worked out before playlist is replaced, so it compares the service's list with the
            // one this screen showed until now; a service with no playlist counts as playing ours.
            boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.PlayOrder shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Podcast_1586691395_68126a7be9_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.playOrder = shuffleMode;
               // Syncing before updateAdapter copies the service's current index and playback
               // state into the new list, so the adapter draws the right current row from the
               // start.
               syncPlaylist(playlist);
               updateAdapter();
               // A loaded playlist is saved with the repeat mode and play order just applied; the
               // EXPANDED branch does not call this because expandPlaylist already asks the
               // manager to save after expanding.
               savePlaylist();

               if (playingThisPlaylist) {
                  // If we are playing this playlist, then replace service playlist with
                  // playlist loaded by this activity. If we're not playing this playlist, then we can't
                  // replace the service playlist.
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               }
               supportInvalidateOptionsMenu();
            }
         } else if ("pope.francis.news.dubapps.Podcast_1586691395_68126a7be9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // With no usable saved playlist the feed is expanded instead, which also starts the
            // refresh spinner.
            expandPlaylist();
         } else if ("pope.francis.news.dubapps.Podcast_1586691395_68126a7be9.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.PlayOrder shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Podcast_1586691395_68126a7be9_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.playOrder = shuffleMode;
               syncPlaylist(playlist);
               updateAdapter();

               if (playingThisPlaylist) {
                  // If we are playing this playlist, then replace service playlist with
                  // playlist loaded by this activity. If we're not playing this playlist, then we can't
                  // replace the service playlist with a different one, it would stop the currently playing
                  // one!
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               }
               supportInvalidateOptionsMenu();
            }
            // Ends the spinner that expandPlaylist started, whether or not a playlist came back.
            stopRefreshSpinner();
         } else if ("pope.francis.news.dubapps.Podcast_1586691395_68126a7be9.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         } else if ("pope.francis.news.dubapps.Podcast_1586691395_68126a7be9.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("pope.francis.news.dubapps.PlaylistManager.extra.STATUS");
            if (statusString != null) {
               // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
               // constant.
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status) {
                  case ERROR_EXPANDING: {
                     stopRefreshSpinner();
                     break;
                  }
                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * True only for MEDIA_MOUNTED, so read-only or absent external storage reports false.
    */
   private static boolean hasStorage() {
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state)) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false,
    * and setAsRingtone needs true only for TYPE_RINGTONE.
    */
   private boolean hasTelephony() {
      TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      if (tm != null) {
         if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            return false;
         else
            return true;
      }
      return true;
   }

   /**
    * Makes the service adopt newPlaylist while keeping its place: when the service holds this
    * playlist under another object, the new list's current index is moved to the track actually
    * playing and the service's playback state is copied in. If the service holds a different
    * playlist nothing changes and it keeps playing its own.
    */
   private void syncPlaylist(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
         Playlist servicesPlaylist = audioService.getPlaylist();
         if (servicesPlaylist != null) {
// If the service's playlist is the same object, then there's no need to 'sync'.
            if (!servicesPlaylist.sameAs(playlist)) {
               if (!servicesPlaylist.isSamePlaylist(newPlaylist))
                  return;
// See if the indicated track in the new playlist is the same as the old playlist.
               int index = servicesPlaylist.getCurrentIndex();
               // Example: the service plays track X at index 3 of the old list and a refresh
               // inserts a new episode at the top; getItem(3) in the new list is not X, so X is
               // searched for and found at index 4, which becomes the current index.
               if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
// No current track indicated in playlist, or indicated track isn't the one we're actually playing:
// find the track in the new list by the item itself or by its uri.
                  AudioItem playingItem = audioService.getCurrentItem();
                  if (playingItem != null) {
                     index = newPlaylist.indexOf(playingItem);
                     if (index == -1)
                        index = newPlaylist.indexOf(playingItem.url);
                  } else {
                     index = -1;
                  }
               }
               // setCurrentIndex runs only when isValidIndex accepts the index found, so a failed
               // search leaves the new list's own current index.
               if (newPlaylist.isValidIndex(index))
                  newPlaylist.setCurrentIndex(index);
            }
            // The playback state is copied whenever the service had a playlist, even when no index
            // search was needed.
            newPlaylist.state = audioService.getState();
         }
         // Reached when the service had no playlist, the same object, or the same playlist under
         // another object; a different playlist returned earlier.
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 2;
      }
   }

   /**
    * Sets the playlist's current index first so the playlist handed to the service already points
    * at the requested track, then asks the service to play it, resuming from the cached seek
    * position. The item comes from the adapter; without an adapter, an item or the service nothing
    * starts, though the index has already moved.
    */
   private void playTrackAt(int trackIndex) {
      if (playlist != null)
         playlist.setCurrentIndex(trackIndex);
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
      if (item != null) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("pope.francis.news.dubapps.extra.TRACK_INDEX", trackIndex);
            // Set up to seek to last seek position, but only if the cache has some seek information for this track
            if (audioCache != null) {
               int seekTo = audioCache.getProgress(item.url);
               if (seekTo >= 0) {
                  intent.putExtra("pope.francis.news.dubapps.extra.SEEK_TO", seekTo);
               }
            }
            // Started as well as bound, so playback does not depend on this screen keeping its
            // binding.
            startService(intent);

            // Cleared so setStatusText looks the title view up again.
            trackTitleView = null;
// Set up to receive broadcasts from service, if need be...
            if (!serviceBound) {
               serviceBinding = true;
               bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
         }
      }
   }

   /**
    * Checks in order: mounted storage, a playlist, a valid index, not a live stream, and telephony
    * when the type is TYPE_RINGTONE; the first failing check shows its toast and stops. For
    * example TYPE_NOTIFICATION on a device with PHONE_TYPE_NONE passes, since only ringtones need
    * telephony. On success SetRingtoneService gets the item, the playlist folder and the type.
    */
   private void setAsRingtone(int trackIndex, int ringtoneType) {
      if (hasStorage()) {
         if (playlist != null) {
            AudioItem ringtoneItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (ringtoneItem != null) {
               if (!ringtoneItem.type.isLiveStream()) {
                  if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("pope.francis.news.dubapps.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                     intent.putExtra("pope.francis.news.dubapps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("pope.francis.news.dubapps.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                     startService(intent);
                  } else {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  }
               } else {
                  String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                  Toast.makeText(this, message, Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
         Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Maps the three RingtoneManager types to display names for messages; any other value throws
    * IllegalArgumentException, and the callers here pass only those three.
    */
   private String getRingtoneTypeName(int ringtoneType) {
      int resId;
      switch (ringtoneType) {
         case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
         case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
         case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
         default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
      }
      return getString(resId);
   }

   /**
    * From API 23 writing system settings needs the user's grant, reported by
    * Settings.System.canWrite; older versions grant it through the manifest, so true is returned.
    */
   private boolean canWriteSettings() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
         return Settings.System.canWrite(this);
      else
         return true;
   }

   /**
    * Asks the manager service to expand the feed from the resource arrays. A template playlist
    * carrying this screen's folder, modes and episode class is stored as the manager's loaded
    * playlist before the EXPAND request, which also asks for a save afterwards;
    * PlaylistManagerReceiver's EXPANDED and ERROR branches handle the outcome.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("pope.francis.news.dubapps.Podcast_1586691395_68126a7be9.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1586691395_68126a7be9_PlaylistManager.class);
      Playlist.Builder builder = new Playlist.Builder(this);
      builder.folder = "Podcast_1586691395_68126a7be9/podcast_playlist_2";
      builder.expandMode = Playlist.ExpandMode.MANUAL;
      builder.playOrder = getShuffleMode();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      builder.episodeClassName = "pope.francis.news.dubapps.Podcast_1586691395_68126a7be9_Episode";
      Playlist template = builder.build();
      Podcast_1586691395_68126a7be9_PlaylistManager.setLoadedPlaylist(template);
      intent.putExtra("pope.francis.news.dubapps.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1586691395_68126a7be9_track_files);
      intent.putExtra("pope.francis.news.dubapps.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1586691395_68126a7be9_track_titles);
      intent.putExtra("pope.francis.news.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1586691395_68126a7be9_track_descriptions);
      intent.putExtra("pope.francis.news.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1586691395_68126a7be9_track_types);
      intent.putExtra("pope.francis.news.dubapps.PlaylistManager.extra.FILENAME", "Podcast_1586691395_68126a7be9_playlist.json");
      intent.putExtra("pope.francis.news.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(intent);
      // The spinner stays until PlaylistManagerReceiver sees EXPANDED or ERROR_EXPANDING, or
      // onStop stops it.
      startRefreshSpinner();
   }

   /**
    * Requests the saved playlist file with maxAgeMilliseconds as the age limit;
    * PlaylistManagerReceiver handles the LOADED and NOT_LOADED answers.
    */
   private void loadPlaylist(long maxAgeMilliseconds) {
      Intent intent = new Intent("pope.francis.news.dubapps.Podcast_1586691395_68126a7be9.PlaylistManager.action.LOAD", null, this, Podcast_1586691395_68126a7be9_PlaylistManager.class);
      intent.putExtra("pope.francis.news.dubapps.PlaylistManager.extra.FILENAME", "Podcast_1586691395_68126a7be9_playlist.json");
      intent.putExtra("pope.francis.news.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
      startService(intent);
   }

   private void savePlaylist() {
      Intent intent = new Intent("pope.francis.news.dubapps.Podcast_1586691395_68126a7be9.PlaylistManager.action.SAVE", null, this, Podcast_1586691395_68126a7be9_PlaylistManager.class);
      intent.putExtra("pope.francis.news.dubapps.PlaylistManager.extra.FILENAME", "Podcast_1586691395_68126a7be9_playlist.json");
      // The current playlist is placed in the manager's loaded slot before SAVE, so the request
      // refers to the object this screen holds.
      Podcast_1586691395_68126a7be9_PlaylistManager.setLoadedPlaylist(playlist);
      startService(intent);
   }

   /**
    * Both buttons share one listener that branches on which, and the cancel listener covers
    * closing the dialog by back press, so each way of closing reaches one of them.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      AlertDialog alert = new AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, listener)
         .setNegativeButton(android.R.string.cancel, listener)
         .setOnCancelListener(cancelListener)
         .create();
      alert.show();
   }

   /**
    * Stores the request first because the permission flow finishes later in
    * onRequestPermissionsResult, which reads pendingTrackIndex. With WRITE_EXTERNAL_STORAGE
    * already granted it sets the sound at once and clears the pending request.
    */
   private void setRingtoneChecked(int requestType, int trackIndex) {
      pendingRequestType = requestType;
      pendingTrackIndex = trackIndex;
      if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
// We don't have permission...
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionDialog(getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                     switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                           // pendingRequestType doubles as the permission request code, which
                           // onRequestPermissionsResult switches on.
                           ActivityCompat.requestPermissions(Podcast_1586691395_68126a7be9.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                           break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                           pendingRequestType = -1;
                           pendingTrackIndex = -1;
                           break;
                     }
                  }
               },
               new DialogInterface.OnCancelListener() {
                  public void onCancel(DialogInterface dialog) {
                     pendingRequestType = -1;
                     pendingTrackIndex = -1;
                  }
               }
            );
         } else {
// no explanation needed; request the permission
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
         }
      } else {
         // A type outside 1 to 3 sets nothing but still clears the pending request.
         switch (requestType) {
            case REQUEST_SET_RINGTONE: setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
            case REQUEST_SET_NOTIFICATION: setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
            case REQUEST_SET_ALARM: setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM); break;
         }
         pendingRequestType = -1;
         pendingTrackIndex = -1;
      }
   }

   /**
    * Parks the request and offers the system write settings screen for this package; the answer
    * returns through onActivityResult, which re-checks canWriteSettings and continues with
    * setRingtoneChecked.
    */
   private void requestWriteSettings(int requestType, int trackIndex) {
      pendingRequestType = requestType;
      pendingTrackIndex = trackIndex;
      showPermissionDialog(getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     intent.setData(Uri.parse("package:pope.francis.news.dubapps"));
                     startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                     break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                     pendingRequestType = -1;
                     pendingTrackIndex = -1;
                     break;
               }
            }
         },
         new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
               pendingRequestType = -1;
               pendingTrackIndex = -1;
            }
         }
      );
   }

   /**
    * True when the service's playlist is the same playlist as this screen's, whether it is
    * playing, paused or stopped.
    */
   private boolean isPlayingThisPlaylist() {
      if (audioService != null && playlist != null) {
         if (playlist.isSamePlaylist(audioService.getPlaylist()))
            return true;
      }
      return false;
   }

   /**
    * The text is kept in statusText even when no title view exists, so onSaveInstanceState can
    * store it.
    */
   private void setStatusText(String statusText) {
      this.statusText = statusText;
      if (trackTitleView == null)
         trackTitleView = findViewById(R.id.track_title);
      if (trackTitleView != null)
         trackTitleView.setText(statusText);
   }

   /**
    * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE with
    * commit, which writes synchronously. One Toast is reused, so quick repeated taps replace the
    * message rather than queueing new toasts.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
      if (audioService != null)
         audioService.setRepeatMode(repeatMode);
      if (playlist != null)
         playlist.repeatMode = repeatMode;
      SharedPreferences prefs = getSharedPreferences("pope.francis.news.dubapps.SoundBoardActivity", MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * The track index comes from pendingTrackIndex saved when the request began; an empty
    * grantResults array, which the platform delivers for an interrupted request, counts as a
    * denial. The pending request is cleared for every request code.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
      switch (requestCode) {
         case REQUEST_SET_RINGTONE: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         }
         case REQUEST_SET_NOTIFICATION: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         }
         case REQUEST_SET_ALARM: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;
         }
         default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }
      pendingRequestType = -1;
      pendingTrackIndex = -1;
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Podcast_1586691395_68126a7be9_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Podcast";
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isParentReachable() {
      return navigationHelper.isReachable(this, "material");
   }

   @Override
   protected boolean isDetailActivity() { return false; }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * A primary of -1 is ignored so the last real colour stays.
    */
   @Override
   protected void onToolbarSwatchReady(final int primary, final int action)
   {
      if (primary != -1)
         toolbarColor = primary;
   }

   @Override
   protected void setContentView()
   {
// Tell our AndromoActivity framework which layout to use for this activity.
      setContentView(R.layout.audio_main);
   }

   /**
    * Play hands this playlist to the service and starts its current track, or track 0 without a
    * playlist. Prev and next go to the service only when it holds this playlist; otherwise they
    * just move this playlist's cursor and redraw, without starting playback.
    */
   @Override
   public void onClick(View v)
   {
   // Handle click on something in our Activity
      if (v != null) {
         int id = v.getId();
         if (id == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 2;
// Invoke service to start playback
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               intent.putExtra("pope.francis.news.dubapps.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("pope.francis.news.dubapps.extra.PLAYER_TYPE", 2);
               startService(intent);
               Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Podcast_1586691395_68126a7be9");
            }
         } else if (id == R.id.pause) {
            if (audioService != null)
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
         } else if (id == R.id.stop) {
            if (audioService != null)
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
         } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
               startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else {
               if (playlist != null) {
                  playlist.previous();
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
               startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
               if (playlist != null) {
                  playlist.next(Playlist.AdvanceMode.MANUAL);
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         } else if (id == R.id.indicator_shuffle) {
         } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the mode
            // counts as OFF, so a tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
               case OFF: {
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               }
               case ONE_TRACK: {
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               }
               case ALL_TRACKS: {
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
               }
               default:
                  break;
            }
         }
      }
   }

   private void setCurrentTimeText(String s) {
      if (timeCurrentView == null)
         timeCurrentView = findViewById(R.id.time_current);
      if (timeCurrentView != null)
         timeCurrentView.setText(s);
   }

   /**
    * Static wrapper over TimeFormatter.formatMillis for positions given in milliseconds.
    */
   static String formatTime(int milliseconds) {
      return TimeFormatter.formatMillis(milliseconds);
   }

   /**
    * Stores the first fully visible row, falling back to 0 when none is fully visible, as with an
    * empty list or one row taller than the screen, together with the playback state and current
    * track. getPreferences is private to this activity, so other screens keep their own positions.
    */
   private void saveListState()
   {
      if (layoutManager != null) {
// Only save the index of the first item that is completely visible
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == RecyclerView.NO_POSITION)
            listIndex = 0;
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", listIndex);
               if (playlist != null) {
                  editor.putString("playerState", playlist.state.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * Reads the row saved by saveListState, 0 when none was saved, and scrolls there; updateAdapter
    * calls it after every adapter change.
    */
   private void restoreScrollPosition()
   {
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         int listIndex = prefs.getInt("listIndex", 0);
         if (layoutManager != null)
            layoutManager.scrollToPosition(listIndex);
      }
   }

   /**
    * Called by the lookup callbacks; the work is posted to the main-thread handler. The task and
    * item are cleared first, so cancelling the progress dialog or saving state no longer sees a
    * lookup in progress. The analytics label depends on isNewTrackInfo for the url.
    */
   void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
      trackInfoTask = null;
      trackInfoItem = null;
      handler.post(new Runnable() {
         public void run() {
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            applyTrackInfo(item, streamInfo);
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(DIALOG_TRACK_INFO);
            String action = isNewTrackInfo(item.url) ? "Valid 7.html" : "Invalid 7.html";
            Analytics.trackEvent(getActivityTypeForAnalytics(), "Show Track Info", action);
         }
      });
   }

   /**
    * Fills the dialog texts. With real stream info the title gets two line breaks and the current
    * song, so title Morning and song Tune give Morning, a blank line, then Tune, and the stream
    * text lists online status, listeners, peak, maximum and bitrate one per line. Artist, album
    * and year are emptied, so onPrepareDialog hides those sections.
    */
   private void applyTrackInfo(AudioItem item, StreamInfo shoutcastInfo) {
      // StreamInfo.empty() is compared by identity, so only null or that exact object selects the
      // plain title.
      if (shoutcastInfo != null && shoutcastInfo != StreamInfo.empty()) {
         String newLine = System.getProperty("line.separator");
         StringBuilder sb = new StringBuilder();
         trackInfoTitle = shoutcastInfo.getCurrentSong().length() > 0 ? item.title + newLine + newLine + shoutcastInfo.getCurrentSong() : item.title;
         sb.append(getString(shoutcastInfo.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
         sb.append(newLine);
         sb.append(getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners));
         sb.append(newLine);
         sb.append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners));
         sb.append(newLine);
         sb.append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners));
         sb.append(newLine);
         sb.append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));
         trackInfoShoutcast = sb.toString();
      } else {
         trackInfoTitle = item.title;
         trackInfoShoutcast = "";
      }
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   /**
    * False for a null url and for the url whose last live lookup failed.
    */
   private boolean isNewTrackInfo(String url) {
      return (url != null && !url.equals(lastBadTrackInfoHtml));
   }

   /**
    * Resolves a cache file name to a path through the cache service and checks that the file
    * exists; without a cache or with an empty name it returns false.
    */
   private boolean hasCachedFile(String filePath) {
      if (audioCache != null)
         if (filePath != null && filePath.length() > 0) {
            File f = new File(audioCache.getFilePath(filePath));
            if (f.exists())
               return true;
         }
      return false;
   }

   // True if the track is in none of the states queued, downloading, downloaded or playing.
   private boolean canDownloadAndCacheFile(String uri) {
      CacheItem.Status status;
      // False whenever no cache is bound, since the check stops before getStatus.
      return audioCache != null && (status = audioCache.getStatus(uri)) != CacheItem.Status.QUEUED
         && status != CacheItem.Status.DOWNLOADING && status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING;
   }

   // True if the track is in none of the states streaming, downloading, downloaded or playing.
   private boolean canStreamTrack(String uri) {
      CacheItem.Status status;
      return audioCache != null && (status = audioCache.getStatus(uri)) != CacheItem.Status.STREAMING
         && status != CacheItem.Status.DOWNLOADING && status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING;
   }

   /**
    * Builds share text: the title, then a bracketed list of whichever of album, artist and
    * formatted date are present, then the url, all inside the listening_to string. For example
    * title Ep 1, no album, artist A and a date give Ep 1 (A, date) followed by the url; a track
    * with no title gives only its url.
    */
   private String describeTrack(AudioItem item) {
      String desc = "";
      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            String albumTitle = item.album;
            String artistName = item.artist;
            String releaseDate = item.pubDate;
            boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
            boolean hasArtist = artistName != null && artistName.length() > 0;
            boolean hasDate = releaseDate != null && releaseDate.length() > 0;
            if (hasAlbum || hasArtist || hasDate) {
               title += " (";
               if (hasAlbum) {
                  title += albumTitle;
                  if (hasArtist)
                     title += ", " + artistName;
                  if (hasDate) {
                     Date releaseDateObj = DateParser.parse(releaseDate);
                     title += ", " + DateUtils.formatDateTime(this, releaseDateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
               } else if (hasArtist) {
                  title += artistName;
                  if (hasDate) {
                     Date releaseDateObj = DateParser.parse(releaseDate);
                     title += ", " + DateUtils.formatDateTime(this, releaseDateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
               } else if (hasDate) {
                  Date releaseDateObj = DateParser.parse(releaseDate);
                  title += DateUtils.formatDateTime(this, releaseDateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
               }
               title += ")";
            }
            if (title.length() > 0)
               title += " ";
            desc = title + item.url;
         } else {
            String url = item.url;
            if (url != null && url.length() > 0) {
               desc = item.url;
            }
         }
      }
      return getString(R.string.listening_to, desc);
   }

   /**
    * The share item becomes an always-shown action only when showShareItem is set and is removed
    * otherwise. The refresh item is kept only for expandable playlists, and its reference is
    * stored so a spinner requested earlier can start now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.podcast_list_options_menu, menu);
      if (showShareItem) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      } else
         menu.removeItem(R.id.share);
      if (needRefresh) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressPending)
            startRefreshSpinner();
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   /**
    * Refresh saves the scroll position first, so updateAdapter can restore it once the expanded
    * playlist arrives. Repeat items count as handled only with a playlist; otherwise they fall
    * through to the base class.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      int id = item.getItemId();
      if (id == R.id.refresh) {
         saveListState();
         expandPlaylist();
         Analytics.trackEvent(getActivityTypeForAnalytics(), "Refresh", "Podcast_1586691395_68126a7be9");
         Analytics.trackEvent(getActivityTypeForAnalytics(), "Refresh", null);
         handled = true;
      } else if (id == R.id.preferences) {
         Intent intent = new Intent(this, PodcastPreferences.class);
         startActivity(intent);
         handled = true;
      } else if (id == R.id.goto_current_track) {
         // Opens the episode screen on the current track only when the service holds this playlist
         // and a track is current; the playlist is placed in the manager's loaded slot first, the
         // same hand-off openEpisode uses.
         Intent intent = null;
         if (playlist != null && audioService != null) {
            boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            int currentTrackIndex = playlist.getCurrentIndex();
            if (playingThisPlaylist && currentTrackIndex != -1) {
               intent = new Intent(this, Podcast_1586691395_68126a7be9_Episode.class);
               intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
               intent.putExtra("TRACK_INDEX", currentTrackIndex);
               Podcast_1586691395_68126a7be9_PlaylistManager.setLoadedPlaylist(playlist);
            }
         }
         if (intent != null)
            startActivity(intent);
         else
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
      } else if (id == R.id.stop) {
         if (audioService != null) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
         }
         handled = true;
      } else if (id == R.id.share) {
         // Share text prefers what the active service is playing: its now-playing text unless it
         // equals the no_track string, plus the current item's url. Otherwise the current playlist
         // item is described, and the app name is the last fallback.
         String shareText = "";
         if (audioService != null && audioService.isActive()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
               shareText = getString(R.string.listening_to, title);
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
               if (shareText.length() > 0)
                  shareText += " ";
               shareText += audioItem.url;
            }
         } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            shareText = describeTrack(playlist.getCurrentItem());
         }
         if (shareText.length() == 0)
            shareText = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeColor));
         Intent sendIntent = new Intent(Intent.ACTION_SEND);
         sendIntent.setType("text/plain");
         sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
         startActivity(sendIntent);
         handled = true;
      } else if (id == R.id.repeat_mode_off) {
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
         }
      } else if (id == R.id.repeat_mode_single) {
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
         }
      } else if (id == R.id.repeat_mode_all) {
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
         }
      } else if (id == R.id.shuffle_mode_off) {
      } else if (id == R.id.shuffle_mode_on) {
      }
      if (!handled)
         handled = super.onOptionsItemSelected(item);
      return handled;
   }

   /**
    * Go to current track is shown only while the service holds this playlist and the playlist has
    * a current index, the same test the selection handler repeats.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem item = menu.findItem(R.id.goto_current_track);
      if (item != null) {
         boolean playingThisPlaylist = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
            && playlist.getCurrentIndex() != -1;
         item.setVisible(playingThisPlaylist);
      }
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Returns SEQUENTIAL in every case, and each place here that sets a play order takes it from
    * this method.
    */
   private Playlist.PlayOrder getShuffleMode() {
      Playlist.PlayOrder shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
      return shuffleMode;
   }

   /**
    * Creates the adapter on first use, otherwise gives the existing one the current playlist and
    * cache; it then restores the scroll position and runs any pending auto-play.
    */
   private void updateAdapter() {
      if (recyclerView == null)
         return;
      RecyclerView.Adapter rv;
      if (recyclerView.getAdapter() == null) {
         rv = new PlaylistAdapter(this, this, this, playlist, audioCache, R.layout.podcast_list_row_podcast_1586691395_68126a7be9);
         recyclerView.setAdapter(rv);
      } else {
         rv = recyclerView.getAdapter();
         PlaylistAdapter adapter = (PlaylistAdapter)rv;
         if (adapter != null) {
            adapter.setPlaylist(playlist);
            if (audioCache != null)
               adapter.setCache(audioCache);
         }
      }
      restoreScrollPosition();
      if (playlist != null && audioService != null) {
         // The requested track is played only if the service is stopped, or paused on another
         // playlist, so active playback is never interrupted and a paused track of this playlist
         // stays paused. In that paused case nothing starts, yet autoPlayTrack still becomes -1.
         if (autoPlayTrack >= 0) {
// play the indicated track!
            boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
               playTrackAt(autoPlayTrack);
            autoPlayTrack = -1;
         } else {
            if (!pendingAutoPlay)
               return;
// play the first track
            boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
               playTrackAt(0);
         }
         pendingAutoPlay = false;
      }
   }

   /**
    * Only REQUEST_WRITE_SETTINGS is handled here; a granted setting resumes the parked request
    * through setRingtoneChecked, which still checks storage permission, while a refusal drops it.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
         case REQUEST_WRITE_SETTINGS: {
// The result code doesn't tell whether the permission was granted, so check canWriteSettings()
            if (canWriteSettings()) {
               if (pendingRequestType != -1 && pendingTrackIndex != -1)
                  setRingtoneChecked(pendingRequestType, pendingTrackIndex);
            } else {
               pendingRequestType = -1;
               pendingTrackIndex = -1;
            }
            break;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Only expandable playlists refresh on return: EXPANDED status re-expands, SAVED loads the
    * saved file if at most a day old, and any other status leaves the list as it is.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (playlistIsExpandable) {
         AdManager.reset();
         PlaylistStatus status = Podcast_1586691395_68126a7be9_PlaylistManager.getStoredStatus(this);
         if (status == PlaylistStatus.EXPANDED)
            expandPlaylist();
         else if (status == PlaylistStatus.SAVED) {
            long maxAgeMilliseconds = DateUtils.DAY_IN_MILLIS; // accept a saved playlist up to a day old
            loadPlaylist(maxAgeMilliseconds);
         }
      }
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   /**
    * Each call cancels the task before it and starts a new one, so the one onStop cancels is the
    * only one left running.
    */
   private void startCacheSync() {
      // cancel(true) does not halt the task at once; its loops check isCancelled before each
      // track, and a cancelled task gets onCancelled instead of onPostExecute.
      if (cacheSyncTask != null)
         cacheSyncTask.cancel(true);
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.execute();
   }

   /**
    * Reads the player type preference, binds the audio service with a START request, and starts
    * and binds the cache service, or only reselects the cache files when already bound. Each
    * receiver is registered only while its field is null and onStop nulls them, so a start after a
    * stop registers them afresh without duplicates.
    */
   @Override
   public void onStart()
   {
      super.onStart();
      playerType = PodcastPreferences.getPlayerType(this);
      if (!serviceBound && !serviceBinding) {
         serviceBinding = true;
         // BIND_AUTO_CREATE creates the service if it is not running and keeps it alive while this
         // binding lasts.
         Intent intent = new Intent("pope.francis.news.dubapps.audio.action.START", null, this, AudioService.class);
         intent.putExtra("pope.francis.news.dubapps.extra.PLAYER_TYPE", 2);
         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      if (!audioCacheBound && !audioCacheBinding) {
         audioCacheBinding = true;
// Start the service before binding so that it keeps running after we unbind.
         Intent intent = new Intent("pope.francis.news.dubapps.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
         startService(intent);
         // BIND_IMPORTANT asks the platform to rank the cache service as important as this
         // activity while bound.
         bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
      } else if (audioCacheBound && audioCache != null) {
         audioCache.switchTo("audio_cache.dat");
         audioCache.preloadFile("Podcast_1586691395_68126a7be9_cache.dat");
      }

      if (audioCacheReceiver == null) {
         IntentFilter filter = new IntentFilter("pope.francis.news.dubapps.AudioCache.broadcast.DOWNLOADED");
         filter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.STATUS_CHANGE");
         filter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
         filter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.DELETED");
         filter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.LOADED");
         filter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.CANCELLED");
         filter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioCacheReceiver = new AudioCacheServiceReceiver();
         localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
      }

      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("pope.francis.news.dubapps.broadcast.STATE_CHANGED");
         filter.addAction("pope.francis.news.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("pope.francis.news.dubapps.broadcast.POSITION_CHANGED");
         filter.addAction("pope.francis.news.dubapps.broadcast.TRACK_CHANGED");
         filter.addAction("pope.francis.news.dubapps.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }

      if (setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("pope.francis.news.dubapps.SetRingtoneService.RINGTONE_SET");
         filter.addAction("pope.francis.news.dubapps.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }

      if (playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("pope.francis.news.dubapps.Podcast_1586691395_68126a7be9.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("pope.francis.news.dubapps.Podcast_1586691395_68126a7be9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("pope.francis.news.dubapps.Podcast_1586691395_68126a7be9.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("pope.francis.news.dubapps.Podcast_1586691395_68126a7be9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("pope.francis.news.dubapps.Podcast_1586691395_68126a7be9.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
   }

   @Override
   public void onStop()
   {
      super.onStop();
      
      // Saving is skipped while the manager reports a save or expansion in progress.
      if (playlistIsExpandable && !Podcast_1586691395_68126a7be9_PlaylistManager.isSavingOrExpanding(this))
         savePlaylist();

      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      // Keyed on the binding flag rather than the bound flag, so a bind whose connection never
      // arrived is still undone.
      if (serviceBinding) {
// Detach our existing connection.
         unbindService(audioServiceConnection);
         serviceBound = false;
         serviceBinding = false;
      }

      // The adapter is detached from the cache before the cache is saved and released.
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
         adapter.setCache(null);
      AudioCacheService.saveCache(this, audioCache);
      if (audioCacheBinding) {
         unbindService(audioCacheConnection);
         audioCacheBound = false;
         audioCacheBinding = false;
         audioCache = null;
      }

      if (audioCacheReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioCacheReceiver);
         audioCacheReceiver = null;
      }

      if (audioServiceReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null) {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null) {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // View references are dropped so the next start looks them up in the current layout.
      trackTitleView = null;
      seekBar = null;
      stopRefreshSpinner();
   }

   @Override
   protected void onUserLeaveHint() {}

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Stores the lookup item, the last failed url, the dialog texts and scroll offset, the spinner
    * and refresh flags and the status text; onCreate reads each key back under the same name.
    */
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState)
   {
      super.onSaveInstanceState(savedInstanceState);
      if (trackInfoItem != null)
         savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
      savedInstanceState.putString("LastBad7Html", lastBadTrackInfoHtml);
      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The offset is read from the live dialog view at save time, so a reopened dialog returns to
      // the same place.
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
      savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
      savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
      savedInstanceState.putString("StatusText", statusText);
   }

   @Override
   public void onPause() {
      super.onPause();
// save position of scrolled window
      saveListState();
      configChanging = false;
   }

   /**
    * Cancels any track info lookup and drops the service reference that onStop leaves in place.
    */
   @Override
   public void onDestroy() {
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      trackInfoItem = null;
      audioService = null;
      super.onDestroy();
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
   }

   // Called when the activity is about to be recreated for a configuration change.
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      configChanging = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // Set first because onStart, which follows onCreate, registers every receiver through it.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Podcast_1586691395_68126a7be9_activity_title);
      recyclerView = findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
// use a linear layout manager
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      if (themeColor == -1)
         themeColor = ActivityUtils.getThemeColor(this);
// true if track info was being shown or fetched before the activity was recreated
      boolean restoringTrackInfo;
      // After recreation the track info state, spinner and refresh flags are restored;
      // restoringTrackInfo becomes true when the dialog was showing or a lookup was pending.
      if (savedInstanceState != null) {
         restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = restoringTrackInfo;
         lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
         trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (trackInfoItem != null)
            restoringTrackInfo = true;
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
            setStatusText(statusText);
         progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         restoringTrackInfo = false;
      }
      Intent receivedIntent = getIntent();
      if (receivedIntent != null) {
         autoPlayTrack = receivedIntent.getIntExtra("AutoPlayTrack", -1);
      }
      pendingAutoPlay = false;
      // If no load or expansion is under way, the playlist source is chosen now; otherwise one
      // started earlier, such as by the instance before recreation, is still running, so the
      // manager's current loaded playlist is shown and the spinner resumes if it is expanding.
      if (!Podcast_1586691395_68126a7be9_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast_1586691395_68126a7be9_track_types, R.array.Podcast_1586691395_68126a7be9_track_files);
         if (playlistIsExpandable) {
            needRefresh = true;
// Load a saved playlist up to a day old, or of any age when restoring track info.
            long maxAgeMilliseconds = (!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
            loadPlaylist(maxAgeMilliseconds);
         } else {
            // A non-expandable playlist is built straight from the resource arrays and shown at
            // once, without the manager service.
            Playlist.Builder builder = new Playlist.Builder(this);
            builder.folder = "Podcast_1586691395_68126a7be9/podcast_playlist_2";
            Playlist.Builder loadedBuilder = builder.fromResources(this, R.array.Podcast_1586691395_68126a7be9_track_files, R.array.Podcast_1586691395_68126a7be9_track_titles,
               R.array.Podcast_1586691395_68126a7be9_track_descriptions, R.array.Podcast_1586691395_68126a7be9_track_types);
            loadedBuilder.expandMode = Playlist.ExpandMode.MANUAL;
            loadedBuilder.playOrder = getShuffleMode();
            loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
            loadedBuilder.episodeClassName = "pope.francis.news.dubapps.Podcast_1586691395_68126a7be9_Episode";
            playlist = loadedBuilder.build();
            updateAdapter();
         }
      } else {
         if (savedInstanceState == null) {
            // On a fresh start both flags come from the resource arrays; after recreation they
            // were already restored from the saved state.
            needRefresh = playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast_1586691395_68126a7be9_track_types, R.array.Podcast_1586691395_68126a7be9_track_files);
         }
         if (Podcast_1586691395_68126a7be9_PlaylistManager.isExpanding(this))
            startRefreshSpinner();
         playlist = Podcast_1586691395_68126a7be9_PlaylistManager.getLoadedPlaylist();
         updateAdapter();
      }
            
      // Volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
         displayRotation = display.getRotation();
   }

   /**
    * position is the track index and becomes the item id of every entry, while the group id names
    * the action; onContextItemSelected relies on that pairing. Playback and download entries are
    * added only while the cache is bound, and Share only when shareEnabled.
    */
   @Override
   public void populateContextMenu(ContextMenu menu, int position) {
      if (playlist != null) {
         if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
               menu.setHeaderTitle(item.title);
            } else
               menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (audioCache != null) {
               // Remote tracks that are not yet in the cache get download and stream choices.
               // Local or cached tracks get play, pause and stop, judged from the playlist's own
               // state, plus delete.
               if (item != null && item.isRemote() && !item.isLocalFile() && !audioCache.isInCache(item.url)) {
                  // Download entries need downloadsAllowed and a track that is not queued,
                  // downloading, downloaded or playing; download-and-play is also withheld while
                  // the track is streaming.
                  if (downloadsAllowed && canDownloadAndCacheFile(item.url)) {
                     if (audioCache.getStatus(item.url) != CacheItem.Status.STREAMING)
                        menu.add(MENU_GROUP_AUDIO_DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                     menu.add(MENU_GROUP_AUDIO_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
                  }
                  if (audioCache.getStatus(item.url) == CacheItem.Status.DOWNLOADING)
                     menu.add(MENU_GROUP_AUDIO_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                  if (canStreamTrack(item.url))
                     menu.add(MENU_GROUP_AUDIO_STREAM, position, Menu.NONE, R.string.audio_context_menu_stream);
                  // For the current track of this playlist the live service decides: Pause while
                  // playing, Stop while playing or paused, and Rewind when the position is past 0.
                  // Any other track offers Rewind only if the cache holds saved progress for it.
                  boolean isCurrentTrackInQueue = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                  if (isCurrentTrackInQueue && audioService.isPlaying())
                     menu.add(MENU_GROUP_AUDIO_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                  if (isCurrentTrackInQueue && (audioService.isPlaying() || audioService.isPaused())) {
                     menu.add(MENU_GROUP_AUDIO_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
                     if (audioService.getPosition() > 0)
                        menu.add(MENU_GROUP_AUDIO_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                  } else {
                     if (audioCache.getProgress(item.url) > 0)
                        menu.add(MENU_GROUP_AUDIO_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                  }
               } else {
                  boolean isCurrentTrackInQueue = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                  // This is the state that syncPlaylist copies from the service, not a
                  // fresh query of the player.
                  AudioService.PlaybackState state = playlist.state;
                  // Play is offered unless this row is the current track and the playlist state is
                  // Playing; Pause also covers Preparing, and Stop appears in every state except
                  // Stopped.
                  if (!isCurrentTrackInQueue || state != AudioService.PlaybackState.Playing)
                     menu.add(MENU_GROUP_AUDIO_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
                  if (isCurrentTrackInQueue) {
                     if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing))
                        menu.add(MENU_GROUP_AUDIO_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                     if (state != AudioService.PlaybackState.Stopped)
                        menu.add(MENU_GROUP_AUDIO_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
                     if (audioService.getPosition() > 0)
                        menu.add(MENU_GROUP_AUDIO_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                  } else {
                     if (audioCache.getProgress(item.url) > 0)
                        menu.add(MENU_GROUP_AUDIO_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                  }
                  // Delete appears only for a track already in the cache.
                  if (item != null && audioCache.isInCache(item.url))
                     menu.add(MENU_GROUP_AUDIO_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete);
               }
            }

            if (shareEnabled)
               menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Negative positions are ignored. The playlist goes into the manager's loaded slot before the
    * episode screen starts, and the navigation is passed to AdManager.runAction as a
    * NavigationAction rather than started here.
    */
   @Override
   public void openEpisode(int position) {
      if (position < 0)
         return;
      Intent intent = new Intent(this, Podcast_1586691395_68126a7be9_Episode.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("TRACK_INDEX", position);
      Podcast_1586691395_68126a7be9_PlaylistManager.setLoadedPlaylist(playlist);
      AdManager.runAction(this, new NavigationAction(this, intent));
   }

   // Brings the cache states of the playlist's tracks in line with the files on disk and the player state.
   final class CacheSyncTask extends AsyncTask {
      public CacheSyncTask() {
      }

      /**
       * Returns Boolean true when any cache entry was changed, which onPostExecute turns into a
       * redraw; it reads playlist, audioCache and audioService from the activity while running on
       * the background thread.
       */
      @Override
      protected Object doInBackground(Object... params) {
         boolean result = false;
         if (playlist != null && audioCache != null) {
            // When ConnectionPolicy.isAllowed is false, hasCachedFile is not consulted and every
            // cached file counts as missing.
            boolean storageAccessible = ConnectionPolicy.isAllowed();
            boolean downloadAllowed = ConnectionPolicy.isDownloadAllowed();
            if (audioService != null) {
               boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
               // When the service does not hold this playlist, tracks are compared with
               // AudioItem.empty(), and the mirroring step below is skipped because
               // playingThisPlaylist is false.
               AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
               int trackCount = playlist.size();
               for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                  AudioItem item = playlist.getItem(i);
                  if (item != null) {
                     String key = item.url;
                     boolean isCurrentTrack = item.isSameAs(currentItem);
                     if (audioCache.isKnown(key)) {
                        CacheItem cacheItem = audioCache.getItem(key);
                        // A kept entry loses keep when its file is gone; an unkept DOWNLOADED
                        // entry becomes kept when its file exists and drops to NONE when it does
                        // not. For example, a DOWNLOADED track whose file was removed from storage
                        // ends as NONE.
                        if (cacheItem.keep) {
// A kept item whose local file is gone is no longer kept
                           if (!(storageAccessible && hasCachedFile(cacheItem.fileName))) {
                              audioCache.setKeep(key, false);
                              result = true;
                           }
                        } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                           if (storageAccessible && hasCachedFile(cacheItem.fileName)) {
                              audioCache.setKeep(key, true);
                           } else {
                              audioCache.setStatus(key, CacheItem.Status.NONE);
                           }
                           result = true;
                        }
                        CacheItem.Status status = cacheItem.status;
                        // Queued remote tracks that are not live streams are downloaded when
                        // ConnectionPolicy allows downloads.
                        if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                           if (item.isRemote() && !item.type.isLiveStream())
                              audioCache.download(item.url, false);
                        } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!playingThisPlaylist || !isCurrentTrack)) {
                           audioCache.setStatus(key, CacheItem.Status.STOPPED);
                           result = true;
                        }
                     }
                     // The current track mirrors the player: STREAMING when playing a stream,
                     // PLAYING when playing otherwise, PAUSED when paused; when stopped, continue
                     // leaves its status and the result untouched.
                     if (playingThisPlaylist && isCurrentTrack) {
// Mirror the player state of the current track in the cache
                        AudioCacheService cache;
                        CacheItem.Status playingStatus;
                        if (audioService.isPlaying()) {
                           if (audioService.isStreaming()) {
                              cache = audioCache;
                              playingStatus = CacheItem.Status.STREAMING;
                           } else {
                              cache = audioCache;
                              playingStatus = CacheItem.Status.PLAYING;
                           }
                        } else {
                           if (!audioService.isPaused())
                              continue;
                           cache = audioCache;
                           playingStatus = CacheItem.Status.PAUSED;
                        }
                        cache.setStatus(key, playingStatus);
                        result = true;
                     }
                  }
               }
            } else {
               // With no service only the keep and DOWNLOADED rules apply; entries already
               // consistent continue without setting result.
               int trackCount = playlist.size();
               for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                  AudioItem item = playlist.getItem(i);
                  if (item != null) {
                     String key = item.url;
                     if (audioCache.isKnown(key)) {
                        CacheItem cacheItem = audioCache.getItem(key);
                        if (cacheItem.keep) {
                           if (storageAccessible && hasCachedFile(cacheItem.fileName))
                              continue;
                           audioCache.setKeep(key, false);
                        } else {
                           if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                              continue;
                           if (storageAccessible && hasCachedFile(cacheItem.fileName)) {
                              audioCache.setKeep(key, true);
                           } else {
                              audioCache.setStatus(key, CacheItem.Status.NONE);
                           }
                        }
                        result = true;
                     }
                  }
               }
            }
         }
         return result;
      }

      @Override
      protected void onCancelled() {
      }

      @Override
      protected void onPostExecute(Object result) {
         boolean changed = (Boolean)result;
         if (!isCancelled() && changed && recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * The item id carries the track index set in populateContextMenu, and -1 goes straight to the
    * base class. Each known group is marked handled even when its action does nothing, so the base
    * class sees only unknown groups.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int group = item.getGroupId();
      int id = item.getItemId();
      boolean handled = false;
      if (id == -1) {
         handled = super.onContextItemSelected(item);
      } else {
         if (group == MENU_GROUP_AUDIO_INFO) {
            AudioItem audioItem = playlist != null ? playlist.getItem(id) : null;
            if (audioItem != null) {
               // Storing the item and showing the progress dialog is enough; onPrepareDialog
               // starts the matching lookup from trackInfoItem.
               trackInfoItem = audioItem;
               showDialog(DIALOG_GETTING_TRACK_INFO);
            }
            handled = true;
         } else if (group == MENU_GROUP_RINGTONE) {
            if (ringtoneAllowed) {
               // With write settings already allowed the flow goes straight to the storage
               // permission check; otherwise the user is first sent to the write settings screen.
               // Both routes end in setAsRingtone.
               if (canWriteSettings())
                  setRingtoneChecked(REQUEST_SET_RINGTONE, id);
               else
                  requestWriteSettings(REQUEST_SET_RINGTONE, id);
            }
            handled = true;
         } else if (group == MENU_GROUP_NOTIFICATION) {
            if (notificationAllowed) {
               if (canWriteSettings())
                  setRingtoneChecked(REQUEST_SET_NOTIFICATION, id);
               else
                  requestWriteSettings(REQUEST_SET_NOTIFICATION, id);
            }
            handled = true;
         } else if (group == MENU_GROUP_ALARM) {
            if (alarmAllowed) {
               if (canWriteSettings())
                  setRingtoneChecked(REQUEST_SET_ALARM, id);
               else
                  requestWriteSettings(REQUEST_SET_ALARM, id);
            }
            handled = true;
         } else if (group == MENU_GROUP_SHARE) {
            if (shareEnabled) {
               Intent intent = null;
               if (playlist != null) {
                  AudioItem selectedItem = playlist.getItem(id);
                  if (selectedItem != null) {
                     String shareText = describeTrack(selectedItem);
                     if (shareText.length() == 0)
                        shareText = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeColor));
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, shareText);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (intent != null)
                  startActivity(intent);
            }
            handled = true;
         } else if (group == MENU_GROUP_AUDIO_PLAY || group == MENU_GROUP_AUDIO_STREAM) {
            // Play and Stream both go through playTrackAt; they differ only in when
            // populateContextMenu offers them.
            playTrackAt(id);

            Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Podcast_1586691395_68126a7be9");
            handled = true;
         } else if (group == MENU_GROUP_AUDIO_PAUSE) {
            // Pause and Stop act only on the current track of this playlist; for any other row the
            // choice is consumed without effect.
            boolean isCurrentTrackInQueue = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
            if (isCurrentTrackInQueue) {
               audioService.playerType = 2;
               audioService.setUseCache(true);
               Intent playerIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(playerIntent);
            }
            handled = true;
         } else if (group == MENU_GROUP_AUDIO_STOP) {
            boolean isCurrentTrackInQueue = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
            if (isCurrentTrackInQueue) {
               audioService.playerType = 2;
               audioService.setUseCache(true);
               Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(playerIntent);
            }
            handled = true;
         } else if (group == MENU_GROUP_AUDIO_REWIND) {
            if (audioService != null && playlist != null) {
               boolean refreshDisplay = false;
               // The current track is sought to 0 in the service and its saved progress reset; any
               // other track only has its saved progress set to 0, the value playTrackAt reads for
               // SEEK_TO.
               boolean isCurrentTrackInQueue = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
               if (isCurrentTrackInQueue) {
                  audioService.playerType = 2;
                  audioService.setUseCache(true);
                  audioService.seekTo(0);
                  if (audioCache != null)
                     audioCache.setProgress(playlist.getUri(id), 0);
                  refreshDisplay = true;
               } else {
                  if (audioCache != null) {
                     audioCache.setProgress(playlist.getUri(id), 0);
                     refreshDisplay = true;
                  }
               }
               if (refreshDisplay) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               }
            }
            handled = true;

         } else if (group == MENU_GROUP_AUDIO_DOWNLOAD) {
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(id);
               if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                  // With the cache bound the download is requested directly; otherwise a DOWNLOAD
                  // intent with AUTOPLAY false starts the cache service with the uri.
                  if (audioCache != null) {
                     audioCache.download(audioItem.url, false);
                  } else {
                     Intent intent = new Intent("pope.francis.news.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("pope.francis.news.dubapps.extra.FROM_URI", audioItem.url);
                     intent.putExtra("pope.francis.news.dubapps.extra.AUTOPLAY", false);
                     startService(intent);
                  }
               }
            }
            handled = true;

         } else if (group == MENU_GROUP_AUDIO_CANCEL_DOWNLOAD) {
            if (playlist != null && audioCache != null) {
               AudioItem audioItem = playlist.getItem(id);
               if (audioItem != null) {
                  audioCache.cancelDownload(audioItem.url);
               }
            }
            handled = true;
         } else if (group == MENU_GROUP_AUDIO_DOWNLOAD_AND_PLAY) {
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(id);
                  if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                     // A fresh request code gives this download its own play PendingIntent for the
                     // cache service to start playback of this track; the unbound route passes the
                     // same PendingIntent inside the intent.
                     int requestCode = RequestCodes.next();
                     PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, id, audioItem.title, requestCode);
                     if (pendingIntent != null) {
                        if (audioCache != null) {
                           audioCache.startDownload(audioItem.url, false, true, pendingIntent);
                        } else {
                           Intent intent = new Intent("pope.francis.news.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("pope.francis.news.dubapps.extra.FROM_URI", audioItem.url);
                           intent.putExtra("pope.francis.news.dubapps.extra.AUTOPLAY", true);
                           intent.putExtra("pope.francis.news.dubapps.extra.AUTOPLAY_INTENT", pendingIntent);
                           startService(intent);
                        }

                        Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Podcast_1586691395_68126a7be9");
                     } else
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
               handled = true;
         } else if (group == MENU_GROUP_AUDIO_DELETE) {
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(id);
                  if (audioItem != null) {
                     // Deletes through the bound cache or a DELETE intent; the DELETED branch of
                     // AudioCacheServiceReceiver shows a toast when such a broadcast names a uri
                     // in this playlist.
                     if (audioCache != null) {
                        audioCache.deleteCached(audioItem.url);
                     } else {
                        Intent intent = new Intent("pope.francis.news.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("pope.francis.news.dubapps.extra.FROM_URI", audioItem.url);
                        startService(intent);
                     }
                  }
               }
               handled = true;
         }
         if (!handled)
            handled = super.onContextItemSelected(item);
      }
      return handled;
   }

   /**
    * Ids for the activity's managed dialogs; the activity keeps each created dialog until
    * removeDialog, and onPrepareDialog runs before every showing.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_GETTING_TRACK_INFO = 3;

   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;

      switch(id) {
         case DIALOG_TRACK_INFO: {
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  public void onCancel(DialogInterface dialog) {
                     showingTrackInfo = false;
                  }
               })
               .create();
            break;
         }
         case DIALOG_GETTING_TRACK_INFO: {
            ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
            dialog = gettingTrackInfoDialog;
            gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
            gettingTrackInfoDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running lookup, forgets the item and
            // removes the dialog; with no task running nothing is removed.
            gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               public void onCancel(DialogInterface d) {
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     trackInfoItem = null;
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
            });
            break;
         }
         default:
            dialog = super.onCreateDialog(id);
            break;
      }
      return dialog;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);
      switch(id) {
         case DIALOG_TRACK_INFO:
            // Each optional section has a heading, a divider line and a text view, shown together
            // when its text is non-empty and set to GONE otherwise, so no empty heading remains.
            if (showingTrackInfo && trackInfoView != null) {
               TextView tv;
               View v;
               tv = trackInfoView.findViewById(R.id.title_text);
               if (tv != null)
                  tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
               v = trackInfoView.findViewById(R.id.artist_heading);
               View line = trackInfoView.findViewById(R.id.artist_line);
               tv = trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                  if (v != null)
                     v.setVisibility(View.VISIBLE);
                  if (line != null)
                     line.setVisibility(View.VISIBLE);
                  if (tv != null) {
                     tv.setText(trackInfoArtist);
                     tv.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (v != null)
                     v.setVisibility(View.GONE);
                  if (line != null)
                     line.setVisibility(View.GONE);
                  if (tv != null)
                     tv.setVisibility(View.GONE);
               }
               v = trackInfoView.findViewById(R.id.album_heading);
               line = trackInfoView.findViewById(R.id.album_line);
               tv = trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                  if (v != null)
                     v.setVisibility(View.VISIBLE);
                  if (line != null)
                     line.setVisibility(View.VISIBLE);
                  if (tv != null) {
                     tv.setText(trackInfoAlbum);
                     tv.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (v != null)
                     v.setVisibility(View.GONE);
                  if (line != null)
                     line.setVisibility(View.GONE);
                  if (tv != null)
                     tv.setVisibility(View.GONE);
               }
               v = trackInfoView.findViewById(R.id.year_heading);
               line = trackInfoView.findViewById(R.id.year_line);
               tv = trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0) {
                  if (v != null)
                     v.setVisibility(View.VISIBLE);
                  if (line != null)
                     line.setVisibility(View.VISIBLE);
                  if (tv != null) {
                     tv.setText(trackInfoYear);
                     tv.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (v != null)
                     v.setVisibility(View.GONE);
                  if (line != null)
                     line.setVisibility(View.GONE);
                  if (tv != null)
                     tv.setVisibility(View.GONE);
               }
               v = trackInfoView.findViewById(R.id.shoutcast_heading);
               line = trackInfoView.findViewById(R.id.shoutcast_line);
               tv = trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                  if (v != null)
                     v.setVisibility(View.VISIBLE);
                  if (line != null)
                     line.setVisibility(View.VISIBLE);
                  if (tv != null) {
                     tv.setText(trackInfoShoutcast);
                     tv.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (v != null)
                     v.setVisibility(View.GONE);
                  if (line != null)
                     line.setVisibility(View.GONE);
                  if (tv != null)
                     tv.setVisibility(View.GONE);
               }
               v = trackInfoView.findViewById(R.id.description_heading);
               line = trackInfoView.findViewById(R.id.description_line);
               tv = trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                  if (v != null)
                     v.setVisibility(View.VISIBLE);
                  if (line != null)
                     line.setVisibility(View.VISIBLE);
                  if (tv != null) {
                     tv.setText(trackInfoDescription);
                     tv.setVisibility(View.VISIBLE);
                     final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null) {
                        // The scroll is posted so it runs after the text is laid out; the offset
                        // is restored only when there is a description to scroll.
                        scrollView.post(new Runnable() {
                           public void run() {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               } else {
                  if (v != null)
                     v.setVisibility(View.GONE);
                  if (line != null)
                     line.setVisibility(View.GONE);
                  if (tv != null)
                     tv.setVisibility(View.GONE);
               }
            }
            break;
         case DIALOG_GETTING_TRACK_INFO: {
            // Chooses the lookup by track type: live streams query stream info unless their url
            // failed before, assets read a file descriptor from the app's assets, and other tracks
            // fetch the url. Each success ends in showTrackInfo.
            final AudioItem item = trackInfoItem;
            if (item != null) {
               if (item.type.isLiveStream()) {
                  if (isNewTrackInfo(item.url)) {
                     LiveTrackInfoTask task = new LiveTrackInfoTask(new LiveTrackInfoTask.PlaybackListener() {
                        public void onError(String html, int errorCode) {
                           // Remembering the failed url makes the next request for this stream
                           // skip the lookup and show only the item's own text.
                           lastBadTrackInfoHtml = item.url;
                        }
                        public void onStreamInfo(final StreamInfo shoutcastInfo) {
                           showTrackInfo(item, shoutcastInfo);
                        }
                     });
                     trackInfoTask = task;
                     task.execute(item.url);
                  } else {
                     showTrackInfo(item, StreamInfo.empty());
                  }
               } else {
                  TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                     public void onTrackInfo(String title, String album, String artist, String year) {
                        showTrackInfo(item, StreamInfo.empty());
                     }
                  };
                  if (item.isAsset()) {
                     AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                     trackInfoTask = assetTask;
                     try {
                        // The asset path is relative to playlist.folder when one is set. For example,
                        // folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3".
                        String assetPath = item.url;
                        String folder = playlist.folder;
                        if (folder != null && !"".equals(folder))
                           assetPath = folder + "/" + assetPath;
                        assetTask.execute(getAssets().openFd(assetPath));
                     }
                     catch (IOException e) {
                        // When the asset cannot be opened the lookup state is cleared and the
                        // dialog removal is posted so it runs after this preparation returns.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        handler.post(new Runnable() {
                           public void run() {
                              removeDialog(DIALOG_GETTING_TRACK_INFO);
                           }
                        });
                     }
                  } else {
                     UrlTrackInfoTask httpTask = new UrlTrackInfoTask(callback);
                     trackInfoTask = httpTask;
                     httpTask.execute(item.url);
                  }
               }
            } else {
               // Without an item there is nothing to look up, so the dialog removal is posted and
               // the failure is logged to analytics.
               handler.post(new Runnable() {
                  public void run() {
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               });
               Analytics.trackEvent(getActivityTypeForAnalytics(), "Show Track Info", "Error (AudioItem null)");
            }
            break;
         }
      }
   }

   private void startRefreshSpinner() {
// If the menu item doesn't exist yet, remember to start spinning once it does.
      if (refreshMenuItem != null) {
         // expandActionView shows the refresh item's action view, which serves as the spinner.
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         progressPending = false;
      } else
         progressPending = true;
   }

   private void stopRefreshSpinner() {
      if (refreshMenuItem != null)
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      progressPending = false;
   }

   /**
    * Shows the service position on the seek bar and time text, then reposts itself every 1000 ms
    * while the service is playing; once playback stops it is not rescheduled. A position of -1
    * shows 0:00.
    */
   private final Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int seekPosition = audioService.getPosition();
               if (seekPosition != -1) {
                  seekBar.setProgress(seekPosition);
                  setCurrentTimeText(formatTime(seekPosition));
               } else {
                  seekBar.setProgress(seekPosition);
                  setCurrentTimeText("0:00");
               }
               if (audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000L);
            }
         }
      }
   };

   /**
    * Each run shows or hides the current time view according to timeVisible and then flips it, so
    * successive runs make the time blink.
    */
   private final Blinker blinker = new Blinker(new Runnable() {
      public void run() {
         if (timeCurrentView != null) {
            timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
            timeVisible = !timeVisible;
         }
      }
   });

   /**
    * Group ids name the action of a context menu entry while the item id carries the track index;
    * populateContextMenu and onContextItemSelected must use the same values.
    */
   private static final int MENU_GROUP_RINGTONE = 1;
   private static final int MENU_GROUP_NOTIFICATION = 2;
   private static final int MENU_GROUP_ALARM = 3;
   private static final int MENU_GROUP_SHARE = 4;
   private static final int MENU_GROUP_AUDIO_INFO = 6;
   private static final int MENU_GROUP_AUDIO_DOWNLOAD_AND_PLAY = 11;
   private static final int MENU_GROUP_AUDIO_DOWNLOAD = 12;
   private static final int MENU_GROUP_AUDIO_CANCEL_DOWNLOAD = 13;
   private static final int MENU_GROUP_AUDIO_STREAM = 14;
   private static final int MENU_GROUP_AUDIO_PLAY = 15;
   private static final int MENU_GROUP_AUDIO_PAUSE = 16;
   private static final int MENU_GROUP_AUDIO_STOP = 17;
   private static final int MENU_GROUP_AUDIO_REWIND = 18;
   private static final int MENU_GROUP_AUDIO_DELETE = 19;
}
