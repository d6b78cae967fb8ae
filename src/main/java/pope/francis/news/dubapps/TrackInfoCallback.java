/*
 * A one-method callback that receives a TrackMetadata, or null.
 */
package pope.francis.news.dubapps;

/**
 * Receives a track's tags; null when they could not be read.
 */
interface TrackInfoCallback {
    void onTrackMetadata(TrackMetadata trackMetadata);
}
