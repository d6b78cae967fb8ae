package pope.francis.news.dubapps;

/**
 * Forwards playback task events to the activity. Only codes -3 and -1 replace its status message;
 * other codes are ignored.
 */
final class TrackInfoPlaybackListener implements LiveTrackInfoTask.PlaybackListener {

    final Podcast_1586691502_faeb7d8579 activity;

    final AudioItem item;

    TrackInfoPlaybackListener(Podcast_1586691502_faeb7d8579 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String message, int code) {
        if ((code == -3) ||
            (code == -1)) {
            activity.lastBadHtml = message;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        activity.showTrackInfo(item, info);
    }
}
