/*
 * Opens the one SQLite database that the content providers share, and defines its three tables:
 * news, favourites and geopos. Providers get the helper through singleton. The framework calls
 * onCreate on the first open, and calls onUpgrade when the stored schema version is lower than
 * DATABASE_VERSION. Both callbacks run the same three builders, and each builder drops its table
 * before creating it again, so an upgrade throws away all stored rows instead of migrating them.
 */
package de.norratia.cyclassics.model.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Created on the first singleton call and then kept for the life of the process, so every
     * provider uses the same helper and the same cached database.
     */
    private static DatabaseHelper instance;

    /**
     * Returns the shared instance, creating it on first use
     *
     * @param context The context
     * @return The database helper
     */
    public static synchronized DatabaseHelper singleton(Context context){
        // The method is synchronized, so two providers calling it for the first time at once still
        // build only one helper. The helper keeps the application context, so the static field
        // does not hold on to a short-lived context.
        if(instance == null){
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The constructor
     *
     * @param context The context
     */
    private DatabaseHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /** DATABASE INFORMATIONS */
    private static final String DATABASE_NAME = "de.norratia.cyclassics2012";
    /**
     * Raising this number makes the framework call onUpgrade on the next open, and onUpgrade
     * recreates every table empty.
     */
    private static final int DATABASE_VERSION = 12;

    /**
     * On create (called by the API)
     *
     * @param db The database
     */
    public void onCreate(SQLiteDatabase db){
        createNewsTable(db);
        createFavouritesTable(db);
        createGeoPosTable(db);
    }

    /**
     * On upgrade (called by the API)
     *
     * @param db The database
     * @param oldVersion Old version
     * @param newVersion New version
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // oldVersion and newVersion are ignored: every upgrade rebuilds all three tables from
        // scratch.
        createNewsTable(db);

        createFavouritesTable(db);

        createGeoPosTable(db);
    }

    /**
     * createNewsTable
     *
     * @param db The database
     */
    private void createNewsTable(SQLiteDatabase db){

        // Dropping first lets one method serve both callbacks. In onCreate the table does not
        // exist, so IF EXISTS makes the drop do nothing. In onUpgrade the old table has to go
        // before CREATE TABLE can succeed.
        db.execSQL(
                "DROP TABLE IF EXISTS ".concat(NewsProvider.TABLE_NAME) + ";"
        );

        String sql = "CREATE TABLE " + NewsProvider.TABLE_NAME + " (";
        // AUTOINCREMENT stops SQLite from reusing the id of a deleted row, so an item URI built
        // from _ID never comes to point at a different row.
        sql += NewsItem._ID+" INTEGER PRIMARY KEY AUTOINCREMENT, ";
        sql += NewsItem.GUID+" INTEGER, ";
        sql += NewsItem.TITLE+" TEXT, ";
        sql += NewsItem.LINK+" TEXT, ";
        sql += NewsItem.IMAGE_URL+" TEXT, ";
        sql += NewsItem.HAS_IMAGE+" INTEGER, ";
        sql += NewsItem.THUMBNAIL+" BLOB, ";
        sql += NewsItem.IMAGE+" BLOB, ";
        sql += NewsItem.DESCRIPTION+" TEXT, ";
        sql += NewsItem.CONTENT+" TEXT, ";
        sql += NewsItem.DATE+" NUMERIC, ";
        sql += NewsItem.READED+" INTEGER";
        sql += ");";

        db.execSQL(sql);
    }

    /**
     * createFavouriteTable
     *
     * @param db The database
     */
    private void createFavouritesTable(SQLiteDatabase db){

        db.execSQL(
                "DROP TABLE IF EXISTS "+FavouriteProvider.TABLE_NAME + ";"
        );

        String sql = "CREATE TABLE "+FavouriteProvider.TABLE_NAME+" (";
        sql += FavouriteItem._ID+" INTEGER PRIMARY KEY AUTOINCREMENT, ";
        sql += FavouriteItem.STARTNUMMER+" INTEGER, ";
        sql += FavouriteItem.MIKA_ID+" TEXT, ";
        sql += FavouriteItem.RACE_ID+" TEXT, ";
        sql += FavouriteItem.NAME+" TEXT, ";
        sql += FavouriteItem.VORNAME+" TEXT, ";
        sql += FavouriteItem.STRECKE+" TEXT";
        sql += ");";

        db.execSQL(sql);
    }

    /**
     * createGeoPosTable
     *
     * @param db The database
     */
    private void createGeoPosTable(SQLiteDatabase db){

        db.execSQL(
                "DROP TABLE IF EXISTS ".concat("geopos") + ";"
        );

        // CREATE TABLE
        String sql = "CREATE TABLE "+"geopos"+" (";
        sql += GeoPosItem._ID+" INTEGER PRIMARY KEY AUTOINCREMENT, ";
        // This column has TEXT affinity, unlike the INTEGER column with the same name in
        // favourites, so values here compare as text.
        sql += GeoPosItem.STARTNUMMER+" TEXT, ";
        sql += GeoPosItem.IS_UPTODATE+" INTEGER, ";
        sql += GeoPosItem.IDENTIFIER+" TEXT, ";
        // SQLite gives a declared type of NUMBER numeric affinity, the same as NUMERIC.
        sql += GeoPosItem.IDENTIFIER_COUNT+" NUMBER, ";
        sql += GeoPosItem.LAT+" NUMBER, ";
        sql += GeoPosItem.LNG+" NUMBER, ";
        sql += GeoPosItem.TSTAMP+" NUMBER, ";
        sql += GeoPosItem.RACE+" NUMBER";
        sql += ");";

        db.execSQL(sql);

    }
}
