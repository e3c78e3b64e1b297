package ch.icare.smartpics.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Definitions of database table fields and content provider URIs.
 */
public final class ProductsContract implements BaseColumns {

    /** The content provider table name. */
    public static final String TABLE_NAME = "products";
    /** The products table column names. */
    public static final String COLUMN_NAME_CODE = "code";
    /**
     * These names must match CREATE TABLE products and the product projection map. checkmode and
     * bypass are added by ALTER TABLE when upgrading from version 2.
     */
    public static final String COLUMN_NAME_TYPE = "type";
    public static final String COLUMN_NAME_FLOW = "flow";
    public static final String COLUMN_NAME_REASON = "reason";
    public static final String COLUMN_NAME_DONE = "done";
    public static final String COLUMN_NAME_SENT_AT = "sent_at";
    public static final String COLUMN_NAME_CREATED_AT = "created_at";
    public static final String COLUMN_NAME_CHECKMODE = "checkmode";
    public static final String COLUMN_NAME_BYPASS = "bypass";
    /** The default products query sort order. */
    public static final String DEFAULT_SORT_ORDER = TABLE_NAME + "._id DESC";
    /** The MIME type of {@link #CONTENT_URI} providing a directory of products. */
    public static final String CONTENT_DIR_TYPE = "vnd.android.cursor.dir/vnd.ch.icare.smartpics.products";
    /** The MIME type of a {@link #CONTENT_URI} sub-directory of a single product. */
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ch.icare.smartpics.products";
    /** The content URI for this table. */
    public static final Uri CONTENT_URI = Uri.parse("content://ch.icare.smartpics.provider/" + TABLE_NAME);
    /** The URI for identifying a single record. */
    public static final Uri ITEM_URI = Uri.parse(CONTENT_URI + "//#");
    /**
     * Base for the item URIs that insert returns and notifies for new products.
     */
    public static final Uri ITEM_URI_BASE = Uri.parse(CONTENT_URI + "/");
}
