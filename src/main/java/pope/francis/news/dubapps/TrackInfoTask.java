package pope.francis.news.dubapps;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's information in the background for the track-info dialog.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
    interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    /** Reads an audio file's tags; all null when the file cannot be read. */
    abstract static class Tags<P> extends TrackInfoTask<P, String[]> {
        private final Listener listener;

        Tags(Listener listener) {
            this.listener = listener;
        }

        abstract void setSource(MediaMetadataRetriever retriever, P source);

        @Override
        protected String[] doInBackground(P... sources) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                setSource(retriever, sources[0]);
                return new String[]{
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
            } catch (RuntimeException e) {
                return new String[4];
            } finally {
                try {
                    retriever.release();
                } catch (IOException ignored) {
                    // nothing left to free
                }
            }
        }

        @Override
        protected void onPostExecute(String[] tags) {
            listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
