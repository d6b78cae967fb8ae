/*
 * Runnable that fills the Podcast_1586692895_607e610b6d track fields from one AudioItem's title
 * and description only, then shows dialog 2.
 */
package pope.francis.news.dubapps;

/**
 * Shows the track info without any metadata.
 */
final class Podcast_1586692895_607e610b6d_ShowTrackInfoFallback implements Runnable {
    final Podcast_1586692895_607e610b6d owner;
    final AudioItem item;

    /**
     * Keeps the owner and item until run() executes; the item passed here decides what is shown.
     */
    Podcast_1586692895_607e610b6d_ShowTrackInfoFallback(Podcast_1586692895_607e610b6d outer, AudioItem audioItem) {
        owner = outer;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Same steps as the metadata callback, but every metadata field is cleared so nothing from
        // an earlier track remains.
        owner.removeDialog(3);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.showingTrackInfo = true;
        // Dialog 2 is requested only after every field has been written.
        owner.showDialog(2);
        // The label records that this path ran because no metadata could be read.
        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
