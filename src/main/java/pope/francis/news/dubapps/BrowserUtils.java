/*
 * Static helpers that start link intents; only openAndromoLink turns a missing screen into false,
 * while the others let ActivityNotFoundException reach the caller.
 */
package pope.francis.news.dubapps;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

final class BrowserUtils {
    private BrowserUtils() {
    }

    /** An intent that writes a message to an sms: or smsto: address. */
    static Intent createIntent(Uri uri, String scheme) {
        // Only smsto gets ACTION_SENDTO; every other scheme, sms included, gets ACTION_VIEW.
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /** Opens the screen of this app that an andromo://ScreenClass link names; false when there is none. */
    static boolean openAndromoLink(Activity activity, Uri uri) {
        try {
            activity.startActivity(new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost()));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** Throws ActivityNotFoundException when no app takes the url. */
    static void openUrl(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Throws ActivityNotFoundException when no browser takes the url. */
    static void openInBrowser(Context context, String url) {
        // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start the browser.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
