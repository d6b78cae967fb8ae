/*
 * When run, closes dialog 3 of the Podcast_1586692895_607e610b6d screen it was built for and shows
 * unable_to_get_track_info as a long toast, using that screen as the toast's Context.
 */
package pope.francis.news.dubapps;

import android.widget.Toast;

final class Podcast_1586692895_607e610b6d_TrackInfoErrorToast implements Runnable {
    final Podcast_1586692895_607e610b6d owner;

    Podcast_1586692895_607e610b6d_TrackInfoErrorToast(Podcast_1586692895_607e610b6d outer) {
        owner = outer;
    }

    @Override
    public final void run() {
        // Only dismisses dialog 3 and shows a message; the track fields are left unchanged.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
