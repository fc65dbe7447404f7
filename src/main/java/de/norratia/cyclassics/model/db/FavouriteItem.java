/*
 * Column names, content URI, MIME types and sort orders for the favourites table, shared by
 * FavouriteProvider and its callers. The authority and path must match what FavouriteProvider
 * registers in its UriMatcher. The column values are the exact identifiers DatabaseHelper uses to
 * build the table.
 */
package de.norratia.cyclassics.model.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class FavouriteItem implements BaseColumns{

    public static String CONTENT_URI_PATH = "favouriteitem";
    public static final String AUTHORITY = "de.norratia.cyclassics2012.favouriteprovider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + CONTENT_URI_PATH);
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.de.norratia.cyclassics2012." + CONTENT_URI_PATH;
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.de.norratia.cyclassics2012." + CONTENT_URI_PATH;

    /** Common colunms */
    public static final String DEFAULT_SORT_ORDER = FavouriteItem.NAME + " ASC, " + FavouriteItem.VORNAME + " ASC, " + FavouriteItem.STARTNUMMER + " ASC";
    /**
     * Orders by race_id only. FavouriteProvider never applies this order itself and falls back
     * only to DEFAULT_SORT_ORDER, so a caller must pass it in explicitly.
     */
    public static final String EVENT_SORT_ORDER = FavouriteItem.RACE_ID + " ASC";

    public static final String STARTNUMMER = "startnummer";
    public static final String MIKA_ID = "mika_id";
    public static final String RACE_ID = "race_id";
    public static final String NAME = "name";
    public static final String VORNAME = "vorname";
    public static final String STRECKE = "strecke";

    /**
     * Private, so the class serves only as a holder of constants and is never instantiated.
     */
    private FavouriteItem() {
    
    }
}
