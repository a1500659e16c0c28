/*
 * Read-only SQLite helpers that open a file, run a raw query, and close a cursor or database, with
 * both close methods letting null pass.
 */
package config;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public abstract class DatabaseUtil {

    /**
     * Null when the file can't be opened.
     */
    public static SQLiteDatabase open(String path) {
        try {
            return SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Takes no bind arguments and needs a non-null db, so check open's result first.
     */
    public static Cursor query(SQLiteDatabase db, String sql) {
        return db.rawQuery(sql, null);
    }

    public static void close(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    public static void close(SQLiteDatabase db) {
        if (db != null) {
            db.close();
        }
    }
}
