/*
 * Reads theme values in two ways: by resolving an attribute against the context's current theme,
 * or by reading the primary text color from a theme named by its resource id.
 */
package pope.francis.news.dubapps;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads values of the screens' theme.
 */
final class ThemeLookup {
    private ThemeLookup() {
    }

    /** The resource the theme attribute names; 0 when the theme leaves it unset. */
    static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // true follows references to their final resource; an attribute the theme does not define
        // gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The primary text color of the theme with that id. */
    static ColorStateList getPrimaryTextColor(Context context, int themeResId) {
        TypedArray values = context.obtainStyledAttributes(themeResId, new int[]{android.R.attr.textColorPrimary});
        try {
            return values.getColorStateList(0);
        } finally {
            // recycle in finally hands the array back even when reading the color throws.
            values.recycle();
        }
    }

    static int toColor(ColorStateList colors) {
        // null gives -1, so a caller cannot tell a missing color from a color whose int value is
        // -1.
        return colors != null ? colors.getDefaultColor() : -1;
    }
}
