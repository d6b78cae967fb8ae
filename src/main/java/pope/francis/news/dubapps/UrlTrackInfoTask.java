/*
 * A Tags task whose source is a URL string, handed to the retriever together with a header map.
 */
package pope.francis.news.dubapps;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file at a URL.
 */
class UrlTrackInfoTask extends TrackInfoTask.Tags<String> {
    UrlTrackInfoTask(Object listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String url) {
        // The empty map adds no request headers.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
