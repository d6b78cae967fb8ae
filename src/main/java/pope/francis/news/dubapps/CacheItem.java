/*
 * Keeps one cache entry in public fields whose defaults mean nothing is cached yet: an empty name,
 * not kept, status NONE and no position. Status ties each state to a string resource that getText
 * resolves against the given context.
 */
package pope.francis.news.dubapps;

import android.content.Context;

/**
 * An entry of the audio cache: its file's name in the cache folder, whether that file is kept,
 * its status and the playback position stored for it.
 */
public class CacheItem {
    public enum Status {
        NONE(R.string.status_none),
        READY(R.string.status_ready),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        STOPPED(R.string.status_stopped),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STREAMING(R.string.status_streaming);

        private final int textId;

        Status(int textId) {
            this.textId = textId;
        }

        /** The word the episode screens show for this status. */
        public CharSequence getText(Context context) {
            return context.getText(textId);
        }
    }

    /**
     * Starts empty rather than null.
     */
    public String fileName = "";
    public boolean keep;
    public Status status = Status.NONE;
    /** The playback position in milliseconds, -1 when none is stored. */
    public int progress = -1;

    /**
     * A fresh entry with every default, for an episode with nothing cached.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
