/*
 * Plays a Playlist's tracks with one MediaPlayer at a time, each prepared asynchronously. Commands
 * arrive as start intents in onStartCommand or as direct calls from bound screens, and all of them
 * end in play(), pause() or stop(). Every state change goes through setState, which updates the
 * playlist, writes the matching status into the audio cache and broadcasts STATE_CHANGED. Playlist
 * managers hand it playlists through the static running reference on the main thread, where a PLAY
 * that waited for its playlist is carried out. While a track plays, it broadcasts the position
 * every second and stays in the foreground with a notification.
 */
package pope.francis.news.dubapps;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * The podcast player: a bound and started service that plays a playlist's tracks with MediaPlayer,
 * from the audio cache's file when the track is cached and the screen turned the cache on, an asset
 * from the playlist's folder, else streamed from its URL. It takes the actions START, PLAY, PAUSE, STOP, PREVIOUS and NEXT, and
 * reports STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR on the local broadcast manager.
 * It writes the play status of its current episode into the audio cache, where the screens read it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "pope.francis.news.dubapps.audio.action.";
    private static final String BROADCAST = "pope.francis.news.dubapps.broadcast.";
    private static final String EXTRA = "pope.francis.news.dubapps.extra.";
    /**
     * The position broadcast repeats once a second while a track plays.
     */
    private static final long POSITION_INTERVAL_MS = 1000;

    /** The running player, which the playlist managers hand the playlists they load. */
    private static volatile AudioService running;

    /** The screens' mark for the podcast player, 2. */
    public int playerType;
    public volatile PlaybackState state = PlaybackState.Stopped;
    /** The index of the track in the playlist, -1 for none. */
    public int trackIndex = -1;

    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True from onPrepared until release. It guards every MediaPlayer call that needs a prepared
     * player.
     */
    private boolean prepared;
    /**
     * True when the track is read from its URL rather than from a cache file or an asset; it
     * chooses STREAMING over PLAYING as the cache status.
     */
    private boolean streaming;
    private boolean useCache;
    /**
     * Milliseconds to seek to once the track is prepared; 0 starts from the beginning.
     */
    private int seekOnPrepare;
    /**
     * Indexes played since the playlist was set or a repeat round began. Shuffle picks only among
     * the other indexes.
     */
    private final Set<Integer> played = new HashSet<>();
    private final Random random = new Random();

    /** A PLAY for a playlist that is still to be loaded. */
    private String pendingPlaylistId;
    /**
     * The index and seek of the deferred PLAY, used once its playlist arrives.
     */
    private int pendingIndex;
    private int pendingSeek;

    private AudioCacheService cache;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // cache stays null until this connection arrives, so every use of it checks for null
            // first.
            cache = (AudioCacheService) ((ServiceBinder<?>) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The runnable reposts itself. start() removes it before posting, so only one chain runs, and
     * release removes it before the player is set to null.
     */
    private final Runnable positionUpdate = new Runnable() {
        @Override
        public void run() {
            broadcastPosition(player.getCurrentPosition());
            handler.postDelayed(this, POSITION_INTERVAL_MS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // running is set here and cleared first thing in onDestroy, so handOver never reaches a
        // destroyed service.
        running = this;
        // As the screens bind it
        bindService(new Intent("pope.francis.news.dubapps.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
        // On Android O and later, the channel must exist before a notification posted on
        // "audio_player" can show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    "audio_player", getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        running = null;
        // stop() runs before unbinding, so setCacheStatus can still reach the cache with the final
        // STOPPED status.
        stop();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and changes nothing. START_NOT_STICKY keeps the system
        // from restarting the service after it is killed.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // When PLAYER_TYPE is missing, the previous value is kept.
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            int seek = intent.getIntExtra(EXTRA + "SEEK_TO", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // Playback is deferred only when the requested playlist is not the one already held.
            // handOver later plays it at pendingIndex and pendingSeek.
            if (playlistId != null && load != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Started from a finished download: the playlist is loaded first, then played.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                pendingSeek = seek;
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    // When the load intent cannot be sent, nothing is left waiting.
                    pendingPlaylistId = null;
                }
            } else {
                play(index, seek);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            // For example, trackIndex 3 plays 2. At 0 or -1 it plays 0, which play() resumes
            // rather than restarts when index 0 already has a player.
            play(trackIndex > 0 ? trackIndex - 1 : 0, -1);
        } else if (getNextAction().equals(action)) {
            int next = nextIndex();
            // At the end without repeat, nextIndex is -1 and playback is left as it is.
            if (next >= 0) {
                play(next, -1);
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist without playing. A track that plays keeps its place in it; with none, the
     * playlist's own current track is the one PLAY goes on with.
     */
    public void setPlaylist(Playlist playlist) {
        // The current track is read before the playlist is replaced, because getCurrentItem reads
        // through the playlist.
        AudioItem current = getCurrentItem();
        this.playlist = playlist;
        played.clear();
        // For example, if the player is on a URL at index 2 of the old list and that URL is at 5
        // in the new one, trackIndex becomes 5; if the URL is missing, trackIndex becomes -1. With
        // no player, the playlist's own current index is used.
        trackIndex = playlist == null ? -1 : player != null ? playlist.indexOf(current.url) : playlist.getCurrentIndex();
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
            playlist.state = state;
        }
    }

    public int getPlayerType() {
        return playerType;
    }

    /** Whether a cached track plays from its file in the audio cache. */
    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlayOrder getPlayOrder() {
        return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return state;
    }

    /** The track that plays or was last played; an empty one when there is none. */
    public AudioItem getCurrentItem() {
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        return item != null ? item : AudioItem.empty();
    }

    public boolean isActive() {
        return state != PlaybackState.Stopped;
    }

    public String getNowPlayingText() {
        return isActive() ? getCurrentItem().title : getString(R.string.no_track);
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        return player != null && streaming;
    }

    public boolean isPlayingLocal() {
        return player != null && !streaming;
    }

    /** In milliseconds; -1 before the track is prepared. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** Seeks now, or as soon as the track is prepared. */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            broadcastPosition(position);
        } else {
            seekOnPrepare = position;
        }
    }

    /** A track of the playlist, -1 for the current one; the one that plays, pauses or prepares goes on. */
    private void play(int index, int seek) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            // -1 means the current track; Math.max gives 0 when there is none yet.
            index = Math.max(trackIndex, 0);
        }
        // For the same track with a player, play() seeks if asked and starts if prepared. A track
        // still preparing is started by onPrepared, at the position seekTo stored.
        if (index == trackIndex && player != null) {
            if (seek >= 0) {
                seekTo(seek);
            }
            if (prepared) {
                start();
            }
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (player != null) {
            // The episode it leaves
            setCacheStatus(CacheItem.Status.STOPPED);
        }
        // Releasing first stops the position updates and the foreground state of the old player.
        release();
        trackIndex = index;
        playlist.setCurrentIndex(index);
        played.add(index);
        // TRACK_CHANGED is sent even for an index with no item, just before the error.
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
        if (item == null) {
            error(getString(R.string.unable_to_play, String.valueOf(index)));
            return;
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // The cache file is used only when useCache is on, the cache is bound and the entry is
        // kept.
        String path = useCache && cache != null && cache.isInCache(item.url) ? cache.getFilePath(item.url) : "";
        // For example, a kept entry whose file was deleted gives a non-empty path that does not
        // exist, so the track streams from its URL.
        streaming = !item.isAsset() && (path.isEmpty() || !new File(path).exists());
        // A negative seek becomes 0, so no seek happens when the track is prepared.
        seekOnPrepare = Math.max(seek, 0);
        try {
            if (item.isAsset()) {
                // In the playlist's folder of the app's assets
                AssetFileDescriptor file = getAssets().openFd(playlist.folder != null && !playlist.folder.isEmpty()
                        ? playlist.folder + "/" + item.url : item.url);
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            } else {
                player.setDataSource(streaming ? item.url : path);
            }
            player.prepareAsync();
            // Preparing does not touch the cache status; setState skips it.
            setState(PlaybackState.Preparing);
            showNotification(item);
        } catch (IOException | RuntimeException e) {
            error(getString(R.string.unable_to_play, item.title));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // Only a positive position seeks; 0 plays from the start.
        if (seekOnPrepare > 0) {
            player.seekTo(seekOnPrepare);
        }
        start();
    }

    /** At a track's end the playlist's repeat mode and play order choose what comes next. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A finished track starts over the next time
        broadcastPosition(0);
        // ONE_TRACK returns the same index. So does a one-track sequential list under ALL_TRACKS,
        // where nextIndex wraps 1 to 0. Both restart in the same player without preparing again.
        int next = playlist == null ? -1 : playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK ? trackIndex : nextIndex();
        if (next == trackIndex) {
            player.seekTo(0);
            start();
        } else if (next >= 0) {
            play(next, -1);
        } else {
            // Past the last track with no repeat, the player is released and the state becomes
            // Stopped.
            release();
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        error(getString(R.string.unable_to_play, getCurrentItem().title));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** The next track: in order, or at random among those not played yet; -1 past the end without repeat. */
    private int nextIndex() {
        int size = playlist != null ? playlist.size() : 0;
        // Under ALL_TRACKS, a new round starts once every index has been played.
        if (size > 0 && played.size() >= size && playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
            played.clear();
        }
        if (getPlayOrder() == Playlist.PlayOrder.SHUFFLE) {
            // Shuffle without repeat ends when every index has been played.
            if (played.size() >= size) {
                return -1;
            }
            int next;
            do {
                // The loop ends because at least one index is not in played. For example, with
                // size 3 and played {0, 2}, it draws until it gets 1. Right after a round is
                // cleared, it can draw the track that just ended.
                next = random.nextInt(size);
            } while (played.contains(next));
            return next;
        }
        int next = trackIndex + 1;
        // For example, with size 5 and trackIndex 4, next is 5, which becomes 0 under ALL_TRACKS
        // and -1 otherwise.
        return next < size ? next : playlist != null && playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS ? 0 : -1;
    }

    private void start() {
        // Callers reach this only with a prepared player.
        player.start();
        setState(PlaybackState.Playing);
        handler.removeCallbacks(positionUpdate);
        handler.post(positionUpdate);
    }

    private void pause() {
        if (isPlaying()) {
            player.pause();
            handler.removeCallbacks(positionUpdate);
            broadcastPosition(player.getCurrentPosition());
            setState(PlaybackState.Paused);
            // false leaves the notification showing while paused, but the service is no longer in
            // the foreground.
            stopForeground(false);
        }
    }

    private void stop() {
        if (prepared) {
            // The position is reported only when prepared, because getCurrentPosition needs a
            // prepared player.
            broadcastPosition(player.getCurrentPosition());
        }
        release();
        setState(PlaybackState.Stopped);
    }

    private void release() {
        handler.removeCallbacks(positionUpdate);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        // true also removes the notification.
        stopForeground(true);
    }

    /** Stops, then reports the error, so that the error is what the screens show last. */
    private void error(String message) {
        release();
        // The state change is broadcast before ERROR, so ERROR arrives last.
        setState(PlaybackState.Stopped);
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) {
            playlist.state = state;
        }
        if (state != PlaybackState.Preparing) {
            // Playing maps to STREAMING or PLAYING depending on streaming, Paused to PAUSED, and
            // Stopped to STOPPED. Preparing leaves the cache status unchanged.
            setCacheStatus(state == PlaybackState.Playing ? streaming ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING
                    : state == PlaybackState.Paused ? CacheItem.Status.PAUSED : CacheItem.Status.STOPPED);
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType)
                .putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem()));
    }

    /** The play status of the current episode, which the screens read from the audio cache. */
    private void setCacheStatus(CacheItem.Status status) {
        String url = getCurrentItem().url;
        // An empty url means there is no current track, and nothing is written.
        if (cache != null && !url.isEmpty()) {
            cache.setStatus(url, status);
        }
    }

    private void broadcastPosition(int position) {
        // FILE lets receivers tell which track the position belongs to.
        broadcast(new Intent(BROADCAST + "POSITION_CHANGED")
                .putExtra(EXTRA + "SEEK_POSITION", position)
                .putExtra(EXTRA + "FILE", getCurrentItem().url));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** In the foreground while a track plays; the notification opens the playlist's episode screen. */
    private void showNotification(AudioItem item) {
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, "audio_player")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(item.title)
                .setContentText(playlist.title)
                .setOngoing(true);
        if (playlist.activityClassName != null) {
            Intent episode = new Intent().setClassName(this, playlist.activityClassName).putExtra("TRACK_INDEX", trackIndex);
            // With request code 0 and FLAG_UPDATE_CURRENT, one PendingIntent is reused and its
            // TRACK_INDEX is replaced with the newest track's.
            notification.setContentIntent(PendingIntent.getActivity(this, 0, episode, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // This is reached only from play() with a playlist set, after prepareAsync.
        startForeground(R.id.audio_player_notification, notification.build());
    }

    /** A playlist a manager read from its file. */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** A playlist a manager expanded. */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * On the main thread, the running player takes a playlist with tracks that it waits for, and
     * plays it, or that is the same podcast's as the one it holds.
     */
    private static void handOver(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // running is read when the post runs, not when it is posted. It is null after
                // onDestroy, so a playlist that arrives late is dropped.
                AudioService player = running;
                if (player == null || playlist == null || playlist.size() == 0) {
                    return;
                }
                // This is the playlist a deferred PLAY waited for, so it is taken and played at
                // the saved index and seek.
                if (playlist.id.equals(player.pendingPlaylistId)) {
                    player.pendingPlaylistId = null;
                    player.setPlaylist(playlist);
                    player.play(player.pendingIndex, player.pendingSeek);
                } else if (playlist.isSamePlaylist(player.playlist)) {
                    // The podcast's new list keeps the track that the player is on.
                    int index = playlist.indexOf(player.getCurrentItem());
                    // setCurrentIndex matters when no player exists, because setPlaylist then
                    // takes the playlist's own current index. A track missing from the new list
                    // leaves that index as the new list had it.
                    if (index != -1) {
                        playlist.setCurrentIndex(index);
                    }
                    player.setPlaylist(playlist);
                }
            }
        });
    }
}
