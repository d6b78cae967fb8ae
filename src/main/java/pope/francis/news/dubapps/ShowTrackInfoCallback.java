package pope.francis.news.dubapps;

/**
 * Closes dialog 3, fills in the fields and shows dialog 2. Null metadata leaves artist, album and
 * year empty rather than null. Title and description always come from the item.
 */
final class ShowTrackInfoCallback implements TrackInfoCallback {

    final Podcast_1586691502_faeb7d8579 activity;

    final AudioItem item;

    ShowTrackInfoCallback(Podcast_1586691502_faeb7d8579 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata metadata) {
        activity.removeDialog(3);
        if (metadata != null) {
            activity.trackTitle = item.title;
            activity.trackArtist = metadata.artist;
            activity.trackAlbum = metadata.album;
            activity.trackYear = metadata.year;
            activity.trackShoutcast = "";
            activity.trackDescription = item.description;
        } else {
            activity.trackTitle = item.title;
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
            activity.trackShoutcast = "";
            activity.trackDescription = item.description;
        }
        activity.showingTrackInfo = true;

        activity.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
