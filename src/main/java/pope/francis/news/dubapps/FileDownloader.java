/*
 * onStartCommand either queues a Download keyed by FROM_URI on a single worker or flags it
 * cancelled. The worker writes a .part file, renames it into place, removes its map entry and
 * broadcasts the reply. Each side calls stopSelf with its own start id once the map is empty.
 */
package pope.francis.news.dubapps;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP to the file TO_PATH, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED and ERROR on the local broadcast manager. Each reply echoes the
 * request's extras. The CANCEL action stops the request for its FROM_URI.
 */
public class FileDownloader extends Service {
    private static final String EXTRA = "pope.francis.news.dubapps.extra.";
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * One thread, so downloads run one after another in request order, and later ones wait in the
     * queue.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Touched by both the main thread and the worker, hence concurrent; an entry lives from the
     * request until its run ends.
     */
    private final Map<String, Download> downloads = new ConcurrentHashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        Download download = downloads.get(uri);
        // Cancel only sets a flag; the worker sees it before connecting or between buffer reads,
        // and then replies CANCELLED.
        if ("pope.francis.news.dubapps.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            if (download != null) {
                download.cancelled = true;
            }
        } else if (download == null && uri != null) {
            download = new Download(intent, startId);
            downloads.put(uri, download);
            executor.execute(download);
        }
        // Stops at once when nothing is pending, e.g. after a cancel for an unknown URI;
        // stopSelf(startId) does nothing if a later start has come in.
        if (downloads.isEmpty()) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdown still runs queued tasks, so each flagged download replies CANCELLED without
        // connecting, and the running one stops at its next read.
        for (Download download : downloads.values()) {
            download.cancelled = true;
        }
        executor.shutdown();
        super.onDestroy();
    }

    private final class Download implements Runnable {
        final Intent request;
        final int startId;
        volatile boolean cancelled;

        Download(Intent request, int startId) {
            this.request = request;
            this.startId = startId;
        }

        @Override
        public void run() {
            String uri = request.getStringExtra(EXTRA + "FROM_URI");
            File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
            // Bytes go to a sibling .part file, so a cancelled or failed download never appears
            // under the final name.
            File part = new File(file.getPath() + ".part");
            Intent done;
            try {
                // Without OVERWRITE, an existing file is not fetched again, no .part is made, and
                // the reply is still DOWNLOADED.
                if (!cancelled && (request.getBooleanExtra(EXTRA + "OVERWRITE", false) || !file.exists())) {
                    download(uri, part);
                }
                if (cancelled) {
                    done = reply("CANCELLED");
                } else if (part.exists() && !part.renameTo(file)) {
                    throw new IOException("Unable to write " + file);
                } else {
                    done = reply("DOWNLOADED");
                }
            } catch (IOException e) {
                done = reply("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
            } finally {
                part.delete();
                // Done before the reply, so that a new request for the URI is taken
                downloads.remove(uri);
            }
            send(done);
            // Stops only if no request came after this one's
            if (downloads.isEmpty()) {
                stopSelf(startId);
            }
        }

        private void download(String uri, File part) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            try {
                connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(uri + ": " + connection.getResponseCode() + " " + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                List<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // Compares only the media type before any parameter, e.g. "audio/mpeg; charset=x"
                // is checked as "audio/mpeg".
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                    throw new IOException(uri + ": unacceptable content type " + type);
                }
                // This is -1 when the server sends no length, and that -1 goes out as TOTAL_BYTES.
                long total = connection.getContentLength();
                long done = 0;
                // Starting at 0 makes the first chunk report at once; after that, a PROGRESS goes
                // out at most every PROGRESS_INTERVAL_MS.
                long reported = 0;
                send(reply("DOWNLOADING"));
                part.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[16384];
                    // The cancel flag is checked before each read, so a cancel takes effect within
                    // one 16 KiB buffer.
                    for (int read; !cancelled && (read = in.read(buffer)) >= 0; ) {
                        out.write(buffer, 0, read);
                        done += read;
                        if (System.currentTimeMillis() - reported >= PROGRESS_INTERVAL_MS) {
                            reported = System.currentTimeMillis();
                            send(reply("PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        private Intent reply(String name) {
            return new Intent("pope.francis.news.dubapps.FileDownloader.broadcast." + name)
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtras(request);
        }

        private void send(Intent reply) {
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(reply);
        }
    }
}
