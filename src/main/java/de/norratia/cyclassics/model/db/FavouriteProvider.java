/*
 * Exposes the favourites table as a ContentProvider. A UriMatcher sorts each request URI into one
 * of three shapes: the whole list, a single row by numeric id, or a list grouped by the strecke
 * column. Every request runs against the database from the shared DatabaseHelper. Insert avoids
 * duplicates: inside a transaction it first looks up the startnummer and returns the URI of an
 * existing row if it finds one. Each write then notifies the list URI, the races URI and the
 * affected URI, so cursors opened through query refresh.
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

public class FavouriteProvider extends ContentProvider {

    /** DATA CONSTANTS */
    public static final String TABLE_NAME = "favourites";
    /**
     * Set in onCreate. The framework runs onCreate before it hands the provider any request, so
     * the other methods can use this field directly.
     */
    private DatabaseHelper mOpenHelper;
    private static final UriMatcher matcher;
    /**
     * Maps each public column name to itself. With a projection map set, SQLiteQueryBuilder
     * accepts only these names in a projection and throws on any other.
     */
    private static HashMap<String, String> map;
    /**
     * Match codes returned by matcher. Only query handles LIST_RACES, so insert, update, delete
     * and getType reject the races URI as unknown.
     */
    private static final int LIST_FAVOURITES = 1;
    private static final int GET_FAVOURITE_ITEM = 2;
    private static final int LIST_RACES = 3;
    static {
        matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(FavouriteItem.AUTHORITY, FavouriteItem.CONTENT_URI_PATH,
                LIST_FAVOURITES);
        // The # wildcard matches only a numeric segment, so favouriteitem/races falls through to
        // the races pattern, not the id pattern.
        matcher.addURI(FavouriteItem.AUTHORITY, FavouriteItem.CONTENT_URI_PATH + "/#",
                GET_FAVOURITE_ITEM);
        matcher.addURI(FavouriteItem.AUTHORITY, FavouriteItem.CONTENT_URI_PATH + "/races",
                LIST_RACES);

        // Create and initialize URI map
        map = new HashMap<String, String>();
        map.put(FavouriteItem._ID, FavouriteItem._ID);
        map.put(FavouriteItem.STARTNUMMER, FavouriteItem.STARTNUMMER);
        map.put(FavouriteItem.MIKA_ID, FavouriteItem.MIKA_ID);
        map.put(FavouriteItem.RACE_ID, FavouriteItem.RACE_ID);
        map.put(FavouriteItem.NAME, FavouriteItem.NAME);
        map.put(FavouriteItem.VORNAME, FavouriteItem.VORNAME);
        map.put(FavouriteItem.STRECKE, FavouriteItem.STRECKE);
    }

    @Override
    public boolean onCreate() {
        // Uses the process-wide helper, so this provider and NewsProvider open the same database
        // file.
        mOpenHelper = DatabaseHelper.singleton(getContext());
        return true;
    }

    /**
     * query method
     */
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        // Stays null except for the races URI.
        String groupBy = null;

        /**
         * Most client will probably send a selection criteria in 'selection' this basic example incorporates
         * selection into the regualer query
         */
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(TABLE_NAME);
        qb.setProjectionMap(map);

        switch (matcher.match(uri)) {
            case LIST_FAVOURITES:
                break;

            case GET_FAVOURITE_ITEM:
                // Limits the query to the row whose _ID equals the last path segment. For example,
                // .../favouriteitem/7 adds _id = 7, and SQLiteQueryBuilder joins this to any
                // selection from the caller with AND.
                qb.appendWhere(FavouriteItem._ID + " = " + uri.getLastPathSegment());
                break;

            case LIST_RACES:
                // groups items by columnname
                groupBy = FavouriteItem.STRECKE;
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Fall back to the default sort order
        if (TextUtils.isEmpty(sortOrder)) {
            // Applies to all three URI shapes. For example, a null sortOrder gives ORDER BY name
            // ASC, vorname ASC, startnummer ASC.
            sortOrder = FavouriteItem.DEFAULT_SORT_ORDER;
        }
        // A writable handle is used for reads as well. The helper caches the open database, so
        // calling this repeatedly is cheap.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder);

        // Make sure that potential listeners are getting notified
        if (c != null) {
            // Registers the cursor on the request URI so the notifyChange calls in insert, update
            // and delete reach the loaders and observers that hold it.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return c;
    }

    /**
     * insert method
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) throws IllegalArgumentException {

        // Only the list URI accepts inserts. An item or races URI throws here, before any database
        // work.
        if (matcher.match(uri) != LIST_FAVOURITES) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        if (initialValues == null) {
            throw new IllegalArgumentException("ContentValues should never be NULL");
        }

        long rowId;
        Uri newUri = null;
        Cursor c = null;

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // beginTransaction opens an exclusive transaction, so no other write can land between the
        // startnummer lookup and the insert.
        db.beginTransaction();

        try {
            // check if there is already a dataset with the same startnummer
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables(TABLE_NAME);
            qb.setProjectionMap(map);
            // getAsInteger returns null when the key is missing or cannot be converted. That gives
            // startnummer = null, which matches no row, so such values are always inserted as new
            // rows.
            qb.appendWhere(FavouriteItem.STARTNUMMER + " = " + initialValues.getAsInteger(FavouriteItem.STARTNUMMER));
            // Only _ID is read. If a row matches, the first match's id becomes the returned URI
            // and nothing is inserted, so inserting the same startnummer twice returns the same
            // .../favouriteitem/<id> both times.
            c = qb.query(db, new String[] {
                FavouriteItem._ID
            }, null, null, null, null, null);

            // if there is already a dataset with the same startnummer then just return the dataset
            if (c != null && c.moveToFirst()) {

                // returns the id the already existing dataset
                newUri = ContentUris.withAppendedId(FavouriteItem.CONTENT_URI,
                        c.getInt(c.getColumnIndex(FavouriteItem._ID))
                        );

            } else {

                // insert a new dataset into database
                rowId = db.insert(TABLE_NAME, FavouriteItem.STARTNUMMER, initialValues);

                // Create URI
                if (rowId > 0) {
                    // db.insert returns -1 on failure, which leaves newUri null; after the
                    // transaction ends, that null is turned into an SQLException. The STARTNUMMER
                    // nullColumnHack lets an empty ContentValues still produce a valid INSERT.
                    newUri = ContentUris.withAppendedId(FavouriteItem.CONTENT_URI, rowId);
                }

            }

            // The races, list and row URIs are notified even when an existing row was returned and
            // nothing was written.
            getContext().getContentResolver().notifyChange(
                    Uri.parse(FavouriteItem.CONTENT_URI + "/races"), null
            );
            getContext().getContentResolver().notifyChange(FavouriteItem.CONTENT_URI, null);
            if (newUri != null)
                getContext().getContentResolver().notifyChange(newUri, null);

            // Without this call, the endTransaction in finally rolls the insert back. An exception
            // thrown before this point therefore leaves the table unchanged.
            db.setTransactionSuccessful();

        } finally {
            // The lookup cursor is closed on both the success path and the exception path, before
            // the transaction ends.
            if (c != null)
                c.close();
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
            case LIST_FAVOURITES:
                // A null where updates every row. whereArgs fill only the ? placeholders in the
                // caller's where.
                count = db.update(TABLE_NAME, values, where, whereArgs);
                break;
    
            case GET_FAVOURITE_ITEM:
                // The id condition is put in front of the caller's where. For example, id 4 with
                // where name = ? becomes _id = 4 AND (name = ?). The parentheses stop an OR inside
                // where from escaping the id restriction.
                String segment = uri.getLastPathSegment();
                count = db.update(
                        TABLE_NAME,
                        values,
                        FavouriteItem._ID
                                + " = "
                                + segment
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ')'
                                        : ""), whereArgs);
    
                break;
    
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // All three notifications fire even when count is zero.
        getContext().getContentResolver().notifyChange(
                Uri.parse(FavouriteItem.CONTENT_URI + "/races"), null
        );
        getContext().getContentResolver().notifyChange(FavouriteItem.CONTENT_URI, null);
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
            case LIST_FAVOURITES:
                // A null where deletes every row in the table.
                count = db.delete(TABLE_NAME, where, whereArgs);
                break;

            case GET_FAVOURITE_ITEM:
                String segment = uri.getLastPathSegment();
                // Builds the where clause from the id and the caller's where in the same way as
                // update.
                count = db.delete(
                        TABLE_NAME,
                        FavouriteItem._ID
                                + " = "
                                + segment
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ')'
                                        : ""), whereArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        getContext().getContentResolver().notifyChange(
                Uri.parse(FavouriteItem.CONTENT_URI + "/races"), null
        );
        getContext().getContentResolver().notifyChange(FavouriteItem.CONTENT_URI, null);
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    /**
     * getType method
     */
    @Override
    public String getType(Uri uri) {
        // Only the list and item URIs have a MIME type. The races URI and any other URI throw
        // IllegalArgumentException.
        switch (matcher.match(uri)) {
            case LIST_FAVOURITES:
                return FavouriteItem.CONTENT_TYPE;

            case GET_FAVOURITE_ITEM:
                return FavouriteItem.CONTENT_ITEM_TYPE;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

}
