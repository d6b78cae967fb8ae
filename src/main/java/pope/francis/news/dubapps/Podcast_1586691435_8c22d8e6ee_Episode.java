/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, rewind,
 * download, cancel or delete it. In onStart the activity binds to AudioService for playback and to
 * AudioCacheService for the download cache, and registers three local broadcast receivers. onStop
 * releases whatever bindings and receivers it holds, so the UI code checks each service for null
 * before using it. The shown episode is trackIndex into playlist; showTrack fills the views, then
 * refreshes menus and resyncs with the service. Broadcasts from playback, file download and cache
 * drive the status text, seek bar, download progress and menu visibility, each filtered to the URL
 * of the shown track.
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

public class Podcast_1586691435_8c22d8e6ee_Episode extends AndromoActivity {
    // Context menu items
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Ids for the download-related context-menu items. Together with the ids above they are the
     * item ids that onCreateContextMenu adds and onContextItemSelected switches on, so all nine
     * must stay distinct.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_CTX_DOWNLOAD = 12;
    private static final int MENU_CTX_CANCEL_DOWNLOAD = 13;

    /**
     * Obtained in onCreate. All three receivers are registered on it in onStart and unregistered
     * in onStop, so broadcasts reach this activity only while it is started.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cached view lookups. seekBar and statusText are cleared in onStop and looked up again lazily
     * by getSeekBar, setupSeekBar and the status setters.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Position of this podcast in the app's activity list, used only to build the category of the
     * "Show Track" analytics event; -1 means not yet looked up.
     */
    int activityIndex = -1;
    /**
     * Set when a bind to AudioService has been requested. Together with audioServiceBound it keeps
     * onStart from issuing a second bind before the first connects, and onStop clears it.
     */
    private boolean audioBindPending;
    private TextView statusText;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private Playlist playlist;
    /**
     * Index into playlist of the episode on screen; -1 means none. It is saved under "Track"
     * across recreation, and the URL, status and menu checks all refer to it.
     */
    private int trackIndex = -1;
    private MenuItem gotoCurrentTrackItem;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the action bar or removed
     * from the menu.
     */
    private boolean shareEnabled = false;
    /**
     * Last toolbar swatch colour; it is only assigned when the swatch passed in is not -1.
     */
    private int toolbarColor;
    /**
     * Options-menu items captured in onCreateOptionsMenu. They stay null until the menu is first
     * created, so every updater checks them before use.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    /**
     * Shared by all instances; isParentReachable asks it, with the key "material", whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker =
            new AndromoActivity.ActivityHelper();
    @Override
    protected boolean isDetailActivity() {
        return true;
    }
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Default until onStart replaces it with the player type from PodcastPreferences. The play
     * button and MENU_PLAY pass it to play(), while MENU_STREAM always passes STREAM.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * Non-null only from onServiceConnected until onStop or a disconnect, so nearly every UI
     * method checks it first.
     */
    private AudioService audioService;
    private boolean audioServiceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Same lifetime rule as audioService; cacheServiceBindPending does for the cache binding what
     * audioBindPending does for playback.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private boolean cacheServiceBindPending;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * Created while the activity is being constructed on the main thread, so the delayed status
     * restore after a delete runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Phase of the blink. Each Blinker tick shows the time text when this is true and hides it
     * when false, then flips it.
     */
    private boolean blinkVisible;
    /**
     * Blinks the elapsed-time text while playback is paused. startBlink and stopBlink drive it,
     * and stopBlink forces the text back to visible so a stop on the hidden phase does not leave
     * it hidden.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Toggle the current time text on and off.
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Tint for the play and pause icons and for the time, status, track and date texts.
     * applyColors replaces it with either the swatch text colour or the toolbar theme's primary
     * text colour.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Static, so one value is shared by all instances. When false, the options menu hides
     * download, cancel and delete, and the context menu omits download and download-and-play.
     */
    private static boolean downloadAndPlayEnabled;

    /**
     * One instance of each listener, reused by the buttons. updatePlayPauseButtons also swaps them
     * onto buttonsView, so a tap on the control area plays or pauses.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Starts playback in the preferred mode and logs a Play analytics event on each tap, whether
     * or not play() actually starts anything.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            play(playMode);
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1586691435_8c22d8e6ee");
        }
    }

    /**
     * Pauses only when the service is on this playlist and track; see pausePlayback.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1586691435_8c22d8e6ee_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Captures the go-to-current, download, cancel and delete items so later updates can toggle
     * them without rebuilding the menu. The share item is either pinned with an icon or removed
     * entirely.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            // Show the Share button in the action bar.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // Hide the Share button
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(mi, menu, true);
    }

    /**
     * Recomputes visibility each time the menu is prepared. Go-to-current shows only when the
     * service holds an equal playlist whose current index is set and differs from the one shown,
     * e.g. the service on track 3 while track 1 is displayed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible((isSamePlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex));
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Download is offered for a remote, uncached item whose status allows a new download;
        // cancel for one that is queued or downloading; delete for anything already cached.
        // Without the static flag, a bound cache service or a playlist, all three are hidden.
        if (Podcast_1586691435_8c22d8e6ee_Episode.downloadAndPlayEnabled &&
                cacheService != null && playlist != null) {
            String from = getCurrentFileUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean canDownload = item != null && item.isRemote() && !cacheService.isInCache(from);
            if (downloadItem != null) {
                downloadItem.setVisible(canDownload && isDownloadable(from));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(from));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(cacheService.isInCache(getCurrentFileUrl()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share and preferences build an intent and fall through to startActivity below. Every other
     * handled item consumes the click and returns early.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;

        switch (item.getItemId()) {
            case R.id.share: {
                // The caption stays the screen title when there is no playlist and becomes empty
                // when the track index has no item. Otherwise it is the episode title with
                // optional artist, album and date details, followed by the URL.
                String caption = getTitle().toString();
                // Format the caption to include information about the song.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        caption = audioItem.title;

                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String pubDate = audioItem.pubDate;

                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasDate = (pubDate != null && pubDate.length() > 0);

                        // The details go into one parenthesised group. With artist "A", album "B"
                        // and a parsable date the result reads "Title (A, B, <date>) url"; with
                        // only an album it reads "Title (B) url". A date that does not parse is
                        // skipped.
                        if (hasArtist || hasAlbum || hasDate) {
                            caption += " (";

                            if (hasArtist) {
                                caption += artist;
                                if (hasAlbum) {
                                    caption += ", " + album;
                                }
                                if (hasDate) {
                                    Date d = DateParser.parse(pubDate);
                                    if (d != null) {
                                        caption += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else {
                                if (hasAlbum) {
                                    caption += album;
                                    if (hasDate) {
                                        Date d = DateParser.parse(pubDate);
                                        if (d != null) {
                                            caption += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                }
                            }

                            // When the date is the only detail it needs no leading separator,
                            // because nothing precedes it inside the parentheses.
                            if (hasDate && !hasArtist && !hasAlbum) {
                                Date d = DateParser.parse(pubDate);
                                if (d != null) {
                                    caption += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            caption += ")";
                        }
                        // Add the URL
                        caption += " " + audioItem.url;
                    } else {
                        caption = "";
                    }
                }
                i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                // The caption is formatted into the localized listening_to string and then shared
                // as plain text.
                i.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, caption));
                break;
            }
            case R.id.preferences: {
                i = new Intent(this, PodcastPreferences.class);
                break;
            }
            case R.id.rewind: {
                // Seeks only when the service holds this playlist. The cached progress is reset
                // for the playlist's current item, and the seek bar is reset only when the shown
                // track is the one the service is on.
                if (isPlaylistPlaying()) {
                    // Set the position of the audio service to 0.
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.url, 0);
                        }
                    }

                    // Set the position of the seek bar to 0.
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // Consume the menu item.
                return true;
            }
            case R.id.stop: {
                // Stopping goes through a STOP intent to AudioService. The controls are updated
                // later, by the receiver's STATE_CHANGED handling, not here.
                if (isPlaylistPlaying()) {
                    // Stop the song
                    i = new Intent("pope.francis.news.dubapps.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(i);
                }

                // Consume the menu item.
                return true;
            }
            case R.id.goto_current_track: {
                // Starts as the no-playlist error. It is narrowed to no-current-track when a
                // playlist exists but nothing is current, so the toast names the more specific
                // cause.
                int errorId = R.string.error_no_playlist;
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        // Show the current track.
                        showTrack(currentTrackIndex);
                        return true;
                    } else {
                        errorId = R.string.no_current_track;
                    }
                }
                Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.download: {
                // With the cache service bound, the download is requested directly. Otherwise the
                // same request goes out as a DOWNLOAD intent with autoplay off, and startService
                // also starts the service.
                if (cacheService != null) {
                    cacheService.download(getCurrentFileUrl(), false);
                } else {
                    i = new Intent("pope.francis.news.dubapps.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    i.putExtra("pope.francis.news.dubapps.extra.FROM_URI", getCurrentFileUrl());
                    i.putExtra("pope.francis.news.dubapps.extra.AUTOPLAY", false);
                    startService(i);
                }
                return true;
            }
            case R.id.cancel_download: {
                if (cacheService != null) {
                    // Cancel has no intent fallback: with the cache service unbound, the click is
                    // consumed and nothing happens.
                    cacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            }
            case R.id.delete: {
                // Deletion follows the same bound-or-intent pattern as download. The DELETED
                // broadcast later updates the status and menus.
                if (cacheService != null) {
                    cacheService.deleteCached(getCurrentFileUrl());
                } else {
                    i = new Intent("pope.francis.news.dubapps.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    i.putExtra("pope.francis.news.dubapps.extra.FROM_URI", getCurrentFileUrl());
                    startService(i);
                }
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(i);
        return true;
    }

    /**
     * A colour of -1 means there is no swatch, so the backgrounds stay as they are. The text
     * colour is still applied, and a text colour of -1 makes applyColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeader = findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Once a delayed ad load is signalled, loads the content ad into the same container that
     * onCreate uses.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    // Called when the Activity object is first created.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1586691435_8c22d8e6ee_activity_title);

        ViewStub stubView = findViewById(R.id.music_controls);
        if (stubView != null) {
            stubView.setLayoutResource(R.layout.episode_controls);
            // The inflated controls keep the id set in their own layout.
            stubView.setInflatedId(View.NO_ID);
            View inflated = stubView.inflate();
            if (inflated == null) {
                // Hide the stub if inflate failed.
                stubView.setVisibility(View.GONE);
            }
        }

        // Each control is registered for the context menu, so a long press on play, pause or the
        // button area opens the episode actions built in onCreateContextMenu.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Looked up once. The index names the podcast in the "Show Track" analytics event.
        if (activityIndex == -1) {
            activityIndex = ActivityUtils.findIndex(this, "pope.francis.news.dubapps.Podcast_1586691435_8c22d8e6ee");
        }

        // Restores the index of the shown episode. onStart then displays it, preferring a saved
        // index over the intent's TRACK_INDEX extra.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int selectedIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1586691435_8c22d8e6ee_PlaylistManager.getCurrentPlaylist();
                showTrack(selectedIndex);
            }
        }

        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

        // Set the device volume control to control the main stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyColors take the accent from the toolbar theme until a swatch arrives.
        applyColors(-1);
    }

    /**
     * Chooses the accent first. A colour of -1 looks up the toolbar theme's primary text colour
     * and keeps the previous accent if the theme attribute resolves to 0; any other value is used
     * as is. The accent is then applied to each themed control that exists, each one looked up
     * fresh.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeLookup.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                accentColor = ThemeLookup.toColor(ThemeLookup.getPrimaryTextColor(this, toolbarThemeId));
            }
        } else {
            accentColor = color;
        }

        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN paints the accent over the icon's opaque pixels, keeping the icon's shape.
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        TextView statusText = findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(accentColor);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
        TextView trackText = findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(accentColor);
        }
        TextView dateText = findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(accentColor);
        }
    }

    /**
     * Only the track index is saved. The playlist is fetched again from the playlist manager in
     * onStart.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Runs when the activity is brought forward with a new intent. The playlist is replaced only
     * if the manager returns one, and an index of -1 leaves the current episode on screen.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast_1586691435_8c22d8e6ee_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int selectedIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (selectedIndex != -1) {
                showTrack(selectedIndex);
            }
        }
    }

    /**
     * Fetches the playlist if needed, shows the saved or requested track, and reads the player
     * preference. It then binds both services and registers the receivers; onStop undoes the
     * bindings and receivers, so each start gets fresh ones.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast_1586691435_8c22d8e6ee_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int selectedIndex = -1;
            if (trackIndex != -1) {
                selectedIndex = trackIndex;
                showTrack(selectedIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    selectedIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (selectedIndex != -1) {
                        showTrack(selectedIndex);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getPlayerType(this);

        // The pending flag blocks a second bind while the first is in flight. The bind intent
        // carries the START action and player type 2.
        if (!audioServiceBound && !audioBindPending) {
            audioBindPending = true;
            Intent intent = new Intent("pope.francis.news.dubapps.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("pope.francis.news.dubapps.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, so it keeps running after onStop unbinds
        // it. If it is still bound, the shared cache file and this podcast's file are selected
        // directly, as onServiceConnected does.
        if (!cacheServiceBound && !cacheServiceBindPending) {
            cacheServiceBindPending = true;
            Intent intent = new Intent("pope.francis.news.dubapps.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if (cacheServiceBound && cacheService != null) {
                cacheService.switchTo("audio_cache.dat");
                cacheService.preloadFile("Podcast_1586691435_8c22d8e6ee_cache.dat");
            }
        }
        // Each receiver is created and registered only when null, and onStop nulls it after
        // unregistering, so a receiver is never registered twice.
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
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("pope.francis.news.dubapps.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("pope.francis.news.dubapps.FileDownloader.broadcast.PROGRESS");
            filter.addAction("pope.francis.news.dubapps.FileDownloader.broadcast.CANCELLED");
            filter.addAction("pope.francis.news.dubapps.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("pope.francis.news.dubapps.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.DELETED");
            filter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.LOADED");
            filter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.CANCELLED");
            filter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }
        // Also called on connect. While the audio service is unbound it only caches the seek bar
        // view.
        setupSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // saveCache gets cacheService before the unbind below clears it, so it receives the bound
        // instance when there is one, and null otherwise.
        AudioCacheService.saveCache(this, cacheService);

        // The bound, pending and reference fields are cleared together, so the next onStart binds
        // again.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioBindPending = false;
            audioService = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindPending = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // The progress updater checks seekBar, so clearing it stops the updater from rescheduling
        // itself while the activity is stopped; the views are looked up again on return.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Lazy lookup used by most callers; setupSeekBar and resetProgress look the view up
     * themselves.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * True when the service holds an equal playlist and is positioned on the track shown here.
     * isCurrentTrack asks the playlist instead, and isPlaylistPlaying drops the track check.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex;
    }

    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Skips ids already present, so adding the same action twice does not create duplicate
     * entries.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleId);
        }
    }

    /**
     * Any status other than queued, downloading, downloaded or playing allows a new download. With
     * no cache service, nothing is downloadable.
     */
    private boolean isDownloadable(String fromUri) {
        if (cacheService == null)
            return false;
        CacheItem.Status s = cacheService.getStatus(fromUri);
        return s != CacheItem.Status.QUEUED &&
                s != CacheItem.Status.DOWNLOADING &&
                s != CacheItem.Status.DOWNLOADED &&
                s != CacheItem.Status.PLAYING;
    }

    private boolean isDownloading(String fromUri) {
        if (cacheService == null)
            return false;
        return cacheService.getStatus(fromUri) == CacheItem.Status.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String fromUri) {
        if (cacheService == null)
            return false;
        CacheItem.Status s = cacheService.getStatus(fromUri);
        return s == CacheItem.Status.QUEUED || s == CacheItem.Status.DOWNLOADING;
    }

    /**
     * Built from the cache and playback state at the moment of the long press, and only when both
     * the cache service and the playlist are available; otherwise the menu holds just its header.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // For a remote item that is not yet cached, the menu offers download, cancel and
            // stream according to the cache status. For other items it offers play, pause and stop
            // according to playback. Rewind and delete can be added in either case.
            boolean canDownload = item != null && item.isRemote() && !cacheService.isInCache(getCurrentFileUrl());
            if (canDownload) {
                if (Podcast_1586691435_8c22d8e6ee_Episode.downloadAndPlayEnabled && isDownloadable(getCurrentFileUrl())) {
                    addMenuItem(menu,
                            MENU_DOWNLOAD_AND_PLAY,
                            R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu,
                            MENU_CTX_DOWNLOAD,
                            R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUrl())) {
                    addMenuItem(menu,
                            MENU_CTX_CANCEL_DOWNLOAD,
                            R.string.audio_context_menu_cancel_download);
                }
                // Streaming is offered unless the cache already reports the item as streaming,
                // downloading, downloaded, playing or paused.
                boolean isPlayable = true;
                CacheItem.Status status = cacheService.getStatus(getCurrentFileUrl());
                if (status == CacheItem.Status.STREAMING ||
                        status == CacheItem.Status.DOWNLOADING ||
                        status == CacheItem.Status.DOWNLOADED ||
                        status == CacheItem.Status.PLAYING ||
                        status == CacheItem.Status.PAUSED)
                    isPlayable = false;
                if (isPlayable) {
                    addMenuItem(menu,
                            MENU_STREAM,
                            R.string.audio_context_menu_stream);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu,
                            MENU_PAUSE,
                            R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu,
                            MENU_STOP,
                            R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                // Audio service is not ready yet, can't confirm current play/pause state
                addMenuItem(menu,
                        MENU_PLAY,
                        R.string.audio_context_menu_play);
            } else {
                // Play appears whenever the service is not playing this track, pause only while it
                // is, and stop while it is playing or paused.
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu,
                            MENU_PLAY,
                            R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu,
                            MENU_PAUSE,
                            R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu,
                            MENU_STOP,
                            R.string.audio_context_menu_stop);
                }
            }
            // Reads the seekBar field directly. After onStop has cleared it, rewind stays hidden
            // until something looks the bar up again.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu,
                        MENU_REWIND,
                        R.string.audio_context_menu_rewind);
            }
            if (cacheService.isInCache(getCurrentFileUrl())) {
                addMenuItem(menu,
                        MENU_DELETE,
                        R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Download-and-play, stream and play break out of the switch to log a Play analytics event.
     * The other handled items return early without logging.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent i;

        switch (item.getItemId()) {
            case MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code from RequestCodes keeps this PendingIntent from
                        // being matched to one created earlier. It travels with the download
                        // request, either directly or as the AUTOPLAY_INTENT extra.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoPlayIntent = Podcast_1586691435_8c22d8e6ee.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentFileUrl(), false, true, autoPlayIntent);
                        } else {
                            i = new Intent("pope.francis.news.dubapps.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("pope.francis.news.dubapps.extra.FROM_URI", getCurrentFileUrl());
                            i.putExtra("pope.francis.news.dubapps.extra.AUTOPLAY", true);
                            i.putExtra("pope.francis.news.dubapps.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(i);
                        }
                        // Only this path reaches the analytics event; with no playlist or no item,
                        // the case falls through to the return below.
                        break;
                    }
                }
                // Consume
                return true;
            }
            case MENU_CTX_DOWNLOAD: {
                if (cacheService != null) {
                    cacheService.download(getCurrentFileUrl(), false);
                } else {
                    i = new Intent("pope.francis.news.dubapps.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    i.putExtra("pope.francis.news.dubapps.extra.FROM_URI", getCurrentFileUrl());
                    i.putExtra("pope.francis.news.dubapps.extra.AUTOPLAY", false);
                    startService(i);
                }
                // Consume
                return true;
            }
            case MENU_CTX_CANCEL_DOWNLOAD: {
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUrl());
                }
                // Consume
                return true;
            }
            case MENU_STREAM: {
                play(PlayerType.STREAM);
                break;
            }
            case MENU_PLAY: {
                play(playMode);
                break;
            }
            case MENU_PAUSE: {
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                // Consume
                return true;
            }
            case MENU_STOP: {
                if (isPlaylistPlaying()) {
                    // Stop the song
                    i = new Intent("pope.francis.news.dubapps.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(i);
                }
                // Consume
                return true;
            }
            case MENU_REWIND: {
                if (isPlaylistPlaying()) {
                    // Set the position of the audio service to 0.
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.url, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        // Set the position of the seek bar to 0.
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                // Consume
                return true;
            }
            case MENU_DELETE: {
                if (cacheService != null) {
                    cacheService.deleteCached(getCurrentFileUrl());
                } else {
                    i = new Intent("pope.francis.news.dubapps.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    i.putExtra("pope.francis.news.dubapps.extra.FROM_URI", getCurrentFileUrl());
                    startService(i);
                }
                // Consume
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }

        Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1586691435_8c22d8e6ee");
        return true;
    }

    /**
     * Always sends the intent through startService. It then binds if no binding exists yet;
     * otherwise it refreshes the seek bar from the service that is already bound.
     */
    private void startAudioService(Intent intent) {
        // Start the audio service, which will get the songs playing.
        startService(intent);

        if (!audioServiceBound) {
            // Bind to the pre-existing audio service.
            audioBindPending = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Returns an empty string when there is no playlist or the index has no item. isCurrentFile
     * rejects empty paths, so no broadcast matches in that state.
     */
    private String getCurrentFileUrl() {
        if (playlist != null) {
            AudioItem playlistItem = playlist.getItem(trackIndex);
            if (playlistItem != null) {
                return playlistItem.url;
            }
        }
        return "";
    }

    private boolean isCurrentFile(String filepath) {
        return filepath != null && filepath.length() > 0 &&
                filepath.equals(getCurrentFileUrl());
    }

    /**
     * With the cache reporting NONE for the URL, or with no cache service at all,
     * getStatusOrDefault(url, PLAYING) returns PLAYING. With the cache reporting DOWNLOADED it
     * returns DOWNLOADED, so a known cache status wins over the playback state.
     */
    private CacheItem.Status getStatusOrDefault(String fromUri, CacheItem.Status defaultStatus) {
        CacheItem.Status status = cacheService != null ?
                cacheService.getStatus(fromUri) :
                CacheItem.Status.NONE;
        if (status == CacheItem.Status.NONE) {
            return defaultStatus;
        }
        return status;
    }

    /**
     * Same lookup without the fallback; a missing cache service maps to NONE.
     */
    private CacheItem.Status getCacheStatus(String fromUri) {
        return cacheService != null ?
                cacheService.getStatus(fromUri) :
                CacheItem.Status.NONE;
    }

    /**
     * Shows free text such as buffering, an error or download progress, whereas setStatusText
     * shows the text of a status.
     */
    private void setStatusMessage(String text) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * STOPPED and READY clear the line, so an idle episode shows no status. Every other status
     * shows its own localized text.
     */
    private void setStatusText(CacheItem.Status status) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.Status.STOPPED || status == CacheItem.Status.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getText(this));
            }
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void updateCacheStatus(String fromUri) {
        if (cacheService != null) {
            setStatusText(cacheService.getStatus(fromUri));
        }
    }

    /**
     * A positive saved progress moves the bar and the elapsed time there. Zero leaves both
     * untouched, so the bar keeps whatever it already showed.
     */
    private void restoreCachedProgress(String fromUri) {
        if (cacheService != null) {
            int prevProgress = cacheService.getProgress(fromUri);
            if (prevProgress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(prevProgress);
                    setCurrentTime(TimeFormatter.formatMillis(prevProgress));
                }
            }
        }
    }

    /**
     * Marks the cache entry PAUSED before sending PAUSE, so later cache-status checks, such as the
     * context menu's, see the item as paused.
     */
    private void pausePlayback() {
        if (audioService != null) {
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                if (audioService.trackIndex == trackIndex) {
                    if (cacheService != null) {
                        cacheService.setStatus(getCurrentFileUrl(), CacheItem.Status.PAUSED);
                    }
                    // Pause the song
                    Intent i = new Intent("pope.francis.news.dubapps.audio.action.PAUSE", null,
                            getApplicationContext(), AudioService.class);
                    startService(i);
                }
            }
        }
    }

    /**
     * Reads the bar as the resume point, in the same units as the service position. Returns 0 when
     * the bar is not available.
     */
    private int getSeekProgress() {
        int seekProgress = 0;
        if (getSeekBar() != null) {
            seekProgress = seekBar.getProgress();
        }
        return seekProgress;
    }

    /**
     * Requires a valid index. When bound, the service is first given this playlist, player type 2
     * and cache use. Local files and assets then play directly, and live streams and other
     * non-remote items do nothing. Remote items play from the cache if cached, stream when
     * playerType is STREAM, and otherwise start a download.
     */
    private void play(PlayerType playerType) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);
            }
            Intent i;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isLocalFile() || item.isAsset()) {
                    // Start the audio service.
                    i = new Intent("pope.francis.news.dubapps.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);

                    // Specify which playlist index to play and the player type to use
                    i.putExtra("pope.francis.news.dubapps.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("pope.francis.news.dubapps.extra.PLAYER_TYPE", 2);

                    // The bar position becomes the SEEK_TO start point and is stored as the cached
                    // progress, so playback resumes where the bar stands.
                    int seekProgress = getSeekProgress();
                    i.putExtra("pope.francis.news.dubapps.extra.SEEK_TO", seekProgress);
                    if (cacheService != null) {
                        cacheService.setProgress(item.url, seekProgress);
                    }

                    // The status is shown before the service starts; the receiver replaces it once
                    // the STATE_CHANGED broadcast arrives.
                    setStatusText(CacheItem.Status.PLAYING);
                    startAudioService(i);
                } else if (item.type.isLiveStream() || !item.isRemote()) {
                    // Nothing to play from the cache.
                } else {
                    if (cacheService != null) {
                        if (cacheService.isInCache(item.url)) {
                            // Start the audio service.
                            i = new Intent("pope.francis.news.dubapps.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);

                            // Specify which playlist index to play and the player type to use
                            i.putExtra("pope.francis.news.dubapps.extra.TRACK_INDEX", trackIndex);
                            i.putExtra("pope.francis.news.dubapps.extra.PLAYER_TYPE", 2);

                            int seekProgress = getSeekProgress();
                            i.putExtra("pope.francis.news.dubapps.extra.SEEK_TO", seekProgress);
                            cacheService.setProgress(item.url, seekProgress);

                            CacheItem.Status status = CacheItem.Status.PLAYING;
                            // When the service is already on this URL, its own streaming flag
                            // decides between STREAMING and PLAYING.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().url)) {
                                status = audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
                            }
                            setStatusText(status);
                            startAudioService(i);
                        } else if (playerType == PlayerType.STREAM) {
                            // Start the audio service.
                            i = new Intent("pope.francis.news.dubapps.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);

                            // Specify which playlist index to play and the player type to use
                            i.putExtra("pope.francis.news.dubapps.extra.TRACK_INDEX", trackIndex);
                            i.putExtra("pope.francis.news.dubapps.extra.PLAYER_TYPE", 2);
                            int seekProgress = getSeekProgress();
                            i.putExtra("pope.francis.news.dubapps.extra.SEEK_TO", seekProgress);
                            cacheService.setProgress(item.url, seekProgress);

                            // Defaults to STREAMING. If the service is already on this URL and
                            // playing a local copy, PLAYING is shown instead.
                            CacheItem.Status status = CacheItem.Status.STREAMING;
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().url)) {
                                status = audioService.isPlayingLocal() ? CacheItem.Status.PLAYING : CacheItem.Status.STREAMING;
                            }
                            setStatusText(status);
                            startAudioService(i);
                        } else if (isDownloadable(item.url)) {
                            String from = item.url;
                            if (from != null && from.length() > 0) {
                                if (ConnectionPolicy.isAllowed()) {
                                    int seekProgress = getSeekProgress();
                                    cacheService.setProgress(item.url, seekProgress);
                                    boolean result = cacheService.download(from, true);
                                    if (!result) {
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_download,
                                                Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        // Remote items need the cache service to choose between cache, stream and
                        // download, so without it only an error toast appears.
                        Toast.makeText(this,
                                R.string.error_unable_to_access_cache,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Runs while the service is playing or paused. It copies the service position onto the bar
     * only when the service is on the shown track. It reschedules itself every 1000 ms only while
     * playing, so after a pause the loop ends after one more update.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                boolean currentFile = isPlaylistPlaying() &&
                        audioService.trackIndex == trackIndex;
                if (currentFile) {
                    int position = audioService.getPosition();
                    // A zero or negative position shows as 0:00 instead of being formatted.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void setCurrentTime(String timeString) {
        if (timeCurrentText == null) {
            timeCurrentText = findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (timeTotalText == null) {
            timeTotalText = findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(timeString);
        }
    }

    private void stopBlink() {
        if (timeCurrentText != null) {
            blinker.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        blinker.start();
    }

    /**
     * Resets the bar and the elapsed time to zero. Used when the service stops or reports a state
     * for another item.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Computes the wanted visibility of download, cancel and delete, and invalidates the menu only
     * if one of them actually changed, e.g. delete turning visible after a DOWNLOADED broadcast.
     * Cancel here follows only the downloading status.
     */
    private void updateMenuItems() {
        boolean invalidate = false;
        String filepath = "";
        if (cacheService != null && playlist != null) {
            filepath = getCurrentFileUrl();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean allowDownload =
                    audioItem != null && audioItem.isRemote() &&
                            !cacheService.isInCache(filepath);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = allowDownload && isDownloadable(filepath);
                if (visible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean newVisible = allowDownload && isDownloading(filepath);
                if (visible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean newVisible = cacheService.isInCache(getCurrentFileUrl());
                if (visible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    invalidate = true;
                }
            }
        } else {
            if (downloadItem != null &&
                    downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }

            if (cancelDownloadItem != null &&
                    cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }

            if (deleteItem != null &&
                    deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }
        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Reads the current service state and applies it the same way the STATE_CHANGED receiver does,
     * so a freshly shown track reflects the service without waiting for a broadcast.
     */
    private void syncWithService() {
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlaybackState serviceState = audioService.getState();
            if (serviceState == AudioService.PlaybackState.Playing) {
                // Playing rebuilds the seek bar, which restarts the 1000 ms updater. The status
                // prefers any known cache status over PLAYING.
                setupSeekBar();
                stopBlink();

                CacheItem.Status status =
                        getStatusOrDefault(getCurrentFileUrl(),
                                CacheItem.Status.PLAYING);
                setStatusText(status);
            } else if (serviceState == AudioService.PlaybackState.Paused) {
                startBlink();

                setStatusText(CacheItem.Status.PAUSED);
            } else if (serviceState == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlink();

                CacheItem.Status status =
                        getStatusOrDefault(getCurrentFileUrl(),
                                CacheItem.Status.STOPPED);
                setStatusText(status);
            } else if (serviceState == AudioService.PlaybackState.Preparing) {
                // When a remote item that is not cached is preparing, the buffering message is
                // shown; a cached item keeps its current status text.
                stopBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote()) {
                        boolean fileInCache = cacheService != null && cacheService.isInCache(item.url);
                        if (!fileInCache) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Visible when the service plays this playlist but the playlist's current index is not the
     * shown track. The menu is invalidated only on a change.
     */
    private void updateGotoCurrentItem() {
        if (gotoCurrentTrackItem != null) {
            boolean visible = gotoCurrentTrackItem.isVisible();
            boolean newVisible =
                    audioService != null && trackIndex != -1 &&
                            isPlaylistPlaying() &&
                            !isCurrentTrack();
            if (visible != newVisible) {
                // Add or remove the Go to current track menu item.
                gotoCurrentTrackItem.setVisible(newVisible);

                // Prepare the options menu.
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible, and the click handler of the whole button area
     * switches with them, so tapping the area while playing pauses.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Always rebinds the field to the current view. With the service prepared on the shown track,
     * the bar spans the track duration and follows the live position; otherwise it shows the
     * position saved in the cache. Each call replaces any previous listener.
     */
    private void setupSeekBar() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean sameTrack = samePlaylist && audioService.trackIndex == trackIndex;
            // Seeking follows the live service only when its player is prepared on this very track.
            boolean canSeek = audioService.isPrepared() && sameTrack;
            if (canSeek) {

                // Use the track duration as the seek bar's maximum.
                seekBar.setMax(
                        audioService.getDuration());

                // Retrieve the elapsed time of the current song
                int position = audioService.getPosition();
                String timeString;
                if (position > 0) {
                    timeString = TimeFormatter.formatMillis(position);
                    seekBar.setProgress(position);
                } else {
                    timeString = "0:00";
                    seekBar.setProgress(0);
                }
                setCurrentTime(timeString);

                // The duration is read again for the total-time label; a non-positive duration
                // shows 0:00.
                int durationInMilliSec = audioService.getDuration();
                timeString = "0:00";
                if (durationInMilliSec > 0) {
                    timeString = TimeFormatter.formatMillis(durationInMilliSec);
                }
                setTotalTime(timeString);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if (cacheService != null && item != null) {
                    int prevProgress = cacheService.getProgress(item.url);
                    String timeString;
                    if (prevProgress > 0) {
                        // Start the seek bar at the position saved in the cache
                        timeString = TimeFormatter.formatMillis(prevProgress);
                        seekBar.setProgress(prevProgress);
                    } else {
                        timeString = "0:00";
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(timeString);
                } else {
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Programmatic setProgress calls arrive with fromUser false and are ignored,
                    // so updates from the updater and from broadcasts never trigger a seek.
                    if (fromUser) {
                        if (audioService != null) {
                            boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean sameTrack = samePlaylist && audioService.trackIndex == trackIndex;
                            if (sameTrack) {
                                // Set the current position of the song.
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.formatMillis(progress));
                            if (cacheService != null) {
                                cacheService.setProgress(getCurrentFileUrl(), progress);
                            }
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Play/pause reflects the service only when it is playing this very track; for any
            // other track the play button shows.
            boolean isPlaying = audioService.isPlaying() && sameTrack;
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * An index for which the playlist returns no item is ignored, and trackIndex keeps its
     * previous value.
     */
    private void showTrack(int position) {
        if (playlist != null) {
            AudioItem playlistItem = playlist.getItem(position);
            if (playlistItem != null) {
                trackIndex = position;

                String title = playlistItem.title;
                String description = playlistItem.description;
                String pubDate = "";

                if (playlistItem.pubDate != null && playlistItem.pubDate.length() > 0) {
                    String pubDateStr = playlistItem.pubDate;
                    Date pubDateObj = DateParser.parse(pubDateStr);
                    Date today = new Date();
                    if (pubDateObj != null) {
                        // Renders the date relative to now at minute resolution, with abbreviated
                        // months. A date string that does not parse is shown verbatim.
                        pubDate = DateUtils.getRelativeTimeSpanString(pubDateObj.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                    } else {
                        pubDate = pubDateStr;
                    }
                }

                TextView titleText = findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView trackText = findViewById(R.id.track_text);
                if (trackIndex != -1) {
                    // The index is zero-based, so track 0 of a 12-item playlist is shown with 1
                    // and 12 in the x_of_y string.
                    String s = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
                    if (trackText != null) {
                        trackText.setText(s);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateText = findViewById(R.id.date_text);
                if (pubDate != null && pubDate.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(pubDate);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText = findViewById(R.id.description_text);
                if (descriptionText != null) {
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    descriptionText.setText(description);
                }

                String artist = "";

                TextView artistHeading = findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Refreshes the status and hides the download progress unless the item is still
                // downloading. It then moves the bar to any position saved in the cache.
                updateCacheStatus(playlistItem.url);
                if (getCacheStatus(playlistItem.url) != CacheItem.Status.DOWNLOADING) {
                    hideDownloadProgress();
                }
                restoreCachedProgress(playlistItem.url);

                // The item duration is in seconds and the bar works in milliseconds, so 90 s
                // becomes a maximum of 90000.
                if (playlistItem.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(playlistItem.duration));

                    if (getSeekBar() != null) {
                        seekBar.setMax(playlistItem.duration * 1000);
                    }
                }

                updateGotoCurrentItem();
                updateMenuItems();
                syncWithService();

                // The analytics category combines "Podcast" with the name looked up for
                // activityIndex.
                Analytics.trackEvent("Podcast (" + ActivityUtils.getName(this, activityIndex) + ")", "Show Track", title);
            }
        }
    }

    /**
     * Takes the service from the binder's reference and returns early if it is gone. It then
     * reconciles playlists: an empty service playlist is replaced by ours, an equal one replaces
     * ours, and a different one is replaced only when it is not preparing, playing or paused.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService == null) {
                return;
            }

            audioServiceBound = true;

            // Set up the seek bar for the current song.
            setupSeekBar();

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (samePlaylist) {
                        playlist = servicePlaylist;
                    } else {
                        if (servicePlaylist.state != AudioService.PlaybackState.Preparing &&
                                servicePlaylist.state != AudioService.PlaybackState.Playing &&
                                servicePlaylist.state != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // Set the status of the action bar buttons
                supportInvalidateOptionsMenu();

                // If the service is already paused on the same item as the shown track, the blink
                // starts right away, as the receiver does for a Paused broadcast.
                if (playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (audioItem.isSameAs(serviceItem)) {
                            startBlink();
                        }
                    }
                }
            } else {
                // With no playlist yet, the service's playlist is adopted only if it uses player
                // type 2 and names this class as owner (exact class name, or a class name
                // containing its id). Its current track is then shown.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String ourClassName = Podcast_1586691435_8c22d8e6ee_Episode.this.getClass().getName();
                        if (ourClassName.equals(servicePlaylist.activityClassName) ||
                                ourClassName.contains(servicePlaylist.id)) {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Android calls this when the connection to the service is lost; only the reference and
        // the bound flag are cleared here.
        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * On connect it selects the shared cache file and preloads this podcast's own file, then
     * refreshes the status and menus for the shown track. Saved progress is restored only when the
     * service is not on that track, because setupSeekBar covers that case.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            if (cacheService != null) {
                cacheService.switchTo("audio_cache.dat");
                cacheService.preloadFile("Podcast_1586691435_8c22d8e6ee_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.url);
                        boolean samePlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean sameTrack = samePlaylist && audioService.trackIndex == trackIndex;
                        if (!sameTrack) {
                            restoreCachedProgress(item.url);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    /**
     * Only STATE_CHANGED broadcasts with player type 2, for the item at the shown index, drive the
     * playback controls. Any other state change resets the bar, shows play and stops the blink.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("pope.francis.news.dubapps.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("pope.francis.news.dubapps.extra.STATE");
                int playerType = intent.getIntExtra("pope.francis.news.dubapps.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("pope.francis.news.dubapps.extra.CURRENT_ITEM");
                if (playerType == 2 &&
                        playlist != null && item != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        item.isSameAs(playlist.getCurrentItem())) {
                    // state must be the name of a PlaybackState constant; valueOf throws for any
                    // other string.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
                    updatePlayPauseButtons(newState == AudioService.PlaybackState.Playing);

                    if (newState == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        stopBlink();

                        CacheItem.Status status =
                                getStatusOrDefault(getCurrentFileUrl(),
                                        CacheItem.Status.PLAYING);
                        setStatusText(status);
                    } else if (newState == AudioService.PlaybackState.Paused) {
                        startBlink();

                        setStatusText(CacheItem.Status.PAUSED);
                    } else if (newState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlink();

                        CacheItem.Status status =
                                getStatusOrDefault(getCurrentFileUrl(),
                                        CacheItem.Status.STOPPED);
                        setStatusText(status);
                    } else if (newState == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isRemote()) {
                            if (cacheService == null ||
                                    (!cacheService.isInCache(audioItem.url))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    if (newState == AudioService.PlaybackState.Playing) {
                        updateGotoCurrentItem();
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            } else if ("pope.francis.news.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are matched by file URL, not by track index, and each one is
                // also saved as the cached progress.
                String filepath = intent.getStringExtra("pope.francis.news.dubapps.extra.FILE");
                if (isCurrentFile(filepath)) {
                    int position = intent.getIntExtra("pope.francis.news.dubapps.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(filepath, position);
                    }
                }
            } else if ("pope.francis.news.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update.
            } else if ("pope.francis.news.dubapps.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track, but only when it differs from the one
                // shown and the service holds this playlist.
                int newTrackIndex = intent.getIntExtra("pope.francis.news.dubapps.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
                    showTrack(newTrackIndex);
                }
            } else if ("pope.francis.news.dubapps.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the service is bound; an error before the bind
                // completes is dropped.
                if (audioService != null) {
                    setStatusText(CacheItem.Status.ERROR);
                }
            }
        }
    }

    /**
     * Reports the download of the shown file. Progress with a known total sets the message and a
     * progress bar, an unknown total shows only the byte count, and cancel or error hide the bar.
     * Each event refreshes the menus.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("pope.francis.news.dubapps.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("pope.francis.news.dubapps.extra.FROM_URI");
                if (from != null && from.length() > 0 &&
                        from.equals(getCurrentFileUrl())) {
                    long progress = intent.getLongExtra("pope.francis.news.dubapps.extra.PROGRESS_BYTES", 0);
                    long maxProgress = intent.getLongExtra("pope.francis.news.dubapps.extra.TOTAL_BYTES", 0);
                    // A total of 0 means the size is unknown, so no ratio or bar can be drawn.
                    if (maxProgress > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context,
                                progress, maxProgress,
                                context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Byte counts are scaled by TimeFormatter.bytesToProgress before they
                        // reach the int-based ProgressBar.
                        int progressKb = TimeFormatter.bytesToProgress(progress);
                        int maxProgressKb = TimeFormatter.bytesToProgress(maxProgress);
                        if (downloadProgress == null) {
                            downloadProgress = findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(maxProgressKb);
                            downloadProgress.setProgress(progressKb);
                            // The bar hides itself once the scaled progress reaches the scaled
                            // maximum.
                            downloadProgress.setVisibility(progressKb < maxProgressKb ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatSize(context,
                                progress,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("pope.francis.news.dubapps.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("pope.francis.news.dubapps.extra.FROM_URI");
                if (from != null && from.length() > 0 &&
                        from.equals(getCurrentFileUrl())) {
                    setStatusText(CacheItem.Status.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("pope.francis.news.dubapps.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("pope.francis.news.dubapps.extra.FROM_URI");
                if (from != null && from.length() > 0 &&
                        from.equals(getCurrentFileUrl())) {
                    String errorMessage = intent.getStringExtra("pope.francis.news.dubapps.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.Status.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Follows cache events for the URL of the shown track. LOADED is matched instead by the two
     * cache file names selected on connect.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("pope.francis.news.dubapps.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("pope.francis.news.dubapps.extra.FROM_URI");
                if (from != null && from.length() > 0 &&
                        from.equals(getCurrentFileUrl())) {
                    updateMenuItems();
                }
            } else if ("pope.francis.news.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "pope.francis.news.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String from = intent.getStringExtra("pope.francis.news.dubapps.extra.FROM_URI");
                if (from != null && from.length() > 0 &&
                        from.equals(getCurrentFileUrl())) {
                    hideDownloadProgress();
                    // A finished or already-cached download marks the item DOWNLOADED. The service
                    // position is kept with it when the service is on this track; -1 means it is
                    // not, and then only the status is set.
                    updateMenuItems();
                    setStatusText(CacheItem.Status.DOWNLOADED);
                    if (cacheService != null && playlist != null) {
                        int position = -1;
                        if (isPlayingCurrentTrack()) {
                            position = audioService.getPosition();
                        }
                        if (position != -1) {
                            cacheService.updateItem(from, position, CacheItem.Status.DOWNLOADED);
                        } else {
                            cacheService.setStatus(from, CacheItem.Status.DOWNLOADED);
                        }
                    }
                }
            } else if ("pope.francis.news.dubapps.AudioCache.broadcast.DELETED".equals(action)) {
                String from = intent.getStringExtra("pope.francis.news.dubapps.extra.FROM_URI");
                if (from != null && from.length() > 0 &&
                        from.equals(getCurrentFileUrl())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // The deleted message stays for 4500 ms. After that the status is rebuilt from
                    // the playback state first and from the cache status second.
                    final int delayTime = 4500;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (audioService != null) {
                                if (audioService.isPlaying()) {
                                    setStatusText(CacheItem.Status.PLAYING);
                                } else if (audioService.isPaused()) {
                                    setStatusText(CacheItem.Status.PAUSED);
                                } else if (cacheService != null) {
                                    setStatusText(cacheService.getStatus(getCurrentFileUrl()));
                                }
                            } else if (cacheService != null) {
                                setStatusText(cacheService.getStatus(getCurrentFileUrl()));
                            }

                            updateMenuItems();
                        }
                    }, delayTime);
                    Toast.makeText(Podcast_1586691435_8c22d8e6ee_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("pope.francis.news.dubapps.AudioCache.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("pope.francis.news.dubapps.extra.FROM_URI");
                if (from != null && from.length() > 0 &&
                        from.equals(getCurrentFileUrl())) {
                    setStatusText(CacheItem.Status.CANCELLED);
                    updateMenuItems();
                }
            } else if ("pope.francis.news.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("pope.francis.news.dubapps.extra.FROM_URI");
                if (from != null && from.length() > 0 &&
                        from.equals(getCurrentFileUrl())) {
                    String errorMessage = intent.getStringExtra("pope.francis.news.dubapps.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.Status.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("pope.francis.news.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("pope.francis.news.dubapps.extra.FILENAME");
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast_1586691435_8c22d8e6ee_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("pope.francis.news.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("pope.francis.news.dubapps.extra.FILE");
                if (file != null && file.length() > 0 &&
                        file.equals(getCurrentFileUrl())) {
                    String statusStr = intent.getStringExtra("pope.francis.news.dubapps.extra.STATUS");
                    if (statusStr != null) {
                        // As with playback states, the STATUS extra must name a CacheItem.Status
                        // constant, or valueOf throws.
                        CacheItem.Status status = CacheItem.Status.valueOf(statusStr);
                        setStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }
}
