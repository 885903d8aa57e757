/*
 * Serves three SQLite tables through a ContentProvider. Every operation first maps its URI to a
 * table name with table(), so an unknown URI fails with IllegalArgumentException before the
 * database is touched. DatabaseHelper opens market.db on the first getReadableDatabase or
 * getWritableDatabase call and creates all three tables together. Writes that change at least one
 * row notify observers of the URI used. query registers its cursor on that same URI, so loaders on
 * it see later writes. Only whole-table paths are matched, so rows are chosen by selection
 * strings.
 */
package com.jx.market.common.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The market's own tables (used through DBUtils):
 * <ul>
 * <li>search: _id, keyword (search history; searching a keyword again moves it to the top)</li>
 * <li>buy: _id, p_id, p_package_name (bought apps)</li>
 * <li>update: _id, p_id, p_package_name, p_new_version_name, p_new_version_code,
 * p_update_ingore (1 = the user ignores this version, default 0), p_download_url, p_icon_url,
 * p_name, p_size (upgradable apps)</li>
 * </ul>
 * Each table is reached at content://com.jx.market.provider/&lt;table&gt;. The update rows are stored in the SQL table "upgrade", because
 * UPDATE is an SQL keyword.
 */
public class MarketProvider extends ContentProvider {

    public static final String AUTHORITY = "com.jx.market.provider";

    public static final Uri SEARCH_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/search");
    public static final Uri BUY_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/buy");
    public static final Uri UPDATE_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/update");

    private static final String DB_NAME = "market.db";
    private static final int DB_VERSION = 1;

    private static final String TABLE_SEARCH = "search";
    private static final String TABLE_BUY = "buy";
    private static final String TABLE_UPDATE = "upgrade";

    /**
     * Match codes for sMatcher. An unmatched URI yields NO_MATCH and reaches the default branch of
     * table().
     */
    private static final int SEARCH = 1;
    private static final int BUY = 2;
    private static final int UPDATE = 3;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sMatcher.addURI(AUTHORITY, "search", SEARCH);
        sMatcher.addURI(AUTHORITY, "buy", BUY);
        sMatcher.addURI(AUTHORITY, "update", UPDATE);
    }

    /**
     * Created in onCreate. The database file itself is opened only when the first query or write
     * asks for it.
     */
    private DatabaseHelper mHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_SEARCH + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "keyword TEXT UNIQUE ON CONFLICT REPLACE)");
            db.execSQL("CREATE TABLE " + TABLE_BUY + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "p_id TEXT, "
                    + "p_package_name TEXT)");
            db.execSQL("CREATE TABLE " + TABLE_UPDATE + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "p_id TEXT, "
                    + "p_package_name TEXT, "
                    + "p_new_version_name TEXT, "
                    + "p_new_version_code INTEGER, "
                    + "p_update_ingore INTEGER NOT NULL DEFAULT 0, "
                    + "p_download_url TEXT, "
                    + "p_icon_url TEXT, "
                    + "p_name TEXT, "
                    + "p_size INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        mHelper = new DatabaseHelper(getContext());
        // true tells the system the provider loaded; the tables are still created lazily.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Every table is a directory type. For example, /update gives
        // "vnd.android.cursor.dir/vnd.com.jx.market.provider.upgrade", because the SQL table name
        // is used.
        return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + table(uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // No grouping or having clause is offered; selection, arguments and sort order pass
        // straight to SQLite.
        Cursor cursor = mHelper.getReadableDatabase().query(table(uri), projection,
                selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 when the row could not be stored. The caller then gets
        // null, and nobody is notified.
        long id = mHelper.getWritableDatabase().insert(table(uri), null, values);
        if (id < 0) {
            return null;
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * Inserts all rows in one transaction and returns how many were stored.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // Resolved before the transaction, so a bad URI throws before anything is written.
        String table = table(uri);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (ContentValues cv : values) {
                // insert reports a failed row as -1 instead of throwing, so one bad row is left
                // out of the count while the others are still committed.
                if (db.insert(table, null, cv) >= 0) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            // endTransaction commits only when setTransactionSuccessful was reached; an exception
            // in the loop rolls back every row of the batch.
            db.endTransaction();
        }
        // One notice for the whole batch, sent after the commit.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection deletes every row of the table, and the count returned is the number
        // removed.
        int count = mHelper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().update(table(uri), values, selection,
                selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    private void notifyChange(Uri uri) {
        // A null observer means every registered observer is told, including those on descendant
        // URIs.
        getContext().getContentResolver().notifyChange(uri, null);
    }

    private static String table(Uri uri) {
        switch (sMatcher.match(uri)) {
            case SEARCH:
                return TABLE_SEARCH;
            case BUY:
                return TABLE_BUY;
            case UPDATE:
                return TABLE_UPDATE;
            default:
                // Thrown from every public operation for an unmatched URI, including a row URI
                // such as one returned by insert.
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }
    }
}
