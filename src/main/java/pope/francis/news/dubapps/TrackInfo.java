/*
 * Holds a fixed set of album, artist and year strings, any of which may be null. The shared empty
 * instance, with all three null, is what TrackInfoTask.Tags reports when no tag could be read.
 */
package pope.francis.news.dubapps;

/**
 * The tags read from an audio file.
 */
class TrackInfo {
    /** Nothing could be read. */
    static final TrackInfo empty = new TrackInfo(null, null, null);

    private final String album;
    private final String artist;
    private final String year;

    TrackInfo(String album, String artist, String year) {
        this.album = album;
        this.artist = artist;
        this.year = year;
    }

    String getAlbum() {
        return album;
    }

    String getArtist() {
        return artist;
    }

    String getYear() {
        return year;
    }

    /** Audio files' tags as read here hold no comments. */
    String getComments() {
        return null;
    }
}
