package com.mibeto.download.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mibeto.download.FileInfo;

import java.util.ArrayList;

/**
 * Stores the FileInfo of every download in SQLite, one row per download id.
 * Each DbHolder has its own connection, and every call opens it through the helper, so a close()
 * only ends this holder's connection and its next call opens it again. Several holders may work on
 * the file at once (screens, DownloadService), which is why the table is created "IF NOT EXISTS".
 */
public class DbHolder {
    private static final String DB_NAME = "download.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "download_info";

    private static final String COL_ID = "id";
    private static final String COL_PACKAGE_NAME = "package_name";
    private static final String COL_VERSION = "version";
    private static final String COL_DOWNLOAD_URL = "download_url";
    private static final String COL_FILE_PATH = "file_path";
    private static final String COL_FILE_MD5 = "file_md5";
    private static final String COL_APP_NAME = "app_name";
    private static final String COL_ICON_URL = "icon_url";
    private static final String COL_SIZE = "size";
    private static final String COL_DOWNLOAD_LOCATION = "download_location";
    private static final String COL_DOWNLOAD_STATUS = "download_status";

    private static DbHolder sInstance;

    private final Context mContext;
    private final OpenHelper mHelper;

    public DbHolder(Context context) {
        mContext = context.getApplicationContext();
        mHelper = new OpenHelper(mContext);
    }

    /**
     * The shared holder of this application (a new Application, as under Robolectric, gets a new one).
     */
    public static synchronized DbHolder getInstance(Context context) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new DbHolder(context);
        }
        return sInstance;
    }

    /**
     * All stored downloads; an empty list when there are none.
     */
    public synchronized ArrayList<FileInfo> getFileInfo() {
        ArrayList<FileInfo> list = new ArrayList<FileInfo>();
        Cursor cursor = mHelper.getReadableDatabase().query(TABLE, null, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                list.add(read(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * The stored download with this id, or null.
     */
    public synchronized FileInfo getFileInfo(String id) {
        Cursor cursor = mHelper.getReadableDatabase().query(TABLE, null, COL_ID + "=?",
                new String[]{id}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return read(cursor);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Updates the row with the same id, or inserts one if there is none.
     */
    public synchronized void saveFile(FileInfo info) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COL_ID, info.getId());
        values.put(COL_PACKAGE_NAME, info.getPackageName());
        values.put(COL_VERSION, info.getVersion());
        values.put(COL_DOWNLOAD_URL, info.getDownloadUrl());
        values.put(COL_FILE_PATH, info.getFilePath());
        values.put(COL_FILE_MD5, info.getFileMD5());
        values.put(COL_APP_NAME, info.getAppName());
        values.put(COL_ICON_URL, info.getIconUrl());
        values.put(COL_SIZE, info.getSize());
        values.put(COL_DOWNLOAD_LOCATION, info.getDownloadLocation());
        values.put(COL_DOWNLOAD_STATUS, info.getDownloadStatus());
        int rows = db.update(TABLE, values, COL_ID + "=?", new String[]{info.getId()});
        if (rows == 0) {
            db.insert(TABLE, null, values);
        }
    }

    public synchronized void deleteFileInfo(String id) {
        mHelper.getWritableDatabase().delete(TABLE, COL_ID + "=?", new String[]{id});
    }

    public synchronized void close() {
        mHelper.close();
    }

    private static FileInfo read(Cursor cursor) {
        FileInfo info = new FileInfo();
        info.setId(cursor.getString(cursor.getColumnIndexOrThrow(COL_ID)));
        info.setPackageName(cursor.getString(cursor.getColumnIndexOrThrow(COL_PACKAGE_NAME)));
        info.setVersion(cursor.getString(cursor.getColumnIndexOrThrow(COL_VERSION)));
        info.setDownloadUrl(cursor.getString(cursor.getColumnIndexOrThrow(COL_DOWNLOAD_URL)));
        info.setFilePath(cursor.getString(cursor.getColumnIndexOrThrow(COL_FILE_PATH)));
        info.setFileMD5(cursor.getString(cursor.getColumnIndexOrThrow(COL_FILE_MD5)));
        info.setAppName(cursor.getString(cursor.getColumnIndexOrThrow(COL_APP_NAME)));
        info.setIconUrl(cursor.getString(cursor.getColumnIndexOrThrow(COL_ICON_URL)));
        info.setSize(cursor.getLong(cursor.getColumnIndexOrThrow(COL_SIZE)));
        info.setDownloadLocation(cursor.getLong(cursor.getColumnIndexOrThrow(COL_DOWNLOAD_LOCATION)));
        info.setDownloadStatus(cursor.getInt(cursor.getColumnIndexOrThrow(COL_DOWNLOAD_STATUS)));
        return info;
    }

    private static class OpenHelper extends SQLiteOpenHelper {

        OpenHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                    + COL_ID + " TEXT PRIMARY KEY, "
                    + COL_PACKAGE_NAME + " TEXT, "
                    + COL_VERSION + " TEXT, "
                    + COL_DOWNLOAD_URL + " TEXT, "
                    + COL_FILE_PATH + " TEXT, "
                    + COL_FILE_MD5 + " TEXT, "
                    + COL_APP_NAME + " TEXT, "
                    + COL_ICON_URL + " TEXT, "
                    + COL_SIZE + " INTEGER, "
                    + COL_DOWNLOAD_LOCATION + " INTEGER, "
                    + COL_DOWNLOAD_STATUS + " INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
