/*
 * Groups two callbacks that hand a list screen's cursor and row position to whatever handles taps
 * and shares; the class itself is never instantiated.
 */
package pope.francis.news.dubapps;

import android.database.Cursor;

/**
 * What a list screen does with the row of a cursor that a tap or the share button picks; the
 * cursor stands on that row.
 */
final class ItemListeners {
    private ItemListeners() {
    }

    interface OnItemClickListener {
        void onItemClick(Cursor data, int position);
    }

    interface OnItemShareListener {
        void onItemShare(Cursor data, int position);
    }
}
