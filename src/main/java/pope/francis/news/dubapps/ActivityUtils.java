package pope.francis.news.dubapps;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;

final class ActivityUtils {
    private ActivityUtils() {
    }

    /** The window background colour of the activity's theme, or white when it is not a colour. */
    static int getWindowColor(Activity activity) {
        TypedValue value = new TypedValue();
        if (activity.getTheme().resolveAttribute(android.R.attr.windowBackground, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return Color.WHITE;
    }
}
