package pope.francis.news.dubapps;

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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Implements the adapter's click and menu listener interfaces itself, so each RecyclerView row
 * calls back into openEpisode and populateContextMenu on this activity.
 */
public class Podcast_1586691435_8c22d8e6ee extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ItemMenuListener {

    private static final String ANALYTICS_CATEGORY = "Podcast";

    /**
     * File the playlist manager loads from and saves to; loadPlaylist, savePlaylist,
     * expandPlaylist and createPlayIntent all pass this same name, so changing it changes which
     * saved playlist every one of those paths sees.
     */
    private static final String PLAYLIST_FILENAME = "Podcast_1586691435_8c22d8e6ee_playlist.json";
    /**
     * Passed to the cache service's preloadFile right after switchTo, both when the cache connects
     * and when onStart finds it already bound; the LOADED broadcast handler reacts to this name
     * and to the shared cache file name.
     */
    private static final String CACHE_FILENAME = "Podcast_1586691435_8c22d8e6ee_cache.dat";

    /**
     * Local broadcast actions sent back by the playlist manager; onStart registers
     * PlaylistManagerReceiver for these four plus an error action, and the receiver matches
     * incoming actions against these same constants.
     */
    private static final String BC_PLAYLIST_LOADED = "pope.francis.news.dubapps.Podcast_1586691435_8c22d8e6ee.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BC_PLAYLIST_NOT_LOADED = "pope.francis.news.dubapps.Podcast_1586691435_8c22d8e6ee.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BC_PLAYLIST_SAVED = "pope.francis.news.dubapps.Podcast_1586691435_8c22d8e6ee.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BC_PLAYLIST_EXPANDED = "pope.francis.news.dubapps.Podcast_1586691435_8c22d8e6ee.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Action of the service intent built by createPlayIntent; the play paths inside the activity
     * ask the bound service for its own play action instead.
     */
    private static final String ACTION_PLAY = "pope.francis.news.dubapps.audio.action.PLAY";

    private static final String EXTRA_TITLE = "pope.francis.news.dubapps.extra.TITLE";

    /**
     * RingtoneManager sound types passed to setAsSound and on to SetRingtoneService; they are also
     * the case labels of soundTypeName.
     */
    private static final int RINGTONE = RingtoneManager.TYPE_RINGTONE;
    private static final int NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
    private static final int ALARM = RingtoneManager.TYPE_ALARM;

    /**
     * Request codes for the storage permission request, matched in onRequestPermissionsResult;
     * they also serve as the pending permission type, which checkPermissionForSound maps to one of
     * the sound types above.
     */
    private static final int RINGTONE_PERMISSION = 1;
    private static final int NOTIFICATION_PERMISSION = 2;
    private static final int ALARM_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsThenSet and
     * matched in onActivityResult.
     */
    private static final int WRITE_SETTINGS = 50;
    /**
     * Dialog id of the indeterminate progress dialog. It has the same value as ALARM_PERMISSION,
     * but dialog ids and permission request codes are matched in separate callbacks.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids: populateContextMenu adds each entry under one of these groups with
     * the track index as its item id, and onContextItemSelected switches on the group and reads
     * the index back from getItemId.
     */
    private static final int GROUP_SET_RINGTONE = 1;
    private static final int GROUP_SET_NOTIFICATION = 2;
    private static final int GROUP_SET_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_SHOW_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD_NO_PLAY = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_STREAM = 14;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REWIND = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * Max age sent with load requests in the normal case; onCreate sends 0 instead when a
     * track-info dialog was showing or still loading before the activity was recreated.
     */
    private static final long PLAYLIST_VALID_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Static flag that populateContextMenu checks before it offers the two download entries.
     */
    private static boolean downloadsEnabled;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Last text shown in the track title view, kept so onSaveInstanceState can write it out and
     * onCreate can show it again.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBindRequested is set as soon as bindService is called, while cacheBound is set only
     * when the connection arrives. onStart checks both so it binds once, and onStop unbinds based
     * on the requested flag because the connection may not have arrived yet.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the one status pass that is running; startCacheStatusTask cancels the previous pass
     * before it stores a new one, and onStop cancels the last one.
     */
    private CacheStatusTask cacheStatusTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the details view, read from the live view in onSaveInstanceState
     * and applied again by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts the details dialog shows. The loaders or applyTrackInfo fill them, and
     * onSaveInstanceState and onCreate carry them across recreation so the dialog can be rebuilt
     * with the same content.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being loaded; it is non-null while the progress dialog is up, so onCreate
     * treats a saved value as a load that was interrupted.
     */
    AudioItem trackInfoItem;
    /**
     * Running loader, kept so that the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * URL of the last live stream whose info came back null or empty. isNewHtml compares against
     * it, so that stream is shown with empty info instead of being queried again, and the value
     * survives recreation through the saved state.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays say the manager must expand the playlist; it turns on saving
     * in onStop and the reload or re-expand in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first service connection or refreshAdapter call that finds both playlist and
     * service plays track 0; autoPlayIndex takes precedence over it.
     */
    private boolean playFirstPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation that was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation once it finds the item.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for playlists that need
     * expansion.
     */
    private boolean needRefreshAction;
    /**
     * True while the details dialog (id 2) is up; its OK and cancel listeners clear it, and
     * onCreate uses it to drop the max age when reloading after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The activity's current playlist. It can be replaced by the service's own instance on
     * connect, or by the manager's instance after a load or expand broadcast.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int toolbarColor;
    /**
     * -1 means not read yet; onCreate fills it from the theme, and the share fallbacks pass it to
     * getAppName.
     */
    int themeColor = -1;
    /**
     * Sound type and track index waiting for a permission answer, with -1 meaning nothing is
     * pending; each outcome path (grant, denial, cancel or direct success) resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read again from preferences on every onStart.
     */
    private PlayerType playMode = PlayerType.STREAM;
    private Toast toast = null;
    private int defaultTextColor = -536870913;
    private int defaultSubtextColor = -536870913;
    /**
     * Same requested/bound pair as for the cache: onStart binds only when both are false, and
     * onStop unbinds whenever a bind was requested.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Gates for the ringtone, notification, alarm and share context actions; onContextItemSelected
     * acts on each group only when its flag is true, and populateContextMenu adds the share entry
     * only under canShare.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = false;
    private boolean showShareAction = false;
    private boolean blinkVisible = false;
    /**
     * The no-argument constructor binds to the looper of the thread that builds the activity,
     * which is the main thread, so runnables that the loaders post here can touch dialogs and
     * views.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track to play as soon as both a playlist and the audio service are available, taken from the
     * AutoPlayTrack intent extra; -1 means none.
     */
    private int autoPlayIndex = -1;

    /**
     * When the audio service connects, the activity adopts the service's playlist if it is the
     * same list, so that rows follow the player's index and state; otherwise the activity hands
     * its own playlist to the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef; the null check below covers a
            // null result from get().
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that isSamePlaylist reports as the same list
                // replaces the local copy, and the adapter is pointed at it so rows show the
                // player's current index.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setUseCache(true);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, takes this activity's list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                }

                // A status pass runs on every connect so that rows reflect the player's current
                // item and state right away.
                startCacheStatusTask();

                // An auto-play request wins over playFirstPending. Both are cleared after use, so
                // a later reconnect does not start the same track again.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu can show or hide
            // goto-current-track now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, it selects the cache files, turns caching on for the player
     * if the player holds this list, gives the adapter the cache, and runs a status pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // switchTo followed by preloadFile is the same pair that onStart repeats when the
            // cache is already bound.
            cacheService.switchTo("audio_cache.dat");
            cacheService.preloadFile(CACHE_FILENAME);

            // The player is told to use the cache only when it is playing this same list.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setUseCache(true);
            }

            // The adapter can still be null if no playlist has been shown yet; refreshAdapter
            // passes cacheService in when it creates the adapter later.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }

            startCacheStatusTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // On disconnect the adapter loses its cache reference, so rows stop querying a service
            // that is gone.
            cacheBound = false;
            cacheApi = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };

    // Toggles the current time text on and off.
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each run applies the current blinkVisible and then flips it, so successive runs
                // alternate between visible and invisible.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the player position, updates the seek bar and time text, and posts itself again one
     * second later only while the player is playing, so the loop ends on its own after pause or
     * stop.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is shown as 0:00, although the bar itself still receives
                    // -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast_1586691435_8c22d8e6ee.this.seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Wraps createPlayIntent in a service PendingIntent. PendingIntent matching ignores extras, so
     * callers pass a fresh code from RequestCodes.next() to keep two downloads from sharing one
     * PendingIntent and its track index.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title,
          int requestCode) {

        return PendingIntent.getService(context, requestCode,
              createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds the play intent carrying track index, player type, playlist id, manager action
     * prefix, an optional title and a PendingIntent that loads this playlist file through the
     * manager.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent playIntent = new Intent(ACTION_PLAY, null, context, AudioService.class);
        playIntent.putExtra("pope.francis.news.dubapps.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("pope.francis.news.dubapps.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("pope.francis.news.dubapps.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("pope.francis.news.dubapps.extra.PLAYLIST_MANAGER_PREFIX",
              Podcast_1586691435_8c22d8e6ee_PlaylistManager.actionPrefix());
        // The title extra is added only when the title is non-empty.
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra(EXTRA_TITLE, title);
        }

        // Lets the audio service load this playlist again.
        Intent loadIntent = Podcast_1586691435_8c22d8e6ee_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);

        // The load PendingIntent also gets a fresh request code, so it is not merged with one
        // created for another play intent.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);

        playIntent.putExtra("pope.francis.news.dubapps.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        return playIntent;
    }

    @Override
    public void openEpisode(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast_1586691435_8c22d8e6ee_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);

        Podcast_1586691435_8c22d8e6ee_PlaylistManager.setCurrentPlaylist(playlist);

        AdManager.runAction(this, new NavigationAction(this, intent));
    }

    @Override
    public void populateContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        final AudioItem item = playlist.getItem(trackIndex);

        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (cacheService != null) {
            if (item != null && item.isRemote() && !item.isLocalFile()
                    && !cacheService.isInCache(item.url)) {

                if (downloadsEnabled) {
                    CacheItem.Status status = cacheService.getStatus(item.url);
                    // Download entries are hidden while the item is queued, downloading,
                    // downloaded or playing, and download-and-play is also hidden while streaming.
                    // For example, status STREAMING yields only the plain Download entry.
                    boolean canDownload = status != CacheItem.Status.QUEUED
                            && status != CacheItem.Status.DOWNLOADING
                            && status != CacheItem.Status.DOWNLOADED
                            && status != CacheItem.Status.PLAYING;

                    if (canDownload) {
                        if (cacheService.getStatus(item.url) != CacheItem.Status.STREAMING) {
                            menu.add(GROUP_DOWNLOAD_AND_PLAY, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                        }

                        menu.add(GROUP_DOWNLOAD_NO_PLAY, trackIndex, 0, R.string.audio_context_menu_download);
                    }
                }

                // Cancel is offered only while the status is DOWNLOADING.
                boolean canCancel = cacheService.getStatus(item.url) == CacheItem.Status.DOWNLOADING;

                if (canCancel) {
                    menu.add(GROUP_CANCEL_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                }

                CacheItem.Status status = cacheService.getStatus(item.url);
                // Stream is hidden while the item is streaming, downloading, downloaded or
                // playing; QUEUED, for example, still allows streaming.
                boolean canStream = status != CacheItem.Status.STREAMING
                        && status != CacheItem.Status.DOWNLOADING
                        && status != CacheItem.Status.DOWNLOADED
                        && status != CacheItem.Status.PLAYING;

                if (canStream) {
                    menu.add(GROUP_STREAM, trackIndex, 0, R.string.audio_context_menu_stream);
                }

                // True only when the player holds this list and this row is its current index; the
                // pause, stop and rewind entries depend on it.
                boolean playingAndCurrent = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex);

                if (playingAndCurrent && audioService.isPlaying()) {
                    menu.add(GROUP_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
                }

                // Stop appears while this row is playing or paused, and Rewind appears only if the
                // position is above 0; for any other row Rewind appears when the cache holds saved
                // progress for the URL.
                if (playingAndCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(GROUP_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
                    if (audioService.getPosition() > 0) {
                        menu.add(GROUP_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(item.url) > 0) {
                    menu.add(GROUP_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                }

            } else {

                // For local or cached items the state comes from playlist.state, which
                // applyPlaylist copies from the service.
                boolean playingAndCurrent = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex);
                AudioService.PlaybackState playerState = playlist.state;

                // Play is offered unless this row is the playing list's current item and the state
                // copied by applyPlaylist is Playing.
                if (!playingAndCurrent || playerState != AudioService.PlaybackState.Playing) {
                    menu.add(GROUP_PLAY, trackIndex, 0, R.string.audio_context_menu_play);
                }

                if (playingAndCurrent) {
                    // Pause also covers Preparing, so a track that is still starting can be paused
                    // from the menu.
                    if (playerState == AudioService.PlaybackState.Playing
                            || playerState == AudioService.PlaybackState.Preparing) {
                        menu.add(GROUP_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
                    }

                    if (playerState != AudioService.PlaybackState.Stopped) {
                        menu.add(GROUP_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
                    }

                    if (audioService.getPosition() > 0) {
                        menu.add(GROUP_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }

                } else if (cacheService.getProgress(item.url) > 0) {
                    menu.add(GROUP_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                }

                if (item != null && cacheService.isInCache(item.url)) {
                    menu.add(GROUP_DELETE, trackIndex, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // Share is added outside the cache branches, so it appears even before the cache service
        // connects.
        if (canShare) {
            menu.add(GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1586691435_8c22d8e6ee_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_CATEGORY;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @SuppressWarnings("InlinedApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if access is now granted, the stored sound request
        // resumes through the storage check; otherwise the pending pair is dropped. In both cases
        // the result still reaches the superclass.
        if (requestCode == WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    checkPermissionForSound(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {

                // Play hands this activity's playlist to the service before sending the play
                // action, so the service plays this list from its current index, or from 0 when
                // there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                      audioService.getClass());
                playIntent.putExtra("pope.francis.news.dubapps.extra.TRACK_INDEX",
                      playlist != null ? playlist.getCurrentIndex() : 0);

                playIntent.putExtra("pope.francis.news.dubapps.extra.PLAYER_TYPE", 2);
                startService(playIntent);

                Analytics.trackEvent(ANALYTICS_CATEGORY, "Play", "Podcast_1586691435_8c22d8e6ee");
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                      audioService.getClass());
                startService(pauseIntent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                      audioService.getClass());
                startService(stopIntent);
            }

        } else if (id == R.id.prev) {
            // When the player holds this list, the service moves to the previous track; otherwise
            // only the local index moves and the rows redraw, and no playback starts.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            // Same split as previous: the service advances when it holds this list, otherwise only
            // the local index moves, with MANUAL advance.
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {

        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
            // step; with no playlist the mode counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @SuppressWarnings("InlinedApi")
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id carries the track index set by populateContextMenu; an id of -1 was not set
        // that way and goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        boolean useDefault = false;
        boolean playStarted = false;

        switch (item.getGroupId()) {

            case GROUP_SHOW_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            // Ringtone, notification and alarm share one pattern: with write-settings access the
            // storage check runs now; otherwise the user is sent to the settings screen first and
            // onActivityResult resumes the request.
            case GROUP_SET_RINGTONE: {
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        checkPermissionForSound(RINGTONE_PERMISSION, position);
                    } else {
                        requestWriteSettingsThenSet(RINGTONE_PERMISSION, position);
                    }
                }
                break;
            }

            case GROUP_SET_NOTIFICATION: {
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        checkPermissionForSound(NOTIFICATION_PERMISSION, position);
                    } else {
                        requestWriteSettingsThenSet(NOTIFICATION_PERMISSION, position);
                    }
                }
                break;
            }

            case GROUP_SET_ALARM: {
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        checkPermissionForSound(ALARM_PERMISSION, position);
                    } else {
                        requestWriteSettingsThenSet(ALARM_PERMISSION, position);
                    }
                }
                break;
            }

            case GROUP_SHARE: {
                if (canShare) {
                    // If the playlist or item is missing, a toast explains it and, with text still
                    // empty, no send intent is started.
                    String text = "";
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            text = describeItem(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeColor));
                            }
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    Intent sendIntent = null;
                    if (text != null && !text.isEmpty()) {
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }

                break;
            }

            case GROUP_DOWNLOAD_AND_PLAY: {

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only remote, non-live items can be downloaded. The play PendingIntent is
                    // built first so the cache service can fire it when the file is ready; a bound
                    // cache takes it directly, and otherwise an explicit DOWNLOAD intent starts
                    // the cache service with the same URL and PendingIntent.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {

                        int requestCode = RequestCodes.next();
                        PendingIntent playPendingIntent = createPlayPendingIntent(this,
                              playlist, position, audioItem.title, requestCode);

                        if (playPendingIntent != null) {

                            if (cacheService != null) {
                                // Download with priority
                                cacheService.startDownload(audioItem.url, false, true, playPendingIntent);

                            } else {
                                Intent intent = new Intent(
                                      "pope.francis.news.dubapps.AudioCache.action.DOWNLOAD",
                                      null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("pope.francis.news.dubapps.extra.FROM_URI",
                                      audioItem.url);
                                intent.putExtra("pope.francis.news.dubapps.extra.AUTOPLAY", true);
                                intent.putExtra("pope.francis.news.dubapps.extra.AUTOPLAY_INTENT",
                                      playPendingIntent);

                                startService(intent);
                            }
                            // Counted as a play for analytics even though playback starts only
                            // after the download.
                            playStarted = true;

                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            case GROUP_DOWNLOAD_NO_PLAY: {

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {

                        // Plain download: the bound cache queues it directly, otherwise a DOWNLOAD
                        // intent with AUTOPLAY false starts the cache service.
                        if (cacheService != null) {
                            cacheService.download(audioItem.url, false);

                        } else {
                            Intent intent = new Intent(
                                  "pope.francis.news.dubapps.AudioCache.action.DOWNLOAD",
                                  null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("pope.francis.news.dubapps.extra.FROM_URI",
                                  audioItem.url);
                            intent.putExtra("pope.francis.news.dubapps.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;
            }

            case GROUP_CANCEL_DOWNLOAD: {

                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }

                break;
            }

            case GROUP_STREAM: {
                playTrack(position);
                playStarted = true;
                break;
            }

            case GROUP_PLAY: {
                playTrack(position);
                playStarted = true;
                break;
            }

            case GROUP_PAUSE: {
                // Pause acts only on the playing list's current row; for any other row the
                // selection does nothing but is still reported as handled.
                boolean playingSelf = audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playingAndCurrent = playingSelf && playlist.isCurrentIndex(position);
                if (playingAndCurrent) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }

            case GROUP_STOP: {
                // Stop follows the same rule as pause: only the current row of the list the player
                // holds is affected.
                boolean playingSelf = audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playingAndCurrent = playingSelf && playlist.isCurrentIndex(position);
                if (playingAndCurrent) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            case GROUP_REWIND: {
                // For the current row the player seeks to 0 and the cache's saved progress is set
                // to 0; for any other row only the saved progress is reset, which is the value
                // playTrack later sends as SEEK_TO.
                if (audioService != null && playlist != null) {
                    boolean playingAndCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);

                    boolean rewindDone = false;
                    if (playingAndCurrent) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        rewindDone = true;

                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        rewindDone = true;
                    }

                    if (rewindDone) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            case GROUP_DELETE: {

                // Deleting goes straight to the bound cache, or starts the cache service with a
                // DELETE intent when it is not bound; the DELETED broadcast then shows a toast.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.url);
                        } else {
                            Intent intent = new Intent(
                                  "pope.francis.news.dubapps.AudioCache.action.DELETE",
                                  null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("pope.francis.news.dubapps.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }

                break;
            }

            default: {
                useDefault = true;
                break;
            }
        }

        // Every path that sets playStarted reports one Play event, including download-and-play.
        if (playStarted) {
            Analytics.trackEvent(ANALYTICS_CATEGORY, "Play", "Podcast_1586691435_8c22d8e6ee");
        }

        if (useDefault) {
            return super.onContextItemSelected(item);
        } else {
            return true;
        }
    }

    @SuppressWarnings("InlinedApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1586691435_8c22d8e6ee_activity_title);

        recyclerView = findViewById(R.id.recycler);
        // Rows are fixed size, so adapter content changes do not trigger a relayout of the
        // RecyclerView itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ActivityUtils.getThemeColor(this);
        }

        boolean wasGettingTrackInfo = false;

        // These keys must match the ones onSaveInstanceState writes, or the track-info state and
        // refresh flags are lost on recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved trackInfoItem means a track-info load was interrupted; that, like an open
            // details dialog, makes the load below use max age 0.
            wasGettingTrackInfo = trackInfoItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Track index to auto-play once playlist and service are ready; -1 when the extra is
            // missing.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }

        playFirstPending = false;

        // The manager's static playlist survives while the process lives. While the manager is
        // loading or expanding, that playlist is shown until the new one arrives by broadcast;
        // otherwise a new one is built or loaded.
        if (!Podcast_1586691435_8c22d8e6ee_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the resource arrays need no expansion, the playlist is built straight from them
            // with manual expansion, sequential order and repeat off; otherwise the manager loads
            // the saved file.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586691435_8c22d8e6ee_track_types, R.array.Podcast_1586691435_8c22d8e6ee_track_files);
            if (!playlistExpandable) {

                Playlist.Builder builder = new Playlist.Builder(this);
                builder.folder = "Podcast_1586691435_8c22d8e6ee/podcast_playlist_3";

                Playlist.Builder tracksBuilder = builder.fromResources(this,
                      R.array.Podcast_1586691435_8c22d8e6ee_track_files,
                      R.array.Podcast_1586691435_8c22d8e6ee_track_titles,
                      R.array.Podcast_1586691435_8c22d8e6ee_track_descriptions,
                      R.array.Podcast_1586691435_8c22d8e6ee_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                tracksBuilder.playOrder = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.episodeClassName = "pope.francis.news.dubapps.Podcast_1586691435_8c22d8e6ee_Episode";
                playlist = tracksBuilder.build();

                refreshAdapter();

            } else {
                needRefreshAction = true;
                // Max age 0 when a track-info dialog was showing or loading before recreation, one
                // day otherwise; the result comes back as a LOADED or NOT_LOADED broadcast.
                loadPlaylist(!showingTrackInfo && !wasGettingTrackInfo ? PLAYLIST_VALID_MILLISECS : 0L);
            }

        } else {
            // On a first start while the manager is busy, the expandable flag is computed here;
            // after recreation the saved flags already hold it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586691435_8c22d8e6ee_track_types, R.array.Podcast_1586691435_8c22d8e6ee_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The spinner resumes if an expand is still running, so the user sees the refresh
            // continue after rotation.
            if (Podcast_1586691435_8c22d8e6ee_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
            playlist = Podcast_1586691435_8c22d8e6ee_PlaylistManager.getCurrentPlaylist();
            refreshAdapter();
        }

        // Hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Find the layout to contain the ads and load them.
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);

        // The display rotation at creation time is recorded in displayRotation.
        Display defaultDisplay =
            ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Id 2 shows the gathered track details. Id 3 (DIALOG_GETTING_TRACK_INFO) is an indeterminate progress
     * dialog, and the loading itself starts in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {
        case 2:
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            final AlertDialog.Builder trackInfoDialogBuilder
                  = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so a later recreation
                                // does not treat the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

            dialog = trackInfoDialogBuilder.create();
            break;

        case DIALOG_GETTING_TRACK_INFO:
            //noinspection deprecation
            dialog = new ProgressDialog(this);
            ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
            ((ProgressDialog) dialog).setIndeterminate(true);
            ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog cancels the loader, forgets the item and
                    // removes the dialog, so the next showDialog builds a fresh one.
                    if (trackInfoLoader != null) {
                        trackInfoLoader.cancel(true);
                        trackInfoLoader = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Share is forced into the toolbar with a black icon when showShareAction is set, and
        // removed from the menu otherwise.
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for playlists that need expansion; a refresh requested
        // earlier starts its animation once the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Find the layout to contain the ads and load them.
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled so that its listener no longer posts dialog work to this
        // activity after destruction.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean useDefault = true;

        switch (item.getItemId()) {
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                useDefault = false;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so restoreScrollPosition can
                // return to it when the new list arrives.
                saveListState();

                expandPlaylist();

                Analytics.trackEvent(ANALYTICS_CATEGORY, "Refresh", "Podcast_1586691435_8c22d8e6ee");
                Analytics.trackEvent(ANALYTICS_CATEGORY, "Refresh", null);

                useDefault = false;

                break;

            // Repeat items are handled only with a playlist; without one, useDefault stays true
            // and they reach the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    useDefault = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    useDefault = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    useDefault = false;
                }
                break;

            // The two shuffle items leave useDefault true, so they fall through to the superclass.
            case R.id.shuffle_mode_off: {
                break;
            }

            case R.id.shuffle_mode_on: {
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                useDefault = false;
                break;

            case R.id.goto_current_track:
                // Opens the episode screen for the current index only when the player holds this
                // list; otherwise a toast says there is no current track.
                boolean playingThis = playlist != null && audioService != null
                      && playlist.isSamePlaylist(audioService.getPlaylist());

                int trackIndex = playlist != null ? playlist.getCurrentIndex() : -1;
                if (playingThis && trackIndex != -1) {
                    intent = new Intent(this, Podcast_1586691435_8c22d8e6ee_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", trackIndex);

                    Podcast_1586691435_8c22d8e6ee_PlaylistManager.setCurrentPlaylist(playlist);

                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                useDefault = false;
                break;

            case R.id.share:
                String text = "";

                // While the service is active, the text is the listening-to string with the
                // now-playing title, skipped when it equals the no_track string, followed by the
                // current item's URL; otherwise the current list item is described, and an empty
                // text falls back to the app name.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.url;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);

                useDefault = false;
                break;

            default:
                break;
        }

        if (useDefault) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The first fully visible row is saved on each pause, so restoreScrollPosition can return
        // to it.
        saveListState();

        retainingInstance = false;
    }

    /**
     * For id 2 this fills the details view. For DIALOG_GETTING_TRACK_INFO it starts the loader, and it runs on
     * every show of the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case 2: {
                // Each of artist, album, year, shoutcast and description hides its heading,
                // separator line and text when the value is null or empty and shows them
                // otherwise; an empty title is replaced by a placeholder string.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView titleView = trackInfoView
                          .findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title = trackTitle != null && trackTitle.length() > 0
                              ? trackTitle
                              : getString(R.string.track_has_no_title);
                        titleView.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = trackInfoView.findViewById(R.id.artist_text);

                    if (trackArtist == null || trackArtist.length() == 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }

                    } else {

                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistView != null) {
                            artistView.setText(trackArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = trackInfoView.findViewById(R.id.album_text);

                    if (trackAlbum == null || trackAlbum.length() == 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }

                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumView != null) {
                            albumView.setText(trackAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = trackInfoView.findViewById(R.id.year_text);

                    if (trackYear == null || trackYear.length() == 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }

                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearView != null) {
                            yearView.setText(trackYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackShoutcast == null || trackShoutcast.length() == 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }

                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastView != null) {
                            shoutcastView.setText(trackShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = trackInfoView.findViewById(R.id.description_text);

                    if (trackDescription == null || trackDescription.length() == 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }

                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionView != null) {
                            descriptionView.setText(trackDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the
                                // description text has its final height and the saved offset can
                                // be reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }

                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem audioItem = trackInfoItem;
                // With nothing to load, the dialog is removed in a posted runnable instead of
                // during its own preparation, and the error is reported to analytics.
                if (audioItem == null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                    Analytics.trackEvent(ANALYTICS_CATEGORY, "Show Track Info", "Error (AudioItem null)");
                    break;
                }

                // Live streams are queried only when their URL differs from lastBadHtml; a null or
                // empty result marks the URL bad, so the next request shows empty info without
                // querying.
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.url)) {
                        trackInfoItem = audioItem;
                        LiveTrackInfoTask shoutcastTask = new LiveTrackInfoTask(new LiveTrackInfoTask.PlaybackListener() {
                            @Override
                            public void onStreamInfo(StreamInfo streamInfo) {
                                if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                                    lastBadHtml = audioItem.url;
                                }
                                showTrackInfo(audioItem, streamInfo);
                            }
                        });
                        trackInfoLoader = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.url});
                    } else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                    break;
                }

                trackInfoItem = audioItem;
                TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(final String title, final String album, final String artist,
                          final String year) {
                        // The listener clears the loader state at once and does the dialog work on
                        // the main thread through handler; the loaded title is used only when
                        // non-empty, otherwise the item's own title.
                        trackInfoLoader = null;
                        trackInfoItem = null;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                trackAlbum = album;
                                trackArtist = artist;
                                trackYear = year;
                                trackShoutcast = "";
                                trackDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                };

                // Asset paths are prefixed with the playlist folder when it is non-empty; for
                // example folder "F" and file "ep1.mp3" open "F/ep1.mp3", and an empty folder
                // opens "ep1.mp3".
                if (audioItem.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoListener);
                    trackInfoLoader = assetTask;
                    try {
                        String fileName = audioItem.url;
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoLoader = null;
                        trackInfoItem = null;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                applyTrackInfo(audioItem, null);
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                    break;
                }

                // Any other item is read from its URL by UrlTrackInfoTask, reporting through the
                // same listener.
                UrlTrackInfoTask urlTask = new UrlTrackInfoTask(infoListener);
                trackInfoLoader = urlTask;
                urlTask.execute(new String[]{audioItem.url});
                break;
            }

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentItem != null) {
            // Goto-current-track is visible only when the player holds this list and the list has
            // a current index.
            boolean playingThis = playlist != null && audioService != null
                && playlist.isSamePlaylist(audioService.getPlaylist());

            int trackIndex = playlist != null ? playlist.getCurrentIndex() : -1;

            gotoCurrentItem.setVisible(playingThis && trackIndex != -1);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
          int[] grantResults) {
        // A grant runs setAsSound with the stored index for the matching sound type; a denial or
        // an empty result array does nothing. The pending pair is cleared after every result,
        // including codes handled by the superclass.
        switch (requestCode) {
            case RINGTONE_PERMISSION:
                if (grantResults.length > 0
                   && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingTrackIndex, RINGTONE);

                }
                break;

            case NOTIFICATION_PERMISSION:
                if (grantResults.length > 0
                      && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingTrackIndex, NOTIFICATION);

                }
                break;

            case ALARM_PERMISSION:
                if (grantResults.length > 0
                      && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingTrackIndex, ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists refresh on restart: an EXPANDED status expands again, SAVED
        // reloads with a one-day max age, and any other status leaves the list alone.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus playlistState = Podcast_1586691435_8c22d8e6ee_PlaylistManager.readStatus(this);
            if (playlistState == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistState == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_VALID_MILLISECS);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the details dialog is open;
        // otherwise the field keeps its last value.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackTitle);
        state.putString("TrackInfoAlbum", trackAlbum);
        state.putString("TrackInfoArtist", trackArtist);
        state.putString("TrackInfoYear", trackYear);
        state.putString("TrackInfoShoutcast", trackShoutcast);
        state.putString("TrackInfoDescription", trackDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Player type is read again on each start, so preference changes made while away take
        // effect.
        playMode = PodcastPreferences.getPlayerType(this);

        // The intent carries the START action and the player type, and BIND_AUTO_CREATE creates
        // the service if it is not running.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("pope.francis.news.dubapps.audio.action.START", null, this, AudioService.class);
            intent.putExtra("pope.francis.news.dubapps.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it stays alive after onStop unbinds;
        // BIND_IMPORTANT raises its priority while bound.
        if (!cacheBound && !cacheBindRequested) {
            // Start the cache service.
            cacheBindRequested = true;

            Intent intent = new Intent("pope.francis.news.dubapps.AudioCache.action.START", null,
                  getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.switchTo("audio_cache.dat");
            cacheService.preloadFile(CACHE_FILENAME);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, so each start and stop pair registers every receiver exactly once.
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("pope.francis.news.dubapps.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.DELETED");
            intentFilter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.LOADED");
            intentFilter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("pope.francis.news.dubapps.broadcast.STATE_CHANGED");
            intentFilter.addAction("pope.francis.news.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("pope.francis.news.dubapps.broadcast.POSITION_CHANGED");
            intentFilter.addAction("pope.francis.news.dubapps.broadcast.TRACK_CHANGED");
            intentFilter.addAction("pope.francis.news.dubapps.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("pope.francis.news.dubapps.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("pope.francis.news.dubapps.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(BC_PLAYLIST_LOADED);
            intentFilter.addAction(BC_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(BC_PLAYLIST_SAVED);
            intentFilter.addAction(BC_PLAYLIST_EXPANDED);
            intentFilter.addAction("pope.francis.news.dubapps.Podcast_1586691435_8c22d8e6ee.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding,
        // which would make a second write race with that work.
        if (playlistExpandable && !Podcast_1586691435_8c22d8e6ee_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The status pass is cancelled before unbinding, because it reads the service fields on a
        // background thread.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // The adapter drops its cache before the cache state is saved and the service is unbound,
        // so rows stop reading from it.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }

        AudioCacheService.saveCache(this, cacheService);

        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached view references are dropped here, so setStatusText and the position handler look
        // the views up again after the next start.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        // A color of -1 is ignored, so the last known toolbar color is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds share text as the title, optional details in parentheses, then the URL, wrapped in
     * the listening_to string. Details are artist, album and date joined by commas in that order:
     * title "Ep 1" with album "B" only gives "Ep 1 (B) url", and with artist "A" and a date it
     * gives "Ep 1 (A, date) url".
     */
    private String describeItem(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.pubDate;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;

                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasDate) {
                            details = details + ", " + formatItemDate(date);
                        }
                    } else if (!hasAlbum) {
                        if (hasDate) {
                            details = details + formatItemDate(date);
                        }
                    } else {
                        details = details + album;
                        if (hasDate) {
                            details = details + ", " + formatItemDate(date);
                        }
                    }
                    title = details + ")";
                }

                // The title is never empty at this point, so a space always separates it from the
                // URL.
                text = (title.length() > 0 ? title + " " : title) + audioItem.url;

            } else {
                // With no title, only a non-empty URL is used; with neither, the listening_to
                // string gets an empty argument.
                String uri = audioItem.url;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.url;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    private String formatItemDate(String date) {
        // The parsed date is formatted as a date with an abbreviated month, following the device
        // locale.
        Date parsedDate = DateParser.parse(date);
        return DateUtils.formatDateTime(this, parsedDate.getTime(),
              DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
    }

    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        // Loader state is cleared at once; the dialog swap is posted because the stream-info
        // callback may not run on the main thread.
        trackInfoLoader = null;
        trackInfoItem = null;

        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                applyTrackInfo(audioItem, streamInfo);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                Analytics.trackEvent(ANALYTICS_CATEGORY, "Show Track Info",
                      isNewHtml(audioItem.url) ? "Valid 7.html" : "Invalid 7.html");
            }
        });
    }

    /**
     * With real stream info, the current song is added to the title after a blank line and the
     * shoutcast text lists status, current and unique listeners, peak, maximum and bitrate, one
     * per line; otherwise only the item title is kept and the shoutcast text is empty. Artist,
     * album and year are always cleared.
     */
    private void applyTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        String shoutcastText;

        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");

            trackTitle = streamInfo.getCurrentSong().length() > 0
                  ? audioItem.title + newline + newline + streamInfo.getCurrentSong()
                  : audioItem.title;

            shoutcastText = getString(streamInfo.serverStatus != 0
                        ? R.string.metadata_status_online
                        : R.string.metadata_status_offline)
                    + newline
                    + getString(R.string.metadata_current_listeners, streamInfo.currentListeners,
                          streamInfo.uniqueListeners)
                    + newline
                    + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                    + newline
                    + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                    + newline
                    + getString(R.string.metadata_bitrate, streamInfo.bitrate);
        } else {
            trackTitle = audioItem.title;
            shoutcastText = "";
        }

        trackShoutcast = shoutcastText;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = audioItem.description;
    }

    /**
     * Carries the player's current position and state into a newly loaded playlist before handing
     * it to the service; it does nothing until both service and playlist exist.
     */
    private void applyPlaylist(Playlist playlist) {
        if (audioService == null || playlist == null) {
            return;
        }

        Playlist audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist != null) {
            // Does the playlist used by the player differ from the new playlist?
            if (!audioPlaylist.sameAs(this.playlist)) {
                if (!audioPlaylist.isSamePlaylist(playlist)) {
                    return;
                }

                // The service's own index is trusted only if it points at its current item in the
                // new list. Otherwise the item is found in the new list, first by item and then by
                // URI.
                int currentIndex = audioPlaylist.getCurrentIndex();
                // For example, if the service's index is 4 but item 4 of the new list is a
                // different episode, that episode is searched for by item and then by URL, say
                // found at 5; if it is not found, the index stays unchanged.
                if (currentIndex == -1
                      || !AudioItem.areSame(playlist.getItem(currentIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        currentIndex = playlist.indexOf(currentItem);
                        if (currentIndex == -1) {
                            currentIndex = playlist.indexOf(currentItem.url);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }

                if (playlist.isValidIndex(currentIndex)) {
                    playlist.setCurrentIndex(currentIndex);
                }
            }

            // The state copied here is what populateContextMenu reads for local or cached rows.
            playlist.state = audioService.getState();
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
    }

    /**
     * Stores the pending pair, then checks storage permission. Without it, either an explanation
     * dialog or a direct request follows, with the type as request code, and
     * onRequestPermissionsResult finishes the job; with it, the type maps to a sound type,
     * setAsSound runs now and the pair is cleared.
     */
    private void checkPermissionForSound(int type, int index) {

        pendingPermissionType = type;
        pendingTrackIndex = index;

        String manifestPermission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, manifestPermission)
              != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                  manifestPermission)) {

                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                      new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                              switch (which) {
                                  case DialogInterface.BUTTON_POSITIVE:
                                      ActivityCompat.requestPermissions(Podcast_1586691435_8c22d8e6ee.this,
                                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionType);
                                      break;

                                  case DialogInterface.BUTTON_NEGATIVE:
                                  default:
                                      pendingPermissionType = -1;
                                      pendingTrackIndex = -1;
                                      break;
                              }
                          }
                      },
                      new DialogInterface.OnCancelListener() {
                          @Override
                          public void onCancel(DialogInterface dialog) {
                              pendingPermissionType = -1;
                              pendingTrackIndex = -1;
                          }
                      });
            } else {

                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                      new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                      type);
            }

        } else {

            int soundType;
            switch (type) {
                case RINGTONE_PERMISSION:
                    soundType = RINGTONE;
                    setAsSound(pendingTrackIndex, soundType);
                    break;

                case NOTIFICATION_PERMISSION:
                    soundType = NOTIFICATION;
                    setAsSound(pendingTrackIndex, soundType);
                    break;

                case ALARM_PERMISSION:
                    soundType = ALARM;
                    setAsSound(pendingTrackIndex, soundType);
                    break;

                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * True only when the cache is bound, the file name is non-empty and the file at the cache's
     * path exists on disk.
     */
    private boolean isFileCached(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * The manager answers with a LOADED broadcast, or with NOT_LOADED, which makes the receiver
     * expand the playlist instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("pope.francis.news.dubapps.Podcast_1586691435_8c22d8e6ee.PlaylistManager.action.LOAD",
              null, this, Podcast_1586691435_8c22d8e6ee_PlaylistManager.class);

        intent.putExtra("pope.francis.news.dubapps.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("pope.francis.news.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * A null URL never counts as new, and neither does the URL that last gave no stream info.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The current index moves first, so the adapter and service see it even if nothing plays;
     * playback needs both an adapter item at that index and a connected service.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        } else {
            item = null;
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("pope.francis.news.dubapps.extra.TRACK_INDEX", trackIndex);
            // The cache's saved progress for the URL is sent as SEEK_TO, so playback resumes where
            // it stopped; negative values are not sent.
            if (cacheService != null) {
                int progress = cacheService.getProgress(item.url);
                if (progress >= 0) {
                    intent.putExtra("pope.francis.news.dubapps.extra.SEEK_TO", progress);
                }
            }
            startService(intent);

            // The title view is dropped so setStatusText looks it up again.
            titleView = null;
            // If the service is not connected yet, binding here lets onServiceConnected run for
            // the service the play intent started.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    private void setAsSound(int index, int type) {

        // The checks run in order: external storage mounted, a playlist, a valid index, not a live
        // stream, and telephony for ringtones; each failure ends with a toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String errorText = getString(R.string.unable_to_set_live_stream, soundTypeName(type));
                        Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ringtones need telephony, while notification and alarm sounds are allowed on
                    // devices without it.
                    if (!hasTelephony() && type == RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                              Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(Podcast_1586691435_8c22d8e6ee.this, SetRingtoneService.class);
                    intent.putExtra("pope.francis.news.dubapps.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("pope.francis.news.dubapps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("pope.francis.news.dubapps.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            String errorText = getString(R.string.unable_to_set_no_external_storage, soundTypeName(type));
            Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE;
     * commit writes synchronously, so the value is on disk before the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences sharedPrefs
              = getSharedPreferences("pope.francis.news.dubapps.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            // A single Toast is reused, so rapid taps replace its text instead of stacking several
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    private void showPermissionDialog(final String message,
          DialogInterface.OnClickListener clickListener,
          DialogInterface.OnCancelListener cancelListener) {

        // The same click listener serves OK and Cancel, telling them apart by the which argument;
        // a dismiss without either button goes to the cancel listener.
        Dialog permissionDialog = new AlertDialog.Builder(this)
              .setMessage(message)
              .setPositiveButton(android.R.string.ok, clickListener)
              .setNegativeButton(android.R.string.cancel, clickListener)
              .setOnCancelListener(cancelListener)
              .create();

        permissionDialog.show();
    }

    /**
     * Maps a sound type to its display name for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        int resId;
        switch (type) {
            case RINGTONE:
                resId = R.string.ringtone;
                break;

            case NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Puts a playlist built with the same folder and modes as in onCreate, but without
     * fromResources, into the manager's static slot, then asks the manager to expand from the four
     * resource arrays and save to PLAYLIST_FILENAME. The result arrives as an EXPANDED or ERROR
     * broadcast, which stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent expandIntent;

        expandIntent = new Intent("pope.francis.news.dubapps.Podcast_1586691435_8c22d8e6ee.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Podcast_1586691435_8c22d8e6ee_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.folder = "Podcast_1586691435_8c22d8e6ee/podcast_playlist_3";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.playOrder = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.episodeClassName = "pope.francis.news.dubapps.Podcast_1586691435_8c22d8e6ee_Episode";

        Podcast_1586691435_8c22d8e6ee_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("pope.francis.news.dubapps.PlaylistManager.extra.FILES_RES_ID",
            R.array.Podcast_1586691435_8c22d8e6ee_track_files);
        expandIntent.putExtra("pope.francis.news.dubapps.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Podcast_1586691435_8c22d8e6ee_track_titles);
        expandIntent.putExtra("pope.francis.news.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Podcast_1586691435_8c22d8e6ee_track_descriptions);
        expandIntent.putExtra("pope.francis.news.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Podcast_1586691435_8c22d8e6ee_track_types);

        expandIntent.putExtra("pope.francis.news.dubapps.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("pope.francis.news.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, otherwise gives it the new playlist and the cache when
     * bound, then restores the saved scroll position.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                this, this, this,
                playlist, cacheService,
                R.layout.podcast_list_row_podcast_1586691435_8c22d8e6ee));

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCache(cacheService);
                }
            }
        }

        restoreScrollPosition();

        // Pending auto-play runs only when the service is stopped, or paused on another list. For
        // example, if the service is playing another list, nothing is interrupted, but
        // autoPlayIndex is still cleared.
        if (playlist != null && audioService != null) {

            // User may have selected a track before playlist loaded.
            // If so, play it now.

            if (autoPlayIndex >= 0) {
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !playingThis) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;

            } else if (playFirstPending) {
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !playingThis) {
                    playTrack(0);
                }
            } else {
                // With no pending request this returns early, and playFirstPending is left
                // untouched.
                return;
            }
            playFirstPending = false;
        }
    }

    private void restoreScrollPosition() {
        // getPreferences uses a file private to this activity; a missing listIndex scrolls to the
        // top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION, for instance on an empty list, is saved as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The player state and current track are saved with the scroll position in
                        // the same commit.
                        prefsEditor.putString("playerState", playlist.state.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void requestWriteSettingsThenSet(int permissionType, int trackIndex) {

        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
              new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                      // default is listed before the NEGATIVE case, so any button other than
                      // positive clears the pending pair.
                      switch (which) {
                          default:
                          case DialogInterface.BUTTON_NEGATIVE:
                              pendingPermissionType = -1;
                              pendingTrackIndex = -1;
                              break;

                          case DialogInterface.BUTTON_POSITIVE:
                              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                              // Opens the write-settings page for this package; the answer comes
                              // back in onActivityResult under WRITE_SETTINGS.
                              intent.setData(Uri.parse("package:pope.francis.news.dubapps"));
                              startActivityForResult(intent, WRITE_SETTINGS);
                              break;
                      }
                  }
              },
              new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                      pendingPermissionType = -1;
                      pendingTrackIndex = -1;
                  }
              });
    }

    private boolean canWriteSettings() {
        // Before Android M there is no runtime write-settings check, so access is reported as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);

        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony, so only a confirmed PHONE_TYPE_NONE
        // blocks setting a ringtone.
        return (telephonyManager == null
                        || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The text is stored even when the view is missing, so it can be saved and shown again later.
     */
    private void setStatusText(String status) {
        statusText = status;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(status);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * If the refresh item exists, its action view expands now; otherwise the request is remembered
     * for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;

        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The pending flag is always cleared, so a refresh that ended before the menu existed does not
     * start a spinner later.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    private void savePlaylist() {
        Intent intent = new Intent("pope.francis.news.dubapps.Podcast_1586691435_8c22d8e6ee.PlaylistManager.action.SAVE",
              null, this, Podcast_1586691435_8c22d8e6ee_PlaylistManager.class);

        intent.putExtra("pope.francis.news.dubapps.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // The manager's static slot receives this playlist first, because the save request carries
        // only the file name.
        Podcast_1586691435_8c22d8e6ee_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Each call cancels the pass before it and starts a new one, which is kept for onStop to
     * cancel.
     */
    private void startCacheStatusTask() {
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
        }
        cacheStatusTask = new CacheStatusTask();
        cacheStatusTask.execute();
    }

    /**
     * Returns SEQUENTIAL in every case; the playlist builders and the manager receiver take their
     * play order from here.
     */
    private Playlist.PlayOrder getShuffleMode() {
        return Playlist.PlayOrder.SEQUENTIAL;
    }

    /**
     * Brings cache entries for every playlist row in line with files on disk and the player's
     * state, in the background; it returns whether anything changed, so onPostExecute redraws only
     * then.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {

        public CacheStatusTask() {

        }

        @Override
        protected Boolean doInBackground(Void... args) {
            boolean changed = false;

            if (playlist != null && cacheService != null) {
                // Both policy answers are read once per pass and apply to every row.
                boolean storageAccessible = ConnectionPolicy.isAllowed();

                boolean downloadAllowed = ConnectionPolicy.isDownloadAllowed();

                // With the player known, the loop also sets playing, streaming, paused and stopped
                // states; without it, only kept and downloaded entries are checked.
                if (audioService != null) {

                    boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // currentItem is AudioItem.empty() when the player holds another list, and
                    // nowPlaying compares each row against it.
                    AudioItem currentItem = playingThisList ? audioService.getCurrentItem()
                        : AudioItem.empty();

                    int playlistSize = playlist.size();

                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String fromUri = item.url;
                        boolean nowPlaying = item.isSameAs(currentItem);

                        if (cacheService.isKnown(fromUri)) {
                            CacheItem cacheItem = cacheService.getItem(fromUri);

                            // A kept file stays kept only while storageAccessible holds and the file
                            // still exists on disk.
                            if (cacheItem.keep) {
                                if (!(storageAccessible && isFileCached(cacheItem.fileName))) {
                                    cacheService.setKeep(fromUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (storageAccessible && isFileCached(cacheItem.fileName)) {
                                    cacheService.setKeep(fromUri, true);
                                } else {
                                    cacheService.setStatus(fromUri, CacheItem.Status.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.Status status = cacheItem.status;
                            // Queued items start downloading once downloadAllowed holds. Live
                            // streams and non-downloadable items stay queued.
                            if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    cacheService.download(item.url, false);
                                }

                            } else if ((status == CacheItem.Status.PLAYING
                                            || status == CacheItem.Status.STREAMING)
                                                && (!playingThisList || !nowPlaying)) {
                                cacheService.setStatus(fromUri, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }

                        // The player's current row gets STREAMING or PLAYING while playing,
                        // depending on isStreaming, or PAUSED while paused; other player states
                        // leave its status unchanged.
                        if (playingThisList && nowPlaying) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setStatus(fromUri, CacheItem.Status.STREAMING);
                                } else {
                                    cacheService.setStatus(fromUri, CacheItem.Status.PLAYING);
                                }
                                changed = true;

                            } else if (audioService.isPaused()) {
                                cacheService.setStatus(fromUri, CacheItem.Status.PAUSED);
                                changed = true;
                            }
                        }
                    }

                } else {
                    // Without the player, only the keep and downloaded checks run, and each row
                    // whose entry is updated marks the pass as changed.
                    int playlistSize = playlist.size();

                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String fromUri = item.url;
                        if (cacheService.isKnown(fromUri)) {
                            CacheItem cacheItem = cacheService.getItem(fromUri);

                            if (cacheItem.keep) {
                                if (storageAccessible && isFileCached(cacheItem.fileName)) {
                                    continue;
                                }
                                cacheService.setKeep(fromUri, false);

                            } else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }

                                if (storageAccessible && isFileCached(cacheItem.fileName)) {
                                    cacheService.setKeep(fromUri, true);
                                } else {
                                    cacheService.setStatus(fromUri, CacheItem.Status.NONE);
                                }
                            }

                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled pass never redraws, even if it changed entries before it was cancelled.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                   adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Redraws on cache status changes, shows a toast when a file from this list is deleted, runs a
     * new status pass when either cache file finishes loading, and shows cache error messages.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("pope.francis.news.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("pope.francis.news.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action)
                  || "pope.francis.news.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

            } else if ("pope.francis.news.dubapps.AudioCache.broadcast.DELETED".equals(action)) {

                String fromUri = intent.getStringExtra("pope.francis.news.dubapps.extra.FROM_URI");
                // The toast appears only if the deleted URL belongs to this playlist.
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    int index = playlist.indexOf(fromUri);
                    if (index != -1) {
                        Toast.makeText(Podcast_1586691435_8c22d8e6ee.this,
                              R.string.downloaded_file_deleted,
                              Toast.LENGTH_LONG).show();
                    }
                }

            } else if ("pope.francis.news.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFilename = intent.getStringExtra("pope.francis.news.dubapps.extra.FILENAME");
                // Only the two cache files this activity selects trigger a new status pass and a
                // redraw.
                if (cacheFilename != null
                      && (cacheFilename.equals("audio_cache.dat")
                            || cacheFilename.equals(CACHE_FILENAME))) {
                    startCacheStatusTask();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

            } else if ("pope.francis.news.dubapps.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do.

            } else if ("pope.francis.news.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("pope.francis.news.dubapps.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast_1586691435_8c22d8e6ee.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Ignores every player broadcast unless the player holds this list, so events from another
     * screen's playback do not touch these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;

            } else if ("pope.francis.news.dubapps.broadcast.STATE_CHANGED".equals(action)) {

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("pope.francis.news.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    seekBar = findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // The bar's maximum comes from the service duration on each event, and the
                    // position from the extra, which defaults to 0.
                    int position = intent.getIntExtra("pope.francis.news.dubapps.extra.SEEK_POSITION", 0);
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                }

            } else if ("pope.francis.news.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do.

            } else if ("pope.francis.news.dubapps.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.

            } else if ("pope.francis.news.dubapps.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("pope.francis.news.dubapps.extra.ERROR_MESSAGE");

                // Player error messages replace the title text; a missing message leaves it
                // unchanged.
                if (message != null) {
                    setStatusText(message);
                }

            }
        }
    }

    /**
     * Registered for the ringtone-set and error broadcasts but takes no action on them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives manager results: a loaded or expanded list replaces the current one, NOT_LOADED
     * starts an expand, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (BC_PLAYLIST_LOADED.equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service
                // against the list shown until now; a service with no playlist counts as playing
                // this list.
                boolean playingThisList = audioService != null
                      && (audioService.getPlaylist() == null
                      || audioService.getPlaylist().isSamePlaylist(playlist));

                // A loaded list always gets repeat OFF and the play order from getShuffleMode,
                // whatever it was saved with.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder shuffleMode = getShuffleMode();
                Playlist loaded = Podcast_1586691435_8c22d8e6ee_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;
                    applyPlaylist(playlist);
                    refreshAdapter();
                    // A loaded list is saved again at once through the manager.
                    savePlaylist();

                    if (playingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

            } else if (BC_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();

            } else if (BC_PLAYLIST_EXPANDED.equals(action)) {
                // Same handling as a load but without savePlaylist, since expand requests already
                // ask the manager to save after expanding.
                boolean playingThisList = audioService != null
                      && (audioService.getPlaylist() == null
                      || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder shuffleMode = getShuffleMode();
                Playlist loaded = Podcast_1586691435_8c22d8e6ee_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;
                    applyPlaylist(playlist);
                    refreshAdapter();
                    if (playingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops even if the manager returned no list.
                stopRefreshAnimation();

            } else if (BC_PLAYLIST_SAVED.equals(action)) {
                // Nothing to do.

            } else if ("pope.francis.news.dubapps.Podcast_1586691435_8c22d8e6ee.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("pope.francis.news.dubapps.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on a status name that PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }

                }
            }
        }
    }
}
