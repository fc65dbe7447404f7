/*
 * Serves the news table as a ContentProvider over the same shared database that FavouriteProvider
 * uses. A UriMatcher splits requests into the whole list and a single row by numeric id. query
 * adds the id as an extra condition and defaults to newest pubDate first. Insert is idempotent on
 * guid: inside a transaction it looks for an existing row with the same guid and returns that
 * row's URI, inserting only when there is none. Insert notifies only the row URI, and update and
 * delete notify only the request URI.
 */
package de.norratia.cyclassics.model.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

public class NewsProvider extends ContentProvider {

    /** DATA CONSTANTS */
    public static final String TABLE_NAME = "news";
    /**
     * Set in onCreate from the same singleton that FavouriteProvider uses.
     */
    private DatabaseHelper mOpenHelper;
    private static final UriMatcher matcher;
    /**
     * Maps each public column name to itself. SQLiteQueryBuilder rejects any projection column
     * that is not listed here.
     */
    private static HashMap<String, String> map;
    /**
     * Match codes returned by matcher for the list URI and the item URI.
     */
    private static final int LIST_NEWS = 1;
    private static final int GET_NEWS_ITEM = 2;
    static {
        matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(NewsItem.AUTHORITY, NewsItem.CONTENT_URI_PATH,
                LIST_NEWS);
        // The # wildcard matches only a numeric last segment, such as newsitem/12.
        matcher.addURI(NewsItem.AUTHORITY, NewsItem.CONTENT_URI_PATH + "/#",
                GET_NEWS_ITEM);

        // Create and initialize URI map
        map = new HashMap<String, String>();
        map.put(NewsItem._ID, NewsItem._ID);
        map.put(NewsItem.GUID, NewsItem.GUID);
        map.put(NewsItem.TITLE, NewsItem.TITLE);
        map.put(NewsItem.LINK, NewsItem.LINK);
        map.put(NewsItem.IMAGE_URL, NewsItem.IMAGE_URL);
        map.put(NewsItem.HAS_IMAGE, NewsItem.HAS_IMAGE);
        map.put(NewsItem.IMAGE, NewsItem.IMAGE);
        map.put(NewsItem.THUMBNAIL, NewsItem.THUMBNAIL);
        map.put(NewsItem.DESCRIPTION, NewsItem.DESCRIPTION);
        map.put(NewsItem.CONTENT, NewsItem.CONTENT);
        map.put(NewsItem.DATE, NewsItem.DATE);
        map.put(NewsItem.READED, NewsItem.READED);
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = DatabaseHelper.singleton(getContext());
        return true;
    }

    /**
     * query method
     */
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        /**
         * Most client will probably send a selection criteria in 'selection' this basic example incorporates
         * selection into the regualer query
         */
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(TABLE_NAME);
        qb.setProjectionMap(map);

        switch (matcher.match(uri)) {
            case LIST_NEWS:
                break;

            case GET_NEWS_ITEM:
                // Limits the query to the row whose _ID equals the last path segment. For example,
                // .../newsitem/12 adds _id = 12, joined to any selection from the caller with AND.
                qb.appendWhere(NewsItem._ID + " = " + uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Fall back to the default sort order
        if (TextUtils.isEmpty(sortOrder)) {
            // For example, a null or empty sortOrder gives ORDER BY pubDate DESC.
            sortOrder = NewsItem.DEFAULT_SORT_ORDER;
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Passes no GROUP BY and no HAVING, unlike the races query in FavouriteProvider.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        // Make sure that potential listeners are getting notified
        if (c != null) {
            // The cursor observes this URI and every URI below it, so a list cursor also refreshes
            // when a row URI under it is notified.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return c;
    }

    /**
     * insert method
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) throws IllegalArgumentException {

        // Only the list URI accepts inserts. An item URI throws here, before any database work.
        if (matcher.match(uri) != LIST_NEWS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        if (initialValues == null) {
            throw new IllegalArgumentException("ContentValues should never be NULL");
        }

        long rowId;
        Uri newUri = null;

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // beginTransaction opens an exclusive transaction, so no other write can land between the
        // guid lookup and the insert.
        db.beginTransaction();

        try {
            // check if there is already a dataset with the same guid
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables(TABLE_NAME);
            qb.setProjectionMap(map);
            // getAsInteger returns null when guid is missing or cannot be converted. That gives
            // guid = null, which matches no row, so such items are always inserted as new rows.
            qb.appendWhere(NewsItem.GUID + " = " + initialValues.getAsInteger(NewsItem.GUID));
            // Only _ID is read. If a row matches, the first match's id becomes the result, so
            // inserting the same guid twice returns the same .../newsitem/<id>.
            Cursor c = qb.query(db, new String[] {
                NewsItem._ID
            }, null, null, null, null, null);

            // if there is already a dataset with the same guid then just return the dataset
            if (c != null && c.moveToFirst()) {

                // returns the id the already existing dataset
                newUri = ContentUris.withAppendedId(
                        NewsItem.CONTENT_URI,
                        c.getInt(c.getColumnIndex(NewsItem._ID))
                        );

                // The row URI is notified even though nothing was written.
                getContext().getContentResolver().notifyChange(newUri, null);

            } else {

                // insert a new dataset into database
                rowId = db.insert(TABLE_NAME, NewsItem.GUID, initialValues);

                // Create URI
                if (rowId > 0) {
                    // db.insert returns -1 on failure, which leaves newUri null and leads to the
                    // SQLException below. The GUID nullColumnHack lets an empty ContentValues
                    // still produce a valid INSERT.
                    newUri = ContentUris.withAppendedId(NewsItem.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(newUri, null);
                }

            }

            c.close();

            // Without this call, endTransaction rolls the insert back.
            db.setTransactionSuccessful();

        } finally {
            // Always ends the transaction. If setTransactionSuccessful was not reached, the work
            // is rolled back.
            db.endTransaction();
        }


        // return Uri
        if (newUri == null)
        {
            // Reached only when db.insert failed. The transaction has already committed, with no
            // new row.
            throw new SQLException("Failed to insert row into " + uri);
        }

        return newUri;
    }

    /**
     * update method
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;

        switch (matcher.match(uri)) {
            case LIST_NEWS:
                // A null where updates every news row.
                count = db.update(TABLE_NAME, values, where, whereArgs);
                break;
    
            case GET_NEWS_ITEM:
                // The id condition is put in front of the caller's where. For example, id 5 with
                // where readed = ? becomes _id = 5 AND (readed = ?). The parentheses keep an OR
                // inside where bound to that row.
                String segment = uri.getLastPathSegment();
                count = db.update(
                        TABLE_NAME,
                        values,
                        NewsItem._ID
                                + " = "
                                + segment
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ')'
                                        : ""), whereArgs);
    
                break;
    
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }


        // Only the request URI is notified, even when count is zero.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    /**
     * delete method
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;

        switch (matcher.match(uri)) {
            case LIST_NEWS:
                // A null where deletes every news row.
                count = db.delete(TABLE_NAME, where, whereArgs);
                break;

            case GET_NEWS_ITEM:
                // Builds the where clause from the id and the caller's where in the same way as
                // update.
                String segment = uri.getLastPathSegment();
                count = db.delete(
                        TABLE_NAME,
                        NewsItem._ID
                                + " = "
                                + segment
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ')'
                                        : ""), whereArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    /**
     * getType method
     */
    @Override
    public String getType(Uri uri) {
        // Any URI other than the list or item URI throws IllegalArgumentException.
        switch (matcher.match(uri)) {
            case LIST_NEWS:
                return NewsItem.CONTENT_TYPE;

            case GET_NEWS_ITEM:
                return NewsItem.CONTENT_ITEM_TYPE;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

}
