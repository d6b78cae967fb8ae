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
        private final TaskListener<TaskResult<TrackInfo>> taskListener;

        Tags(Listener listener) {
            this.listener = listener;
            this.taskListener = null;
        }

        /** The tags go to the task listener as a TrackInfo, TrackInfo.empty when none were read. */
        Tags(TaskListener<TaskResult<TrackInfo>> taskListener) {
            this.listener = null;
            this.taskListener = taskListener;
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
            if (listener != null) {
                listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
            } else {
                boolean read = tags[1] != null || tags[2] != null || tags[3] != null;
                taskListener.onTaskComplete(new TaskResult<>(TaskStatus.COMPLETE,
                        read ? new TrackInfo(tags[1], tags[2], tags[3]) : TrackInfo.empty));
            }
        }

        @Override
        protected void onCancelled() {
            if (taskListener != null) {
                taskListener.onTaskCanceled();
            }
        }
    }
}
