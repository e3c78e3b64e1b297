/*
 * Exposes a SQLite database of products and their photos through content URIs under the
 * ch.icare.smartpics.provider authority. A static UriMatcher maps each URI to a table-level or
 * single-row code. query, update, insert and delete switch on that code, and the single-row codes
 * add an _id condition taken from the URI's second path segment. Writes notify the content
 * resolver so cursors registered by query can reload. The inner helper creates both tables on
 * first open and migrates older schema versions, and insert fills default column values so new
 * rows start in a known state.
 */
package ch.icare.smartpics.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import ch.icare.smartpics.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The app content provider.
 * It defines the interface to the backing SqLite database.
 */
public class ExtendedContentProvider extends ContentProvider {

    /** The logging tag. */
    private static final String TAG = ExtendedContentProvider.class.getSimpleName();
    /** The database gateway. */
    private DatabaseHelper dbHelper;
    /** The matcher between URIs and database table references. */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    /** products identifiers. */
    private static final int PRODUCTS = 10;
    /**
     * Codes 10/11 and 20/21 tell the whole table from one row. A URI the matcher does not know
     * yields NO_MATCH, and each method then throws IllegalArgumentException.
     */
    private static final int PRODUCTS_BY_ID = 11;
    /** photos identifiers. */
    private static final int PHOTOS = 20;
    private static final int PHOTOS_BY_ID = 21;

    /**
     * The projection map for products.
     * It defines the maps between symbol names and database columns for products.
     */
    private static Map<String, String> productProjectionMap = new HashMap<String, String>() {{
        // Identity mapping: the keys are the names a caller may list in a projection, and a null
        // projection selects every value in this map. SQLiteQueryBuilder rejects projection
        // columns absent from the map.
        put(BaseColumns._ID, BaseColumns._ID);
        put(ProductsContract.COLUMN_NAME_CODE, ProductsContract.COLUMN_NAME_CODE);
        put(ProductsContract.COLUMN_NAME_TYPE, ProductsContract.COLUMN_NAME_TYPE);
        put(ProductsContract.COLUMN_NAME_DONE, ProductsContract.COLUMN_NAME_DONE);
        put(ProductsContract.COLUMN_NAME_SENT_AT, ProductsContract.COLUMN_NAME_SENT_AT);
        put(ProductsContract.COLUMN_NAME_FLOW, ProductsContract.COLUMN_NAME_FLOW);
        put(ProductsContract.COLUMN_NAME_REASON, ProductsContract.COLUMN_NAME_REASON);
        put(ProductsContract.COLUMN_NAME_CHECKMODE, ProductsContract.COLUMN_NAME_CHECKMODE);
        put(ProductsContract.COLUMN_NAME_BYPASS, ProductsContract.COLUMN_NAME_BYPASS);
    }};
    /**
     * The projection map for photos.
     * It defines the maps between symbol names and database columns for photos.
     */
    private static Map<String, String> photoProjectionMap = new HashMap<String, String>() {
        {
            put(BaseColumns._ID, BaseColumns._ID);
            put(PhotosContract.COLUMN_NAME_PRODUCT_ID, PhotosContract.COLUMN_NAME_PRODUCT_ID);
            put(PhotosContract.COLUMN_NAME_FILENAME, PhotosContract.COLUMN_NAME_FILENAME);
            put(PhotosContract.COLUMN_NAME_COMPLETION, PhotosContract.COLUMN_NAME_COMPLETION);
            put(PhotosContract.COLUMN_NAME_CREATED_AT, PhotosContract.COLUMN_NAME_CREATED_AT);
            put(PhotosContract.COLUMN_NAME_SENT, PhotosContract.COLUMN_NAME_SENT);
        }
    };

    /**
     * The database identification parameters.
     */
    private static class PhotosDatabase {
        /**
         * SQLiteOpenHelper compares the stored version with this one on open; raising it runs
         * onUpgrade for existing databases.
         */
        static final String DATABASE_NAME = "picsend.db";
        static final int DATABASE_VERSION = 4;
    }

    /**
     * Registers the URIs handled by this provider.
     */
    static {
        // The # wildcard matches only a numeric segment, so products/42 maps to PRODUCTS_BY_ID
        // while products/abc matches nothing.
        URI_MATCHER.addURI("ch.icare.smartpics.provider", "products", PRODUCTS);
        URI_MATCHER.addURI("ch.icare.smartpics.provider", "products/#", PRODUCTS_BY_ID);
        URI_MATCHER.addURI("ch.icare.smartpics.provider", "photos", PHOTOS);
        URI_MATCHER.addURI("ch.icare.smartpics.provider", "photos/#", PHOTOS_BY_ID);
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database file is opened or created on the first
        // getWritableDatabase call.
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Gets the content data type for the URI.
     * @param uri the data URI
     * @return the type of the data : DIR/ITEM
     */
    @Override
    public String getType(Uri uri) {
        // Directory types answer the two table URIs and item types the two single-row URIs.
        switch (URI_MATCHER.match(uri)) {
            case PRODUCTS:
                return ProductsContract.CONTENT_DIR_TYPE;
            case PHOTOS:
                return PhotosContract.CONTENT_TYPE;
            case PRODUCTS_BY_ID:
                return ProductsContract.CONTENT_ITEM_TYPE;
            case PHOTOS_BY_ID:
                return PhotosContract.CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri.toString());
        }
    }

    /**
     * Execute a query in the database.
     * @see {@link ContentProvider#query(Uri, String[], String, String[], String)}
     * @param uri           query URI
     * @param projection    the list of fields to return
     * @param selection     the query selection
     * @param selectionArgs the query selection args
     * @param sortOrder     the sort order
     * @return the result object
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Setup query
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (URI_MATCHER.match(uri)) {
            case PRODUCTS:
                qb.setTables(ProductsContract.TABLE_NAME);
                qb.setProjectionMap(productProjectionMap);
                // An empty or null sort order falls back to the table's newest-first order, here
                // "products._id DESC".
                sortOrder = TextUtils.isEmpty(sortOrder) ? ProductsContract.DEFAULT_SORT_ORDER : sortOrder;
                break;
            case PRODUCTS_BY_ID:
                qb.setTables(ProductsContract.TABLE_NAME);
                qb.setProjectionMap(productProjectionMap);
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                sortOrder = TextUtils.isEmpty(sortOrder) ? ProductsContract.DEFAULT_SORT_ORDER : sortOrder;
                break;
            case PHOTOS:
                qb.setTables(PhotosContract.TABLE_NAME);
                qb.setProjectionMap(photoProjectionMap);
                sortOrder = TextUtils.isEmpty(sortOrder) ? PhotosContract.DEFAULT_SORT_ORDER : sortOrder;
                break;
            case PHOTOS_BY_ID:
                qb.setTables(PhotosContract.TABLE_NAME);
                qb.setProjectionMap(photoProjectionMap);
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                sortOrder = TextUtils.isEmpty(sortOrder) ? PhotosContract.DEFAULT_SORT_ORDER : sortOrder;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri.toString());
        }

        // Make the query.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // No grouping or having clause is passed, and the writable database serves reads as well.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Registering the request URI lets this cursor observe later notifyChange calls for that
        // URI.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * Updates an entity in the database.
     * @param uri           entity to update URI
     * @param values        new values
     * @param selection     the update selection
     * @param selectionArgs the update selection args
     * @return the number of affected records
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Update.
        int count;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (URI_MATCHER.match(uri)) {
            case PRODUCTS:
                count = db.update(ProductsContract.TABLE_NAME, values, selection, selectionArgs);
                break;
            case PRODUCTS_BY_ID:
                // The id from the URI is prefixed to the caller's selection, e.g. "_id = 42 AND
                // done = 0"; selectionArgs fill only the placeholders in the caller's part.
                String productId = uri.getPathSegments().get(1);
                count = db.update(ProductsContract.TABLE_NAME, values, BaseColumns._ID + " = " + productId
                        + (selection != null ? " AND " + selection : ""), selectionArgs);
                break;
            case PHOTOS:
                count = db.update(PhotosContract.TABLE_NAME, values, selection, selectionArgs);
                break;
            case PHOTOS_BY_ID:
                String photoId = uri.getPathSegments().get(1);
                count = db.update(PhotosContract.TABLE_NAME, values, BaseColumns._ID + " = " + photoId
                        + (selection != null ? " AND " + selection : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown Uri " + uri.toString());
        }
        // The notification fires even when no rows matched.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Inserts a new entity in the database.
     * @param uri    insert URI
     * @param values new values
     * @return the new entity URI
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Copying keeps the defaults added below out of the caller's object; null values become an
        // empty set, so a row of defaults is still inserted.
        ContentValues v;
        if (values != null) {
            v = new ContentValues(values);
        } else {
            v = new ContentValues();
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId;
        switch (URI_MATCHER.match(uri)) {
            case PRODUCTS:
                // Fill in default values.
                if (!v.containsKey(ProductsContract.COLUMN_NAME_CODE)) {
                    v.put(ProductsContract.COLUMN_NAME_CODE, "");
                }
                if (!v.containsKey(ProductsContract.COLUMN_NAME_TYPE)) {
                    v.put(ProductsContract.COLUMN_NAME_TYPE, AppUtils.BarcodeType.OTHER.name());
                }
                if (!v.containsKey(ProductsContract.COLUMN_NAME_FLOW)) {
                    v.put(ProductsContract.COLUMN_NAME_FLOW, "START");
                }
                if (!v.containsKey(ProductsContract.COLUMN_NAME_REASON)) {
                    v.put(ProductsContract.COLUMN_NAME_REASON, AppUtils.ErrorCode.NEW_PRODUCT.name());
                }
                if (!v.containsKey(ProductsContract.COLUMN_NAME_DONE)) {
                    v.put(ProductsContract.COLUMN_NAME_DONE, 0);
                }
                if (!v.containsKey(ProductsContract.COLUMN_NAME_CREATED_AT)) {
                    v.put(ProductsContract.COLUMN_NAME_CREATED_AT, System.currentTimeMillis());
                }
                if (!v.containsKey(ProductsContract.COLUMN_NAME_CHECKMODE)) {
                    v.put(ProductsContract.COLUMN_NAME_CHECKMODE, AppUtils.ConnectivityMode.ONLINE.code);
                }
                if (!v.containsKey(ProductsContract.COLUMN_NAME_BYPASS)) {
                    v.put(ProductsContract.COLUMN_NAME_BYPASS, AppUtils.YesNo.NO.code);
                }
                // SQLiteDatabase.insert returns -1 on failure, so only a positive row id counts as
                // success; otherwise the switch exits and the SQLException below is thrown.
                rowId = db.insert(ProductsContract.TABLE_NAME, null, v);
                if (rowId > 0) {
                    // The new row's item URI is both notified and returned.
                    Uri productUri = ContentUris.withAppendedId(ProductsContract.ITEM_URI_BASE, rowId);
                    getContext().getContentResolver().notifyChange(productUri, null);
                    return productUri;
                }
                break;
            case PHOTOS:
                // Fill in default values.
                if (!v.containsKey(PhotosContract.COLUMN_NAME_SENT)) {
                    // Photos start unsent, at zero completion and stamped with the current time
                    // unless these are given.
                    v.put(PhotosContract.COLUMN_NAME_SENT, 0);
                }
                if (!v.containsKey(PhotosContract.COLUMN_NAME_COMPLETION)) {
                    v.put(PhotosContract.COLUMN_NAME_COMPLETION, 0);
                }

                if (!v.containsKey(PhotosContract.COLUMN_NAME_CREATED_AT)) {
                    v.put(PhotosContract.COLUMN_NAME_CREATED_AT, System.currentTimeMillis());
                }
                rowId = db.insert(PhotosContract.TABLE_NAME, null, v);
                if (rowId > 0) {
                    Uri photoUri = ContentUris.withAppendedId(PhotosContract.ITEM_URI_BASE, rowId);
                    getContext().getContentResolver().notifyChange(photoUri, null);
                    // The returned URI appends the id as a path string, while the notified one is
                    // built with ContentUris.withAppendedId.
                    return Uri.withAppendedPath(PhotosContract.ITEM_URI_BASE, "" + rowId);
                }
                break;
            default:
                // Single-row URIs cannot be inserted into and also end up here.
                throw new IllegalArgumentException("Unknown URI " + uri.toString());
        }
        throw new SQLException("Unable to insert data for " + uri.toString());
    }

    /**
     * Deletes an entity in the database.
     * @param uri           entity to delete URI
     * @param selection     delete selection
     * @param selectionArgs delete selection args
     * @return the number of affected entities
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Mirrors update: table URIs delete by the caller's selection alone, where a null
        // selection removes every row, and single-row URIs prepend the id condition.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        String productId;
        switch (URI_MATCHER.match(uri)) {
            case PRODUCTS:
                count = db.delete(ProductsContract.TABLE_NAME, selection, selectionArgs);
                break;
            case PRODUCTS_BY_ID:
                productId = uri.getPathSegments().get(1);
                count = db.delete(ProductsContract.TABLE_NAME, BaseColumns._ID + " = " + productId
                        + (selection != null ? " AND " + selection : ""), selectionArgs);
                break;
            case PHOTOS:
                count = db.delete(PhotosContract.TABLE_NAME, selection, selectionArgs);
                break;
            case PHOTOS_BY_ID:
                String photoId = uri.getPathSegments().get(1);
                count = db.delete(PhotosContract.TABLE_NAME, BaseColumns._ID + " = " + photoId
                        + (selection != null ? " AND " + selection : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown Uri " + uri.toString());
        }
        // The count is returned unchanged after the notification, even when it is zero.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * The database gateway.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Default constructor.
         *
         * @param context the application context
         */
        public DatabaseHelper(final Context context) {
            // Fixed file name and version from PhotosDatabase; the null argument selects the
            // default cursor factory.
            super(context, PhotosDatabase.DATABASE_NAME, null, PhotosDatabase.DATABASE_VERSION);
        }

        /**
         * Creates the database tables.
         *
         * @param db the database instance
         */
        @Override
        public void onCreate(final SQLiteDatabase db) {
            // Column names match ProductsContract. _id INTEGER PRIMARY KEY aliases SQLite's rowid,
            // so each inserted row gets an assigned id that insert turns into an item URI.
            db.execSQL("CREATE TABLE products (_id INTEGER PRIMARY KEY"
                    + ", code TEXT"
                    + ", type STRING"
                    + ", flow STRING"
                    + ", reason STRING"
                    + ", done INTEGER"
                    + ", sent_at INTEGER"
                    + ", created_at INTEGER"
                    + ", checkmode INTEGER"
                    + ", bypass INTEGER"
                    + ");");
            // No foreign key is declared on product_id, so the database itself does not tie photos
            // to products.
            db.execSQL("CREATE TABLE photos (_id INTEGER PRIMARY KEY"
                    + ", product_id INTEGER"
                    + ", filename TEXT"
                    + ", sent INTEGER"
                    + ", completion INTEGER"
                    + ", created_at INTEGER"
                    + ");");
        }

        /**
         * Upgrade the given database to the new version.
         * Version 1 tables are recreated; later versions get the missing columns and reset values.
         *
         * @param db         the database instance
         * @param oldVersion current version of the database
         * @param newVersion required version for the database
         */
        @Override
        public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i(TAG, "Upgrading from database v " + oldVersion + " to v " + newVersion);
            ContentValues v;
            // Only oldVersion is examined. Case 2 has no break and falls through into case 3, so
            // upgrading from 2 to 4 adds checkmode and bypass, sets them on every product, then
            // drops chunks and resets completion on every photo. A version 1 database loses all
            // rows because its tables are rebuilt.
            switch (oldVersion) {
                // Recreate the tables from scratch.
                case 1:
                    db.execSQL("DROP TABLE IF EXISTS products");
                    db.execSQL("DROP TABLE IF EXISTS photos");
                    // chunks is not created by onCreate; it is dropped only if an older schema
                    // left it behind.
                    db.execSQL("DROP TABLE IF EXISTS chunks");
                    onCreate(db);
                    break;
                case 2:
                    // The added columns start null in existing rows, so the update below gives
                    // every product the same defaults that insert uses.
                    db.execSQL("ALTER TABLE products ADD checkmode INTEGER;");
                    db.execSQL("ALTER TABLE products ADD bypass INTEGER;");
                    v = new ContentValues(1);
                    v.put(ProductsContract.COLUMN_NAME_CHECKMODE, AppUtils.ConnectivityMode.ONLINE.code);
                    v.put(ProductsContract.COLUMN_NAME_BYPASS, AppUtils.YesNo.NO.code);
                    db.update(ProductsContract.TABLE_NAME, v, null, null);
                case 3:
                    db.execSQL("DROP TABLE IF EXISTS chunks");
                    v = new ContentValues(1);
                    // Every photo's completion is reset to 0, matching insert's default.
                    v.put(PhotosContract.COLUMN_NAME_COMPLETION, 0);
                    db.update(PhotosContract.TABLE_NAME, v, null, null);
                    break;
                default:
                    // Nothing to do.
                    break;
            }
        }
    }
}
