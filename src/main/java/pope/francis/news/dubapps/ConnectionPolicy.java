package pope.francis.news.dubapps;

import android.os.Environment;

/**
 * Whether the audio cache may use its files, which live on external storage.
 */
final class ConnectionPolicy {
    private ConnectionPolicy() {
    }

    static boolean isAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
