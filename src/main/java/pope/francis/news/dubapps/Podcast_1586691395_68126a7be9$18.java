package pope.francis.news.dubapps;

import android.widget.Toast;

final class Podcast_1586691395_68126a7be9$18 implements Runnable
{
    final Podcast_1586691395_68126a7be9 podcast;
    
    Podcast_1586691395_68126a7be9$18(final Podcast_1586691395_68126a7be9 podcast) {
        this.podcast = podcast;
    }
    
    /**
     * Failure path: dialog 3 is removed and the track info dialog is not shown.
     */
    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
