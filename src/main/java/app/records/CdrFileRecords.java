/*
 * Reads rows from the CdrFile table in the SQLite file given to setDbPath, newest time first, and
 * turns each row into the JSON of an XFFileV3. Every query opens and closes the database on its
 * own. When the database cannot be opened, count returns 0 and the row queries return null.
 */
package app.records;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import config.DatabaseUtil;

import media.XFFileV3;

import org.json.JSONArray;

public class CdrFileRecords implements FileSourceBase{

    /**
     * Stays empty until setDbPath is called.
     */
    private String dbPath = "";

    public CdrFileRecords(){
    }

    @Override
    public JSONArray queryAll(){
        String sql = "SELECT * FROM CdrFile ORDER BY time DESC";
        return this.queryRows(sql);
    }

    @Override
    public int count(){
        String sql = "SELECT COUNT(*) FROM CdrFile";
        return this.countRows(sql);
	}

	private int countRows(String sql){
		SQLiteDatabase db = DatabaseUtil.open(this.dbPath);
		int number = 0;

		if(db == null){
			return number;
		}
		if(sql == null || "".equals(sql)){
			return number;
		}

		Cursor cursor = DatabaseUtil.query(db, sql);
		// COUNT(*) always yields exactly one row, so moveToFirst lands on it and column 0 is the
		// total.
		cursor.moveToFirst();
		number = cursor.getInt(0);

		DatabaseUtil.close(cursor);
		DatabaseUtil.close(db);

		return number;
    }

    @Override
    public JSONArray queryPage(int startPage, int pageSize){
        // startPage becomes the row OFFSET, not a page index: queryPage(20, 10) returns the 21st
        // to 30th newest rows.
        String sql = "SELECT * FROM CdrFile ORDER BY time DESC LIMIT " + pageSize + " OFFSET " + startPage;
        return this.queryRows(sql);
    }

    @Override
    public JSONArray queryRecent(int count){
        // queryRecent(5) is queryPage(0, 5), the five newest rows.
        return this.queryPage(0, count);
    }

    private JSONArray queryRows(String sql){
        SQLiteDatabase db = DatabaseUtil.open(this.dbPath);

        if(db == null){
            return null;
        }
		if(sql == null || "".equals(sql)){
			return null;
		}

		JSONArray files = new JSONArray();
		Cursor cursor = DatabaseUtil.query(db, sql);

		while(cursor.moveToNext()){
			// Columns are read by position (0 path, 1 creation time, 2 type), so with SELECT * the
			// table's column order must match.
			String filePath = cursor.getString(0);
			long createTime = cursor.getLong(1);
			String type = cursor.getString(2);
			XFFileV3 file = new XFFileV3(filePath, createTime, type);
			files.put(file.toJson());
        }

		DatabaseUtil.close(cursor);
		DatabaseUtil.close(db);

        return files;
    }

    @Override
    public void setDbPath(String path){
        this.dbPath = path;
    }

}
