package ch.icare.smartpics.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The catalogue database nppcat.db: one row per product code with whether photos are needed,
 * why, and its update status. A full update replaces the whole file.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        super(context, "nppcat.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // ExternalCode is unique, so REPLACE overwrites a product's row.
        db.execSQL("CREATE TABLE IF NOT EXISTS nppcatalog (ExternalCode TEXT PRIMARY KEY"
                + ", PhotoNeeded INTEGER"
                + ", Cause INTEGER"
                + ", UpdateStatus INTEGER"
                + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
