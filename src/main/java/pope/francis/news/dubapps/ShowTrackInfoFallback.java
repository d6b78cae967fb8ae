/*
 * Closes dialog 3 and opens track-info dialog 2 when metadata could not be read. Only the title
 * and description come from the item; artist, album, year and shoutcast are set to empty strings.
 * An analytics event records that this error path was taken.
 */
package pope.francis.news.dubapps;

final class ShowTrackInfoFallback implements Runnable {

    final Podcast_1586691502_faeb7d8579 activity;

    final AudioItem item;

    ShowTrackInfoFallback(Podcast_1586691502_faeb7d8579 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.showingTrackInfo = true;

        activity.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
