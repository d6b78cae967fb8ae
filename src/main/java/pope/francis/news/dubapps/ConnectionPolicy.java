/*
 * Decides from the external storage state alone, and both checks return the same answer.
 */
package pope.francis.news.dubapps;

import android.os.Environment;

/**
 * Whether the audio cache may use its files, which live on external storage, and download more.
 */
final class ConnectionPolicy {
    private ConnectionPolicy() {
    }

    static boolean isAllowed() {
        // True only in the mounted state; read-only, shared or removed storage gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Whether queued downloads may start: they need the storage too. */
    static boolean isDownloadAllowed() {
        return isAllowed();
    }
}
