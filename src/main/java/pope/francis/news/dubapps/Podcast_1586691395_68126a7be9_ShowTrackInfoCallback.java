/*
 * Receives a track-metadata lookup's result for one AudioItem and copies it, with the item's own
 * title and description, into the track info fields of the Podcast_1586691395_68126a7be9 it holds.
 * It then sets showingTrackInfo and shows dialog 2.
 */
package pope.francis.news.dubapps;

final class Podcast_1586691395_68126a7be9_ShowTrackInfoCallback implements TrackInfoCallback
{
    final Podcast_1586691395_68126a7be9 podcast;
    final AudioItem item;
    
    /**
     * Both references are kept for the later callback; the item passed here is the one described,
     * whatever track is current when the lookup ends.
     */
    Podcast_1586691395_68126a7be9_ShowTrackInfoCallback(final Podcast_1586691395_68126a7be9 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    
    /**
     * Callback for a metadata lookup. Dialog 3 is removed first, then the fields are filled, and
     * only then is dialog 2 shown.
     */
    @Override
    public final void onTrackMetadata(final TrackMetadata trackInfoMetadata) {
        this.podcast.removeDialog(3);
        this.podcast.trackInfoTitle = this.item.title;
        // Null metadata gives empty artist, album and year rather than leaving old values.
        if (trackInfoMetadata != null) {
            this.podcast.trackInfoArtist = trackInfoMetadata.artist;
            this.podcast.trackInfoAlbum = trackInfoMetadata.album;
            this.podcast.trackInfoYear = trackInfoMetadata.year;
        }
        else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        // Title and description always come from the item, never from the metadata.
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        // The flag is raised on every call, even when all metadata fields are empty.
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
