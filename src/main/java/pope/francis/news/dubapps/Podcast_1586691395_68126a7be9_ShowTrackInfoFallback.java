/*
 * Runnable that shows track info for one AudioItem without metadata. It removes dialog 3 and
 * writes the item's title and description into the Podcast_1586691395_68126a7be9 fields. It then
 * empties artist, album, year and shoutcast, sets showingTrackInfo and shows dialog 2.
 */
package pope.francis.news.dubapps;

final class Podcast_1586691395_68126a7be9_ShowTrackInfoFallback implements Runnable
{
    final Podcast_1586691395_68126a7be9 podcast;
    final AudioItem item;
    
    /**
     * The item is captured now, so run() describes it whenever it executes.
     */
    Podcast_1586691395_68126a7be9_ShowTrackInfoFallback(final Podcast_1586691395_68126a7be9 podcast, final AudioItem item) {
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
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
        // The last label tells this path apart from the metadata path in analytics.
        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
