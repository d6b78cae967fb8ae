/*
 * Shows one episode of a podcast playlist with play, pause and seek controls, and drives playback
 * and offline caching through two bound services, AudioService and AudioCacheService. onStart
 * takes the playlist from the playlist manager, loads the selected track, binds both services and
 * registers three local broadcast receivers, and onStop saves the cache, unbinds the services and
 * unregisters the receivers. loadTrack fills the header, seek bar and status for trackIndex, and
 * the receivers keep that display in step with playback state, position, download progress and
 * cache changes reported for the current file URL. The playlist, trackIndex and the two service
 * references are shared state that many methods check before they act, and the service references
 * stay null until the asynchronous connection callbacks run.
 */
package pope.francis.news.dubapps;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import pope.francis.news.dubapps.AudioService.PlaybackState;
import pope.francis.news.dubapps.CacheItem.Status;

/**
 * Class for streaming and downloading audio for a podcast episode. Displays audio controls for
 * controlling playback, as well as showing status information.
 */
public class Podcast_1586691395_68126a7be9_Episode extends AndromoActivity {
    /**
     * Item ids for the context menu. onCreateContextMenu adds them through addMenuItemIfAbsent and
     * onContextItemSelected dispatches on them, so each id must stay unique and must not clash
     * with the ids the superclass handles in its own onContextItemSelected.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Kept from onCreate. The receivers registered in onStart and unregistered in onStop both go
     * through it, so onCreate must assign it before onStart runs. Local broadcasts only reach
     * receivers inside this process.
     */
    private LocalBroadcastManager broadcastManager;
    /** Color applied to the audio controls */
    private int accentColor = 0xdfffffff;
    /** Controls cancel button to stop download */
    private MenuItem cancelDownloadItem;
    /**
     * Set by cacheConnection once the bind completes. It is null before that, after onStop and
     * after a disconnect, so the code here checks it for null before calling it.
     */
    private AudioCacheService cacheService;
    /**
     * cacheBound is true from onServiceConnected until onStop or a disconnect. cacheBinding marks
     * a bind request already sent, so onStart does not bind a second time while the first request
     * is pending. onStop clears both together.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * When connected, it points the cache service at the shared cache file, preloads this
     * podcast's own cache file, and then refreshes the status, the seek position and the menu
     * items for the loaded track. This step is needed because loadTrack may already have run with
     * no cache service, and refreshStatus and restoreSeekProgress then did nothing.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes from the binder's reference. If get() yields null, cacheBound is
            // still set, but the refresh below is skipped.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            if (cacheService != null) {
                // The switch comes before the preload. onStart makes the same two calls in the
                // same order when it is already bound.
                cacheService.switchTo("audio_cache.dat");
                cacheService.preloadFile(
                        "Podcast_1586691395_68126a7be9_cache.dat");
                // refresh status and seek bar positions
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        refreshStatus(audioItem.url);
                        // The saved seek position is restored only when the audio service is not
                        // on this exact track. When it is on this track, the live position from
                        // the service is shown instead through updateSeekBarState.
                        boolean isServicePlaying =
                                (audioService != null &&
                                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        audioService.trackIndex == trackIndex);
                        if (!isServicePlaying) {
                            restoreSeekProgress(audioItem.url);
                        }
                    }
                    // Download, cancel and delete items depend on cache status, which could not be
                    // read before the connection existed.
                    updateCacheMenuItems();
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference and the bound flag are cleared. cacheBinding keeps its value, so
            // onStart does not bind again until onStop has reset it.
            cacheBound = false;
            cacheService = null;
        }
    };
    /**
     * Non-null exactly while it is registered. onStart creates and registers it only when it is
     * null, and onStop unregisters it and sets it back to null.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Background color taken from the toolbar swatch and applied to the controls bar and to the
     * episode header.
     */
    private int swatchColor;
    private boolean shareEnabled = false;
    private TextView totalTimeView;
    private TextView statusView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Index of the shown track in playlist, or -1 while no track is loaded. loadTrack sets it only
     * after the playlist returns an item at that index. It is written to the "Track" key of the
     * instance state and read back from it.
     */
    private int trackIndex = -1;
    /**
     * Flipped on every blinker tick, so the current time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;
    /**
     * Player type used by the play button. Each onStart replaces it with the value from
     * PodcastPreferences, so the initializer only applies before the first onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM;
    /** Controls button to download episode */
    private MenuItem downloadItem;
    private ProgressBar downloadProgress;
    /**
     * When false, onPrepareOptionsMenu hides all three download menu items and onCreateContextMenu
     * leaves out the download-and-play and download entries.
     */
    private static boolean downloadsEnabled;
    /** Buttons container */
    private View buttonsView;
    /** Controls button to remove downloaded episode from cache */
    private MenuItem deleteItem;
    /**
     * Created on the thread that constructs the activity. It is used to post the delayed status
     * restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
        // -1 means the swatch produced no background color. The controls bar and header then keep
        // their layout colors, but the accent color is still applied below.
        if (backgroundColor!=-1) {
            swatchColor = backgroundColor;

            // apply swatch color to toolbar
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }

            // apply swatch color to header
            LinearLayout episodeHeader = findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(swatchColor);
            }

        }

        // apply accent color to toolbar buttons
        applyAccentColor(titleTextColor);
    }


    /**
     * A single shared instance. updatePlayButtons switches the buttons container between this
     * listener and pauseClickListener depending on playback state.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Uses the player type from preferences. The context menu's stream entry calls
            // playWithType with STREAM directly instead.
            playWithType(playbackType);
                    // Add interaction event for analytics
                    Analytics.trackEvent("Podcast Episode",
                            "Play", "Podcast_1586691395_68126a7be9");
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // pausePlayback does nothing unless the audio service holds this playlist and is on
            // the shown track.
            pausePlayback();

        }
    }
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Static, so every instance of this activity shares it. isParentReachable passes it this
     * activity and the string "material".
     */
    private static ActivityHelper parentHelper = new ActivityHelper();
    private MenuItem gotoTrackItem;
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);

    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";

    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);

    }
    /**
     * Position of this podcast's activity as found by ActivityUtils.findIndex. It is looked up
     * once in onCreate and used by loadTrack to name the podcast in its analytics event.
     */
    int activityIndex = -1;
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;

    }
    /**
     * Episode information and streaming controls
     * @param savedInstanceState Saved state of this activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass onCreate runs first, which calls setContentView. The findViewById lookups
        // below depend on that layout.
        super.onCreate(savedInstanceState);

        // save a reference to the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1586691395_68126a7be9_activity_title);

        // inflate the audio controls
        ViewStub stubView = findViewById(R.id.music_controls);
        // The stub may be missing from the layout. In that case no controls are inflated, and the
        // later lookups of the play, pause and buttons views return null, which every caller here
        // checks for.
        if (stubView != null) {
            stubView.setLayoutResource(R.layout.episode_controls);
            // With View.NO_ID the inflated root keeps the id given in episode_controls
            // instead of taking the stub's id.
            stubView.setInflatedId(View.NO_ID);
            View controlsView = stubView.inflate();
            if (controlsView == null) {
                // something went wrong - remove the view stub
                stubView.setVisibility(View.GONE);
            }
        }

        // find play button and wire it up
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // A long press on the play button, the pause button or the buttons container opens the
            // menu built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        // find pause button and wire it up
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        // find play/pause buttons container
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        // register context menu for buttons container
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        // activityIndex starts at -1, so the lookup runs only once per instance.
        if (activityIndex == -1) {
            activityIndex = ActivityUtils.findIndex(this,
                    "pope.francis.news.dubapps.Podcast_1586691395_68126a7be9");
        }

        // restore state if necessary
        if (savedInstanceState != null) {
            // getInt returns 0 when the key is missing. onSaveInstanceState always writes the key,
            // -1 included. A restored index other than -1 is loaded later by onStart, which calls
            // loadTrack whenever trackIndex is not -1.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // see if we were invoked with an intent
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int selectedIndex = intent.getIntExtra("TRACK_INDEX", -1);
                // load the playlist
                playlist = Podcast_1586691395_68126a7be9_PlaylistManager.getLoadedPlaylist();
                loadTrack(selectedIndex);
            }

        }

        // Add Ad to layout ad container
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
        // set up hardware volume keys to control media driven by this activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // apply default swatch values
        applyAccentColor(-1);

    }
    /**
     * Saves track information, if a track is loaded.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // The index is written even when it is -1, so a restore always finds the key.
        super.onSaveInstanceState(bundle);

        // update the current loaded track - it will be restored in onCreate
        bundle.putInt("Track", trackIndex);

    }
    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Each time the Blinker runs this runnable, it toggles the current time view. It does nothing
     * until setCurrentTime has looked up currentTimeView. startBlink and stopBlink control it, and
     * stopBlink also makes the view visible again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // flash the time field
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    @Override
    public void onResume() {
        super.onResume();

    }
    private FileDownloaderReceiver downloaderReceiver;
    @Override
    public void onPause() {
        super.onPause();

    }

    private void startBlink() {
        // The time blinks while the track is paused
        blinker.start();
    }
    /**
     * Set when a bind to the audio service has been requested, so onStart does not send a second
     * bind while the first is pending. Only onStop clears it.
     */
    private boolean audioBinding;
    /**
     * Start or resume saved audio activity after it has been stopped
     */
    @Override
    public void onStart() {
        // The superclass runs first. Everything below rebuilds what onStop tore down: service
        // bindings, receivers and the seek bar reference.
        super.onStart();

        // take the playlist manager's loaded playlist if none is held yet
        if (playlist == null) {
            // getLoadedPlaylist may still return null. No track is then loaded, and the audio
            // connection may later adopt the service's playlist instead.
            playlist = Podcast_1586691395_68126a7be9_PlaylistManager.getLoadedPlaylist();
        }

        if (playlist != null) {
            int selectedIndex = -1;
            // see if an item is loaded
            if (trackIndex != -1) {
                // Reloading the known track refreshes the views and status after a restart or
                // after a restore in onCreate. For example, after a rotation trackIndex 4 comes
                // back from the bundle and is shown again here.
                selectedIndex = trackIndex;
                loadTrack(selectedIndex);
            } else {
                // See if we were invoked with an intent
                Intent intent = getIntent();
                if (intent != null) {
                    // A missing extra gives -1 and nothing is loaded. onNewIntent replaces the
                    // intent, so a later onStart reads the most recent one.
                    selectedIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (selectedIndex != -1) {
                        loadTrack(selectedIndex);
                    }
                }
            }
        }

        // Check the audio player type preference. We need to know whether to
        // use streaming or downloading to play the selected track.
        playbackType = PodcastPreferences.getPlayerType(this);

        // Get access to the audio service.
        if (!audioConnected && !audioBinding) {
            // The flag is set before bindService, because the connection callback arrives
            // asynchronously and a quick second onStart must not bind again.
            audioBinding = true;
            Intent intent = new Intent(
                    "pope.francis.news.dubapps.audio.action.START",
                    null, this.getApplicationContext(),
                    AudioService.class);
            // The same player type value 2 is written into the service and into every intent this
            // class sends to it.
            intent.putExtra("pope.francis.news.dubapps.extra.PLAYER_TYPE", 2);
            // BIND_AUTO_CREATE creates the service for the binding without starting it. Setup
            // continues in audioConnection.onServiceConnected once the binder arrives.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Get access to the audio cache service.
        if (!cacheBound && !cacheBinding) {
            // Unlike the audio service, the cache service is also started. A started service keeps
            // running after onStop unbinds, so downloads it is running do not end with the
            // binding. BIND_IMPORTANT asks the system to treat the service process as important as
            // this client.
            cacheBinding = true;
            Intent intent = new Intent(
                    "pope.francis.news.dubapps.AudioCache.action.START",
                    null, this.getApplicationContext(),
                    AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            // reload cache from file if extant
            cacheService.switchTo("audio_cache.dat");
            cacheService.preloadFile(
                    "Podcast_1586691395_68126a7be9_cache.dat");
        }

        // register audio service state receiver
        if (audioReceiver == null) {
            // A single receiver covers all five audio service actions and dispatches on the action
            // string in onReceive.
            IntentFilter filter = new IntentFilter(
                    "pope.francis.news.dubapps.broadcast.STATE_CHANGED");
            filter.addAction("pope.francis.news.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("pope.francis.news.dubapps.broadcast.POSITION_CHANGED");
            filter.addAction("pope.francis.news.dubapps.broadcast.TRACK_CHANGED");
            filter.addAction("pope.francis.news.dubapps.broadcast.ERROR");
            // An intent matches a filter only if each category it carries is in the filter. Adding
            // the default category therefore lets broadcasts that carry it match, and broadcasts
            // with no categories still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, filter);
        }

        // register FileDownload service state receiver
        if (downloaderReceiver == null) {
            // Download progress, completion, cancellation and errors arrive here.
            // FileDownloaderReceiver acts only on the ones whose FROM_URI equals the shown file.
            IntentFilter filter = new IntentFilter(
                    "pope.francis.news.dubapps.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("pope.francis.news.dubapps.FileDownloader.broadcast.PROGRESS");
            filter.addAction("pope.francis.news.dubapps.FileDownloader.broadcast.CANCELLED");
            filter.addAction("pope.francis.news.dubapps.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        // register AudioCache service state receiver
        if (cacheReceiver == null) {
            // Cache events are filtered by file URL or cache file name in
            // AudioCacheServiceReceiver before they touch the display.
            IntentFilter filter =
                    new IntentFilter("pope.francis.news.dubapps.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.DELETED");
            filter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.LOADED");
            filter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.CANCELLED");
            filter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // restore the seek bar display
        updateSeekBarState();
    }
    /**
     * True from onServiceConnected until onStop or a disconnect. startAudio checks it to decide
     * between binding and refreshing the seek bar directly.
     */
    private boolean audioConnected;
    /**
     * Bind to the audio service and update the seek bar.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Like the cache connection, a null service still sets audioConnected, but the rest of
            // the setup is skipped.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            audioConnected = true;
            if (audioService == null) {
                return;
            }

            // restore the seek bar display
            updateSeekBarState();

            // replace our playlist with the service's playlist if it is already
            // playing our playlist
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is handled like an idle service: ours is
                // installed without starting playback.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (!playlist.isSamePlaylist(servicePlaylist)) {
                        // service has a different playlist; replace it only
                        // if that playlist is not preparing, playing or paused
                        PlaybackState serviceState = servicePlaylist.state;
                        // A service that is preparing, playing or paused on another playlist keeps
                        // that playlist. For example, if another podcast is playing, opening this
                        // episode leaves it playing, and this playlist is only installed when play
                        // is pressed, through playWithType.
                        if (serviceState != PlaybackState.Preparing &&
                                serviceState != PlaybackState.Playing &&
                                serviceState != PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            // The player type is set together with the playlist, so later
                            // STATE_CHANGED broadcasts carry 2 and pass the receiver's filter.
                            audioService.playerType = 2;
                        }
                    } else {
                        // service is playing our playlist
                        playlist = servicePlaylist;
                    }
                } else {
                    // service is not playing any playlist, so we set ours,
                    // but do not start playback
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // onPrepareOptionsMenu runs again now that audioService is set, so the
                // goto-current-track item can appear.
                supportInvalidateOptionsMenu();

                // start the status blinker if a track is loaded but paused
                if (playlist.getCurrentIndex() == trackIndex &&
                        audioService.state ==
                                PlaybackState.Paused) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null &&
                            audioItem.isSameAs(audioService.getCurrentItem())) {
                        startBlink();
                    }
                }

            } else {
                // no playlist loaded, check if service is playing the same
                // playlist as this activity.
                Playlist servicePlaylist = audioService.getPlaylist();
                // With no playlist of our own, the service's playlist is taken only if it is
                // non-empty, was started with player type 2, and belongs to this activity: either
                // its activityClassName equals this class name, or this class name contains its
                // id.
                if (servicePlaylist != null && servicePlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2) {
                    String ourClassName = getClass().getName();
                    if (ourClassName.equals(servicePlaylist.activityClassName) ||
                            ourClassName.contains(servicePlaylist.id)) {
                        // service is playing the same playlist from this activity
                        playlist = servicePlaylist;
                        // set the track and update the playlist item display
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference and the connected flag are cleared. audioBinding stays set until
            // onStop, so onStart does not bind again before then.
            audioConnected = false;
            audioService = null;
        }
    };
    /**
     * Null until audioConnection connects and again after onStop or a disconnect. Every check here
     * on whether it is on the shown track goes through it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Shared with the audio service once it is adopted or installed. isSamePlaylist comparisons
     * against the service's playlist decide whether a command concerns this screen.
     */
    private Playlist playlist;
    /**
     * Posted on the seek bar, so it runs on the UI thread. It posts itself again every 1000 ms
     * only while the service is playing, so after a pause or stop it runs once more and then
     * stops. Positions are in milliseconds, matching the maximum set from getDuration.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() ||
                            audioService.isPaused())) {
                boolean isServicePlaying =
                        (playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.trackIndex == trackIndex);
                if (isServicePlaying) {
                    int currentPosition = audioService.getPosition();
                    // A position of 0 or less shows as 0:00 at the start of the bar.
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                // keep updating while audio is playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Brings the buttons, blinker, seek bar and status text in line with the service's current
     * state, with the same branches as the STATE_CHANGED handling in AudioServiceReceiver.
     * loadTrack calls it last, so a newly shown track reflects playback straight away.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            updatePlayButtons(audioService.isPlaying());
            PlaybackState playbackState = audioService.getState();
            if (playbackState == PlaybackState.Playing) {
                updateSeekBarState();
                stopBlink();
                // A cache status other than NONE, such as DOWNLOADED or STREAMING, is shown
                // instead of the plain PLAYING default.
                setStatusText(cacheStatusOrDefault(getCurrentFileUrl(),
                        Status.PLAYING));
            } else if (playbackState == PlaybackState.Paused) {
                startBlink();
                setStatusText(Status.PAUSED);
            } else if (playbackState == PlaybackState.Stopped) {
                // Stopped playback puts the seek bar back at 0 and the time at 0:00.
                resetSeekBar();
                stopBlink();
                setStatusText(cacheStatusOrDefault(getCurrentFileUrl(),
                        Status.STOPPED));
            } else if (playbackState == PlaybackState.Preparing) {
                stopBlink();
                if (playlist == null) {
                    return;
                }
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    // The buffering message appears only for a remote item that is not cached yet.
                    // Local and cached files start without it.
                    if (audioItem.isRemote() &&
                            (cacheService == null ||
                                    !cacheService.isInCache(audioItem.url))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Looks the seek bar up on every call because onStop clears the reference. When the service is
     * prepared and on this track, it shows the live position against the service's duration.
     * Otherwise it shows the progress saved in the cache for this track's URL. It also installs a
     * new change listener each time, replacing the previous one.
     */
    private void updateSeekBarState() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }
        boolean isServicePlaying =
                (playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        audioService.trackIndex == trackIndex);

        // must set the max value before changing the progress
        if (audioService.isPrepared() &&
                isServicePlaying) {
            seekBar.setMax(audioService.getDuration());
            int currentPosition = audioService.getPosition();
            if (currentPosition > 0) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(
                        TimeFormatter.formatMillis(currentPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            // Duration and position are both in milliseconds, the units TimeFormatter.formatMillis
            // takes.
            int duration = audioService.getDuration();
            setTotalTime(duration > 0 ?
                    TimeFormatter.formatMillis(duration) : "0:00");

            // if audio is playing, start the progress updater
            if (audioService.isPlaying()) {
                // This starts the once-per-second refresh. progressUpdater stops posting itself
                // once the service is no longer playing.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            AudioItem audioItem = (playlist != null ?
                    playlist.getItem(trackIndex) : null);
            if (cacheService != null &&
                    audioItem != null) {
                // The progress saved per URL lets a track that is not playing open where the user
                // left it. For example, a saved 90000 shows the bar at 90 s.
                int seekProgress =
                        cacheService.getProgress(audioItem.url);
                if (seekProgress > 0) {
                    seekBar.setProgress(seekProgress);
                    setCurrentTime(TimeFormatter.formatMillis(
                            seekProgress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                // With no cache service or no item, only the bar is reset. The time text keeps its
                // last value.
                seekBar.setProgress(0);
            }
        }

        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser) {
                        // Progress changes made by code, such as updates from progressUpdater or
                        // POSITION_CHANGED, are ignored. Without this check, every displayed
                        // update would send a seek back to the service.
                        if (!fromUser) {
                            return;
                        }
                        if (audioService == null) {
                            return;
                        }

                        boolean isServicePlaying =
                                (playlist != null &&
                                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        audioService.trackIndex == trackIndex);
                        // The service is asked to seek only when it is on this track. Otherwise
                        // the new position is only shown and saved to the cache, and playWithType
                        // later sends it as SEEK_TO.
                        if (isServicePlaying) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(
                                TimeFormatter.formatMillis(progress));
                        // Saves the dragged position under the current file URL, so it survives
                        // leaving the screen.
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentFileUrl(),
                                    progress);
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

        // set correct state of play/pause buttons
        updatePlayButtons(audioService.isPlaying() && isServicePlaying);
    }
    /**
     * Lazily looks the bar up again, since onStop clears the field. Callers then use the field
     * directly after a non-null result.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;

    }
    /**
     * Returns false with no cache service, or when the status is QUEUED, DOWNLOADING, DOWNLOADED
     * or PLAYING. Any other status, including NONE, CANCELLED and ERROR, allows a new download.
     */
    private boolean canStartDownload(String uri) {
        if (cacheService == null) {
            return false;
        }

        Status status = cacheService.getStatus(uri);
        if (status == Status.QUEUED ||
                status == Status.DOWNLOADING ||
                status == Status.DOWNLOADED ||
                status == Status.PLAYING) {
            return false;
        }

        return true;
    }
    /**
     * NONE from the cache, or no cache service at all, yields the default. For example, a track
     * with no cache entry shows PLAYING, while a cached one shows DOWNLOADED.
     */
    private Status cacheStatusOrDefault(String uri, Status defaultStatus) {
        Status status = Status.NONE;
        if (cacheService != null) {
            status = cacheService.getStatus(uri);
        }
        return status != Status.NONE ? status : defaultStatus;

    }
    /**
     * Leaves everything unchanged when there is no playlist or getItem returns null for the index,
     * for example for -1. Only after that check does trackIndex change and the views update.
     */
    private void loadTrack(int index) {
        if (playlist == null) {
            return;
        }

        AudioItem audioItem = playlist.getItem(index);
        if (audioItem == null) {
            return;
        }

        // set the current track index
        trackIndex = index;

        String title = audioItem.title;
        String description = audioItem.description;

        // show the publish date as a relative time
        String pubDate = "";
        if (audioItem.pubDate != null &&
                audioItem.pubDate.length() > 0) {
            // A date that DateParser can read is shown relative to now with a one-minute
            // resolution and abbreviated words. A date it cannot read is shown as the raw feed
            // text.
            Date d = DateParser.parse(audioItem.pubDate);
            Date now = new Date();
            if (d != null) {
                pubDate = DateUtils
                        .getRelativeTimeSpanString(d.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE |
                                        DateUtils.FORMAT_ABBREV_MONTH)
                        .toString();
            } else {
                pubDate = audioItem.pubDate;
            }
        }

        // Load the track
        TextView titleTextView = findViewById(R.id.title_text);
        if (titleTextView != null) {
            titleTextView.setText(title);
        }

        TextView trackTitleTextView =
                findViewById(R.id.track_text);
        if (trackIndex != -1) {
            // The position is shown one-based. Index 0 of a 12-item playlist gives the x_of_y
            // string with 1 and 12.
            String trackOfPlayList =
                    getString(R.string.x_of_y, trackIndex + 1,
                            playlist.size());
            if (trackTitleTextView != null) {
                trackTitleTextView.setText(trackOfPlayList);
                trackTitleTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackTitleTextView != null) {
                trackTitleTextView.setVisibility(View.GONE);
            }
        }

        TextView dateTextView = findViewById(R.id.date_text);
        // An empty date, which includes a missing pubDate, hides the date view instead of showing
        // a blank line.
        if (pubDate == null ||
                pubDate.length() <= 0) {
            if (dateTextView != null) {
                dateTextView.setVisibility(View.GONE);
            }
        } else {
            if (dateTextView != null) {
                dateTextView.setText(pubDate);
                dateTextView.setVisibility(View.VISIBLE);
            }
        }

        TextView descriptionTextView =
                findViewById(R.id.description_text);
        if (descriptionTextView != null) {
            // A null description shows the no_description string. An empty string is shown as it
            // is.
            descriptionTextView.setText(description == null ?
                    getString(R.string.no_description) :
                    description);
        }

        String artist = "";

		TextView artistHeadingTextView =
                findViewById(R.id.artist_heading);
        View artistLineView = findViewById(R.id.artist_line);

        TextView artistTextView = findViewById(R.id.artist_text);
        if (artist.length() > 0) {
            if (artistHeadingTextView != null) {
                artistHeadingTextView.setVisibility(View.VISIBLE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
                artistTextView.setText(artist);
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeadingTextView != null) {
                artistHeadingTextView.setVisibility(View.GONE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
            }
        }

        // check downloaded status
        refreshStatus(audioItem.url);
        // hide the progress bar if there is no active download
        Status status = getCacheStatus(audioItem.url);
        // The progress bar is hidden unless the cache reports DOWNLOADING. The next PROGRESS
        // broadcast for this file shows it again.
        if (status != Status.DOWNLOADING) {
            hideDownloadProgress();
        }

        // restore the seek bar progress
        restoreSeekProgress(audioItem.url);

        // update seek bar state for new track
        if (audioItem.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(audioItem.duration * 1000);
            }
        }

        // update the 'Goto current track' menu item visibility
        updateGotoTrackItem();
        // update the cache menu items for the newly loaded track
        updateCacheMenuItems();
        // Runs after the track fields are set, because its status and buffering checks read
        // playlist.getItem(trackIndex).
        syncPlaybackState();

        // save analytics event
        Analytics.trackEvent("Podcast (" +
                ActivityUtils.getName(this, activityIndex) +
                ")", "Show Track", title);
    }

    /**
     * True only when the service holds this playlist and its trackIndex equals the shown one.
     * Because audioService is checked first, callers may use audioService after a true result.
     */
    private boolean isPlayingCurrentTrack() {
        return (audioService != null &&
                playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex);
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (cacheService == null) {
            return false;
        }

        Status status = cacheService.getStatus(uri);
        // Cancel is offered for both queued and active downloads, unlike isDownloading below.
        return (status == Status.QUEUED ||
                status == Status.DOWNLOADING);
    }

    private boolean isDownloading(String uri) {
        if (cacheService == null) {
            return false;
        }

        Status status = cacheService.getStatus(uri);
        return (status == Status.DOWNLOADING);
    }

    /**
     * Compares against the playlist's own current index, not the service's trackIndex.
     * updateGotoTrackItem uses it to tell whether the shown track is the current one.
     */
    private boolean isCurrentTrack() {
        return (playlist != null &&
                playlist.getCurrentIndex() == trackIndex);
    }
    private boolean isServicePlayingPlaylist() {
        // Only checks that the playlist matches, not the track. Stop and rewind use it, so they
        // act even when another track of this playlist is playing.
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    /**
     * Sends the PLAY intent, then binds if not connected, in which case the connection callback
     * refreshes the seek bar. If already connected, it refreshes directly.
     */
    private void startAudio(Intent startIntent) {
        startService(startIntent);
        // bind to the service
        if (!audioConnected) {
            audioBinding = true;
            bindService(startIntent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBarState();
        }
    }
    private void pausePlayback() {
        // Acts only for this playlist and track, so pausing here never pauses another podcast or
        // another episode of this one.
        if (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex) {

            // update the current status to paused
            if (cacheService != null) {
                // PAUSED is stored in the cache before the pause intent is sent, so the status
                // survives this screen being closed.
                cacheService.setStatus(getCurrentFileUrl(),
                        Status.PAUSED);
            }

            Intent intent = new Intent("pope.francis.news.dubapps.audio.action.PAUSE",
                    null, this.getApplicationContext(),
                    AudioService.class);
            startService(intent);
        }
    }
    /**
     * Picks one of four paths for the shown track. A local file or asset plays directly. A remote
     * non-live item already in the cache plays from the cache. A remote non-live item plays as a
     * stream when the type is STREAM. Otherwise a download starts that plays when done. Each play
     * path sends the current seek bar position as SEEK_TO.
     */
    private void playWithType(PlayerType playerType) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        if (audioService != null) {
            // The service gets this playlist, player type 2 and cache use before any PLAY intent,
            // so the TRACK_INDEX extra refers into this playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) {
            return;
        }

        if (audioItem.isLocalFile() || audioItem.isAsset()) {
            // just play the file if it is a local file
            Intent startIntent = new Intent(
                    "pope.francis.news.dubapps.audio.action.PLAY",
                    null, this.getApplicationContext(),
                    AudioService.class);

            // play this track of the playlist
            startIntent.putExtra("pope.francis.news.dubapps.extra.TRACK_INDEX",
                    trackIndex);
            startIntent.putExtra("pope.francis.news.dubapps.extra.PLAYER_TYPE",
                    2);
            // The bar's progress in milliseconds becomes the start position and is also saved, so
            // a drag made while stopped is honored. For example, dragging to 60000 starts playback
            // at one minute.
            int seekToPosition = getSeekPosition();
            startIntent.putExtra("pope.francis.news.dubapps.extra.SEEK_TO", seekToPosition);
            // save the seek position
            if (cacheService != null) {
                cacheService.setProgress(audioItem.url,
                        seekToPosition);
            }
            // update the status to playing
            setStatusText(
                    Status.PLAYING);

            startAudio(startIntent);

        } else if (!audioItem.type.isLiveStream() && audioItem.isRemote()) {

            if (cacheService == null) {
                // A remote track needs the cache service, even for streaming, so without it the
                // user only gets a toast.
                Toast.makeText(this,
                        R.string.error_unable_to_access_cache,
                        Toast.LENGTH_LONG).show();
                return;
            }

            // check to see if track is in cache
            if (cacheService.isInCache(
                    audioItem.url)) {

                // just start playing the cached file
                Intent startIntent = new Intent(
                        "pope.francis.news.dubapps.audio.action.PLAY",
                        null, this.getApplicationContext(),
                        AudioService.class);

                // play this track of the playlist
                startIntent.putExtra("pope.francis.news.dubapps.extra.TRACK_INDEX",
                        trackIndex);
                startIntent.putExtra("pope.francis.news.dubapps.extra.PLAYER_TYPE",
                        2);

                int seekToPosition = getSeekPosition();
                startIntent.putExtra("pope.francis.news.dubapps.extra.SEEK_TO", seekToPosition);
                // save the seek position
                cacheService.setProgress(audioItem.url,
                        seekToPosition);
                // update the status to playing if needed
                setStatusText((audioService != null &&
                        isCurrentFile(audioService.getCurrentItem().url) &&
                        audioService.isStreaming()) ?
                        Status.STREAMING :
                        Status.PLAYING);

                startAudio(startIntent);

            } else if (playerType == PlayerType.STREAM) {

                // start streaming audio immediately
                Intent startIntent = new Intent(
                        "pope.francis.news.dubapps.audio.action.PLAY", null,
                        this.getApplicationContext(),
                        AudioService.class);
                // play this track of the playlist
                startIntent.putExtra("pope.francis.news.dubapps.extra.TRACK_INDEX",
                        trackIndex);
                startIntent.putExtra("pope.francis.news.dubapps.extra.PLAYER_TYPE",
                        2);
                int seekToPosition = getSeekPosition();
                startIntent.putExtra("pope.francis.news.dubapps.extra.SEEK_TO", seekToPosition);
                // save the seek position
                cacheService.setProgress(audioItem.url,
                        seekToPosition);

                // update the status to playing if needed
                setStatusText((audioService != null &&
                        isCurrentFile(audioService.getCurrentItem().url) &&
                        audioService.isPlayingLocal()) ?
                        Status.PLAYING :
                        Status.STREAMING);

                startAudio(startIntent);

            } else {
                // A track already queued, downloading, downloaded or playing is not downloaded
                // again.
                if (!canStartDownload(audioItem.url)) {
                    return;
                }

                String uri = audioItem.url;
                if (uri != null && uri.length() > 0) {
                    // check external storage
                    if (!ConnectionPolicy
                            .isAllowed()) {
                        Toast.makeText(this,
                                R.string.error_external_storage_not_available,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // save the seek position
                    cacheService.setProgress(audioItem.url,
                            getSeekPosition());

                    // start download, and mark the downloaded track to start
                    // playing as soon as it becomes available
                    boolean result = cacheService.download(uri,
                            true);
                    // A refused download is reported with a toast, and the status text is left
                    // unchanged.
                    if (!result) {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_download,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            }
        }
    }
    /**
     * Shows free text, such as buffering or byte progress, where setStatusText shows a Status
     * label. Both write to the same view.
     */
    private void setStatusMessage(String message) {
        if (statusView == null) {
            statusView = findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(message);
        }
    }
    /**
     * Applies the accent color to the playback controls and text, or the toolbar theme's color
     * when -1 is given.
     */
    private void applyAccentColor(int color) {
        if (color == -1) {
            int id = ThemeLookup.getResourceId(this, R.attr.toolbar_theme);
            // An id of 0 means the theme attribute did not resolve. The accent color then keeps
            // its previous value.
            if (id != 0) {
                accentColor = ThemeLookup.toColor(ThemeLookup.getPrimaryTextColor(this, id));
            }
        } else {
            accentColor = color;
        }
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            // SRC_IN keeps the icon's shape and replaces its color with the accent color.
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTimeTextView =
                findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(accentColor);
        }
        TextView text = findViewById(R.id.status_text);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        TextView trackTotalTime = findViewById(R.id.time_total);
        if (trackTotalTime != null) {
            trackTotalTime.setTextColor(accentColor);
        }
        TextView trackTextView = findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(accentColor);
        }
        TextView dateTextView = findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(accentColor);
        }
    }
    /**
     * Exactly one of play and pause is visible, and tapping anywhere on the buttons container does
     * what the visible button does.
     */
    private void updatePlayButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        // wire up buttons container to play or pause
        if (buttonsView != null) {
            buttonsView.setOnClickListener(
                    isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ?
                    View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ?
                    View.VISIBLE : View.GONE);
        }
    }

    /**
     * Handles broadcasts from the audio service. State changes are applied only when they concern
     * this playlist and the shown track. Position updates apply only to the current file URL. A
     * track change makes the screen follow the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("pope.francis.news.dubapps.broadcast.STATE_CHANGED".
                    equals(action)) {
                String state =
                        intent.getStringExtra("pope.francis.news.dubapps.extra.STATE");
                // A missing extra gives 0, which fails the player type check below, so the
                // broadcast is treated as belonging to another player.
                int playerType =
                        intent.getIntExtra("pope.francis.news.dubapps.extra.PLAYER_TYPE", 0);
                AudioItem currentItem =
                        intent.getParcelableExtra(
                                "pope.francis.news.dubapps.extra.CURRENT_ITEM");

                // update the current item and play buttons if our loaded track
                // is still playing. we check the current playlist track to
                // tell if we are the last started playlist
                if (playerType != 2 ||
                        playlist == null ||
                        currentItem == null ||
                        playlist.getCurrentIndex() != trackIndex ||
                        !currentItem.isSameAs(playlist.getCurrentItem())) {
                    // another track is playing: reset the seek bar and buttons
                    resetSeekBar();
                    // For example, if the playlist's current index is 3 while track 5 is shown,
                    // the buttons show play and the bar resets, even though playback continues.
                    updatePlayButtons(false);
                    stopBlink();
                    return;
                }

                // The STATE extra must hold the exact name of a PlaybackState constant. valueOf
                // throws for any other string, and for null.
                PlaybackState playbackState =
                        PlaybackState.valueOf(state);
                // update states for play/pause buttons
                updatePlayButtons(playbackState ==
                        PlaybackState.Playing);
                if (playbackState == PlaybackState.Playing) {
                    updateSeekBarState();
                    stopBlink();
                    setStatusText(
                            cacheStatusOrDefault(getCurrentFileUrl(),
                                    Status.PLAYING));
                    // Starting playback can change the playlist's current index, so the goto
                    // item's visibility is checked again.
                    updateGotoTrackItem();
                } else if (playbackState == PlaybackState.Paused) {
                    startBlink();
                    setStatusText(Status.PAUSED);
                } else if (playbackState == PlaybackState.Stopped) {
                    resetSeekBar();
                    stopBlink();
                    setStatusText(
                            cacheStatusOrDefault(getCurrentFileUrl(),
                                    Status.STOPPED));
                } else if (playbackState == PlaybackState.Preparing) {
                    stopBlink();
                    if (playlist == null) {
                        return;
                    }
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isRemote() &&
                                (cacheService == null ||
                                        !cacheService.isInCache(audioItem.url))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }

                return;
            } else if ("pope.francis.news.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
                String uri =
                        intent.getStringExtra("pope.francis.news.dubapps.extra.FILE");
                // isCurrentFile rejects null and empty URIs, so a broadcast without the FILE extra
                // is ignored.
                if (!isCurrentFile(uri)) {
                    return;
                }
                int position = intent.getIntExtra(
                        "pope.francis.news.dubapps.extra.SEEK_POSITION", 0);
                if (getSeekBar() != null) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                }

                if (cacheService != null) {
                    // Every position broadcast is saved, so the last position reported before
                    // leaving the screen is the one restored later.
                    cacheService.setProgress(uri, position);
                }
                return;
            } else if ("pope.francis.news.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals
                    (action)) {
                // now playing text is not used for podcast episodes
            } else if ("pope.francis.news.dubapps.broadcast.TRACK_CHANGED".equals(action)) {
                // The service announces a new track, and the screen follows it when the service
                // holds this playlist, unless that track is already shown.
                int newTrackIndex =
                        intent.getIntExtra("pope.francis.news.dubapps.extra.TRACK_INDEX", -1);
                // A missing extra gives -1, and loadTrack then leaves everything
                // unchanged if the playlist has no item at that index.
                if (newTrackIndex != trackIndex &&
                        isServicePlayingPlaylist()) {
                    loadTrack(newTrackIndex);
                }
                return;
            } else if ("pope.francis.news.dubapps.broadcast.ERROR".equals(action)) {
                // ERROR is shown only while the service is connected.
                if (audioService != null) {
                    setStatusText(
                            Status.ERROR);
                }
                return;
            }
        }
    }
    /**
     * A saved value of 0 or less leaves the seek bar and time text as they are.
     */
    private void restoreSeekProgress(String uri) {
        if (cacheService == null) {
            return;
        }

        // restore the seek bar displayed progress
        int seekProgress = cacheService.getProgress(uri);
        if (seekProgress > 0 &&
                getSeekBar() != null) {
            seekBar.setProgress(seekProgress);
            setCurrentTime(TimeFormatter.formatMillis(seekProgress));
        }
    }
    /**
     * Returns "" when nothing is loaded. isCurrentFile and the receivers reject empty URIs, so no
     * broadcast matches in that case.
     */
    private String getCurrentFileUrl() {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                return audioItem.url;
            }
        }
        return "";
    }
    private boolean isCurrentFile(String uri) {
        return (uri != null &&
                uri.length() > 0 &&
                uri.equals(getCurrentFileUrl()));
    }
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress =
                    findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }
    /**
     * 0 when the seek bar cannot be found, so playback then starts at the beginning.
     */
    private int getSeekPosition() {
        int seekToPosition = 0;
        if (getSeekBar() != null) {
            seekToPosition = seekBar.getProgress();
        }
        return seekToPosition;

    }
    private void stopBlink() {
        // The blinker only stops once currentTimeView has been looked up by setCurrentTime. Before
        // that the call does nothing. The time is left showing.
        if (currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the downloader's progress, cancellation and errors for the shown file only. Each
     * matching event also refreshes the download menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("pope.francis.news.dubapps.FileDownloader.broadcast.PROGRESS".
                    equals(action)) {
                String uri = intent
                        .getStringExtra("pope.francis.news.dubapps.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                        uri.equals(getCurrentFileUrl())) {
                    long progressBytes = intent
                            .getLongExtra("pope.francis.news.dubapps.extra.PROGRESS_BYTES",
                                    0);
                    long totalBytes = intent
                            .getLongExtra("pope.francis.news.dubapps.extra.TOTAL_BYTES",
                                    0);
                    // With a known total, the bar uses values from TimeFormatter.bytesToProgress
                    // for both counts and hides once progress reaches the maximum. With an unknown
                    // total of 0, only a byte count is shown as text.
                    if (totalBytes > 0) {
                        String str = TimeFormatter.formatProgress(
                                context,
                                progressBytes,
                                totalBytes,
                                context.getString(
                                        R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(str);
                        // update progress bar
                        int progress = TimeFormatter.bytesToProgress(
                                progressBytes);
                        int max =
                                TimeFormatter.bytesToProgress(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress =
                                    findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            // The bar stays visible while the download runs and disappears on the
                            // final update, where progress equals max.
                            downloadProgress.setVisibility((progress < max) ?
                                    View.VISIBLE : View.GONE);
                        }
                    } else {
                        String str = TimeFormatter.formatSize(
                                context,
                                progressBytes,
                                context.getString(
                                        R.string.downloading_x_bytesize));
                        setStatusMessage(str);
                    }
                    // Called on every progress update for this file. updateCacheMenuItems
                    // invalidates the menu only when an item's visibility really changes.
                    updateCacheMenuItems();
                }
                return;
            } else if ("pope.francis.news.dubapps.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent
                        .getStringExtra("pope.francis.news.dubapps.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                        uri.equals(getCurrentFileUrl())) {
                    setStatusText(Status.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
                return;
            } else if ("pope.francis.news.dubapps.FileDownloader.broadcast.ERROR".
                    equals(action)) {
                String uri = intent
                        .getStringExtra("pope.francis.news.dubapps.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                        uri.equals(getCurrentFileUrl())) {
                    String errorMessage = intent.
                            getStringExtra("pope.francis.news.dubapps.extra.ERROR_MESSAGE");
                    // The downloader's own error text is preferred. Without it, the generic ERROR
                    // status label is shown.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(Status.ERROR);
                    }
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
                return;
            }
        }
    }
    /**
     * Lazily looks up the view. Once it is found, stopBlink can also stop the blinker.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
    /**
     * Visible when the service holds this playlist, a track is shown, and the playlist's current
     * track differs from it. The menu is invalidated only when visibility changes.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean oldVisible = gotoTrackItem.isVisible();
            boolean visible = (audioService != null &&
                    trackIndex != -1 && isServicePlayingPlaylist() &&
                    !isCurrentTrack());
            if (oldVisible != visible) {
                gotoTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }
    /**
     * Shows download when the remote track is not cached and may start. Shows cancel only while it
     * is actively downloading. Shows delete when the file is cached. Without a cache service or
     * playlist, all three are hidden. For example, during a download, download is hidden and
     * cancel is shown.
     */
    private void updateCacheMenuItems() {
        boolean recreateMenu = false;
        if (cacheService != null && playlist != null) {
            // get download or streaming URL
            String uri = getCurrentFileUrl();

            // determine whether we should show download/delete items
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isDownloadableFile =
                    (audioItem != null &&
                            audioItem.isRemote() &&
                            !cacheService.isInCache(uri));

            if (downloadItem != null) {
                boolean oldVisible = downloadItem.isVisible();
                boolean visible = (isDownloadableFile && canStartDownload(uri));
                if (oldVisible != visible) {
                    downloadItem.setVisible(visible);
                    recreateMenu = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean oldVisible = cancelDownloadItem.isVisible();
                boolean visible =
                        (isDownloadableFile && isDownloading(uri));

                if (oldVisible != visible) {
                    cancelDownloadItem.setVisible(visible);
                    recreateMenu = true;
                }
            }

            if (deleteItem != null) {
                boolean oldVisible = deleteItem.isVisible();
                boolean visible =
                        cacheService.isInCache(getCurrentFileUrl());
                if (oldVisible != visible) {
                    deleteItem.setVisible(visible);
                    recreateMenu = true;
                }
            }
        } else {
            // no cache service or playlist

            if (downloadItem != null) {
                boolean oldVisible = downloadItem.isVisible();
                if (oldVisible) {
                    downloadItem.setVisible(false);
                    recreateMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean oldVisible = cancelDownloadItem.isVisible();
                if (oldVisible) {
                    cancelDownloadItem.setVisible(false);
                    recreateMenu = true;
                }
            }

            if (deleteItem != null) {
                boolean oldVisible = deleteItem.isVisible();
                if (oldVisible) {
                    deleteItem.setVisible(false);
                    recreateMenu = true;
                }
            }
        }

        // redraw the action menu if menu visibility changed
        if (recreateMenu) {
            supportInvalidateOptionsMenu();
        }
    }
    @Override
    public void onStop() {
        // The superclass runs first. The cache is saved next, while cacheService still refers to
        // the bound service, because unbinding below sets it to null.
        super.onStop();

        // save the cache
        AudioCacheService.saveCache(this, cacheService);
        // unbind the audio service
        if (audioConnected) {
            unbindService(audioConnection);
            audioService = null;
            audioConnected = false;
            // Both binding flags are reset here and only here, which lets the next onStart bind
            // again.
            audioBinding = false;
        }
        // unbind the cache service
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheService = null;
            cacheBound = false;
            cacheBinding = false;
        }
        // unregister receivers
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // clear references to dynamically inflated views
        statusView = null;
        seekBar = null;
    }
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // The time text is reset even when the seek bar cannot be found.
        setCurrentTime("0:00");
    }
    private void setStatusText(Status status) {
        if (statusView == null) {
            statusView = findViewById(R.id.status_text);
        }
        if (statusView != null) {
            // STOPPED and READY show a blank status. Every other status shows its own text from
            // getText.
            if (status == Status.STOPPED ||
                    status == Status.READY) {
                statusView.setText("");
            } else {
                statusView.setText(status.getText(this));
            }
        }
    }
    /**
     * NONE without a cache service. loadTrack uses it to decide whether to hide the download
     * progress bar.
     */
    private Status getCacheStatus(String uri) {
        Status status = Status.NONE;
        if (cacheService != null) {
            status = cacheService.getStatus(uri);
        }
        return status;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
    /**
     * Handle action bar button clicks.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Options menu actions for the shown file. Download and delete go through the bound cache
        // service when one is connected. Otherwise they send an intent that starts
        // AudioCacheService with the file's URL.
        int itemId = item.getItemId();
        if (itemId == R.id.download) {
            if (cacheService != null) {
                cacheService.download(
                        getCurrentFileUrl(),
                        false);
            } else {
                Intent intent = new Intent(
                        "pope.francis.news.dubapps.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(),
                        AudioCacheService.class);
                intent.putExtra("pope.francis.news.dubapps.extra.FROM_URI",
                        getCurrentFileUrl());
                // A download from the options menu never plays automatically.
                intent.putExtra("pope.francis.news.dubapps.extra.AUTOPLAY", false);
                startService(intent);
            }
            return true;
        } else if (itemId == R.id.cancel_download) {
            if (cacheService != null) {
                cacheService.cancelDownload(
                        getCurrentFileUrl());
            }
            return true;
        } else if (itemId == R.id.delete) {
            if (cacheService != null) {
                cacheService.deleteCached(getCurrentFileUrl());
            } else {
                Intent intent = new Intent(
                        "pope.francis.news.dubapps.AudioCache.action.DELETE",
                        null, getApplicationContext(),
                        AudioCacheService.class);
                intent.putExtra("pope.francis.news.dubapps.extra.FROM_URI",
                        getCurrentFileUrl());
                startService(intent);
            }
            return true;
        } else if (itemId == R.id.preferences) {
            Intent i = new Intent(this, PodcastPreferences.class);
            startActivity(i);
            return true;
        } else if (itemId == R.id.share) {
            // Builds "title (details) url". For example, artist "A", no album and a readable date
            // give "Ep (A, <short date>) <url>". An unreadable date is left out of the details.
            String shareText = "";
            // default selected text to the activity title
            String selectedText = getTitle().toString();
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    String title = audioItem.title;
                    String publishDate = audioItem.pubDate;
                    String artist = audioItem.artist;
                    String album = audioItem.album;
                    boolean hasArtist = (artist != null && artist.length() > 0);
                    boolean hasAlbum = (album != null && album.length() > 0);
                    boolean hasPubDate = (publishDate != null &&
                            publishDate.length() > 0);
                    if (hasArtist || hasAlbum || hasPubDate) {
                        String details = title + " (";
                        if (hasArtist) {
                            details += artist;
                            if (hasAlbum) {
                                details += ", " + album;
                            }
                            if (hasPubDate) {
                                Date date = DateParser.parse(publishDate);
                                if (date != null) {
                                    String formattedDate = DateUtils
                                            .formatDateTime(this,
                                                    date.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE |
                                                            DateUtils.FORMAT_ABBREV_ALL);
                                    details += ", " + formattedDate;
                                }
                            }
                        } else if (hasAlbum) {
                            details += album;
                            if (hasPubDate) {
                                Date date = DateParser.parse(publishDate);
                                if (date != null) {
                                    String formattedDate = DateUtils
                                            .formatDateTime(this,
                                                    date.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE |
                                                            DateUtils.FORMAT_ABBREV_ALL);
                                    details += ", " + formattedDate;
                                }
                            }
                        } else if (hasPubDate) {
                            Date date = DateParser.parse(publishDate);
                            if (date != null) {
                                String formattedDate = DateUtils.formatDateTime(this,
                                        date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE |
                                                DateUtils.FORMAT_ABBREV_ALL);
                                details += formattedDate;
                            }
                        }
                        title = details + ")";
                    }
                    shareText = title + " " + audioItem.url;
                }
                // Replaces the activity title whenever a playlist exists, so the title is used
                // only when there is no playlist.
                selectedText = shareText;
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT,
                    getString(R.string.listening_to,
                            selectedText));
            startActivity(shareIntent);
            return true;
        } else if (itemId == R.id.stop) {
            // Stops only when the service holds this playlist. Another podcast playing is left
            // alone.
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(
                        "pope.francis.news.dubapps.audio.action.STOP",
                        null, getApplicationContext(),
                        AudioService.class);
                startService(intent);
            }
            return true;
        } else if (itemId == R.id.rewind) {
            if (isServicePlayingPlaylist()) {
                // Rewinds the service's track, which may differ from the shown one. The cache
                // progress is cleared for the playlist's current item, and the seek bar only when
                // the shown track is the one playing.
                audioService.seekTo(0);

                // update seek progress in cache
                if (cacheService != null && playlist != null) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null) {
                        cacheService.setProgress(audioItem.url, 0);
                    }
                }

                // update the seek bar only if the current track is the loaded one
                if (getSeekBar() != null && isPlayingCurrentTrack()) {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            return true;
        } else if (itemId == R.id.goto_current_track) {
            if (playlist != null) {
                int currentTrackIndex = playlist.getCurrentIndex();
                // -1 means the playlist has no current track. A toast explains this, and the shown
                // track stays.
                if (currentTrackIndex != -1) {
                    loadTrack(currentTrackIndex);
                } else {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Initialize the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // save references to this activity's menu items
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem =
                menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // With sharing disabled, the share item is removed entirely instead of only hidden.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);

    }
    /**
     * Update the visibility of the menu items, using the service playlist
     * position.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Don't show 'goto current track' if current track is already loaded
        if (gotoTrackItem != null) {
            // The same rule as updateGotoTrackItem, but based on the playlist's current index:
            // hidden unless the service holds this playlist and its current track differs from the
            // shown one.
            if (playlist != null && audioService != null) {
                boolean serviceHasPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(serviceHasPlaylist && currentTrackIndex != -1 &&
                        currentTrackIndex != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // hide the download items when downloads are disabled or there is
        // no cache service or playlist
        if (!downloadsEnabled || cacheService == null || playlist == null) {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
            return super.onPrepareOptionsMenu(menu);
        }

        String uri = getCurrentFileUrl();
        AudioItem audioItem = playlist.getItem(trackIndex);

        // cache download controls are visible if the track is downloadable
        // and not in the cache
        boolean hasDownloadableTrack = (audioItem != null &&
                audioItem.isRemote() &&
                !cacheService.isInCache(uri));

        if (downloadItem != null) {
            downloadItem.setVisible(hasDownloadableTrack && canStartDownload(uri));
        }

        if (cancelDownloadItem != null) {
            // Cancel shows while the remote, uncached track is queued or downloading.
            cancelDownloadItem.setVisible(hasDownloadableTrack && isQueuedOrDownloading(uri));
        }

        if (deleteItem != null) {
            deleteItem.setVisible(cacheService.isInCache(getCurrentFileUrl()));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Uses the loaded playlist and loads the track given in the new intent.
     */
    @Override
    public void onNewIntent (Intent intent) {
        // Called when this instance receives a new intent instead of being created again.
        // setIntent makes later getIntent calls, including the one in onStart, see the new intent.
        if (intent != null) {
            setIntent(intent);
            Playlist loadedPlaylist =
                    Podcast_1586691395_68126a7be9_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
            }
            int selectedIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (selectedIndex != -1) {
                loadTrack(selectedIndex);
            }
        }
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The header is set before the checks below, so without a cache service or playlist the
        // menu shows only a header.
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService == null || playlist == null) {
            return;
        }

        AudioItem audioItem = playlist.getItem(trackIndex);

        // a remote track that is not cached gets the download and stream items
        if (audioItem != null && audioItem.isRemote() &&
                !cacheService.isInCache(getCurrentFileUrl())) {
            if (downloadsEnabled &&
                    canStartDownload(getCurrentFileUrl())) {
                addMenuItemIfAbsent(menu, CONTEXT_MENU_DOWNLOAD_PLAY,
                        R.string.audio_context_menu_download_and_play);
                addMenuItemIfAbsent(menu, CONTEXT_MENU_DOWNLOAD,
                        R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentFileUrl())) {
                addMenuItemIfAbsent(menu, CONTEXT_MENU_CANCEL_DOWNLOAD,
                        R.string.audio_context_menu_cancel_download);
            }
            // Stream is offered only when the track is not already streaming, downloading,
            // downloaded, playing or paused. For example, it appears after a cancelled download.
            Status status = cacheService.getStatus(getCurrentFileUrl());
            if (status != Status.STREAMING &&
                    status != Status.DOWNLOADING &&
                    status != Status.DOWNLOADED &&
                    status != Status.PLAYING &&
                    status != Status.PAUSED) {
                addMenuItemIfAbsent(menu, CONTEXT_MENU_STREAM,
                        R.string.audio_context_menu_stream);
            }
            // isPlayingCurrentTrack checks audioService for null first, so the calls after it
            // cannot see a null service.
            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                addMenuItemIfAbsent(menu, CONTEXT_MENU_PAUSE,
                        R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrentTrack() && (audioService.isPlaying() ||
                    audioService.isPaused())) {
                addMenuItemIfAbsent(menu, CONTEXT_MENU_STOP,
                        R.string.audio_context_menu_stop);
            }
        } else {
            // Without a service connection, play is the only playback entry. playWithType then
            // starts and binds the service itself.
            if (audioService == null) {
                addMenuItemIfAbsent(menu, CONTEXT_MENU_PLAY,
                        R.string.audio_context_menu_play);
            } else {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, CONTEXT_MENU_PLAY,
                            R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, CONTEXT_MENU_PAUSE,
                            R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() ||
                        audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, CONTEXT_MENU_STOP,
                            R.string.audio_context_menu_stop);
                }
            }
        }

        // Rewind is offered whenever the bar shows progress, even if the track is not playing.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItemIfAbsent(menu, CONTEXT_MENU_REWIND,
                    R.string.audio_context_menu_rewind);
        }

        if (cacheService.isInCache(getCurrentFileUrl())) {
            addMenuItemIfAbsent(menu, CONTEXT_MENU_DELETE,
                    R.string.audio_context_menu_delete);
        }
    }

    /**
     * Adds an item only if its id is not already in the menu, so each id appears once.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleRes) {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleRes);
        }
    }

    /**
     * Cases that end with break fall through to the play analytics event after the switch. Cases
     * that return skip it, so only download-and-play, stream and play count as plays.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case CONTEXT_MENU_DOWNLOAD_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code keeps this PendingIntent from matching an earlier
                        // one that differs only in extras, which would otherwise be reused.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplayIntent = Podcast_1586691395_68126a7be9.createPlayPendingIntent(this,
                                playlist, trackIndex, audioItem.title, requestCode);
                        if (cacheService != null) {
                            // The autoplay intent is handed to the cache service, which can fire
                            // it when the download completes and so start playback of this track.
                            cacheService.startDownload(getCurrentFileUrl(), false, true, autoplayIntent);
                            break;
                        }
                        intent = new Intent("pope.francis.news.dubapps.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("pope.francis.news.dubapps.extra.FROM_URI", getCurrentFileUrl());
                        intent.putExtra("pope.francis.news.dubapps.extra.AUTOPLAY", true);
                        intent.putExtra("pope.francis.news.dubapps.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(intent);
                        break;
                    }
                }
                return true;
            case CONTEXT_MENU_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.download(getCurrentFileUrl(), false);
                    return true;
                }
                intent = new Intent("pope.francis.news.dubapps.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("pope.francis.news.dubapps.extra.FROM_URI", getCurrentFileUrl());
                intent.putExtra("pope.francis.news.dubapps.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            case CONTEXT_MENU_STREAM:
                playWithType(PlayerType.STREAM);
                break;
            case CONTEXT_MENU_PLAY:
                playWithType(playbackType);
                break;
            case CONTEXT_MENU_PAUSE:
                if (isPlayingCurrentTrack()) {
                    // Checked again here because playback may have changed since the menu was
                    // built.
                    pausePlayback();
                }
                return true;
            case CONTEXT_MENU_STOP:
                if (isServicePlayingPlaylist()) {
                    intent = new Intent("pope.francis.news.dubapps.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case CONTEXT_MENU_REWIND:
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.url, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case CONTEXT_MENU_DELETE:
                if (cacheService != null) {
                    cacheService.deleteCached(getCurrentFileUrl());
                    return true;
                }
                intent = new Intent("pope.francis.news.dubapps.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("pope.francis.news.dubapps.extra.FROM_URI", getCurrentFileUrl());
                startService(intent);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // record the play interaction for analytics
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1586691395_68126a7be9");
        return true;
    }

    /**
     * Does nothing until the cache service is bound. The cache connection calls it again once it
     * is bound.
     */
    private void refreshStatus(String uri) {
        if (cacheService != null) {
            setStatusText(cacheService.getStatus(uri));
        }
    }

    /**
     * Lazily looks up the view. Both loadTrack and updateSeekBarState write the total time through
     * it.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /** Stores the status, and the current playback position if known, for the given file in the cache. */
    private void saveCacheStatus(String uri, Status status) {
        // Does nothing when the URI, the cache service or the playlist is missing.
        if (uri != null && cacheService != null && playlist != null) {
            // -1 stands for "the audio service is not on this track". In that case only the
            // status is stored and any saved seek position stays as it was.
            int position = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
            if (position != -1) {
                cacheService.updateItem(uri, position, status);
                return;
            }
            cacheService.setStatus(uri, status);
        }
    }

    /**
     * Handles cache service broadcasts. LOADED is filtered by cache file name. Every other action
     * is filtered by the URI of the shown file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("pope.francis.news.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("pope.francis.news.dubapps.extra.FILENAME");
                // Menus are refreshed after either the shared cache file or this podcast's cache
                // file finishes loading.
                if (fileName != null && (fileName.equals("audio_cache.dat")
                        || fileName.equals("Podcast_1586691395_68126a7be9_cache.dat"))) {
                    updateCacheMenuItems();
                }
                return;
            }
            if ("pope.francis.news.dubapps.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("pope.francis.news.dubapps.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUrl())) {
                    updateCacheMenuItems();
                }
                return;
            }
            if ("pope.francis.news.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "pope.francis.news.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("pope.francis.news.dubapps.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUrl())) {
                    hideDownloadProgress();
                    updateCacheMenuItems();
                    // The label is shown first, and the stored status and position follow through
                    // saveCacheStatus.
                    setStatusText(Status.DOWNLOADED);
                    // Stores DOWNLOADED, plus the current playback position when the audio service
                    // is on this track.
                    saveCacheStatus(uri, Status.DOWNLOADED);
                }
                return;
            }
            if ("pope.francis.news.dubapps.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("pope.francis.news.dubapps.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUrl())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // The "deleted" message stays for 4500 ms and is then replaced by the playback
                    // or cache status.
                    // show the playback or cache status again after a while
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // After the 4500 ms delay, live playback state takes precedence over
                            // the cache status. For example, if the deleted file is still playing,
                            // PLAYING is shown again.
                            if (audioService != null) {
                                if (audioService.isPlaying()) {
                                    setStatusText(Status.PLAYING);
                                } else if (audioService.isPaused()) {
                                    setStatusText(Status.PAUSED);
                                } else if (cacheService != null) {
                                    setStatusText(cacheService.getStatus(getCurrentFileUrl()));
                                }
                            } else if (cacheService != null) {
                                setStatusText(cacheService.getStatus(getCurrentFileUrl()));
                            }
                            updateCacheMenuItems();
                        }
                    }, 4500);
                    // The toast appears straight away, alongside the status message.
                    Toast.makeText(Podcast_1586691395_68126a7be9_Episode.this,
                            context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
                return;
            }
            if ("pope.francis.news.dubapps.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("pope.francis.news.dubapps.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUrl())) {
                    setStatusText(Status.CANCELLED);
                    updateCacheMenuItems();
                }
                return;
            }
            if ("pope.francis.news.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("pope.francis.news.dubapps.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUrl())) {
                    String errorMessage = intent.getStringExtra("pope.francis.news.dubapps.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(Status.ERROR);
                    }
                    updateCacheMenuItems();
                }
                return;
            }
            if ("pope.francis.news.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String uri = intent.getStringExtra("pope.francis.news.dubapps.extra.FILE");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUrl())) {
                    String statusName = intent.getStringExtra("pope.francis.news.dubapps.extra.STATUS");
                    if (statusName != null) {
                        // The STATUS extra must be the exact name of a Status constant. valueOf
                        // throws for any other string, while a null extra is skipped by the check
                        // above.
                        setStatusText(Status.valueOf(statusName));
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1586691395_68126a7be9_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the same container that onCreate used.
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
}
