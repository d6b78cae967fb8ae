/*
 * Shows one podcast episode from a playlist and lets the user play, pause, seek, rewind, download,
 * delete and share it. onStart binds AudioService for playback and AudioCacheService for
 * downloaded files, statuses and saved positions, and onStop unbinds both; the two connection
 * callbacks reconcile the playlist with the player and refresh the screen once each service
 * arrives. Three local broadcast receivers, registered in onStart and unregistered in onStop, push
 * state changes, positions and download events into the status text, seek bar, progress bar and
 * menus. The shown episode is playlist.getItem(trackIndex), and most checks compare that pair with
 * the service's playlist and trackIndex to decide whether the player is on this episode. Either
 * service reference can be null at any moment, so methods check it and often fall back to sending
 * an intent with startService.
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

public class Podcast_1586692895_607e610b6d_Episode extends AndromoActivity {

    /**
     * Static and false unless assigned; while false, onCreateContextMenu adds no Download items
     * and onPrepareOptionsMenu hides the download, cancel and delete menu items.
     */
    private static boolean downloadsEnabled;

    /**
     * Shared by all instances and used here only by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

	/**
	 * -1 means not yet looked up; onCreate fills it once through ActivityUtils.findIndex, and
	 * showTrack uses it to build the analytics category name.
	 */
	int activityIndex = -1;

    /**
     * Index of the shown episode in playlist, -1 when none is shown. showTrack changes it only
     * when the playlist has an item at the new index, and onSaveInstanceState stores it under
     * "Track".
     */
    private int trackIndex = -1;

    /**
     * May be the service's own Playlist object after the audio connection adopts it, in which case
     * getCurrentIndex follows the player's position.
     */
    private Playlist playlist;

    /**
     * View references found lazily with findViewById; onStop clears statusText and seekBar so they
     * are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Filled in onCreateOptionsMenu and null until the menu exists, so every update method checks
     * them before use.
     */
    private View buttonsView;
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    private ProgressBar downloadProgress;

    private AudioService audioService;
    /**
     * audioBindRequested stops onStart from binding a second time while a bind is pending;
     * audioServiceConnected is set only once the callback has a live service.
     */
    private boolean audioServiceConnected;
    private boolean audioBindRequested;

    private AudioCacheService audioCacheService;
    /**
     * Same pair of flags for the cache service; onStop resets both after unbinding.
     */
    private boolean cacheServiceConnected;
    private boolean cacheBindRequested;

    /**
     * The receivers below are held so onStop can unregister them; a null field means not
     * registered.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    
    /**
     * False, so onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean shareEnabled = false;
    /**
     * Replaced in every onStart by PodcastPreferences.getPlayerType, so a preference changed on
     * the preferences screen applies on return; the play button and the context menu Play item
     * pass it to playTrack.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Toggled by the blink runnable on each tick to alternate the current time between visible and
     * invisible.
     */
    private boolean blinkVisible;
    /**
     * Runs the delayed status reset posted after a cached file is deleted.
     */
    private final Handler handler = new Handler();

    /**
     * ARGB colour used for the control icons and texts until applyTint replaces it from the theme
     * or the toolbar swatch.
     */
    private int tintColor = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * Single instances so updatePlayPauseButtons can swap the buttons container's click listener
     * between them.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Starts playback with the preferred playback mode and records an analytics play event under
     * the same category the context menu uses.
     */
    final class PlayClickListener implements View.OnClickListener {
        public void onClick(View view) {
            playTrack(playbackMode);
            
           Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1586692895_607e610b6d");
              
        }
    }

    /**
     * Delegates to pausePlayback, which does nothing unless the player holds this playlist at this
     * track.
     */
    final class PauseClickListener implements View.OnClickListener {

        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Runs once the audio service is bound and reconciles this screen's playlist with the one the
     * service holds before refreshing the seek bar and menus.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service through serviceRef; a null result returns early and
            // leaves audioServiceConnected false, so the rest of the screen keeps treating the
            // service as absent.
            ServiceBinder serviceBinder = (ServiceBinder)service;
            audioService = (AudioService)serviceBinder.serviceRef.get();
            if (audioService == null) {
                return;
            }

            audioServiceConnected = true;

            // Called before the playlist checks, so it compares against the playlist fields as
            // they stood at connection time.
            updateSeekBar();

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three outcomes: the service holds the same playlist, so its object is adopted;
                // it holds another one that is idle, so this one replaces it; or it holds nothing,
                // so this one is installed.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's object makes getCurrentIndex and getCurrentItem
                        // report the player's position from now on.
                        playlist = servicePlaylist;

                    } else if (servicePlaylist.state != AudioService.PlaybackState.Preparing &&
                        servicePlaylist.state != AudioService.PlaybackState.Playing &&
                        servicePlaylist.state != AudioService.PlaybackState.Paused) {
                        // Replace the service playlist if it's been stopped, so we can play this playlist
                        audioService.setPlaylist(playlist);
                        // The service playlist is replaced only when it is not Preparing, Playing
                        // or Paused. Opening this screen never interrupts audio that another
                        // playlist is producing. playerType 2 is the value checked via
                        // getPlayerType() when a later instance of this activity, with no
                        // playlist, decides whether to adopt the service's playlist.
                        audioService.playerType = 2;
                    }
                } else {
                    // A null or empty service playlist is simply replaced with this one, with the
                    // same player type as the other branch.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Re-runs onPrepareOptionsMenu, so the go-to-current-track item reflects the
                // playlist the service now holds.
                supportInvalidateOptionsMenu();

                // Both the index test and the isSameAs test must pass, so blinking only starts
                // when the paused item is this episode.
                if (playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(serviceItem)) {
                        // Blink the current time while paused
                        startBlink();
                    }
                }
            } else {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Without its own playlist, the activity takes over the service's playlist only if
                // it is non-empty, has player type 2, and names this activity class or contains
                // its key. Any other playlist is left alone and nothing is shown.
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    // Matches either the full class name stored in the playlist or its id found
                    // inside the class name.
                    String activityName = getClass().getName();
                    if (activityName.equals(servicePlaylist.activityClassName) ||
                        activityName.contains(servicePlaylist.id)) {
                        playlist = servicePlaylist;

                        // Show the current track
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // onStop resets the request flag only while connected, so only startAudioService binds again.
            audioServiceConnected = false;
            audioService = null;
        }
    };

    /**
     * Runs once the cache service is bound; the cache data drives the status text, saved position
     * and download menus.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            // Set before the null check, so onStop unbinds whenever this callback ran, even if the
            // reference came back null.
            cacheServiceConnected = true;

            if (audioCacheService != null) {
                // Points the cache service at the shared cache file and then preloads this
                // podcast's file; onStart repeats the same pair when already connected, and the
                // LOADED broadcast for either name refreshes the menus.
                audioCacheService.switchTo("audio_cache.dat");
                audioCacheService.preloadFile("Podcast_1586692895_607e610b6d_cache.dat");

                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);

                    if (currentItem != null) {
                        // Shows the episode's cached status now that it can be read; showTrack in
                        // onStart ran before this service existed.
                        updateCacheStatus(currentItem.url);

                        // Is the track already loaded?
                        boolean playerLoaded =
                            audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            audioService.trackIndex == trackIndex;

                        // When the player already holds this track, updateSeekBar shows its live
                        // position, and restoring the saved value would overwrite it.
                        if (!playerLoaded) {
                            restoreProgress(currentItem.url);
                        }
                    }

                    // The menu items depend on the cache, which was unavailable before this
                    // callback.
                    updateDownloadMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceConnected = false;
            audioCacheService = null;
        }

    };

    /**
     * Returns null when the layout has no seek bar; callers then use the seekBar field directly
     * after this non-null check.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * The cache's status wins unless it is NONE or the cache service is absent. For example, a
     * playing track whose cache status is DOWNLOADED shows DOWNLOADED, while one with NONE shows
     * the fallback PLAYING.
     */
    private CacheItem.Status resolveCacheStatus(String name, CacheItem.Status fallbackStatus) {
        CacheItem.Status cacheStatus = audioCacheService != null
            ? audioCacheService.getStatus(name)
            : CacheItem.Status.NONE;
        if (cacheStatus != CacheItem.Status.NONE) {
            return cacheStatus;
        }

        return fallbackStatus;
    }

    /**
     * -1 means no colour was given; the theme's primary text colour is then used, and when the
     * theme id is 0 the previous tintColor stays. The icons use SRC_IN, which replaces their
     * colour while keeping their shape, and the local text-view variables shadow the cached
     * fields, which stay untouched here.
     */
    private void applyTint(int color) {
        if (color == -1) {
            // No color tint was passed in, so use the default
            int tintThemeId = ThemeLookup.getResourceId(this, R.attr.toolbar_theme);
            if (tintThemeId != 0) {
                tintColor = ThemeLookup.toColor(ThemeLookup.getPrimaryTextColor(this, tintThemeId));
            }
        } else {
            tintColor = color;
        }

        ImageView playImage = findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
           currentTimeView.setTextColor(tintColor);
        }

        TextView statusTextView = findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(tintColor);
        }

        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(tintColor);
        }

        TextView trackText = findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(tintColor);
        }

        TextView dateText = findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(tintColor);
        }
    }

    /**
     * startService delivers the command intent on every call; bindService runs only while not
     * connected, and when already connected the seek bar is refreshed at once because no
     * connection callback will follow.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioServiceConnected) {
            // Bind to the audio service
            audioBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Skips ids already present, so each action appears at most once in the context menu.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int id, int title) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, title);
        }
    }

    /**
     * STOPPED and READY clear the status text; every other status shows its own text from getText.
     */
    private void setStatusFromCache(CacheItem.Status status) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if (status == CacheItem.Status.STOPPED) {
                statusText.setText("");
            } else if (status == CacheItem.Status.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getText(this));
            }
        }
    }

    /**
     * Picks how to play the shown episode: local files and assets are played directly; remote
     * non-live items play from the cache when present, stream when the mode is STREAM, or
     * otherwise start a download that plays when complete. A live-stream item matches no branch,
     * so nothing is sent, and a remote item with no cache service shows a toast.
     */
    private void playTrack(PlayerType playerType) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {

            // Play on this playlist, regardless of what was playing
            if (audioService != null) {
                // The playlist is installed before the PLAY intent so the TRACK_INDEX extra refers
                // to positions in this playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setUseCache(true);
            }

            AudioItem currentTrack = playlist.getItem(trackIndex);
            if (currentTrack != null) {
                if (currentTrack.isLocalFile() || currentTrack.isAsset()) {
                    // Play the track directly
                    Intent playIntent = new Intent("pope.francis.news.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("pope.francis.news.dubapps.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("pope.francis.news.dubapps.extra.PLAYER_TYPE", 2);

                    // The seek bar position in milliseconds is sent to the player and also stored
                    // in the cache, so restoreProgress later returns the same starting point.
                    int seekTo = getSeekProgress();
                    playIntent.putExtra("pope.francis.news.dubapps.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(currentTrack.url, seekTo);
                    }

                    // The status is set before the service reports anything; broadcasts from the
                    // service correct it afterwards.
                    setStatusFromCache(CacheItem.Status.PLAYING);

                    startAudioService(playIntent);
                } else if (!currentTrack.type.isLiveStream() && currentTrack.isRemote()) {
                    if (audioCacheService != null) {
                        if (audioCacheService.isInCache(currentTrack.url)) {
                            // Play the file that's already in the audio cache
                            Intent playIntent = new Intent("pope.francis.news.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("pope.francis.news.dubapps.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("pope.francis.news.dubapps.extra.PLAYER_TYPE", 2);

                            int seekTo = getSeekProgress();
                            playIntent.putExtra("pope.francis.news.dubapps.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress(currentTrack.url, seekTo);

                            // STREAMING is shown only when the player's current item is this file
                            // and it is still streaming; otherwise the cached copy is reported as
                            // PLAYING.
                            CacheItem.Status cacheStatus = (audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming())
                                ? CacheItem.Status.STREAMING
                                : CacheItem.Status.PLAYING;
                            setStatusFromCache(cacheStatus);

                            startAudioService(playIntent);
                        } else if (playerType == PlayerType.STREAM) {
                            // Stream the track
                            Intent playIntent = new Intent("pope.francis.news.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("pope.francis.news.dubapps.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("pope.francis.news.dubapps.extra.PLAYER_TYPE", 2);

                            int seekTo = getSeekProgress();
                            playIntent.putExtra("pope.francis.news.dubapps.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress(currentTrack.url, seekTo);

                            CacheItem.Status cacheStatus = (audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingLocal())
                                ? CacheItem.Status.PLAYING
                                : CacheItem.Status.STREAMING;
                            setStatusFromCache(cacheStatus);

                            startAudioService(playIntent);
                        } else if (isDownloadable(currentTrack.url)) {
                            // Download the file to the audio cache and play it when the download completes
                            String fromUrl = currentTrack.url;

                            if (fromUrl != null && fromUrl.length() > 0) {
                                if (ConnectionPolicy.isAllowed()) {
                                    // The current position is saved before downloading so playback
                                    // of the finished file can start there.
                                    audioCacheService.setProgress(currentTrack.url, getSeekProgress());

                                    // The true argument pairs with the AUTOPLAY extra: the plain
                                    // Download actions pass false.
                                    boolean downloadStarted = audioCacheService.download(fromUrl, true);
                                    if (!downloadStarted) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

    }

    /**
     * Exactly one of play and pause is visible, and a tap on the surrounding buttons container
     * triggers whichever action matches the visible button.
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

        // Show either the play or the pause button
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE :View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False without a cache service or when the status is QUEUED, DOWNLOADING, DOWNLOADED or
     * PLAYING; any other status allows a download.
     */
    private boolean isDownloadable(String from) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.Status status = audioCacheService.getStatus(from);
        if (status == CacheItem.Status.QUEUED ||
            status == CacheItem.Status.DOWNLOADING ||
            status == CacheItem.Status.DOWNLOADED ||
            status == CacheItem.Status.PLAYING) {
            return false;
        }

        return true;
    }

    /**
     * Shows the episode at trackIndex and makes it current; an index with no item changes nothing,
     * not even this.trackIndex. It fills the texts, status, saved position and duration, then
     * refreshes menus and syncs with the player, so it must run after playlist is set.
     */
    private void showTrack(int trackIndex) {
        if (playlist == null) {
            return;
        }

        AudioItem currentTrack = playlist.getItem(trackIndex);
        if (currentTrack != null) {
            this.trackIndex = trackIndex;

            String title = currentTrack.title;
            String description = currentTrack.description;

            String dateString = "";
            String pubDate = currentTrack.pubDate;
            if (pubDate != null && pubDate.length() > 0) {
                // A parsed date is shown relative to now with minute resolution; a date DateParser
                // cannot read is shown as the raw pubDate string.
                Date date = DateParser.parse(pubDate);
                Date now = new Date();
                if (date != null) {
                    dateString = DateUtils.getRelativeTimeSpanString(
                        date.getTime(),
                        now.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                } else {
                    dateString = pubDate;
                }
            }

            TextView titleText = findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(title);
            }

            TextView trackText = findViewById(R.id.track_text);
            if (this.trackIndex != -1) {
                int numTracks = playlist.size();

                // The position text is one-based: index 0 in a playlist of 12 is formatted with 1
                // and 12 through R.string.x_of_y.
                String xOfY = getString(R.string.x_of_y, this.trackIndex + 1, numTracks);
                if (trackText != null) {
                    trackText.setText(xOfY);
                    trackText.setVisibility(View.VISIBLE);
                }
            } else {
                if (trackText != null) {
                    trackText.setVisibility(View.GONE);
                }
            }

            TextView dateText = findViewById(R.id.date_text);
            if (dateString != null && dateString.length() > 0) {
                if (dateText != null) {
                    dateText.setText(dateString);
                    dateText.setVisibility(View.VISIBLE);
                }
            } else {
                if (dateText != null) {
                    dateText.setVisibility(View.GONE);
                }
            }

            TextView descriptionText = findViewById(R.id.description_text);
            if (descriptionText != null) {
                descriptionText.setText(description == null ? getString(R.string.no_description) : description);
            }

            // artist starts empty, so the artist heading, line and text are hidden.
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

            updateCacheStatus(currentTrack.url);

            // Hide the download progress unless the track is downloading
            if (getCacheStatus(currentTrack.url) != CacheItem.Status.DOWNLOADING) {
                hideDownloadProgress();
            }

            // Only a saved position above 0 changes the seek bar; see restoreProgress.
            restoreProgress(currentTrack.url);

            // duration is in seconds while the seek bar works in milliseconds: 1800 seconds gives
            // a maximum of 1800000.
            int totalTime = currentTrack.duration;
            if (totalTime > 0) {
                setTotalTime(TimeFormatter.formatSeconds(totalTime));

                if (getSeekBar() != null) {
                    seekBar.setMax(totalTime * 1000);
                }
            }

            updateGotoItemVisibility();
            updateDownloadMenuItems();

            // Sync up the audio state with the current track
            syncPlaybackState();
            Analytics.trackEvent("Podcast (" + ActivityUtils.getName(this, activityIndex) + ")", "Show Track", title);
                        
            
        }

    }

    /**
     * True whenever the service holds this playlist, whatever track it is on and whether it plays;
     * Stop, Rewind and track changes use this looser test.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Only DOWNLOADING counts here; QUEUED does not.
     */
    private boolean isDownloading(String from) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.Status status = audioCacheService.getStatus(from);
        return status == CacheItem.Status.DOWNLOADING;
    }

    /**
     * Compares the playlist's current index, which follows the player once the service's object is
     * adopted, with the shown index.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Used for the context menu Cancel item and onPrepareOptionsMenu, which accept a queued
     * download as well as a running one.
     */
    private boolean isQueuedOrDownloading(String from) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.Status status = audioCacheService.getStatus(from);
        return status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
    }

    /**
     * True when the service holds this playlist at the shown index, even if paused or stopped;
     * callers check isPlaying or isPaused separately and rely on this to ensure audioService is
     * not null.
     */
    private boolean isTrackPlaying() {
        return (audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) &&
            audioService.trackIndex == trackIndex);
    }

    /**
     * NONE stands in when the cache service is not bound.
     */
    private CacheItem.Status getCacheStatus(String from) {
        return (audioCacheService != null) ? audioCacheService.getStatus(from) : CacheItem.Status.NONE;
    }

    /**
     * Marks the file PAUSED in the cache first, then sends PAUSE as an intent; when the player is
     * on another track or playlist nothing happens.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
            // User selected pause on the track - send the PAUSE command
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFileUri(), CacheItem.Status.PAUSED);
            }

            Intent pauseIntent = new Intent("pope.francis.news.dubapps.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }

    }

    /**
     * 0 when the layout has no seek bar, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        int seekTo = 0;
        if (getSeekBar() != null) {
            seekTo = seekBar.getProgress();
        }

        return seekTo;
    }

    /**
     * Shows free text such as buffering, byte counts or error messages, which have no cache
     * status.
     */
    private void setStatusText(String text) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Returns the empty string when there is no playlist or no item at trackIndex; isCurrentFile
     * and the receivers test length before comparing with it.
     */
    private String getCurrentFileUri() {
        if (playlist != null) {
            AudioItem currentTrack = playlist.getItem(trackIndex);
            if (currentTrack != null) {
                return currentTrack.url;
            }
        }
        return "";
    }

    private boolean isCurrentFile(String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentFileUri());
    }

    /**
     * Without a cache service the existing status text stays unchanged.
     */
    private void updateCacheStatus(String file) {
        if (audioCacheService != null) {
            setStatusFromCache(audioCacheService.getStatus(file));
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

    /**
     * The saved position is in milliseconds; a value of 0 or less leaves the seek bar as it is.
     */
    private void restoreProgress(String file) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(file);

            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatMillis(progress));
            }
        }
    }

    /**
     * The go-to item is shown when the player holds this playlist but its current track is not the
     * shown one; the menu is invalidated only when visibility actually changes.
     */
    private void updateGotoItemVisibility() {
        if (gotoCurrentItem != null) {
            boolean currentValue = gotoCurrentItem.isVisible();
            boolean newValue = (
                audioService != null &&
                trackIndex != -1 &&
                isPlaylistPlaying() &&
                !isCurrentTrack()
            );

            if (currentValue != newValue) {
                gotoCurrentItem.setVisible(newValue);
                supportInvalidateOptionsMenu();
            }
        }

    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Download is offered for a remote, uncached file the cache would accept; Cancel while it is
     * downloading; Delete once it is cached. Invalidating runs onPrepareOptionsMenu, which sets
     * the same three items again from its own rules, including the downloadsEnabled gate.
     */
    private void updateDownloadMenuItems() {
        boolean invalidateOptions = false;

        if (audioCacheService != null && playlist != null) {
            String fromUrl = getCurrentFileUri();
            AudioItem currentTrack = playlist.getItem(trackIndex);

            boolean isPodcast =
                currentTrack != null &&
                currentTrack.isRemote() &&
                !audioCacheService.isInCache(fromUrl);

            if (downloadItem != null) {
                boolean currentValue = downloadItem.isVisible();
                boolean newValue = isPodcast && isDownloadable(fromUrl);

                if (currentValue != newValue) {
                    downloadItem.setVisible(newValue);
                    invalidateOptions = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean currentValue = cancelDownloadItem.isVisible();
                boolean newValue = isPodcast && isDownloading(fromUrl);

                if (currentValue != newValue) {
                    cancelDownloadItem.setVisible(newValue);
                    invalidateOptions = true;
                }
            }

            if (deleteItem != null) {
                boolean currentValue = deleteItem.isVisible();
                // Delete requires only the file to be in the cache.
                boolean newValue = audioCacheService.isInCache(getCurrentFileUri());

                if (currentValue != newValue) {
                    deleteItem.setVisible(newValue);
                    invalidateOptions = true;
                }
            }

        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateOptions = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateOptions = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateOptions = true;
            }
        }

        if (invalidateOptions) {
            supportInvalidateOptionsMenu();
        }

    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Reads the state from the bound service and shows it; the play and pause buttons follow
     * isPlaying, while the status follows getState.
     */
    private void syncPlaybackState() {
        if (audioService == null) {
            return;
        }

        boolean playing = audioService.isPlaying();
        updatePlayPauseButtons(playing);

        AudioService.PlaybackState playbackState = audioService.getState();
        if (playbackState == AudioService.PlaybackState.Playing) {
            // Show the time progress of the track
            updateSeekBar();
            stopBlink();

            // The cache status takes precedence, so a cached file playing shows its cache status
            // rather than PLAYING.
            setStatusFromCache(resolveCacheStatus(getCurrentFileUri(), CacheItem.Status.PLAYING));
        } else if (playbackState == AudioService.PlaybackState.Paused) {
            startBlink();

            setStatusFromCache(CacheItem.Status.PAUSED);
        } else if (playbackState == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            stopBlink();

            setStatusFromCache(resolveCacheStatus(getCurrentFileUri(), CacheItem.Status.STOPPED));
        } else if (playbackState == AudioService.PlaybackState.Preparing) {
            stopBlink();

            // Buffering text appears only for a remote file not known to be cached; local and
            // cached files prepare without it.
            if (playlist != null) {
                AudioItem currentTrack = playlist.getItem(trackIndex);
                if (currentTrack != null && currentTrack.isRemote() &&
                    (audioCacheService == null || !audioCacheService.isInCache(currentTrack.url))) {
                    setStatusText(getString(R.string.buffering));
                }
            }
        }

    }

    // Show a playback state reported by the audio service
    private void showPlaybackState(AudioService.PlaybackState playbackState) {
        // Buttons follow the broadcast state rather than querying the service, so this works even
        // while audioService is null.
        updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

        if (playbackState == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopBlink();

            setStatusFromCache(resolveCacheStatus(getCurrentFileUri(), CacheItem.Status.PLAYING));
        } else if (playbackState == AudioService.PlaybackState.Paused) {
            startBlink();

            setStatusFromCache(CacheItem.Status.PAUSED);
        } else if (playbackState == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            stopBlink();

            setStatusFromCache(resolveCacheStatus(getCurrentFileUri(), CacheItem.Status.STOPPED));
        } else if (playbackState == AudioService.PlaybackState.Preparing) {
            stopBlink();

            if (playlist != null) {
                AudioItem currentTrack = playlist.getItem(trackIndex);
                if (currentTrack != null && currentTrack.isRemote() &&
                    (audioCacheService == null || !audioCacheService.isInCache(currentTrack.url))) {
                    setStatusText(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Resets only the position and its text; the seek bar maximum and the total time stay.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Always re-finds the seek bar. When the player is prepared on this track it reads duration
     * and position and, while playing, schedules progressUpdater; otherwise it shows the cached
     * position. Each call also installs a fresh seek listener, replacing the previous one.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }

        boolean currentTrack =
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) &&
            audioService.trackIndex == trackIndex;

        if (audioService.isPrepared() && currentTrack) {
            // Read the player to get the current time
            seekBar.setMax(audioService.getDuration());

            int progress = audioService.getPosition();
            if (progress > 0) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatMillis(progress));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int totalTime = audioService.getDuration();
            setTotalTime(totalTime > 0 ? TimeFormatter.formatMillis(totalTime) : "0:00");

            // Update again in 1 second
            if (audioService.isPlaying()) {
                // progressUpdater re-posts itself every 1000 ms for as long as the player keeps
                // playing.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // Read the cache to get the progress
            AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;

            if (audioCacheService != null && currentItem != null) {
                int progress = audioCacheService.getProgress(currentItem.url);
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                // With no cache service or item the position goes to 0 while the time text stays
                // unchanged.
                seekBar.setProgress(0);
            }
        }

        // Seek the player and save the position when the user moves the seekbar
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar arg0) {
                // Nothing
            }

            public void onStopTrackingTouch(SeekBar arg0) {
                // Nothing
            }

            // Only user drags are acted on, so the setProgress calls made by this screen never
            // send the player back to an old position.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    // Inform the audio service if the user seeks
                    boolean sameTrack =
                        playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        audioService.trackIndex == trackIndex;
                    if (sameTrack) {
                        audioService.seekTo(progress);
                    }

                    // The time text and cached position update even when the player is on another
                    // track, so a later play starts from the dragged point.
                    setCurrentTime(TimeFormatter.formatMillis(progress));

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentFileUri(), progress);
                    }
                }
            }

        });

        // Show the pause button only if this track is playing
        updatePlayPauseButtons(audioService.isPlaying() && currentTrack);
    }

    /**
     * Polls the player once per second while it plays; the chain ends when the service is gone,
     * when it neither plays nor pauses, or at the first run that finds it not playing.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar == null ||
                audioService == null ||
                (!audioService.isPlaying() && !audioService.isPaused()))
            {
                return;
            }

            boolean mediaPlayerSameTrack =
                (playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex);
            // Positions from a player on another track or playlist are not shown on this seek bar.
            if (mediaPlayerSameTrack) {
                // Read the player's position
                int currentTime = audioService.getPosition();
                if (currentTime > 0) {
                    seekBar.setProgress(currentTime);
                    setCurrentTime(TimeFormatter.formatMillis(currentTime));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }

            if (audioService.isPlaying()) {
                // Update again in 1 second
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }

    };

    /**
     * Each run toggles the current time text between visible and invisible; it does nothing until
     * currentTimeView has been looked up.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }

    });

    private void startBlink() {
        blinkTimer.start();
    }

    /**
     * Restores visibility after stopping, so a blink cycle never leaves the time hidden; without a
     * cached view the timer is not stopped.
     */
    private void stopBlink() {
        if (currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The same category string is used by the play listener and the context menu analytics events.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1586692895_607e610b6d_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * finish runs before the default back handling.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Ids 11 to 19 match those added in onCreateContextMenu. Cases that return early skip the
     * analytics event at the end; it is reached through break by Stream, Play, and Download and
     * play when an item exists.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        PendingIntent pendingIntent;
        AudioItem currentItem;

        switch (item.getItemId()) {
        case 14: // Stream
            playTrack(PlayerType.STREAM);
            break;
        case 15: // Play
            playTrack(playbackMode);
            break;
        case 11: // Download and play
            if (playlist != null) {
                currentItem = playlist.getItem(trackIndex);
                if (currentItem != null) {
                    // A fresh request code keeps this PendingIntent distinct from earlier ones,
                    // which Android would otherwise treat as the same intent and reuse.
                    int requestCode = RequestCodes.next();
                    // The pending intent is handed to the cache service as the action to run once
                    // the download finishes.
                    pendingIntent = Podcast_1586692895_607e610b6d.createPlayPendingIntent(
                        this,
                        playlist,
                        trackIndex,
                        currentItem.title,
                        requestCode);

                    if (audioCacheService != null) {
                        audioCacheService.startDownload(
                            getCurrentFileUri(),
                            false,
                            true,
                            pendingIntent);
                    } else {
                        Intent downloadIntent = new Intent("pope.francis.news.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("pope.francis.news.dubapps.extra.FROM_URI", getCurrentFileUri());
                        downloadIntent.putExtra("pope.francis.news.dubapps.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("pope.francis.news.dubapps.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(downloadIntent);
                    }
                    break;
                }
            }
            return true;
        case 12: // Download
            // A download that finishes does not play: false here, unlike Download and play.
            if (audioCacheService != null) {
                audioCacheService.download(getCurrentFileUri(), false);
            } else {
                intent = new Intent("pope.francis.news.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("pope.francis.news.dubapps.extra.FROM_URI", getCurrentFileUri());
                intent.putExtra("pope.francis.news.dubapps.extra.AUTOPLAY", false);
                startService(intent);
            }
            return true;
        case 13: // Cancel download
            // No intent fallback exists here, so cancelling while unbound does nothing.
            if (audioCacheService != null) {
                audioCacheService.cancelDownload(getCurrentFileUri());
            }
            return true;
        case 16: // Pause
            if (isTrackPlaying()) {
                pausePlayback();
            }
            return true;
        case 17: // Stop
            // STOP is sent whenever the player holds this playlist, even on a different track.
            if (isPlaylistPlaying()) {
                intent = new Intent("pope.francis.news.dubapps.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
            return true;
        case 18: // Rewind
            // isPlaylistPlaying guarantees audioService is not null. The player's current item is
            // rewound and its saved position cleared, which may differ from the shown episode; the
            // seek bar resets only when the shown episode is the one playing.
            if (isPlaylistPlaying()) {
                // Rewind to the beginning
                audioService.seekTo(0);

                if (audioCacheService != null && playlist != null) {
                    currentItem = playlist.getCurrentItem();
                    if (currentItem != null) {
                        audioCacheService.setProgress(currentItem.url, 0);
                    }
                }

                // Update the UI if the seekbar exists and the
                // currently playing track is the same as the activity
                if (getSeekBar() != null && isTrackPlaying()) {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

            }
            return true;
        case 19: // Delete the cached file
            // Without a bound cache service the deletion goes as a DELETE intent carrying the URL.
            if (audioCacheService != null) {
                audioCacheService.deleteCached(getCurrentFileUri());
            } else {
                intent = new Intent("pope.francis.news.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("pope.francis.news.dubapps.extra.FROM_URI", getCurrentFileUri());
                startService(intent);
            }
            return true;
        default:
            return super.onContextItemSelected(item);
        }
        // Reached only through the break statements above.
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1586692895_607e610b6d");

        return true;               
    }

    /**
     * Sets up views and listeners; the playlist and services are loaded later in onStart, so most
     * display work waits there.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Show the page's title in the toolbar
        setToolbarTitle(R.string.Podcast_1586692895_607e610b6d_activity_title);

        // The stub is replaced by the episode controls layout; if inflation yields no view the
        // stub is hidden so no empty control area shows.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // With View.NO_ID the inflated layout keeps its own root ID.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                // Hide the media buttons
                stub.setVisibility(View.GONE);
            }
        }

        // Both buttons open the context menu on long press, which is where the download and stream
        // choices live.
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

        // The activity index is looked up once and kept for analytics names.
        if (activityIndex == -1) {
             activityIndex = ActivityUtils.findIndex(this, "pope.francis.news.dubapps.Podcast_1586692895_607e610b6d");
        }

        // Were we given a track index?
        if (savedInstanceState != null) {
            // When playlist is still null here, the restored index is kept and onStart shows it
            // after loading the playlist.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // Was the playlist given to us?
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int fallbackTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1586692895_607e610b6d_PlaylistManager.getCurrentPlaylist();
                showTrack(fallbackTrackIndex);
            }
        }

        // Set up the ads
        // The ad is loaded once here and again on each delayed ad load.
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set the default color, so any views inflated after this will have the default base tint color
        applyTint(-1);
    }

    /**
     * Built on each long press from the current cache, playlist and player state; with no cache
     * service or no playlist only the header title is set. Remote uncached files get the download,
     * cancel, stream, pause and stop choices; local, asset and cached files get play, pause and
     * stop.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        boolean isPodcast = false;

        if (audioCacheService != null && playlist != null) {
            AudioItem currentTrack = playlist.getItem(trackIndex);

            isPodcast = currentTrack != null && currentTrack.isRemote();

            if (isPodcast && !audioCacheService.isInCache(getCurrentFileUri())) {
                // The item is not in the cache, so provide a download option

                // Download and Play
                if (downloadsEnabled && isDownloadable(getCurrentFileUri())) {
                    addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);

                    // Download the file to cache
                    addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFileUri())) {
                    // Cancel an existing or queued download
                    addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // Stream
                CacheItem.Status cacheStatus = audioCacheService.getStatus(getCurrentFileUri());
                // Stream is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused; for example a file with status NONE gets it.
                boolean canStream =
                    cacheStatus != CacheItem.Status.STREAMING &&
                    cacheStatus != CacheItem.Status.DOWNLOADING &&
                    cacheStatus != CacheItem.Status.DOWNLOADED &&
                    cacheStatus != CacheItem.Status.PLAYING &&
                    cacheStatus != CacheItem.Status.PAUSED;
                if (canStream) {
                    addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                }

                // Pause
                if (isTrackPlaying() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }

                // Stop
                if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // With no service bound, Play is always offered; choosing it starts the service
                // through playTrack.
                if (audioService == null) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                } else {
                    if (!isTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                    }

                    // Pause
                    if (isTrackPlaying() && audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                    }

                    // Stop
                    if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                    }
                }

            }

            // Rewind
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Cached files can be deleted
            if (audioCacheService.isInCache(getCurrentFileUri())) {
                addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
            }

        }

    }

    /**
     * Keeps the four menu items so later state changes can show or hide them without a new
     * inflate.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            // Always show the Share menu item in the toolbar
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the ad again into the same content ad layout used in onCreate.
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * setIntent makes later getIntent calls, such as in onStart, read the new extras. The playlist
     * is replaced only when the manager has one, and the track changes only when the intent names
     * an index.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist currentPlaylist = Podcast_1586692895_607e610b6d_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }

            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                showTrack(newTrackIndex);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Counterparts of the context menu actions; Cancel download has no intent fallback when
        // the cache service is unbound.
        case R.id.cancel_download:
            if (audioCacheService != null) {
                audioCacheService.cancelDownload(getCurrentFileUri());
            }
            return true;
        case R.id.preferences:
            Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
            startActivity(preferencesIntent);
            return true;
        case R.id.delete:
            if (audioCacheService != null) {
                audioCacheService.deleteCached(getCurrentFileUri());
            } else {
                Intent deleteIntent = new Intent("pope.francis.news.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("pope.francis.news.dubapps.extra.FROM_URI", getCurrentFileUri());
                startService(deleteIntent);
            }
            return true;
        case R.id.download:
            if (audioCacheService != null) {
                audioCacheService.download(getCurrentFileUri(), false);
            } else {
                Intent downloadIntent = new Intent("pope.francis.news.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("pope.francis.news.dubapps.extra.FROM_URI", getCurrentFileUri());
                downloadIntent.putExtra("pope.francis.news.dubapps.extra.AUTOPLAY", false);
                startService(downloadIntent);
            }
            return true;
        case R.id.stop:
            if (isPlaylistPlaying()) {
                Intent stopIntent = new Intent("pope.francis.news.dubapps.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(stopIntent);
            }
            return true;
        case R.id.rewind:
            if (isPlaylistPlaying()) {
                // Rewind to the beginning
                audioService.seekTo(0);

                if (audioCacheService != null && playlist != null) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null) {
                        audioCacheService.setProgress(currentItem.url, 0);
                    }
                }

                // Update the UI if the seekbar exists and the
                // currently playing track is the same as the activity
                if (getSeekBar() != null && isTrackPlaying()) {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

            }
            return true;
        case R.id.goto_current_track:
            // Shows the playlist's current index, which follows the player once the service's
            // playlist object was adopted; with no current track or no playlist a toast explains
            // why.
            int errorText = -1;

            if (playlist != null) {
                int currentTrack = playlist.getCurrentIndex();
                if (currentTrack != -1) {
                    showTrack(currentTrack);
                    return true;
                }

                errorText = R.string.no_current_track;
            } else {
                errorText = R.string.error_no_playlist;
            }

            Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
            return true;
        // Builds the text as title, then an optional parenthesised part with author, artist and
        // formatted date joined by commas, then the episode URL. For example a title, an author
        // and a parsable date give title (author, date) url.
        case R.id.share:
            String trackTitle = "";

            String title = getTitle().toString();
            if (playlist != null) {
                AudioItem current = playlist.getItem(trackIndex);
                if (current != null) {
                    trackTitle = current.title;

                    boolean hasAuthor = current.author != null && current.author.length() > 0;
                    boolean hasArtist = current.artist != null && current.artist.length() > 0;
                    boolean hasPubDate = current.pubDate != null && current.pubDate.length() > 0;

                    if (hasAuthor || hasArtist || hasPubDate) {
                        trackTitle += " (";

                        if (hasAuthor) {
                            trackTitle += current.author;

                            if (hasArtist) {
                                trackTitle += ", " + current.artist;
                            }

                            if (hasPubDate) {
                                Date pubDate = DateParser.parse(current.pubDate);
                                if (pubDate != null) {
                                    trackTitle += ", " + DateUtils.formatDateTime(
                                        this,
                                        pubDate.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                        } else if (hasArtist) {
                            trackTitle += current.artist;

                            if (hasPubDate) {
                                Date pubDate = DateParser.parse(current.pubDate);
                                if (pubDate != null) {
                                    trackTitle += ", " + DateUtils.formatDateTime(
                                        this,
                                        pubDate.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else if (hasPubDate) {
                            Date pubDate = DateParser.parse(current.pubDate);
                            if (pubDate != null) {
                                trackTitle += DateUtils.formatDateTime(
                                    this,
                                    pubDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }

                        trackTitle += ")";
                    }

                    trackTitle += " ";
                    trackTitle += current.url;
                }

                title = trackTitle;
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // R.string.listening_to wraps the built text, and the system share chooser delivers it
            // as plain text.
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));

            startActivity(shareIntent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs after each invalidation and recomputes the items from scratch, so its rules decide what
     * the user finally sees.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                // Shown when the player holds this playlist and its current track exists but
                // differs from the shown one.
                gotoCurrentItem.setVisible(playingPlaylist && currentTrack != -1 && currentTrack != trackIndex);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }

        // The download items appear only when downloadsEnabled is set and both the cache service
        // and the playlist exist.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            // Show the download items if they're enabled and the item is not in the cache
            String fromUri = getCurrentFileUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean isPodcast = currentItem != null && currentItem.isRemote() && !audioCacheService.isInCache(fromUri);

            if (downloadItem != null) {
                downloadItem.setVisible(isPodcast && isDownloadable(fromUri));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isPodcast && isQueuedOrDownloading(fromUri));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isInCache(getCurrentFileUri()));
            }
        } else {
            // Hide the download items from the menu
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the current track index
        outState.putInt("Track", trackIndex);
    }

    /**
     * Loads the playlist and shows the episode, reads the playback mode, binds both services,
     * registers receivers and refreshes the seek bar. Binding is asynchronous, so showTrack here
     * runs with no services and the connection callbacks fill in cache status, progress and
     * playback state later.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast_1586692895_607e610b6d_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                // If the restore code didn't find a track, see if it is in the intent
                Intent intent = getIntent();
                if (intent != null) {
                    int specifiedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (specifiedTrackIndex != -1) {
                        showTrack(specifiedTrackIndex);
                    }
                }
            }
        }

        playbackMode = PodcastPreferences.getPlayerType(this);

        // The audio service is only bound here, not started; startService happens when the user
        // plays through startAudioService.
        if (!audioServiceConnected && !audioBindRequested) {
            // Bind to the audio service
            audioBindRequested = true;
            Intent intent = new Intent("pope.francis.news.dubapps.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("pope.francis.news.dubapps.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started and then bound. BIND_NOT_FOREGROUND keeps this binding from
        // raising the service's process to foreground scheduling priority.
        if (!cacheServiceConnected && !cacheBindRequested) {
            // Bind to the audio cache service
            cacheBindRequested = true;
            Intent intent = new Intent("pope.francis.news.dubapps.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_NOT_FOREGROUND);
        } else if (cacheServiceConnected && audioCacheService != null) {
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.preloadFile("Podcast_1586692895_607e610b6d_cache.dat");
        }

        // Each receiver is registered only while its field is null; onStop unregisters and nulls
        // them, so every start registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter intents = new IntentFilter("pope.francis.news.dubapps.broadcast.STATE_CHANGED");
            intents.addAction("pope.francis.news.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intents.addAction("pope.francis.news.dubapps.broadcast.POSITION_CHANGED");
            intents.addAction("pope.francis.news.dubapps.broadcast.TRACK_CHANGED");
            intents.addAction("pope.francis.news.dubapps.broadcast.ERROR");
            intents.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, intents);
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter downloadedFilter = new IntentFilter("pope.francis.news.dubapps.FileDownloader.broadcast.DOWNLOADED");
            downloadedFilter.addAction("pope.francis.news.dubapps.FileDownloader.broadcast.PROGRESS");
            downloadedFilter.addAction("pope.francis.news.dubapps.FileDownloader.broadcast.CANCELLED");
            downloadedFilter.addAction("pope.francis.news.dubapps.FileDownloader.broadcast.ERROR");
            downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(fileDownloaderReceiver, downloadedFilter);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter audioCacheFilter = new IntentFilter("pope.francis.news.dubapps.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.LOADED");
            audioCacheFilter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.DOWNLOADING");
            audioCacheFilter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("pope.francis.news.dubapps.AudioCache.broadcast.ERROR");
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, audioCacheFilter);
        }


        // Returns early while the audio service is still unbound; the connection callback calls it
        // again.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saved before unbinding, while the cache service reference is still set.
        AudioCacheService.saveCache(this, audioCacheService);

        if (audioServiceConnected) {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheServiceConnected) {
            unbindService(audioCacheConnection);
            cacheServiceConnected = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Cleared so the next lookups find the views again after a restart.
        statusText = null;
        seekBar = null;
    }

    /**
     * -1 means no swatch colour, so the backgrounds stay as they are; text tint is applied in
     * either case, and a textColor of -1 falls back to the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            // Set the background color of the player buttons
            toolbarColor = swatchColor;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeader = findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }

        // Update the rest of the text colors
        applyTint(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Receives playback broadcasts from the audio service: state changes, positions, track changes
     * and errors; now playing text is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("pope.francis.news.dubapps.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("pope.francis.news.dubapps.extra.STATE");
                // A missing player type reads as 0. Only a player-type-2 broadcast whose current
                // item is this playlist's current item, with that index shown here, updates the
                // state; any other resets the seek bar and buttons to the stopped look.
                int playerType = intent.getIntExtra("pope.francis.news.dubapps.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("pope.francis.news.dubapps.extra.CURRENT_ITEM");

                if (playerType == 2 &&
                    playlist != null &&
                    currentItem != null &&
                    playlist.getCurrentIndex() == trackIndex &&
                    currentItem.isSameAs(playlist.getCurrentItem())) {
                    // The STATE extra must be an exact PlaybackState name, since Enum.valueOf
                    // throws for any other or for null.
                    showPlaybackState(AudioService.PlaybackState.valueOf(state));

                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        // Once playing starts, the go-to item may need to appear or hide.
                        updateGotoItemVisibility();
                    }
                } else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }

                return;
            }

            if ("pope.francis.news.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
                // Matched by file URL rather than index, and the position is also saved to the
                // cache so it survives leaving the screen.
                String file = intent.getStringExtra("pope.francis.news.dubapps.extra.FILE");

                if (isCurrentFile(file)) {
                    int progress = intent.getIntExtra("pope.francis.news.dubapps.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        // Update the seekbar
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, progress);
                    }
                }
                return;
            }

            if ("pope.francis.news.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text is not shown on this screen
                return;
            }

            if ("pope.francis.news.dubapps.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("pope.francis.news.dubapps.extra.TRACK_INDEX", -1);
                // The index comes from the service, so this screen follows the player to the next
                // track of this playlist. A missing extra gives -1, which showTrack ignores because
                // no item exists there.
                if (newTrackIndex != trackIndex && isPlaylistPlaying()) {
                    showTrack(newTrackIndex);
                }

                return;
            }

            if ("pope.francis.news.dubapps.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the service is bound.
                if (audioService != null) {
                    // Show the error status
                    setStatusFromCache(CacheItem.Status.ERROR);
                }
            }
        }

    }

    /**
     * Receives cache service broadcasts; every action except LOADED acts only when its URL is the
     * shown episode.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("pope.francis.news.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
                // LOADED matters only for the two cache files this screen switched to and
                // preloaded.
                String cacheFile = intent.getStringExtra("pope.francis.news.dubapps.extra.FILENAME");

                if (cacheFile != null &&
                    (cacheFile.equals("audio_cache.dat") ||
                     cacheFile.equals("Podcast_1586692895_607e610b6d_cache.dat"))) {
                    updateDownloadMenuItems();
                }

                return;
            }

            if ("pope.francis.news.dubapps.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("pope.francis.news.dubapps.extra.FROM_URI");

                if (fromUri != null &&
                    fromUri.length() > 0 &&
                    fromUri.equals(getCurrentFileUri())) {
                    updateDownloadMenuItems();
                }

                return;
            }

            if ("pope.francis.news.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "pope.francis.news.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("pope.francis.news.dubapps.extra.FROM_URI");

                if (fromUri != null &&
                    fromUri.length() > 0 &&
                    fromUri.equals(getCurrentFileUri())) {
                    // Hide the download progress
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                    setStatusFromCache(CacheItem.Status.DOWNLOADED);

                    if (audioCacheService != null && playlist != null) {
                        // Save the downloaded status, with the player position if there is one

                        // Get the current player position
                        int currentTime = -1;
                        // isTrackPlaying ensures audioService is not null before its position is
                        // read.
                        if (isTrackPlaying()) {
                            currentTime = audioService.getPosition();
                        }

                        // -1 means the player is not on this track. Otherwise its position is saved
                        // together with the DOWNLOADED status, so playback from the cached file
                        // can resume there.
                        if (currentTime != -1) {
                            audioCacheService.updateItem(fromUri, currentTime, CacheItem.Status.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        }
                    }
                }

                return;
            }

            // Shows the deleted text and a toast, then after a delay restores a status based on
            // the player or cache at that time.
            if ("pope.francis.news.dubapps.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("pope.francis.news.dubapps.extra.FROM_URI");

                if (fromUri != null &&
                    fromUri.length() > 0 &&
                    fromUri.equals(getCurrentFileUri())) {
                    setStatusText(context.getString(R.string.status_deleted));

                    // Return to the default status
                    // The "deleted" text stays for 9 * 500 = 4500 ms. The status is then
                    // recomputed from whatever the player or cache reports at that moment, not
                    // from the state at deletion.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (audioService != null) {
                                if (audioService.isPlaying()) {
                                    setStatusFromCache(CacheItem.Status.PLAYING);
                                } else if (audioService.isPaused()) {
                                    setStatusFromCache(CacheItem.Status.PAUSED);
                                } else {
                                    if (audioCacheService != null) {
                                        setStatusFromCache(audioCacheService.getStatus(getCurrentFileUri()));
                                    }
                                }
                            } else {
                                if (audioCacheService != null) {
                                    setStatusFromCache(audioCacheService.getStatus(getCurrentFileUri()));
                                }
                            }
                            updateDownloadMenuItems();
                        }

                    }, 9 * 500);

                    Toast.makeText(
                        Podcast_1586692895_607e610b6d_Episode.this,
                        context.getString(R.string.downloaded_file_deleted),
                        Toast.LENGTH_LONG).show();
                }

                return;
            }

            // A cancelled download shows CANCELLED and refreshes the menus so Download can appear
            // again.
            if ("pope.francis.news.dubapps.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("pope.francis.news.dubapps.extra.FROM_URI");

                if (fromUri != null &&
                    fromUri.length() > 0 &&
                    fromUri.equals(getCurrentFileUri())) {
                    // Show the cancelled status
                    setStatusFromCache(CacheItem.Status.CANCELLED);
                    updateDownloadMenuItems();
                }

                return;
            }

            // A message extra is shown inside R.string.error_message; without one the generic
            // ERROR status text is used.
            if ("pope.francis.news.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("pope.francis.news.dubapps.extra.FROM_URI");

                if (fromUri != null &&
                    fromUri.length() > 0 &&
                    fromUri.equals(getCurrentFileUri())) {
                    // Show the error message
                    String errorMessage = intent.getStringExtra("pope.francis.news.dubapps.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusFromCache(CacheItem.Status.ERROR);
                    }
                    updateDownloadMenuItems();
                }

                return;
            }

            if ("pope.francis.news.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("pope.francis.news.dubapps.extra.FILE");

                if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
                    String status = intent.getStringExtra("pope.francis.news.dubapps.extra.STATUS");

                    if (status != null) {
                        // The STATUS extra must be an exact CacheItem.Status name, since
                        // Enum.valueOf throws for any other.
                        CacheItem.Status newStatus = CacheItem.Status.valueOf(status);
                        setStatusFromCache(newStatus);
                        updateDownloadMenuItems();
                    }
                }
            }

        }

    }

    /**
     * Receives download broadcasts for byte progress, cancellation and errors; each acts only when
     * the URL is the shown episode.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("pope.francis.news.dubapps.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUrl = intent.getStringExtra("pope.francis.news.dubapps.extra.FROM_URI");
                if (fromUrl != null &&
                    fromUrl.length() > 0 &&
                    fromUrl.equals(getCurrentFileUri())) {
                    // Show the amount downloaded
                    long downloadProgressBytes = intent.getLongExtra("pope.francis.news.dubapps.extra.PROGRESS_BYTES", 0);
                    long downloadTotalBytes = intent.getLongExtra("pope.francis.news.dubapps.extra.TOTAL_BYTES", 0);

                    // A known total shows the bytes downloaded out of the total and the progress
                    // bar. Both counts go through bytesToProgress so the bar's maximum and
                    // progress share one scale, and the bar hides as soon as progress is no longer
                    // below the total.
                    if (downloadTotalBytes > 0) {
                        // Show the downloaded size out of the total
                        setStatusText(TimeFormatter.formatProgress(
                            context,
                            downloadProgressBytes,
                            downloadTotalBytes,
                            context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Show the progress bar
                        int progress = TimeFormatter.bytesToProgress(downloadProgressBytes);
                        int total = TimeFormatter.bytesToProgress(downloadTotalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // Show the downloaded size
                        setStatusText(TimeFormatter.formatSize(
                            context,
                            downloadProgressBytes,
                            context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateDownloadMenuItems();
                }

                return;
            }

            if ("pope.francis.news.dubapps.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("pope.francis.news.dubapps.extra.FROM_URI");

                if (fromUri != null &&
                    fromUri.length() > 0 &&
                    fromUri.equals(getCurrentFileUri())) {
                    // Show the cancelled status
                    setStatusFromCache(CacheItem.Status.CANCELLED);

                    // The bar is hidden because no more progress will arrive for this download.
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }

                return;
            }

            if ("pope.francis.news.dubapps.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("pope.francis.news.dubapps.extra.FROM_URI");

                if (fromUri != null &&
                    fromUri.length() > 0 &&
                    fromUri.equals(getCurrentFileUri())) {
                    // Show the error message
                    String errorMessage = intent.getStringExtra("pope.francis.news.dubapps.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusFromCache(CacheItem.Status.ERROR);
                    }
                    // Same message rule as the cache error, and the bar is hidden as well.
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }

        }

    }

}
