/*
 * Connects a live-stream track-info lookup to one Podcast_1586692895_607e610b6d screen. An invalid
 * or unreadable result stores the failing URL in the screen's lastBadHtml. Stream info goes to the
 * screen's showTrackInfo, paired with the item fixed when the listener was made.
 */
package pope.francis.news.dubapps;

final class Podcast_1586692895_607e610b6d_TrackInfoPlaybackListener implements LiveTrackInfoTask.PlaybackListener {
    final Podcast_1586692895_607e610b6d owner;
    /**
     * Fixed at construction, so each lookup reports the item it was started for, whichever item
     * the screen shows later.
     */
    final AudioItem item;

    Podcast_1586692895_607e610b6d_TrackInfoPlaybackListener(Podcast_1586692895_607e610b6d outer, AudioItem audioItem) {
        owner = outer;
        item = audioItem;
    }

    @Override
    public final void onError(String url, int status) {
        // remember the URL only for these two error codes
        if (status == LiveTrackInfoTask.ERROR_INVALID || status == LiveTrackInfoTask.ERROR_UNREADABLE) {
            // Other error codes leave lastBadHtml as it was, including a URL stored by an earlier
            // failure.
            owner.lastBadHtml = url;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        // Forwards the stream info together with the item captured when this listener was created.
        owner.showTrackInfo(item, streamInfo);
    }
}
