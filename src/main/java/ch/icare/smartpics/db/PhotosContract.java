package ch.icare.smartpics.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Definitions of database table fields and content provider URIs.
 */
public final class PhotosContract implements BaseColumns {

    /** The content provider table name. */
    public static final String TABLE_NAME = "photos";

    /** The photos table column names. */
    public static final String COLUMN_NAME_PRODUCT_ID = "product_id";
    /**
     * These names must match the photos columns created in ExtendedContentProvider's
     * DatabaseHelper and the keys of its photo projection map.
     */
    public static final String COLUMN_NAME_FILENAME = "filename";
    public static final String COLUMN_NAME_COMPLETION = "completion";
    public static final String COLUMN_NAME_CREATED_AT = "created_at";
    public static final String COLUMN_NAME_SENT = "sent";
    /** The default photos query sort order. */
    public static final String DEFAULT_SORT_ORDER = "_id DESC";
    /** The MIME type of {@link #CONTENT_URI} providing a directory of photos. */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ch.icare.smartpics.photos";
    /** The MIME type of a {@link #CONTENT_URI} sub-directory of a single photo. */
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ch.icare.smartpics.photos";
    /** The content URI for this table. */
    public static final Uri CONTENT_URI = Uri.parse("content://ch.icare.smartpics.provider/" + TABLE_NAME);
    /** The URI for identifying a single record. */
    public static final Uri ITEM_URI = Uri.parse(CONTENT_URI + "//#");
    /**
     * Base for the item URIs that insert returns and notifies.
     */
    public static final Uri ITEM_URI_BASE = Uri.parse(CONTENT_URI + "/");
}
