/*
 * Keeps AES-encrypted resource strings in a SQLite table of type/value rows, one row per resource
 * kind. onCreate seeds empty rows, updateResource encrypts and overwrites a row, and getResource
 * reads and decrypts it. Every call opens the database and closes it before returning, so calls
 * need no particular order. Upgrading drops and recreates the table, discarding all stored values.
 */
package app.fast.ssh.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Locale;

public class DBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "resources.db";
    private final Context mContext;

    public DBHelper(Context context) {
        // Schema version 1; raising it runs onUpgrade, which wipes the stored values.
        super(context, DB_NAME, null, 1);
        this.mContext = context;
    }

    public String getResource(Resource key) {
        SQLiteDatabase db = getWritableDatabase();
        // Types are stored as the lowercased enum name, so ALLOWED_APPS matches the row
        // "allowed_apps"; only the first matching row is read.
        Cursor cursor = db.rawQuery("SELECT value FROM resources WHERE type='" + key.toString().toLowerCase() + "'", null);
        String value = "";
        if (cursor.getCount() > 0) {
            cursor.moveToNext();
            value = cursor.getString(cursor.getColumnIndex("value"));
        }
        cursor.close();
        // an undecryptable value yields an empty string
        String result = "";
        try {
            result = AESEncryption.decrypt(value, AESEncryption.KEY);
        } catch (Exception ignore) {
        }
        db.close();
        return result;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE resources (id INTEGER PRIMARY KEY, type TEXT, value VARCHAR);");
        ContentValues initValues = new ContentValues();
        // One ContentValues is reused, and only type changes between the three inserts, so every
        // seeded row starts with an empty value.
        initValues.put("value", "");
        initValues.put("type", Resource.SERVERS.toString().toLowerCase());
        db.insert("resources", null, initValues);
        initValues.put("type", Resource.METHODS.toString().toLowerCase());
        db.insert("resources", null, initValues);
        initValues.put("type", Resource.ALLOWED_APPS.toString().toLowerCase());
        db.insert("resources", null, initValues);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS resources");
        onCreate(db);
    }

    public void updateResource(Resource key, String value) {
        try {
            // When encryption throws, the row is overwritten with an empty string rather than left
            // as it was.
            value = AESEncryption.encrypt(value, AESEncryption.KEY);
        } catch (Exception ignore) {
            value = "";
        }
        String query = String.format(Locale.US, "UPDATE resources SET value='%s' WHERE type='%s'", value, key.toString().toLowerCase());
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(query);
        db.close();
    }

    public enum Resource {
        SERVERS,
        METHODS,
        /**
         * onCreate seeds no row for this kind, so updateResource matches nothing and getResource
         * returns an empty string.
         */
        METHODS_LITE,
        ALLOWED_APPS
    }
}
