/*
 * Maps each URI through the matcher to a table, adding an _id condition to the caller's selection
 * for row URIs. The call then goes to an SQLiteOpenHelper that opens the database on first use.
 * Inserts, updates and deletes that change something notify observers of the given URI. A channel
 * insert first looks the link up and returns an existing row without notifying. Both tables are
 * created on the first open.
 */
package com.fendalio.lagudespacito;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import com.fendalio.lagudespacito.YouTubeContract.ChannelsTable;
import com.fendalio.lagudespacito.YouTubeContract.VideosTable;

/**
 * The content provider of YouTubeContract's tables, kept in an SQLite database. A table URI stands
 * for its rows, a URI ending in an _id for that row. Inserting a channel whose link is stored
 * already gives back that channel's row.
 */
public class YouTubeProvider
        extends ContentProvider
{
    /**
     * Match codes: an odd code is a whole table, an even one a single row.
     */
    private static final int CHANNELS = 1;
    private static final int CHANNEL = 2;
    private static final int VIDEOS = 3;
    private static final int VIDEO = 4;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static
    {
        MATCHER.addURI(YouTubeContract.AUTHORITY, ChannelsTable.TABLE, CHANNELS);
        // "#" matches only a numeric segment, so a row URI with a non-numeric id is unknown and
        // table throws.
        MATCHER.addURI(YouTubeContract.AUTHORITY, ChannelsTable.TABLE + "/#", CHANNEL);
        MATCHER.addURI(YouTubeContract.AUTHORITY, VideosTable.TABLE, VIDEOS);
        MATCHER.addURI(YouTubeContract.AUTHORITY, VideosTable.TABLE + "/#", VIDEO);
    }

    private SQLiteOpenHelper dbHelper;

    @Override
    public boolean onCreate()
    {
        // The helper creates or opens youtube.db only on the first getReadableDatabase or
        // getWritableDatabase call, so onCreate does no disk work.
        dbHelper = new SQLiteOpenHelper(getContext(), "youtube.db", null, 1)
        {
            @Override
            public void onCreate(SQLiteDatabase db)
            {
                db.execSQL("CREATE TABLE " + ChannelsTable.TABLE + " (" + ChannelsTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + ChannelsTable.TITLE + " TEXT, " + ChannelsTable.LINK + " TEXT UNIQUE, " + ChannelsTable.LAST_UPDATE + " TEXT)");
                db.execSQL("CREATE TABLE " + VideosTable.TABLE + " (" + VideosTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + VideosTable.CHANNEL_ID + " INTEGER, " + VideosTable.TITLE + " TEXT, " + VideosTable.VIDEO_ID + " TEXT, "
                        + VideosTable.DESCRIPTION + " TEXT, " + VideosTable.PUBDATE + " TEXT, " + VideosTable.THUMB + " TEXT, "
                        + VideosTable.LAST_UPDATE + " TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
            {
            }
        };
        return true;
    }

    /**
     * The table a URI names.
     */
    private static String table(Uri uri)
    {
        // Unknown URIs throw IllegalArgumentException, which every query, insert, update and
        // delete passes to the caller.
        switch (MATCHER.match(uri))
        {
            case CHANNELS:
            case CHANNEL:
                return ChannelsTable.TABLE;
            case VIDEOS:
            case VIDEO:
                return VideosTable.TABLE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static boolean isRow(Uri uri)
    {
        int match = MATCHER.match(uri);
        return match == CHANNEL || match == VIDEO;
    }

    private static String where(Uri uri, String selection)
    {
        // Example: a delete on .../videos/5 with "channel_id = ?" and args {"3"} becomes
        // "(channel_id = ?) AND (_id = ?)" with args {"3", "5"}; a null selection gives just "_id
        // = ?".
        return isRow(uri) ? DatabaseUtils.concatenateWhere(selection, BaseColumns._ID + " = ?") : selection;
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs)
    {
        return isRow(uri) ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() }) : selectionArgs;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return dbHelper.getReadableDatabase().query(table(uri), projection, where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        String table = table(uri);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (table.equals(ChannelsTable.TABLE))
        {
            // A stored link returns that row's URI, with nothing changed and no notification.
            Cursor existing = db.query(table, new String[] { ChannelsTable._ID }, ChannelsTable.LINK + " = ?",
                    new String[] { values.getAsString(ChannelsTable.LINK) }, null, null, null);
            try
            {
                if (existing.moveToFirst())
                {
                    return ContentUris.withAppendedId(uri, existing.getLong(0));
                }
            }
            finally
            {
                existing.close();
            }
        }
        // insertOrThrow raises an SQLException on a constraint failure instead of returning -1.
        long id = db.insertOrThrow(table, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        int count = dbHelper.getWritableDatabase().update(table(uri), values, where(uri, selection), whereArgs(uri, selectionArgs));
        // Only a real change notifies observers, so an update or delete that matches nothing
        // triggers no reload.
        if (count > 0)
        {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        int count = dbHelper.getWritableDatabase().delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
        if (count > 0)
        {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /**
     * No MIME types are used.
     */
    @Override
    public String getType(Uri uri)
    {
        return null;
    }
}
