package pope.francis.news.dubapps;

/**
 * Forwards a live stream's info to the activity. On ERROR_INVALID or ERROR_UNREADABLE it records
 * the status page's address in lastBadHtml; other codes are ignored.
 */
final class TrackInfoPlaybackListener implements LiveTrackInfoTask.PlaybackListener {

    final Podcast_1586691502_faeb7d8579 activity;

    final AudioItem item;

    TrackInfoPlaybackListener(Podcast_1586691502_faeb7d8579 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String url, int code) {
        if ((code == LiveTrackInfoTask.ERROR_INVALID) ||
            (code == LiveTrackInfoTask.ERROR_UNREADABLE)) {
            activity.lastBadHtml = url;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        activity.showTrackInfo(item, info);
    }
}
