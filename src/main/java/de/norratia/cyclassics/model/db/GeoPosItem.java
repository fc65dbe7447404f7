/*
 * Constants for the geopos table that DatabaseHelper builds: its content URI and MIME types, its
 * column names, and a default order by tstamp ascending. The column values are the exact SQL
 * identifiers used in the CREATE TABLE statement, so changing one renames that column the next
 * time the table is rebuilt.
 */
package de.norratia.cyclassics.model.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class GeoPosItem implements BaseColumns{

    public static String CONTENT_URI_PATH = "geopositem";
    public static final String AUTHORITY = "de.norratia.cyclassics2012.geoposprovider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + CONTENT_URI_PATH);
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.de.norratia.cyclassics2012." + CONTENT_URI_PATH;
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.de.norratia.cyclassics2012." + CONTENT_URI_PATH;

    /** Common colunms */
    public static final String DEFAULT_SORT_ORDER = GeoPosItem.TSTAMP + " ASC";
    public static final String STARTNUMMER = "startnummer";
    /**
     * SQLite matches identifiers without regard to case, so this mixed-case name can be written in
     * any case in SQL.
     */
    public static final String IS_UPTODATE = "isUpToDate";
    public static final String IDENTIFIER = "identifier";
    public static final String IDENTIFIER_COUNT = "identityCounter";
    public static final String LAT = "latitude";
    public static final String LNG = "longitude";
    public static final String TSTAMP = "tstamp";
    public static final String RACE = "race";

    /**
     * Private, so the class serves only as a holder of constants and is never instantiated.
     */
    private GeoPosItem() {
    
    }
}
