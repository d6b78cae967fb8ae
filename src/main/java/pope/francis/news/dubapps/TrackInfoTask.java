/*
 * Base of the AsyncTasks that look up track details. It keeps its listener as a plain Object and
 * picks the callback by the listener's runtime type. Tags runs a MediaMetadataRetriever on the
 * worker thread, with each subclass choosing the data source. It returns a four-string array of
 * title, album, artist and year, which onPostExecute passes to the listener in that listener's own
 * form. Cancellation reaches only TaskListener listeners.
 */
package pope.francis.news.dubapps;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's information in the background for the track-info dialog. The screens hand it
 * listeners of several kinds; it tells each the way its kind takes it.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
    interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    interface OnTrackInfoListener {
        void onTrackInfo(boolean success, StreamInfo info, String detailMessage);
    }

    /** A Listener, an OnTrackInfoListener, a TaskListener or, for a live stream, a PlaybackListener. */
    final Object listener;

    TrackInfoTask(Object listener) {
        this.listener = listener;
    }

    @Override
    protected void onCancelled() {
        // Other listener kinds get no call when the task is cancelled.
        if (listener instanceof TaskListener) {
            ((TaskListener<?>) listener).onTaskCanceled();
        }
    }

    /** Reads an audio file's tags; all null when the file cannot be read. */
    abstract static class Tags<P> extends TrackInfoTask<P, String[]> {
        Tags(Object listener) {
            super(listener);
        }

        /**
         * Called on the worker thread before any extraction; a RuntimeException from it gives the
         * all-null result.
         */
        abstract void setSource(MediaMetadataRetriever retriever, P source);

        @Override
        protected String[] doInBackground(P... sources) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Only the first parameter is used; further sources passed to execute are ignored.
                setSource(retriever, sources[0]);
                return new String[]{
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
            } catch (RuntimeException e) {
                // Four nulls keep the array's shape, so onPostExecute indexes it the same way.
                return new String[4];
            } finally {
                try {
                    // Runs in every case, so the retriever is freed whether extraction worked or
                    // threw.
                    retriever.release();
                } catch (IOException ignored) {
                    // nothing left to free
                }
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void onPostExecute(String[] tags) {
            // The title is left out, so a file with only a title counts as unread: {"Ave", null,
            // null, null} gives read false.
            boolean read = tags[1] != null || tags[2] != null || tags[3] != null;
            // Checked in order, so a listener implementing both interfaces is called only as a
            // Listener, with the raw tags whatever read is. An OnTrackInfoListener gets the title
            // as its detail message.
            if (listener instanceof Listener) {
                ((Listener) listener).onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
            } else if (listener instanceof OnTrackInfoListener) {
                ((OnTrackInfoListener) listener).onTrackInfo(read, StreamInfo.empty(), tags[0]);
            } else {
                ((TaskListener<TaskResult<TrackInfo>>) listener).onTaskComplete(new TaskResult<>(TaskStatus.COMPLETE,
                        read ? new TrackInfo(tags[1], tags[2], tags[3]) : TrackInfo.empty));
            }
        }
    }
}
