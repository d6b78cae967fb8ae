/*
 * Static helpers that classify and reshape URIs. They recognise the andromo scheme and bundled
 * asset pages, build a dialable tel: URI and turn an asset URL into its path inside the assets.
 */
package pope.francis.news.dubapps;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

final class UriUtils {
    private static final String ASSET_PREFIX = "file:///android_asset/";

    private UriUtils() {
    }

    static boolean isAndromoLink(Uri uri) {
        // An exact, case-sensitive match; a null scheme, as on a relative URI, gives false.
        return "andromo".equals(uri.getScheme());
    }

    static String toDisplayString(Uri uri) {
        // Percent escapes are decoded for display, so %20 shows as a space.
        return Uri.decode(uri.toString());
    }

    /** A tel: uri with only the number's dialable characters, as in tel:5551234 for tel://555-1234. */
    static Uri getPhoneUri(Uri uri) {
        return Uri.parse("tel:" + PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()));
    }

    /** Whether the uri is a page of the app's own assets. */
    static boolean isInternal(Uri uri) {
        // A plain prefix test on the whole string, so the prefix with nothing after it also
        // counts.
        return uri.toString().startsWith(ASSET_PREFIX);
    }

    static String formatInternalUrl(String url) {
        return url.startsWith(ASSET_PREFIX) ? url.substring(ASSET_PREFIX.length()) : url;
    }
}
