/*
 * Fetches the status page of a live stream's server on the worker thread and keeps the page's
 * address and an error code in fields. On the main thread it then reports the parsed StreamInfo to
 * whichever of three listener kinds it was given.
 */
package pope.francis.news.dubapps;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Reads a live stream server's status page, its 7.html, into a StreamInfo.
 */
class LiveTrackInfoTask extends TrackInfoTask<String, StreamInfo> {
    /** The page could not be read. */
    static final int ERROR_UNREADABLE = -1;
    /** The page holds no stream status. */
    static final int ERROR_INVALID = -3;

    interface PlaybackListener {
        /** The stream's page could not give its status; html is the page's address. */
        default void onError(String html, int errorCode) {
        }

        void onStreamInfo(StreamInfo streamInfo);
    }

    /**
     * Set in doInBackground and read in onPostExecute; AsyncTask makes the worker's writes visible
     * on the main thread.
     */
    private String page;
    private int error;

    LiveTrackInfoTask(Object listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... streams) {
        // At the root of the stream's server
        Uri stream = Uri.parse(streams[0]);
        page = stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
            // Such servers answer browsers with the status page, other clients with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream(); Scanner text = new Scanner(in, "UTF-8")) {
                // The \A delimiter makes the whole body one token, and an empty body is parsed as
                // an empty string.
                StreamInfo info = StreamInfo.parse(text.useDelimiter("\\A").hasNext() ? text.next() : "");
                // Compared by identity, so only the very instance that StreamInfo.empty() returns
                // counts as having no status.
                error = info == StreamInfo.empty() ? ERROR_INVALID : 0;
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // HTTP error statuses also land here, since getInputStream throws for them.
            error = ERROR_UNREADABLE;
            return StreamInfo.empty();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onPostExecute(StreamInfo info) {
        // A PlaybackListener gets onError only on failure but always gets onStreamInfo, even with
        // an empty info.
        if (listener instanceof PlaybackListener) {
            if (error != 0) {
                ((PlaybackListener) listener).onError(page, error);
            }
            ((PlaybackListener) listener).onStreamInfo(info);
        } else if (listener instanceof OnTrackInfoListener) {
            ((OnTrackInfoListener) listener).onTrackInfo(error == 0, info, page);
        } else {
            ((TaskListener<TaskResult<StreamInfo>>) listener).onTaskComplete(
                    new TaskResult<>(error == 0 ? TaskStatus.COMPLETE : TaskStatus.FAILED, info));
        }
    }
}
