/*
 * Copies a metadata lookup's result for one AudioItem into the track fields of the
 * Podcast_1586692895_607e610b6d it holds, emptying artist, album and year when the metadata is
 * null. It then sets showingTrackInfo and shows dialog 2.
 */
package pope.francis.news.dubapps;

final class Podcast_1586692895_607e610b6d_ShowTrackInfoCallback implements TrackInfoCallback {
    final Podcast_1586692895_607e610b6d owner;
    final AudioItem item;

    /**
     * The item passed here, not the owner's current track, is the one described when the callback
     * fires.
     */
    Podcast_1586692895_607e610b6d_ShowTrackInfoCallback(Podcast_1586692895_607e610b6d outer, AudioItem audioItem) {
        owner = outer;
        item = audioItem;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown, so the two are not open at once.
        owner.removeDialog(3);
        // Title and description always come from the item, never from the metadata.
        owner.trackTitle = item.title;
        if (metadata != null) {
            owner.trackArtist = metadata.artist;
            owner.trackAlbum = metadata.album;
            owner.trackYear = metadata.year;
        } else {
            // no metadata object from which to get values, so just set them to ""
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // Cleared on every call so a value from an earlier track is never shown.
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        // showingTrackInfo becomes true on every call, whether or not metadata was found.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        // The label records that the info came from media metadata.
        Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
