/*
 * Lists the episodes of one podcast playlist in a RecyclerView and drives playback, downloads,
 * ringtone assignment, sharing and track-info dialogs for them. onCreate obtains the playlist,
 * either built at once from resource arrays or requested from the playlist-manager service, whose
 * answer arrives later as a local broadcast. onStart binds the playback service and the cache
 * service and registers four receivers; onStop saves, cancels, unbinds and unregisters. The fields
 * playlist, audioService and cacheService are shared by every handler, which checks them for null
 * because the bindings complete asynchronously. A background CacheRefreshTask reconciles cache
 * entries with the playlist after each connection or cache load.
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
 * Acts as its own click listener for the transport buttons and also implements the episode-click
 * and item-menu interfaces of PlaylistAdapter; refreshAdapter passes this three times to the
 * PlaylistAdapter constructor.
 */
public class Podcast_1586691502_faeb7d8579 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ItemMenuListener {

    /**
     * One day. onCreate passes it to loadPlaylist on a fresh start, and onRestart passes it when
     * the manager reports a SAVED playlist. onCreate passes 0 instead when a track-info dialog was
     * showing or being fetched.
     */
    private static final long MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
    /**
     * Checked in populateContextMenu: while false, neither Download nor Download-and-play is
     * offered. Being static, one value serves every instance of this activity.
     */
    private static boolean downloadsEnabled;
    /**
     * One helper shared by all instances; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * -1 marks the colour as not yet read. onCreate fills it from ActivityUtils.getThemeColor only
     * while it is still -1, and the share handlers pass it to ActivityUtils.getAppName for their
     * fallback message.
     */
    int themeColor = -1;

    // The file names of the playlist and of the cache database on the local file system
    private static final String PLAYLIST_FILENAME = "Podcast_1586691502_faeb7d8579_playlist.json";
    /**
     * Cache data preloaded after the cache service has switched to AUDIO_CACHE_FILENAME. A LOADED
     * broadcast naming either file starts a CacheRefreshTask and redraws the list.
     */
    private static final String CACHE_FILENAME = "Podcast_1586691502_faeb7d8579_cache.dat";
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * The CONTEXT_ values are menu group ids. populateContextMenu adds each entry with the row
     * position as item id, and onContextItemSelected switches on the group and reads the position
     * back from the item id. The first three also serve as permission request codes: for example
     * CONTEXT_ALARM = 3, requested in setRingtoneWithPermission, returns to
     * onRequestPermissionsResult as REQUEST_WRITE_STORAGE_FOR_ALARM = 3.
     */
    private static final int CONTEXT_RINGTONE = 1;
    private static final int CONTEXT_NOTIFICATION = 2;
    private static final int CONTEXT_ALARM = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_STREAM = 14;
    private static final int CONTEXT_PLAY = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_REWIND = 18;
    private static final int CONTEXT_DELETE_FILE = 19;
    /**
     * These must stay numerically equal to CONTEXT_RINGTONE, CONTEXT_NOTIFICATION and
     * CONTEXT_ALARM. setRingtoneWithPermission passes its context item as the request code, and
     * onRequestPermissionsResult matches the result against these constants.
     */
    private static final int REQUEST_WRITE_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_WRITE_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_STORAGE_FOR_ALARM = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult. Its value 50
     * stays clear of the storage codes 1 to 3.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Last text given to showStatus. It is saved in the bundle under STATUS_TEXT_KEY and shown
     * again by onCreate after recreation.
     */
    private String statusText;
    /**
     * Set when the playback binding connects and cleared only in onDestroy, so every use checks it
     * for null first.
     */
    private AudioService audioService;
    /**
     * Set when the cache binding connects, and set to null by onStop after unbinding. The menu
     * handlers then fall back to sending intents, and CacheRefreshTask skips its work.
     */
    private AudioCacheService cacheService;
    /**
     * Each receiver field doubles as a registration flag. onStart registers a receiver only while
     * its field is null, and onStop unregisters it and sets the field back to null.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver playbackReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * cacheBinding is set before bindService, so a second onStart does not bind again while the
     * connection is pending, while cacheBound follows the connection callbacks. onStop unbinds
     * only when cacheBinding is set, and then clears both.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheApi adapterSource;
    /**
     * Newest refresh task, kept so that startCacheRefresh can cancel it before starting another
     * and onStop can cancel it.
     */
    private CacheRefreshTask cacheTask;
    private LocalBroadcastManager broadcastManager;

    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills its rows, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * True from the moment an info dialog is shown until its OK button or a cancel clears it. It
     * is saved in the bundle so that onCreate can choose a zero maximum age for loading.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the description inside the info dialog. It is reset to 0 for each new
     * track, captured in onSaveInstanceState and reapplied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The track* strings are the contents of the info dialog. fillTrackInfo sets them for live
     * streams, the file-info listener sets them for other items, and all of them are carried
     * through the bundle.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose information is being fetched. It is non-null only between a CONTEXT_TRACK_INFO
     * selection and the end or cancel of the fetch, and only during that time is it saved as a
     * parcelable.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task, kept so that cancelling the progress dialog or onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose info fetch failed; differsFromLastBadHtml consults it so
     * the same stream is not queried again. Being volatile, a write made on one thread is visible
     * to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Whether the resource arrays describe a playlist that the manager expands. It is recomputed
     * on a fresh start or while the manager is idle, and otherwise restored from the bundle. It
     * decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true at service connection or at adapter refresh, with no autoplay track pending, track
     * 0 is played. Both places clear it, and onCreate starts it as false.
     */
    private boolean refreshPending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item. It is null until the options menu is built, and it stays null when
     * the refresh action is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while a refresh spinner is wanted but could not yet be expanded because the menu item
     * did not exist. It is saved under START_PROGRESS_WHEN_READY_KEY.
     */
    private boolean refreshing;
    /**
     * Keeps the refresh item in the options menu. It is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int toolbarSwatch;
    /**
     * The context item and row position waiting on a permission answer. -1 in both means nothing
     * is pending, and each outcome path resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemPosition = -1;
    /**
     * Player type preference, read in onStart from PodcastPreferences.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One Toast reused by setRepeatMode, so quick repeated taps replace the text of a single toast
     * instead of queueing new ones.
     */
    private Toast toast = null;
    private int savedSeekPosition = -536870913;
    private int savedDuration = -536870913;
    /**
     * serviceBinding is set before bindService in onStart and in playTrack, so neither binds
     * twice, while serviceBound follows the connection callbacks. onStop unbinds only when
     * serviceBinding is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gates for the ringtone, notification, alarm and share context actions; all of them start
     * false. shareAvailable alone decides whether the share item stays in the options menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareEnabled = false;
    private boolean shareAvailable = false;
    private boolean blinkVisible = false;
    /**
     * Created as part of constructing the activity on the main thread, so it is tied to that
     * thread's looper. Task callbacks post their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation, recorded at the end of onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is played
     * once the service is connected and the adapter holds the playlist, then reset to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef. The bound flag is set at once so
            // other code knows the connection exists.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // After (re)connecting, refresh the playlist to continue tracking the now playing track
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives the activity's playlist
                // with player type 2 and caching on. A service already on another, unrelated
                // playlist is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                } else if (playlist.sameAs(servicePlaylist)) {
                    // Change the activity's playlist to the same file
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setUseCache(true);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Cache statuses depend on what the service is playing, so they are reconciled
                // again now that the service is known.
                startCacheRefresh();

                // An autoplay request wins over refreshPending. Both are cleared so that a later
                // reconnect does not start the track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The visibility of goto_current_track depends on audioService, so the options menu is
            // rebuilt.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache service is switched to the audio cache file before the playlist's cache
            // data is preloaded. onStart repeats the same pair of calls when the binding already
            // exists.
            cacheService.switchTo(AUDIO_CACHE_FILENAME);
            cacheService.preloadFile(CACHE_FILENAME);

            // Caching is enabled only when the service is playing this activity's playlist.
            if (audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist())) {
                audioService.setUseCache(true);
            }

            // recyclerView is set in onCreate, before onStart begins any binding, so it is not
            // null here.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }

            startCacheRefresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The adapter drops its cache reference so rows stop reading a disconnected service.
            // The cacheService field keeps its value until onStop.
            cacheBound = false;
            adapterSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };

    // Toggles the current time label on and off
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each run flips the visibility, so repeated runs make the current-time label blink.
            // Nothing happens before the label has been looked up.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and time label every second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    // The service reports -1 when it has no position. The bar then receives -1 as
                    // well, and the label shows 0:00.
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The updater re-posts itself every 1000 ms only while playing, so it stops by
                    // itself once playback pauses or stops.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * PendingIntent.getService with flags 0 returns an existing PendingIntent when the request
     * code matches and the intent is equal apart from extras, and that intent keeps its old
     * extras. Callers pass a fresh code from RequestCodes.next() so that each track's index
     * and title are delivered as built.
     */
    static PendingIntent pendingPlayIntent(Context context, Playlist playlist, int track, String title,
                                           int requestCode) {

        Intent intent = buildPlayIntent(context, playlist, track, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the PLAY intent for AudioService with the track index, player type 2, the playlist id
     * when there is a playlist, the manager's action prefix and an optional title. It also adds a
     * PendingIntent that starts the manager's load of PLAYLIST_FILENAME.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int track, String title) {
        Intent intent = new Intent("pope.francis.news.dubapps.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("pope.francis.news.dubapps.extra.TRACK_INDEX", track);
        intent.putExtra("pope.francis.news.dubapps.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("pope.francis.news.dubapps.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("pope.francis.news.dubapps.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1586691502_faeb7d8579_PlaylistManager.getActionPrefix());
        // Null or empty titles are left out rather than sent as empty extras.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("pope.francis.news.dubapps.extra.TITLE", title);
        }

        Intent loadIntent = Podcast_1586691502_faeb7d8579_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        // A fresh request code keeps this load PendingIntent separate from those made for earlier
        // tracks.
        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("pope.francis.news.dubapps.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    /**
     * Builds the share text. The title is followed, when any is present, by artist, album and
     * formatted publication date in parentheses, then a space and the URL. An item without a title
     * contributes its URL alone, and a null item an empty name. For example, title "Ep 5" with
     * album "Talks" and no artist or date gives "Ep 5 (Talks) " plus the URL, wrapped in
     * R.string.listening_to.
     */
    private String describeItem(AudioItem item) {
        String name = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.pubDate;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            // FORMAT_ABBREV_ALL with FORMAT_SHOW_DATE yields a short,
                            // locale-formatted date with an abbreviated month name.
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasYear){
                        Date date = DateParser.parse(year);
                        title+= DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    title += ")";
                }

                // The title is non-empty in this branch, so a single space always separates it
                // from the URL.
                if (title.length() > 0) {
                    title += " ";
                }
                name = title + item.url;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    name = item.url;
                }
            }
        }

        // Every result passes through R.string.listening_to, even when the name is empty.
        return getString(R.string.listening_to, name);
    }

    /**
     * Records the pending action first. If WRITE_EXTERNAL_STORAGE is missing, it asks for it,
     * through a rationale dialog when the platform recommends one, and onRequestPermissionsResult
     * later finishes the job using pendingItemPosition. If the permission is already granted, the
     * sound is set at once and the pending state is cleared.
     */
    private void setRingtoneWithPermission(int contextItem, int itemPosition) {
        pendingRequestCode = contextItem;
        pendingItemPosition = itemPosition;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still equals contextItem here, so the result
                                // arrives under the matching REQUEST_WRITE_STORAGE_ code.
                                ActivityCompat.requestPermissions(Podcast_1586691502_faeb7d8579.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Refusing the rationale clears the pending action, so a later
                                // permission result cannot act on it.
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        contextItem);
            }
            return;
        }
        // Only the three sound types act here; any other context item goes straight to clearing
        // the pending state.
        switch (contextItem) {
            case CONTEXT_RINGTONE:
                setAsRingtone(itemPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_NOTIFICATION:
                setAsRingtone(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_ALARM:
                setAsRingtone(itemPosition, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    /**
     * Sends LOAD for PLAYLIST_FILENAME with the given maximum age to the playlist-manager service.
     * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and on the
     * latter the receiver expands the playlist instead.
     */
    private void loadPlaylist (long maxAge) {
        Intent intent = new Intent("pope.francis.news.dubapps.Podcast_1586691502_faeb7d8579.PlaylistManager.action.LOAD", null,
                this, Podcast_1586691502_faeb7d8579_PlaylistManager.class);
        intent.putExtra("pope.francis.news.dubapps.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("pope.francis.news.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument.
     * Dismissing by back or by touching outside goes to cancelListener.
     */
    private void showConfirmDialog (String message, DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Called from the info-task listener. It clears the fetch state first, then posts the dialog
     * switch to the handler, so the progress dialog is removed and the result dialog shown on the
     * main thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        handler.post(new Runnable() {
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                fillTrackInfo(item, info);
                // New info starts at the top of the description.
                trackInfoScrollY = 0;
                showingTrackInfo = true;

                showDialog(DIALOG_TRACK_INFO);

                // The analytics label records whether the stream's info fetch worked, judged by
                // whether its URL matches the last failed one.
                String action = differsFromLastBadHtml(item.url) ? "Valid 7.html" : "Invalid 7.html";
                Analytics.trackEvent("Podcast", "Show Track Info", action);
            }
        });
    }

    /**
     * Applies a repeat mode to the service and to the activity's playlist, and stores its name
     * under "REPEAT_MODE" with a synchronous commit. It shows the message if one is given; the
     * options-menu callers pass null and get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("pope.francis.news.dubapps.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * For a live stream with real server info, the title gets the current song after a blank line,
     * and the server row lists status, listeners, peak, maximum and bitrate. Otherwise only the
     * title is set. Artist, album and year are emptied so that onPrepareDialog hides those rows.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String metadata;
        // StreamInfo.empty() is compared by identity; it is the value the fetch stores for a
        // failed stream, and it gives the same title-only dialog as null.
        if (info != null && info != StreamInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            trackTitle = info.getCurrentSong().length() > 0
                    ? item.title + newLine + newLine + info.getCurrentSong() : item.title;
            metadata = new StringBuilder()
                    .append(getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(newLine)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                    .append(newLine)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                    .append(newLine)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                    .append(newLine)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        } else {
            trackTitle = item.title;
            metadata = "";
        }
        trackShoutcast = metadata;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * A null URL never differs, so an item without a URL is treated like a failed one.
     */
    private boolean differsFromLastBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service and a non-empty name whose path, resolved by the
     * service, exists on disk.
     */
    private boolean fileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private static String formatTime(int position) {
        return TimeFormatter.formatMillis(position);
    }

    /**
     * Shows an explanation, then opens the system screen where the user can let this package
     * modify system settings. The answer reaches onActivityResult under
     * REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION, which resumes with setRingtoneWithPermission.
     */
    private void requestWriteSettingsPermission(int contextItem, int itemPosition) {
        pendingRequestCode = contextItem;
        pendingItemPosition = itemPosition;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:pope.francis.news.dubapps"));
                        startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * The title view is looked up once and cached. playTrack and onStop set it back to null, so
     * the next call finds it again.
     */
    private void showStatus(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Hands a freshly loaded playlist to the service. A service with no playlist simply takes it.
     * If its playlist is sameAs the new one, the new one is taken with the playback state copied.
     * If it is not sameAs but isSamePlaylist, the current index is also carried over as described
     * below. A service on any other playlist is left untouched. The receivers assign the new list
     * to the playlist field before calling, so that field and newPlaylist are the same object.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                if (!oldPlaylist.sameAs(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The old index is kept only while it points, in the new list, at the item the
                    // player reports. Otherwise the current item is looked up in the new list, first
                    // as an item and then by URL, because reloading may create new item objects for
                    // the same episode.
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only an index that the new list accepts is applied. For example, if old
                    // index 3 now points at another episode and the current item is found at 5,
                    // index 5 becomes current. If both lookups fail, the new list keeps its own
                    // index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied in both accepting cases, so the list shows the service's playback state.
                newPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Does nothing unless the adapter has an item at track and the service is bound, so an
     * autoplay request waits for onServiceConnected. With a cache service, a stored progress of 0
     * or more is sent as SEEK_TO: an episode with stored progress 90000 is requested with SEEK_TO
     * 90000. A negative value means there is no stored progress.
     */
    private void playTrack (int track) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(track);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(track);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("pope.francis.news.dubapps.extra.TRACK_INDEX", track);

                if (cacheService != null) {
                    int progress = cacheService.getProgress(item.url);
                    if (progress >= 0) {
                        intent.putExtra("pope.francis.news.dubapps.extra.SEEK_TO", progress);
                    }
                }

                // The service is started as well as bound, so it keeps playing after this activity
                // unbinds in onStop.
                startService(intent);
                titleView = null;

                // A binding is made only if none exists yet, and it reuses the intent that started
                // the service.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist and an item at the
     * position exist, that the item is not a live stream and, for TYPE_RINGTONE only, that the
     * device has telephony. Each failure shows its own toast. Otherwise SetRingtoneService
     * receives the item, the playlist folder and the type, and it replies by broadcast.
     */
    private void setAsRingtone (int itemPosition, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(itemPosition)) {
                    item = playlist.getItem(itemPosition);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
                        Toast.makeText(this, message,
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Podcast_1586691502_faeb7d8579.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("pope.francis.news.dubapps.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("pope.francis.news.dubapps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("pope.francis.news.dubapps.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeName = ringtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
            Toast.makeText(this, message,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws, so callers
     * must pass only those three.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    /**
     * Creates a template playlist with the folder, manual expansion, sequential order, no repeat
     * and the episode class, and makes it the manager's current playlist. It then sends EXPAND
     * with the ids of the four resource arrays and SAVE_AFTER_EXPANDING true. The spinner shown
     * here is hidden again by PLAYLIST_EXPANDED or by an ERROR broadcast with status
     * ERROR_EXPANDING.
     */
    private void expandPlaylist () {
        Intent intent = new Intent("pope.francis.news.dubapps.Podcast_1586691502_faeb7d8579.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Podcast_1586691502_faeb7d8579_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.folder = "Podcast_1586691502_faeb7d8579/podcast_playlist_7";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.playOrder = shuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.episodeClassName = "pope.francis.news.dubapps.Podcast_1586691502_faeb7d8579_Episode";

        Podcast_1586691502_faeb7d8579_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("pope.francis.news.dubapps.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1586691502_faeb7d8579_track_files);
        intent.putExtra("pope.francis.news.dubapps.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1586691502_faeb7d8579_track_titles);
        intent.putExtra("pope.francis.news.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1586691502_faeb7d8579_track_descriptions);
        intent.putExtra("pope.francis.news.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1586691502_faeb7d8579_track_types);
        intent.putExtra("pope.francis.news.dubapps.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("pope.francis.news.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshSpinner();
    }

    /**
     * Builds the adapter on the first call; later calls only swap in the playlist and, when bound,
     * the cache. The scroll position is then restored from preferences. A pending autoplay or
     * refresh starts playback only if the service is stopped, or paused on a different playlist,
     * so a paused episode of this list is not restarted. The request is cleared either way.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this, playlist, cacheService,
                            R.layout.podcast_list_row_podcast_1586691502_faeb7d8579);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCache(cacheService);
                }
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playing = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)){
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                refreshPending = false;
            } else if (refreshPending) {
                boolean playing = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Play order is fixed to sequential for every playlist this activity builds or receives.
     */
    private Playlist.PlayOrder shuffleMode() {
        return Playlist.PlayOrder.SEQUENTIAL;
    }

    /**
     * Reads the row index that saveListPosition stored in this activity's own preferences, or 0
     * when none is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's state name and current index, in this activity's own preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(KEY_PLAY_STATE, playlist.state.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and holds this activity's playlist, judged by sameAs.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M (API 23), writing system settings needs no runtime grant, so the check is
     * skipped.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Each call cancels the task before it, so the newest, held in cacheTask for onStop to cancel,
     * is the only one left running.
     * AsyncTask.execute runs tasks one after another on a shared background thread.
     */
    private void startCacheRefresh() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheRefreshTask();
        cacheTask.execute();
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE, as on a
     * Wi-Fi-only device, blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted () {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the refresh item exists, it is expanded at once and the flag is cleared. If not,
     * refreshing stays true, and onCreateOptionsMenu calls this again after finding the item,
     * which then expands it.
     */
    private void showRefreshSpinner() {
        refreshing = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshing = false;
        }
    }

    /**
     * Collapses the item if present, and also clears a spinner request still waiting for the menu.
     */
    private void hideRefreshSpinner () {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshing = false;
    }

    /**
     * Makes the activity's playlist the manager's current one, then sends SAVE for
     * PLAYLIST_FILENAME.
     */
    private void savePlaylist () {
        Intent intent = new Intent("pope.francis.news.dubapps.Podcast_1586691502_faeb7d8579.PlaylistManager.action.SAVE", null,
                this, Podcast_1586691502_faeb7d8579_PlaylistManager.class);
        intent.putExtra("pope.francis.news.dubapps.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast_1586691502_faeb7d8579_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative indexes are ignored. The episode screen receives the index as an extra and the
     * playlist through the manager's current-playlist slot. The navigation is handed to
     * AdManager.runAction rather than started directly.
     */
    @Override
    public void openEpisode(int index) {
        if (index < 0) {
            return;
        }

        Intent detailIntent = new Intent(this, Podcast_1586691502_faeb7d8579_Episode.class);
        detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        detailIntent.putExtra("TRACK_INDEX", index);
        Podcast_1586691502_faeb7d8579_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.runAction(Podcast_1586691502_faeb7d8579.this, new NavigationAction(Podcast_1586691502_faeb7d8579.this, detailIntent));
    }

    /**
     * Builds the per-row menu from the cache status and the playback state. A remote item that is
     * neither a local file nor cached gets download, cancel, stream, pause, stop and rewind
     * entries as they apply. Any other item gets play, pause, stop, rewind and delete. For
     * example, a remote item with status NONE and downloads enabled offers Download and play,
     * Download and Stream. One with status STREAMING offers only Download among those three.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Without a bound cache service, none of the playback entries are added, leaving at
            // most Share.
            if (cacheService != null) {
                if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isInCache(item.url)) {
                    if (downloadsEnabled) {
                        CacheItem.Status status;
                        // The status is read once into status and then compared. Download is
                        // offered only when the item is not queued, downloading, downloaded or
                        // playing.
                        boolean canDownload = (status = cacheService.getStatus(item.url)) != CacheItem.Status.QUEUED
                                && status != CacheItem.Status.DOWNLOADING
                                && status != CacheItem.Status.DOWNLOADED
                                && status != CacheItem.Status.PLAYING;
                        if (canDownload) {
                            if (cacheService.getStatus(item.url) != CacheItem.Status.STREAMING) {
                                menu.add(CONTEXT_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CONTEXT_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (cacheService.getStatus(item.url) == CacheItem.Status.DOWNLOADING) {
                        menu.add(CONTEXT_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.Status status;
                    // Stream is hidden while the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = (status = cacheService.getStatus(item.url)) != CacheItem.Status.STREAMING
                            && status != CacheItem.Status.DOWNLOADING
                            && status != CacheItem.Status.DOWNLOADED
                            && status != CacheItem.Status.PLAYING;
                    if (canStream) {
                        menu.add(CONTEXT_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }
                    // A row counts as current only if the service is playing this playlist and the
                    // row is its current index.
                    boolean isCurrent = audioService != null && playlist.sameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(CONTEXT_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CONTEXT_STOP, position, 0, R.string.audio_context_menu_stop);
                        // On the current row, Rewind appears only once playback has moved past
                        // position 0. A row that is not current offers it when the cache holds
                        // progress above 0.
                        if (audioService.getPosition() > 0) {
                            menu.add(CONTEXT_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.url) > 0) {
                        menu.add(CONTEXT_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isCurrent = audioService != null && playlist.sameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    // Here the playlist's stored state decides: Play is hidden only on the current
                    // row while it is Playing, and Preparing still offers Pause.
                    AudioService.PlaybackState state = playlist.state;
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        menu.add(CONTEXT_PLAY, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(CONTEXT_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(CONTEXT_STOP, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService.getPosition() > 0) {
                            menu.add(CONTEXT_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.url) > 0) {
                        menu.add(CONTEXT_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                    if (item != null && cacheService.isInCache(item.url)) {
                        menu.add(CONTEXT_DELETE_FILE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for any valid row, whether or not a cache service is bound.
            if (shareEnabled) {
                menu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1586691502_faeb7d8579_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Passes the argument "material" to the shared helper to decide whether the parent screen can
     * be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Class names of the candidate parent activities come from the activity_000_classes string
     * array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * When the write-settings screen returns and the permission is now granted, the pending
     * ringtone action continues with the storage-permission step; otherwise it is dropped. The
     * base class also sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemPosition != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingItemPosition);
                }
            } else {
                // Could not get settings permission
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play, pause and stop go to the service. Prev and next go to
     * the service only when it is playing this playlist; otherwise they only move the playlist's
     * current index and redraw the list, without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, track 0 is requested.
                    int track = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("pope.francis.news.dubapps.extra.TRACK_INDEX", track);
                    intent.putExtra("pope.francis.news.dubapps.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    Analytics.trackEvent("Podcast", "Play", "Podcast_1586691502_faeb7d8579");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrent()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }


            } else if (id == R.id.next) {
                if (isPlayingCurrent()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
            } else if (id == R.id.indicator_repeat) {
                // Each tap advances from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // matching toast. With no playlist the mode counts as OFF, so the first tap
                // selects ONE_TRACK.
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
                    default:
                        // Ignore
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the row position, so -1 marks an item that did not come from
     * populateContextMenu, and it goes to the base class, as does any unknown group. Handled
     * groups return true even when nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemPosition = item.getItemId();
        if (itemPosition == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case CONTEXT_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemPosition);
                    if (item2 != null) {
                        trackInfoItem = item2;
                        // Showing the progress dialog runs onPrepareDialog, which starts the fetch
                        // for trackInfoItem.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case CONTEXT_RINGTONE:
                // A sound action runs only if it is allowed. From Android M on, it first needs the
                // write-settings permission, then the storage permission, and only then does
                // setAsRingtone run.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(CONTEXT_RINGTONE, itemPosition);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_RINGTONE, itemPosition);
                    }
                }
                break;
            case CONTEXT_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(CONTEXT_NOTIFICATION, itemPosition);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_NOTIFICATION, itemPosition);
                    }
                }
                break;
            case CONTEXT_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(CONTEXT_ALARM, itemPosition);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_ALARM, itemPosition);
                    }
                }
                break;
            case CONTEXT_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemPosition);
                        if (item2 != null) {
                            String message = describeItem(item2);
                            if (message.length() == 0) {
                                String title = ActivityUtils.getAppName(this, themeColor);
                                message = getString(R.string.listening_to, title);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case CONTEXT_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemPosition);
                    if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
                        // A fresh request code per request, as pendingPlayIntent requires, so the
                        // cache service later starts this track with its own index and title.
                        int requestCode = RequestCodes.next();
                        PendingIntent resultIntent = pendingPlayIntent(this, playlist, itemPosition, item2.title, requestCode);
                        if (resultIntent != null) {
                            if (cacheService != null) {
                                // With a bound cache service, the download starts directly.
                                // Otherwise the same request goes to the service as a DOWNLOAD
                                // intent carrying the URL, the autoplay flag and the play intent.
                                cacheService.startDownload(item2.url, false, true, resultIntent);
                            } else {
                                Intent intent = new Intent("pope.francis.news.dubapps.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("pope.francis.news.dubapps.extra.FROM_URI", item2.url);
                                intent.putExtra("pope.francis.news.dubapps.extra.AUTOPLAY", true);
                                intent.putExtra("pope.francis.news.dubapps.extra.AUTOPLAY_INTENT", resultIntent);
                                startService(intent);
                            }
                            Analytics.trackEvent("Podcast", "Play", "Podcast_1586691502_faeb7d8579");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXT_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemPosition);
                    if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
                        // A plain download without autoplay, with the same split between the bound
                        // service and an intent as above.
                        if (cacheService != null) {
                            cacheService.download(item2.url, false);
                        } else {
                            Intent intent = new Intent("pope.francis.news.dubapps.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("pope.francis.news.dubapps.extra.FROM_URI", item2.url);
                            intent.putExtra("pope.francis.news.dubapps.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case CONTEXT_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem item2 = playlist.getItem(itemPosition);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.url);
                    }
                }
                break;
            case CONTEXT_STREAM:
            // Stream and Play share one path; playTrack sends any stored progress, so playback
            // resumes where it stopped.
            case CONTEXT_PLAY:
                playTrack(itemPosition);
                Analytics.trackEvent("Podcast", "Play", "Podcast_1586691502_faeb7d8579");
                break;
            case CONTEXT_PAUSE:
                if (audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CONTEXT_STOP:
                if (audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // On the row the service is playing, playback jumps to 0 and the stored progress is
            // cleared. On any other row, only the stored progress is cleared. The list is redrawn
            // when either happened.
            case CONTEXT_REWIND:
                boolean refresh = false;
                if (audioService != null && playlist != null) {
                    if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemPosition), 0);
                        }

                        refresh = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemPosition), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_DELETE_FILE:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemPosition);
                    if (item2 != null) {
                        // The delete goes straight to the bound cache service, or else as a DELETE
                        // intent. The DELETED broadcast shows a toast if the URL belongs to this
                        // playlist.
                        if (cacheService != null) {
                            cacheService.deleteCached(item2.url);
                        } else {
                            Intent intent = new Intent("pope.francis.news.dubapps.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("pope.francis.news.dubapps.extra.FROM_URI", item2.url);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the list, restores the dialog and refresh state from the bundle and reads the
     * autoplay extra. It then obtains the playlist in one of three ways: from the manager while it
     * is busy, by a load request when the manager is idle and the playlist is expandable, or
     * otherwise built at once from the four resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1586691502_faeb7d8579_activity_title);
        recyclerView = findViewById(R.id.recycler);
        // Changes to the adapter's contents do not change the RecyclerView's own size, so it can
        // skip relaying out itself on those changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ActivityUtils.getThemeColor(this);
        }

        boolean savedShowingTrackInfo;

        // Restore from a previous instance
        if (savedInstanceState != null) {
            savedShowingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = savedShowingTrackInfo;

            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);

            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // A pending fetch counts as a shown dialog when the maximum age is chosen below.
            if (trackInfoItem != null) {
                savedShowingTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                // The restored status goes straight back into the title view.
                showStatus(statusText);
            }

            refreshing = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            savedShowingTrackInfo = false;
        }

        // Autoplay request from the launching intent
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, so no track is played automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        refreshPending = false;
        // While the manager is loading or expanding, no new request is sent: the playlist it
        // holds is shown and the new one arrives by broadcast. The expandable flags are
        // recomputed only on a fresh start, since otherwise they come from the bundle.
        if (!Podcast_1586691502_faeb7d8579_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586691502_faeb7d8579_track_types,
                    R.array.Podcast_1586691502_faeb7d8579_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start loads with a one-day maximum age. Returning while an info dialog
                // was shown or being fetched passes 0 instead.
                long maxAge = (!showingTrackInfo && !savedShowingTrackInfo) ? MAX_AGE_MILLISECS : 0L;

                loadPlaylist(maxAge);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.folder = "Podcast_1586691502_faeb7d8579/podcast_playlist_7";
                Playlist.Builder resourceBuilder = builder.fromResources(this,
                        R.array.Podcast_1586691502_faeb7d8579_track_files,
                        R.array.Podcast_1586691502_faeb7d8579_track_titles,
                        R.array.Podcast_1586691502_faeb7d8579_track_descriptions,
                        R.array.Podcast_1586691502_faeb7d8579_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                resourceBuilder.playOrder = shuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.episodeClassName = "pope.francis.news.dubapps.Podcast_1586691502_faeb7d8579_Episode";
                // The service is not bound yet during onCreate, so refreshAdapter only fills the
                // list here, and a requested autoplay track waits for onServiceConnected.
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // Restore the playlist in progress
            if (savedInstanceState == null) {
                // On a fresh start during a manager job, the expandable flags are computed here,
                // since there is no bundle to supply them.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1586691502_faeb7d8579_track_types,
                        R.array.Podcast_1586691502_faeb7d8579_track_files);
            }

            if (Podcast_1586691502_faeb7d8579_PlaylistManager.isExpanding(this)) {
                // The spinner reflects an expansion already under way.
                showRefreshSpinner();
            }
            playlist = Podcast_1586691502_faeb7d8579_PlaylistManager.getCurrentPlaylist();
            refreshAdapter();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Ids of the managed dialogs: DIALOG_GETTING_TRACK_INFO is the progress dialog shown during a
     * fetch, and DIALOG_TRACK_INFO shows the result.
     */
    static final private int DIALOG_GETTING_TRACK_INFO = 3;
    static final private int DIALOG_TRACK_INFO = 2;
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate.
     */
    static final private String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    static final private String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    static final private String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    static final private String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    static final private String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    static final private String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    static final private String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    static final private String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    static final private String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    static final private String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    static final private String NEED_REFRESH_ACTION = "NeedRefreshAction";
    static final private String STATUS_TEXT_KEY = "StatusText";
    static final private String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    static final private String LAST_BAD_HTML_KEY = "LastBad7Html";
    /**
     * Keys in this activity's own preferences, written by saveListPosition.
     */
    static final private String KEY_LIST_INDEX = "listIndex";
    static final private String KEY_PLAY_STATE = "playerState";
    static final private String KEY_CURRENT_TRACK = "currentTrack";

    /**
     * Builds a managed dialog once per id; the framework keeps it until removeDialog, and
     * onPrepareDialog runs before every showing. Cancelling the progress dialog cancels a running
     * fetch. Dismissing the info dialog with OK or by cancelling clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog2 = new ProgressDialog(this);
                dialog2.setMessage(getString(R.string.getting_track_info));
                dialog2.setIndeterminate(true);
                dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog3) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = dialog2;
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills it on each showing and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    /**
     * The share action stays only when shareAvailable, and the refresh action only when
     * needRefreshAction. A spinner requested before the menu existed is shown now. The base class
     * finishes the menu through its own overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareAvailable) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the fetch item and the service reference before the base
     * class's teardown.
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

    /**
     * Handles the options menu; anything not marked handled goes to the base class. Refresh stores
     * the list position first, so the expanded list can scroll back to it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast_1586691502_faeb7d8579");
                Analytics.trackEvent("Podcast", "Refresh", null);
                handled = true;
                break;
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean playing = playlist.sameAs(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    // Opening the current episode requires the service to be playing this playlist
                    // with a current index set; otherwise a toast says there is none.
                    if (playing && index != -1) {
                        Intent detailIntent = new Intent(Podcast_1586691502_faeb7d8579.this, Podcast_1586691502_faeb7d8579_Episode.class);
                        detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        detailIntent.putExtra("TRACK_INDEX", index);
                        Podcast_1586691502_faeb7d8579_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(detailIntent);
                        handled = true;
                    }
                }

                if (!handled) {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            case R.id.share:
                String message = "";
                // While the service is active, the text is its now-playing text wrapped in
                // listening_to, unless that text is empty or the no_track placeholder, followed by
                // the current item's URL. For example, now-playing "Ep 5" gives listening_to("Ep
                // 5"), a space and the URL. Otherwise the playlist's current item is described,
                // and the app name is the last fallback.
                if (audioService != null && audioService.isActive()) {
                    message = audioService.getNowPlayingText();
                    if (message != null && message.length() > 0
                            && !message.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, message);
                    } else {
                        message = "";
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item2.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    String title = ActivityUtils.getAppName(this, themeColor);
                    message = getString(R.string.listening_to, title);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.preferences:
                Intent intent = new Intent(Podcast_1586691502_faeb7d8579.this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            // The shuffle items leave handled false, so they go on to the base class.
            case R.id.shuffle_mode_on:
                break;
            case R.id.shuffle_mode_off:
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // Stop is reported as handled even when no service is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * The list position is saved on every pause, so restoreScrollPosition can return to it after a
     * refresh or recreation.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * Fills the info dialog on every showing. For the progress dialog, it starts the fetch for
     * trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each detail row, made of a heading, a divider line and a text, is shown only for
                // a non-empty value and set to GONE otherwise, so empty fields take no space.
                if (showingTrackInfo && trackInfoView != null) {
                    View trackDetailsView;
                    TextView trackDetailsText;

                    TextView trackTitleText = trackInfoView.findViewById(R.id.title_text);
                    if (trackTitleText != null) {
                        String text = (trackTitle != null && trackTitle.length() > 0)
                                        ? trackTitle : getString(R.string.track_has_no_title);
                        trackTitleText.setText(text);
                    }

                    trackDetailsView = trackInfoView.findViewById(R.id.artist_heading);
                    View trackDetailsLine = trackInfoView.findViewById(R.id.artist_line);
                    trackDetailsText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (trackDetailsView != null) {
                            trackDetailsView.setVisibility(View.VISIBLE);
                        }
                        if (trackDetailsLine != null) {
                            trackDetailsLine.setVisibility(View.VISIBLE);
                        }
                        if (trackDetailsText != null) {
                            trackDetailsText.setText(trackArtist);
                            trackDetailsText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackDetailsView != null) {
                            trackDetailsView.setVisibility(View.GONE);
                        }
                        if (trackDetailsLine != null) {
                            trackDetailsLine.setVisibility(View.GONE);
                        }
                        if (trackDetailsText != null) {
                            trackDetailsText.setVisibility(View.GONE);
                        }
                    }

                    trackDetailsView = trackInfoView.findViewById(R.id.album_heading);
                    trackDetailsLine = trackInfoView.findViewById(R.id.album_line);
                    trackDetailsText = trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (trackDetailsView != null) {
                            trackDetailsView.setVisibility(View.VISIBLE);
                        }
                        if (trackDetailsLine != null) {
                            trackDetailsLine.setVisibility(View.VISIBLE);
                        }
                        if (trackDetailsText != null) {
                            trackDetailsText.setText(trackAlbum);
                            trackDetailsText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackDetailsView != null) {
                            trackDetailsView.setVisibility(View.GONE);
                        }
                        if (trackDetailsLine != null) {
                            trackDetailsLine.setVisibility(View.GONE);
                        }
                        if (trackDetailsText != null) {
                            trackDetailsText.setVisibility(View.GONE);
                        }
                    }

                    trackDetailsView = trackInfoView.findViewById(R.id.year_heading);
                    trackDetailsLine = trackInfoView.findViewById(R.id.year_line);
                    trackDetailsText = trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (trackDetailsView != null) {
                            trackDetailsView.setVisibility(View.VISIBLE);
                        }
                        if (trackDetailsLine != null) {
                            trackDetailsLine.setVisibility(View.VISIBLE);
                        }
                        if (trackDetailsText != null) {
                            trackDetailsText.setText(trackYear);
                            trackDetailsText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackDetailsView != null) {
                            trackDetailsView.setVisibility(View.GONE);
                        }
                        if (trackDetailsLine != null) {
                            trackDetailsLine.setVisibility(View.GONE);
                        }
                        if (trackDetailsText != null) {
                            trackDetailsText.setVisibility(View.GONE);
                        }
                    }

                    trackDetailsView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    trackDetailsLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    trackDetailsText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (trackDetailsView != null) {
                            trackDetailsView.setVisibility(View.VISIBLE);
                        }
                        if (trackDetailsLine != null) {
                            trackDetailsLine.setVisibility(View.VISIBLE);
                        }
                        if (trackDetailsText != null) {
                            trackDetailsText.setText(trackShoutcast);
                            trackDetailsText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackDetailsView != null) {
                            trackDetailsView.setVisibility(View.GONE);
                        }
                        if (trackDetailsLine != null) {
                            trackDetailsLine.setVisibility(View.GONE);
                        }
                        if (trackDetailsText != null) {
                            trackDetailsText.setVisibility(View.GONE);
                        }
                    }

                    trackDetailsView = trackInfoView.findViewById(R.id.description_heading);
                    trackDetailsLine = trackInfoView.findViewById(R.id.description_line);
                    trackDetailsText = trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (trackDetailsView != null) {
                            trackDetailsView.setVisibility(View.VISIBLE);
                        }
                        if (trackDetailsLine != null) {
                            trackDetailsLine.setVisibility(View.VISIBLE);
                        }
                        if (trackDetailsText != null) {
                            trackDetailsText.setText(trackDescription);
                            trackDetailsText.setVisibility(View.VISIBLE);

                            // The scroll is posted so that it runs after the dialog has laid out
                            // the new text. ScrollView clamps scrollTo to its content size, so
                            // scrolling before layout would use the old height.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (trackDetailsView != null) {
                            trackDetailsView.setVisibility(View.GONE);
                        }
                        if (trackDetailsLine != null) {
                            trackDetailsLine.setVisibility(View.GONE);
                        }
                        if (trackDetailsText != null) {
                            trackDetailsText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Live streams query the server for stream info, unless their URL failed before,
                // in which case the empty info is shown at once. Assets and other files read their
                // tags through an asset task or a URL task. Each listener first clears the fetch
                // state, so onSaveInstanceState stops saving the item.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (differsFromLastBadHtml(item.url)) {
                            TaskListener taskListener = new TaskListener<TaskResult<StreamInfo>>() {
                                @Override
                                public void onTaskComplete(final TaskResult<StreamInfo> result) {
                                    trackInfoTask = null;
                                    trackInfoItem = null;

                                    final int status = result.status;
                                    StreamInfo info = null;
                                    if (status != TaskStatus.COMPLETE) {
                                        // Recording the URL makes the next request for this stream
                                        // skip the query and show the title only.
                                        lastBadHtml = item.url;
                                    } else {
                                        info = result.value;
                                        if (info == null) {
                                            info = StreamInfo.empty();
                                            lastBadHtml = item.url;
                                        }
                                    }

                                    // info stays null after a failed status; fillTrackInfo treats
                                    // null like the empty info and shows only the title.
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onTaskCanceled() {
                                    trackInfoTask = null;
                                    trackInfoItem = null;

                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            };
                            LiveTrackInfoTask liveTask = new LiveTrackInfoTask(taskListener);
                            trackInfoTask = liveTask;
                            liveTask.execute(new String[] { item.url });
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        TaskListener taskListener = new TaskListener<TaskResult<TrackInfo>>() {
                            @Override
                            public void onTaskComplete(final TaskResult<TrackInfo> result) {
                                trackInfoTask = null;
                                trackInfoItem = null;

                                final int taskStatus = result.status;
                                boolean isError = false;
                                TrackInfo info = null;
                                if (taskStatus != TaskStatus.COMPLETE) {
                                    isError = true;
                                } else {
                                    info = result.value;
                                    // An empty result counts as an error and gives the same toast
                                    // as a failed task.
                                    if (info == null || info == TrackInfo.empty) {
                                        isError = true;
                                    }
                                }

                                final boolean error = isError;
                                final TrackInfo trackInfo = info;

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        if (!error && trackInfo != null) {
                                            trackTitle = item.title;
                                            trackAlbum = trackInfo.getAlbum();
                                            trackArtist = trackInfo.getArtist();
                                            trackYear = trackInfo.getYear();
                                            // File tags carry no server data, so the server row is
                                            // hidden.
                                            trackShoutcast = "";
                                            trackDescription = trackInfo.getComments();

                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;

                                            showDialog(DIALOG_TRACK_INFO);
                                        } else {
                                            Toast.makeText(Podcast_1586691502_faeb7d8579.this, R.string.error_could_not_fetch_track_info,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onTaskCanceled() {
                                trackInfoTask = null;
                                trackInfoItem = null;

                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        };

                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(taskListener);
                            trackInfoTask = assetTask;
                            try {
                                String path = item.url;
                                String folder = playlist.folder;
                                // The asset path is the playlist folder joined with the item URL;
                                // for example, folder "pod/list" and "ep.mp3" give
                                // "pod/list/ep.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException e) {
                                // When the asset cannot be opened, the fetch state is cleared and
                                // the progress dialog is replaced by an error toast, just as for a
                                // failed task.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        Toast.makeText(Podcast_1586691502_faeb7d8579.this, R.string.error_could_not_fetch_track_info,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        } else {
                            UrlTrackInfoTask httpTask = new UrlTrackInfoTask(taskListener);
                            trackInfoTask = httpTask;
                            httpTask.execute(new String[] { item.url });
                        }
                    }
                } else {
                    // A missing item, as when the dialog is prepared with no fetch pending, ends
                    // with the same error toast plus an analytics event.
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Podcast_1586691502_faeb7d8579.this, R.string.error_could_not_fetch_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                    Analytics.trackEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * goto_current_track is shown under the same condition its handler checks: the service is
     * playing this playlist and a current index is set.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoTrack = menu.findItem(R.id.goto_current_track);
        if (gotoTrack != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                boolean playing = playlist.sameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (playing && currentIndex != -1) {
                    enabled = true;
                }
            }
            gotoTrack.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only a granted first result runs the pending sound action. A denial or an unknown code still
     * clears the pending state afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_STORAGE_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    /**
     * Expandable playlists are refreshed on return. A last status of EXPANDED starts a new
     * expansion, SAVED starts a load with a one-day maximum age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus preferenceStatus = Podcast_1586691502_faeb7d8579_PlaylistManager.readStatus(this);
            if (preferenceStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (preferenceStatus == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        //restoring in onCreate()
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause sets the flag back to false.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The fetch item is saved only while a fetch is running. The description's scroll position is
     * read from the live dialog view only while that dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        AudioItem item = trackInfoItem;
        if (item != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, item);
        }

        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackDescription);

        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, refreshing);

        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds the playback service, starts and binds the cache service, and registers the four local
     * receivers. Each step is guarded by its flag or field, so a repeated onStart does nothing
     * twice. LocalBroadcastManager delivers only broadcasts sent inside this process.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // BIND_AUTO_CREATE creates the playback service if needed but does not start it;
            // playTrack does that.
            Intent intent = new Intent("pope.francis.news.dubapps.audio.action.START", null, this, AudioService.class);
            intent.putExtra("pope.francis.news.dubapps.extra.PLAYER_TYPE", 2);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;

            Intent intent = new Intent("pope.francis.news.dubapps.AudioCache.action.START", null,
                    this.getApplicationContext(), AudioCacheService.class);
            // The cache service is started before it is bound, so it keeps running after onStop
            // unbinds it.
            startService(intent);

            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            // An existing binding only needs the cache files selected again.
            cacheService.switchTo(AUDIO_CACHE_FILENAME);
            cacheService.preloadFile(CACHE_FILENAME);
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("pope.francis.news.dubapps.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.DELETED");
            intentFilter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.LOADED");
            intentFilter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.ERROR");

            // A broadcast matches an IntentFilter only if every one of its categories is in the
            // filter, so each filter here includes CATEGORY_DEFAULT.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        if (playbackReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("pope.francis.news.dubapps.broadcast.STATE_CHANGED");
            intentFilter.addAction("pope.francis.news.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("pope.francis.news.dubapps.broadcast.POSITION_CHANGED");
            intentFilter.addAction("pope.francis.news.dubapps.broadcast.TRACK_CHANGED");
            intentFilter.addAction("pope.francis.news.dubapps.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playbackReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(playbackReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("pope.francis.news.dubapps.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("pope.francis.news.dubapps.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("pope.francis.news.dubapps.Podcast_1586691502_faeb7d8579.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("pope.francis.news.dubapps.Podcast_1586691502_faeb7d8579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("pope.francis.news.dubapps.Podcast_1586691502_faeb7d8579.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("pope.francis.news.dubapps.Podcast_1586691502_faeb7d8579.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("pope.francis.news.dubapps.Podcast_1586691502_faeb7d8579.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
     * the cache refresh. It then unbinds both services, persists the cache, unregisters every
     * receiver and drops the cached views. The adapter is detached from the cache before saveCache
     * and the unbind, so no row reads a service that is being released.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast_1586691502_faeb7d8579_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }

        // Runs while cacheService still holds the bound instance; the field is cleared only after
        // the unbind below.
        AudioCacheService.saveCache(this, cacheService);

        if (cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (playbackReceiver != null) {
            broadcastManager.unregisterReceiver(playbackReceiver);
            playbackReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        progressBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        // -1 means no swatch colour, and the previous value is kept.
        if (swatchColor != -1) {
            toolbarSwatch = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally empty
    }

    @Override
    protected void setContentView() {
        // This layout is expected to hold the views looked up by id elsewhere: recycler,
        // track_title, time_current, seekbar and contentAdLayout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("pope.francis.news.dubapps.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("pope.francis.news.dubapps.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED install the manager's playlist
     * with repeat off and sequential order, sync it into the service and redraw. LOADED also saves
     * the playlist; EXPANDED does not, since its request asked for saving after expansion, and it
     * hides the spinner. NOT_LOADED falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("pope.francis.news.dubapps.Podcast_1586691502_faeb7d8579.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the one shown before this load. A service without a playlist also
                // qualifies.
                boolean needToPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = shuffleMode();
                Playlist receivedPlaylist = Podcast_1586691502_faeb7d8579_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    savePlaylist();

                    if (needToPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("pope.francis.news.dubapps.Podcast_1586691502_faeb7d8579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("pope.francis.news.dubapps.Podcast_1586691502_faeb7d8579.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needToPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = shuffleMode();
                Playlist receivedPlaylist = Podcast_1586691502_faeb7d8579_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (needToPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                hideRefreshSpinner();
            } else if ("pope.francis.news.dubapps.Podcast_1586691502_faeb7d8579.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("pope.francis.news.dubapps.Podcast_1586691502_faeb7d8579.PlaylistManager.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("pope.francis.news.dubapps.PlaylistManager.extra.STATUS");
                if (text != null) {
                    // The status extra must name a PlaylistStatus constant, because Enum.valueOf
                    // throws IllegalArgumentException for any other text. Only ERROR_EXPANDING is
                    // acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the cache service's broadcasts. A status change redraws the list. A LOADED for
     * either cache file restarts the refresh task and redraws. A deletion of a URL in this
     * playlist shows a toast, and an error message is shown as a toast.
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
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOf(fromUri);
                        if (index != -1) {
                            Toast.makeText(Podcast_1586691502_faeb7d8579.this, R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("pope.francis.news.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
                String text = intent.getStringExtra("pope.francis.news.dubapps.extra.FILENAME");
                if (text != null && (text.equals(AUDIO_CACHE_FILENAME)
                                        || text.equals(CACHE_FILENAME))) {
                    startCacheRefresh();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("pope.francis.news.dubapps.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("pope.francis.news.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("pope.francis.news.dubapps.extra.ERROR_MESSAGE");
                if (text != null && text.length() > 0) {
                    Toast.makeText(Podcast_1586691502_faeb7d8579.this, text,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Receives playback broadcasts and ignores all of them unless the service is playing this
     * playlist. A state change redraws the list, a position change updates the seek bar with the
     * service's duration as its maximum, and an error text replaces the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrent()) {
                return;
            }
            if ("pope.francis.news.dubapps.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("pope.francis.news.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar == null) {
                    progressBar = findViewById(R.id.seekbar);
                }
                if (progressBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("pope.francis.news.dubapps.extra.SEEK_POSITION", 0);
                    progressBar.setMax(audioService.getDuration());
                    progressBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                }
            } else if ("pope.francis.news.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("pope.francis.news.dubapps.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("pope.francis.news.dubapps.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("pope.francis.news.dubapps.extra.ERROR_MESSAGE");
                if (text != null) {
                    showStatus(text);
                }
            }
        }
    }

    /**
     * Runs on AsyncTask's background thread and reads the playlist, cacheService and audioService
     * fields directly. The loops check isCancelled on every item, so a cancel from
     * startCacheRefresh or onStop stops the walk early.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Object, Object> {

        public CacheRefreshTask() {
        }

        /**
         * Brings the {@link AudioCacheService} entries in line with the playlist and the player.
         *
         * @see android.os.AsyncTask#doInBackground(Object[])
         */
        @Override
        protected Object doInBackground(Object[] args) {
            boolean changed = false;

            if (playlist != null && cacheService != null) {
                boolean needToVerify = ConnectionPolicy.isAllowed();
                boolean autoDownloadOnInit = ConnectionPolicy.isDownloadAllowed();

                // With a bound player, each item is also matched against the current track. A
                // leftover PLAYING or STREAMING status on any other item becomes STOPPED, and the
                // current item gets STREAMING, PLAYING or PAUSED from the service.
                if (audioService != null) {
                    boolean playing = playlist.sameAs(audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is the target
                    // each item is compared with through isSameAs.
                    AudioItem currentItem = playing ? audioService.getCurrentItem() : AudioItem.empty();

                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            boolean isKnown = cacheService.isKnown(url);

                            // Unknown URLs skip the keep checks; only the current-item update
                            // below can still touch them.
                            if (isKnown) {
                                CacheItem cItem = cacheService.getItem(url);
                                boolean keep = cItem.keep;

                                if (keep) {
                                    // A kept entry stays kept only if verification is on and its
                                    // file exists. With ConnectionPolicy.isAllowed() false,
                                    // every kept entry loses keep, and every non-kept DOWNLOADED
                                    // entry is reset to NONE.
                                    if (!(needToVerify && fileExists(cItem.fileName))) {
                                        cacheService.setKeep(url, false);
                                        changed = true;
                                    }
                                } else if (cItem.status == CacheItem.Status.DOWNLOADED) {
                                    // A DOWNLOADED entry without keep whose file exists, with
                                    // verification allowed, becomes kept; if its file is gone, it
                                    // drops back to NONE. Either way the list needs redrawing.
                                    if (needToVerify && fileExists(cItem.fileName)) {
                                        cacheService.setKeep(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.Status cStatus = cItem.status;

                                // With automatic downloading allowed, the download of a QUEUED
                                // entry for a remote, non-live item is started again.
                                if (autoDownloadOnInit && cStatus == CacheItem.Status.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.download(item.url, false);
                                    }
                                } else if ((cStatus == CacheItem.Status.PLAYING || cStatus == CacheItem.Status.STREAMING)
                                            && (!playing || !isCurrentItem)) {
                                    cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }

                            }

                            if (playing && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(url, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setStatus(url, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(url, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the keep and DOWNLOADED reconciliation runs. The
                    // continue statements skip entries that need no change, so those entries leave
                    // changed as it was.
                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;

                            boolean isKnown = cacheService.isKnown(url);

                            if (isKnown) {
                                CacheItem cItem = cacheService.getItem(url);
                                boolean keep = cItem.keep;

                                if (keep) {
                                    if (needToVerify && fileExists(cItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setKeep(url, false);
                                } else {
                                    if (cItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (needToVerify && fileExists(cItem.fileName)) {
                                        cacheService.setKeep(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        /**
         * Refreshes the list on the main thread when cache entries changed.
         *
         * @see android.os.AsyncTask#onPostExecute(Object)
         */
        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only if something changed and the task was not cancelled in the
            // meantime.
            boolean changed = ((Boolean)result).booleanValue();

            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
