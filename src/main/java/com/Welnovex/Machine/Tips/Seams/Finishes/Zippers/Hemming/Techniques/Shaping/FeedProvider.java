/*
 * Keeps two SQLite tables, channels and items, in feed.db and serves them as a ContentProvider at
 * FeedContract's URIs. Each operation maps its URI to a table name through the shared UriMatcher
 * and runs the SQL on the helper's database. When a write changes rows, it calls notifyChange on
 * the same URI, so cursors from query, which register for that URI, can re-query. Channel inserts
 * are de-duplicated by link; item rows are written as given.
 */
package com.Welnovex.Machine.Tips.Seams.Finishes.Zippers.Hemming.Techniques.Shaping;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stores the feeds and their videos behind FeedContract's URIs.
 */
public class FeedProvider extends ContentProvider {

    /**
     * These are the match codes for MATCHER. CHANNEL_ID is the channels URI followed by a numeric
     * id segment.
     */
    private static final int CHANNELS = 1;
    private static final int CHANNEL_ID = 2;
    private static final int ITEMS = 3;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(FeedContract.AUTHORITY, FeedContract.ChannelsTable.NAME, CHANNELS);
        MATCHER.addURI(FeedContract.AUTHORITY, FeedContract.ChannelsTable.NAME + "/#", CHANNEL_ID);
        MATCHER.addURI(FeedContract.AUTHORITY, FeedContract.ItemsTable.NAME, ITEMS);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // The helper opens the database file lazily on the first getReadableDatabase or
        // getWritableDatabase call, so onCreate itself does no disk work.
        helper = new SQLiteOpenHelper(getContext(), "feed.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // link is UNIQUE, so inserting a second row with a stored link would fail; insert
                // therefore looks the link up first.
                db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                        + " link TEXT UNIQUE, last_update TEXT)");
                db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER,"
                        + " title TEXT, video_id TEXT, description TEXT, pubdate TEXT, thumb TEXT,"
                        + " last_update TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CHANNELS:
            case CHANNEL_ID:
                return FeedContract.ChannelsTable.NAME;
            case ITEMS:
                return FeedContract.ItemsTable.NAME;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // For an id URI, the id segment is ANDed onto the caller's filter. For example, channels/7
        // with selection title=? becomes (title=?) AND (_id=?), with the caller's arguments
        // followed by 7.
        if (MATCHER.match(uri) == CHANNEL_ID) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                    new String[]{uri.getLastPathSegment()});
        }
        Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, selection,
                selectionArgs, null, null, sortOrder);
        // Registers the cursor for change notices on this URI, which the writes below send through
        // notifyChange.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * A channel whose link is already stored keeps its row, and that row's URI is returned.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        long id = -1;
        if (table.equals(FeedContract.ChannelsTable.NAME)) {
            Cursor cursor = db.query(table, new String[]{"_id"}, "link=?",
                    new String[]{values.getAsString("link")}, null, null, null);
            // An existing row's id is returned as it is, and no change notice is sent, since
            // nothing was written.
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
            cursor.close();
        }
        // Items always reach this insert; channels reach it only when no stored row had the link.
        if (id == -1) {
            id = db.insert(table, null, values);
            notifyChange(uri);
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
        // Notices go out only when some row changed, so observers don't re-query after writes that
        // matched nothing.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
