/*
 * Runnable that ends a failed track info request on a Podcast_1586691435_8c22d8e6ee by removing
 * dialog 3 and showing a long toast with unable_to_get_track_info.
 */
package pope.francis.news.dubapps;

import android.widget.Toast;

final class Podcast_1586691435_8c22d8e6ee_TrackInfoErrorToast implements Runnable
{
    final Podcast_1586691435_8c22d8e6ee podcast;
    
    Podcast_1586691435_8c22d8e6ee_TrackInfoErrorToast(final Podcast_1586691435_8c22d8e6ee podcast) {
        this.podcast = podcast;
    }
    
    /**
     * Failure path: dialog 3 is removed and the track info dialog is not shown.
     */
    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        // The podcast itself serves as the toast's Context.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
