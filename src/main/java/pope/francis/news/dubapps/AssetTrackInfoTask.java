/*
 * Feeds an asset's audio to MediaMetadataRetriever so the inherited Tags task can read its tags.
 */
package pope.francis.news.dubapps;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an audio file among the app's assets.
 */
class AssetTrackInfoTask extends TrackInfoTask.Tags<AssetFileDescriptor> {
    AssetTrackInfoTask(Object listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) {
        // The offset and length bound the read, because the descriptor can point into the middle
        // of a larger package file.
        retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
    }
}
