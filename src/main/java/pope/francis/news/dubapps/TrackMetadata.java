/*
 * A mutable holder of artist, album and year, whose package-visible fields are set directly.
 */
package pope.francis.news.dubapps;

/**
 * A track's tags.
 */
class TrackMetadata {
    String artist;
    String album;
    String year;
}
