/*
 * Serves the channels and items tables to ContentResolver calls. The table comes from the URI's
 * first path segment and an optional row id from its second. Rows live in an SQLite file made on
 * first open. Queries register for change notification on their URI, and insert, update and delete
 * notify that URI, so open cursors hear of changes. An insert that breaks a unique constraint is
 * skipped instead of failing; for a row with a link it gives back the id of the row that already
 * holds that link.
 */
package pope.francis.news.dubapps;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The feed lists' channels and items, in SQLite. Inserting a channel whose link is there gives
 * back its row; an item already in its channel is kept. Changes notify the lists.
 */
public class RssProvider extends ContentProvider {
    /**
     * Set in onCreate; the database file itself opens on the first get…Database call.
     */
    private SQLiteOpenHelper database;

    @Override
    public boolean onCreate() {
        database = new SQLiteOpenHelper(getContext(), "rss.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // link UNIQUE lets insert find a channel that already exists by its link alone.
                db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY, title TEXT, link TEXT UNIQUE, last_update TEXT)");
                db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY, channel_id INTEGER, title TEXT, summary TEXT,"
                        + " description TEXT, content TEXT, link TEXT, media_link TEXT, pubdate TEXT, _data TEXT, thumb TEXT)");
                // An item is its channel's once: by its link, or by its title where it has none
                db.execSQL("CREATE UNIQUE INDEX item_links ON items (channel_id, link) WHERE link != ''");
                // The two WHERE clauses split items by whether link is empty, so each row falls
                // under one index. A null link falls under neither, because both comparisons are
                // then not true.
                db.execSQL("CREATE UNIQUE INDEX item_titles ON items (channel_id, title) WHERE link = ''");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The table of the URI: "channels" or "items". */
    private static String table(Uri uri) {
        // A URI with no path segment throws here, since there is no segment 0 to read.
        return uri.getPathSegments().get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A second segment replaces the caller's selection: items/42 reads only the row with _id
        // 42.
        if (uri.getPathSegments().size() > 1) {
            selection = "_id = ?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        }
        // Newest first: each fetch stores its items oldest first, after those already there
        Cursor cursor = database.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null,
                sortOrder != null ? sortOrder : "_id DESC");
        // Ties the cursor to this URI, so a later notifyChange on it tells the cursor's observers
        // to requery.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = database.getWritableDatabase();
        // With CONFLICT_IGNORE, a row rejected by a unique index returns -1 instead of throwing,
        // e.g. an item whose link repeats one already in the same channel.
        long id = db.insertWithOnConflict(table(uri), null, values, SQLiteDatabase.CONFLICT_IGNORE);
        // The lookup matches on link alone, with no channel_id, which fits the channels table's
        // UNIQUE link column.
        if (id == -1 && values.containsKey("link")) {
            try (Cursor existing = db.query(table(uri), new String[]{"_id"}, "link = ?", new String[]{values.getAsString("link")}, null, null, null)) {
                // When nothing matches, id stays -1 and the returned URI ends in -1.
                id = existing.moveToFirst() ? existing.getLong(0) : -1;
            }
        } else {
            // Runs on a successful insert and also on a rejected row that has no link value,
            // because the else belongs to the whole condition.
            notifyChange(uri);
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rows = database.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
        // Notifies even when no row changed.
        notifyChange(uri);
        return rows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rows = database.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        notifyChange(uri);
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        // Always a dir type, also for a single-row URI such as items/42, because only the first
        // segment is read.
        return "vnd.android.cursor.dir/vnd." + RssContract.AUTHORITY + "." + table(uri);
    }

    private void notifyChange(Uri uri) {
        Context context = getContext();
        // A null observer excludes no one, so every registered observer is told, including any
        // belonging to the caller.
        context.getContentResolver().notifyChange(uri, null);
    }
}
