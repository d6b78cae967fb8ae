/*
 * Receives a track-metadata lookup's result for one AudioItem and copies it, with the item's own
 * title and description, into the track fields of the Podcast_1586691435_8c22d8e6ee it holds. It
 * then sets showingTrackInfo and shows dialog 2.
 */
package pope.francis.news.dubapps;

final class Podcast_1586691435_8c22d8e6ee_ShowTrackInfoCallback implements TrackInfoCallback
{
    final Podcast_1586691435_8c22d8e6ee podcast;
    final AudioItem item;
    
    /**
     * Both references are kept for the later callback; the item passed here is the one described,
     * whatever track is current when the lookup ends.
     */
    Podcast_1586691435_8c22d8e6ee_ShowTrackInfoCallback(final Podcast_1586691435_8c22d8e6ee podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    
    /**
     * Callback for a metadata lookup. Dialog 3 is removed first, then the fields are filled, and
     * only then is dialog 2 shown.
     */
    @Override
    public final void onTrackMetadata(final TrackMetadata trackMetadata) {
        this.podcast.removeDialog(3);
        this.podcast.trackTitle = this.item.title;
        // Null metadata gives empty artist, album and year rather than leaving old values.
        if (trackMetadata != null) {
            this.podcast.trackArtist = trackMetadata.artist;
            this.podcast.trackAlbum = trackMetadata.album;
            this.podcast.trackYear = trackMetadata.year;
        }
        else {
            this.podcast.trackArtist = "";
            this.podcast.trackAlbum = "";
            this.podcast.trackYear = "";
        }
        // Title and description always come from the item, never from the metadata.
        this.podcast.trackShoutcast = "";
        this.podcast.trackDescription = this.item.description;
        // The flag is raised on every call, even when all metadata fields are empty.
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
