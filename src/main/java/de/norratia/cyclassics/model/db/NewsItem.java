/*
 * Constants for the news table: the content URI and MIME types that NewsProvider answers for, the
 * default order of newest pubDate first, and the column names DatabaseHelper uses in its CREATE
 * TABLE. NewsProvider also lists every column in its projection map. A new column must therefore
 * be added here, in the table builder and in that map before a query can select it by name.
 */
package de.norratia.cyclassics.model.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class NewsItem implements BaseColumns{

    public static String CONTENT_URI_PATH = "newsitem";
    public static final String AUTHORITY = "de.norratia.cyclassics2012.newsprovider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + CONTENT_URI_PATH);
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.de.norratia.cyclassics2012." + CONTENT_URI_PATH;
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.de.norratia.cyclassics2012." + CONTENT_URI_PATH;

    /** Common colunms */
    public static final String DEFAULT_SORT_ORDER = NewsItem.DATE + " DESC";

    public static final String GUID = "guid";
    public static final String TITLE = "title";
    public static final String LINK = "link";
    public static final String IMAGE_URL = "image_url";
    /**
     * The three deprecated image columns are still created in the table and still listed in
     * NewsProvider's projection map, so removing them means changing the schema and the map as
     * well.
     */
    @Deprecated
    public static final String HAS_IMAGE = "has_image";
    @Deprecated
    public static final String IMAGE = "image";
    @Deprecated
    public static final String THUMBNAIL = "thumbnail";
    public static final String DESCRIPTION = "description";
    public static final String CONTENT = "content";
    /**
     * The column is named pubDate. DEFAULT_SORT_ORDER sorts on it in descending order, so the
     * newest item comes first.
     */
    public static final String DATE = "pubDate";
    public static final String READED = "readed";

    private NewsItem() {
    
    }
}
