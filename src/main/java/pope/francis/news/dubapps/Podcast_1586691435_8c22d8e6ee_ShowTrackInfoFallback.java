/*
 * Runnable that shows track info for one AudioItem without metadata. It removes dialog 3 and
 * writes the item's title and description into the Podcast_1586691435_8c22d8e6ee fields. It then
 * empties artist, album, year and shoutcast, sets showingTrackInfo and shows dialog 2.
 */
package pope.francis.news.dubapps;

final class Podcast_1586691435_8c22d8e6ee_ShowTrackInfoFallback implements Runnable
{
    final Podcast_1586691435_8c22d8e6ee podcast;
    final AudioItem item;
    
    /**
     * The item is captured now, so run() describes it whenever it executes.
     */
    Podcast_1586691435_8c22d8e6ee_ShowTrackInfoFallback(final Podcast_1586691435_8c22d8e6ee podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    
    /**
     * Path taken when no metadata can be read: only title and description are kept, and the other
     * fields are emptied.
     */
    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.trackTitle = this.item.title;
        this.podcast.trackArtist = "";
        this.podcast.trackAlbum = "";
        this.podcast.trackYear = "";
        this.podcast.trackShoutcast = "";
        this.podcast.trackDescription = this.item.description;
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
        // The last label tells this path apart from the metadata path in analytics.
        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
