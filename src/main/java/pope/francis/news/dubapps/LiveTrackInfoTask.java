package pope.francis.news.dubapps;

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

    private final PlaybackListener listener;
    private final TaskListener<TaskResult<StreamInfo>> taskListener;
    private String page;
    private int error;

    LiveTrackInfoTask(PlaybackListener listener) {
        this.listener = listener;
        this.taskListener = null;
    }

    /** The stream's status goes to the task listener, FAILED when it could not be read. */
    LiveTrackInfoTask(TaskListener<TaskResult<StreamInfo>> taskListener) {
        this.listener = null;
        this.taskListener = taskListener;
    }

    @Override
    protected StreamInfo doInBackground(String... streams) {
        page = streams[0].replaceAll("[/;]+$", "") + "/7.html";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
            // Such servers answer browsers with the status page, other clients with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream(); Scanner text = new Scanner(in, "UTF-8")) {
                StreamInfo info = StreamInfo.parse(text.useDelimiter("\\A").hasNext() ? text.next() : "");
                error = info == StreamInfo.empty() ? ERROR_INVALID : 0;
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_UNREADABLE;
            return StreamInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (taskListener != null) {
            taskListener.onTaskComplete(new TaskResult<>(error == 0 ? TaskStatus.COMPLETE : TaskStatus.FAILED, info));
            return;
        }
        if (error != 0) {
            listener.onError(page, error);
        }
        listener.onStreamInfo(info);
    }

    @Override
    protected void onCancelled() {
        if (taskListener != null) {
            taskListener.onTaskCanceled();
        }
    }
}
