/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained; no info
 * dialog is opened.
 */
package pope.francis.news.dubapps;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

    final Podcast_1586691502_faeb7d8579 activity;

    TrackInfoErrorToast(Podcast_1586691502_faeb7d8579 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
            .show();
    }
}
