/*
 * Thin wrappers around starting intents and rewriting a Uri, holding no state.
 */
package pope.francis.news.dubapps;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

final class IntentUtils {
    private IntentUtils() {
    }

    /** Throws ActivityNotFoundException when no screen takes the intent. */
    static void startIntent(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }

    /** The uri as an intent takes it, with its scheme in lower case; source is the caller's code. */
    static Uri prepareUri(Uri uri, int source) {
        return uri.normalizeScheme();
    }

    /** The address a browser opens for the uri: one without a scheme is taken as http. */
    static Uri toExternalUri(Uri uri) {
        return uri.getScheme() == null ? Uri.parse("http://" + uri) : uri;
    }
}
