/*
 * Forwards a live track info task's results for one AudioItem to a Podcast_1586691435_8c22d8e6ee.
 * Stream info goes to showTrackInfo with that item, and the HTML of an invalid or unreadable
 * response is stored in lastBadHtml.
 */
package pope.francis.news.dubapps;

/**
 * Listener for live track info on one item. Only error codes -3 and -1 record the HTML; any other
 * code leaves the earlier value in place.
 */
final class Podcast_1586691435_8c22d8e6ee_TrackInfoPlaybackListener implements LiveTrackInfoTask.PlaybackListener
{
    final Podcast_1586691435_8c22d8e6ee podcast;
    final AudioItem item;
    
    Podcast_1586691435_8c22d8e6ee_TrackInfoPlaybackListener(final Podcast_1586691435_8c22d8e6ee podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void onError(final String html, final int errorCode) {
        // Other error codes return without touching the podcast, so nothing is shown and no dialog
        // is changed here.
        if (errorCode == LiveTrackInfoTask.ERROR_INVALID || errorCode == LiveTrackInfoTask.ERROR_UNREADABLE) {
            this.podcast.lastBadHtml = html;
        }
    }
    
    /**
     * Stream info is passed on together with the item captured when the listener was created.
     */
    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        this.podcast.showTrackInfo(this.item, streamInfo);
    }
}
