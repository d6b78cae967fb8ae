/*
 * Reads facts about the app's screens from the theme and the package manager: the window and
 * primary colours, titles and the app's label. findIndex and getName both go through screens(),
 * which lists the activities declared in this package in the order the package manager returns
 * them. An index from findIndex is therefore meant to be passed to getName.
 */
package pope.francis.news.dubapps;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.TypedValue;

final class ActivityUtils {
    private ActivityUtils() {
    }

    /** The window background colour of the activity's theme, or white when it is not a colour. */
    static int getWindowColor(Activity activity) {
        // With resolveRefs true, a reference to another resource is followed to its final value.
        // The type check is needed because windowBackground is often a drawable, whose data is not
        // a colour, and then white is returned.
        TypedValue value = new TypedValue();
        if (activity.getTheme().resolveAttribute(android.R.attr.windowBackground, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return Color.WHITE;
    }

    /** The string resource of the activity's title in the manifest, or 0. */
    static int getTitleResId(Activity activity) {
        try {
            // labelRes is 0 when the manifest gives this activity no label resource of its own,
            // and getTitle then falls back to the activity's title.
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).labelRes;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** The title of that resource, or the activity's own when there is none. */
    static String getTitle(Activity activity, int resId) {
        // String.valueOf keeps this from throwing when the activity's title is null.
        return resId != 0 ? activity.getString(resId) : String.valueOf(activity.getTitle());
    }

    /** The theme's primary colour, or -1 when it sets none. */
    static int getThemeColor(Context context) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true) ? value.data : -1;
    }

    /** The app's name; index names the screen it is asked from, which does not change it. */
    static String getAppName(Context context, int index) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    /** The place of the screen with that class name among the app's screens, or -1. */
    static int findIndex(Context context, String className) {
        ActivityInfo[] screens = screens(context);
        for (int i = 0; i < screens.length; i++) {
            if (screens[i].name.equals(className)) {
                return i;
            }
        }
        return -1;
    }

    /** The title of the screen at that place among the app's screens, or "". */
    static String getName(Context context, int index) {
        ActivityInfo[] screens = screens(context);
        // The bounds check turns a -1 from findIndex, or an index past the end, into "" instead of
        // an exception.
        return index >= 0 && index < screens.length ? String.valueOf(screens[index].loadLabel(context.getPackageManager())) : "";
    }

    private static ActivityInfo[] screens(Context context) {
        try {
            ActivityInfo[] screens = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            // activities is null when the package declares none, so an empty array is returned and
            // callers can loop without a null check.
            return screens != null ? screens : new ActivityInfo[0];
        } catch (PackageManager.NameNotFoundException e) {
            return new ActivityInfo[0];
        }
    }
}
