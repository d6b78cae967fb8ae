/*
 * Keeps cache entries in a LinkedHashMap ordered by access, so each read or write of an entry
 * makes it the most recent. Once the size passes capacity, the map evicts from the least recent
 * end. save and load write and read entries in that order, so a reload restores recency. setStatus
 * tells statusListener of each change, and evictions of kept files are reported to deleteListener.
 * A getter on an unknown URI returns a fresh empty CacheItem without storing it, while a setter
 * creates and stores the entry.
 */
package pope.francis.news.dubapps;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's entries by URI. Their files live in the cache folder on external storage.
 * The screens call it from background tasks, so every access is synchronized. Past its capacity
 * the least recently used entry is dropped and its file deleted.
 */
public class AudioCacheMap {
    /**
     * With capacity 0, every entry a setter adds is evicted at once: after the put the size is 1,
     * which is more than 0. This map therefore keeps nothing it is given.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * A folder on external storage under Android/data, the package name and files, computed once
     * when the class loads.
     */
    private static final File CACHE_DIR = new File(Environment.getExternalStorageDirectory(),
            "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/" + Environment.DIRECTORY_PODCASTS);

    public interface FileDeleteListener {
        void onFileDeleted(String fileName, String filePath, boolean success);
    }

    AudioCacheApi.StatusListener statusListener;
    FileDeleteListener deleteListener;

    private final int capacity;
    /**
     * The third argument, true, gives access order, so even a get in getItem counts as a use.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // For example, with capacity 50, the 51st put makes the size 51 and the eldest entry
            // is removed.
            if (size() <= capacity) {
                return false;
            }
            File file = new File(getFilePath(eldest.getKey()));
            // The file is deleted only for a kept entry whose file exists, and only when a delete
            // listener is set. The entry leaves the map in every case.
            if (eldest.getValue().keep && file.exists() && deleteListener != null) {
                deleteListener.onFileDeleted(eldest.getKey(), file.getPath(), file.delete());
            }
            return true;
        }
    };

    AudioCacheMap(int capacity, FileDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** Reads the cache file of that name from the app's files. */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // If the file holds more entries than defaultCapacity, the oldest drop out as later ones
        // are put. With no delete listener, their files stay on disk.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
            // Format: an entry count, then for each entry its URI, file name, keep flag, status
            // name and progress. It must match save field for field.
            for (int count = in.readInt(); count > 0; count--) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.keep = in.readBoolean();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(uri, item);
            }
        }
        return map;
    }

    /** Writes the entries, least recently used first, to the cache file of that name. */
    synchronized void save(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces the file's previous contents.
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            // writeUTF and name() need a non-null file name and status in every entry, or the
            // write throws.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().fileName);
                out.writeBoolean(entry.getValue().keep);
                out.writeUTF(entry.getValue().status.name());
                out.writeInt(entry.getValue().progress);
            }
        }
    }

    String getCachePath() {
        return CACHE_DIR.getPath();
    }

    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /** The file of the entry for a URI, or of a bare file name, in the cache folder; "" when neither. */
    synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        // A known URI gives its entry's file name. An unknown value with no slash, such as
        // "episode.mp3", is taken as a bare file name. An unknown value with a slash gives "", and
        // so does the result.
        String name = item != null ? item.fileName : uri.indexOf('/') < 0 ? uri : "";
        return name.length() > 0 ? new File(CACHE_DIR, name).getPath() : "";
    }

    synchronized String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    /**
     * These are two separately locked steps, so a status listener already sees the new progress.
     */
    void updateItem(String uri, int position, CacheItem.Status status) {
        setProgress(uri, position);
        setStatus(uri, status);
    }

    synchronized void setProgress(String uri, int position) {
        item(uri).progress = position;
    }

    synchronized int getProgress(String uri) {
        return getItem(uri).progress;
    }

    synchronized boolean isKnown(String uri) {
        return items.containsKey(uri);
    }

    synchronized boolean isInCache(String uri) {
        return getItem(uri).keep;
    }

    synchronized void setKeep(String uri, boolean keep) {
        item(uri).keep = keep;
    }

    /** Tells the status listener of a change, outside the lock. */
    void setStatus(String uri, CacheItem.Status status) {
        AudioCacheApi.StatusListener listener;
        // The compare and the write happen under the lock, and the listener is called after the
        // lock is released, so a listener can block or call back into the map. An unchanged status
        // sends no notification.
        synchronized (this) {
            CacheItem item = item(uri);
            if (item.status == status) {
                return;
            }
            item.status = status;
            listener = statusListener;
        }
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    synchronized CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    /** A path in the cache folder for the URI's download, named after its last path segment. */
    String createFilePath(String uri) {
        // For example, a last segment "ep 1.mp3" becomes "ep_1.mp3", prefixed with the hex of the
        // URI's hashCode and "_". A URI with no path gives only the hex and "_".
        String name = Uri.parse(uri).getLastPathSegment();
        name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(CACHE_DIR, Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    synchronized void setPath(String uri, String path) {
        // Only the file name is kept, and getFilePath rebuilds the path under CACHE_DIR, so a file
        // outside that folder is not found there later.
        item(uri).fileName = new File(path).getName();
    }

    /** Copies the other map's entries into this one; they replace entries under the same URIs. */
    void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // The entries are copied under other's lock, then put under this map's lock, so the two
        // locks are never held together and two maps merging into each other cannot deadlock. Both
        // maps then share the same CacheItem objects.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * The caller must hold the lock. Adding an entry here can evict the eldest through
     * removeEldestEntry.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }
}
