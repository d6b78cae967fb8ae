package pope.francis.news.dubapps;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * The podcast player.
 */
public class AudioService extends Service {
    /** The running player, which the playlist managers hand the playlists they load. */
    private static volatile AudioService running;

    private Playlist playlist;

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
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
     * On the main thread, a running player that holds the same podcast's playlist takes this one,
     * unless it has no tracks to play.
     */
    private static void handOver(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService player = running;
                if (player != null && playlist != null && playlist.size() > 0 && playlist.isSamePlaylist(player.playlist)) {
                    player.setPlaylist(playlist);
                }
            }
        });
    }
}
