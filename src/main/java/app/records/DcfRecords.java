/*
 * Reads rows from the DCF table in the SQLite file given to setDbPath, highest ID first, and turns
 * each into the JSON of an XFFileV316 carrying path, size, thumbnail path and, for MP4 entries, a
 * second video path. Every query opens and closes the database. When the database cannot be
 * opened, count returns 0 and the row queries return null.
 */
package app.records;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import config.DatabaseUtil;

import media.XFFileV316;

import org.json.JSONArray;

public class DcfRecords implements FileSourceBase{

    private String dbPath = "";

    public DcfRecords(){}

    @Override
    public JSONArray queryAll(){
        String sql = "SELECT * FROM DCF ORDER BY ID DESC";
        return this.queryRows(sql);
    }

    @Override
    public int count(){
        String sql = "SELECT COUNT(*) FROM DCF";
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
		cursor.moveToFirst();
		// COUNT(*) returns a single row, and column 0 holds the total.
		number = cursor.getInt(0);

		DatabaseUtil.close(cursor);
		DatabaseUtil.close(db);

		return number;
    }

    @Override
    public JSONArray queryPage(int startPage, int pageSize){
        // startPage is used as the row OFFSET: queryPage(0, 20) gives the 20 highest IDs, and
        // queryPage(20, 20) gives the next 20.
        String sql = "SELECT * FROM DCF ORDER BY ID DESC LIMIT " + pageSize + " OFFSET " + startPage;
        return this.queryRows(sql);
    }

    @Override
    public JSONArray queryRecent(int count){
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

            // Positional columns: 1 path, 2 second video path, 3 thumbnail path, 7 size; column 0
            // is not read.
            String filePath = cursor.getString(1);
			String secVideoPath = cursor.getString(2);
			String thumbPath = cursor.getString(3);
			long size = cursor.getLong(7);

            // Time is always -1 and the type is empty; the size is set separately.
            XFFileV316 file = new XFFileV316(filePath, -1, "");
            file.setSize(size);
            // Matches "MP4" anywhere in the upper-cased path, so "a.mp4" gets the second path and
            // "a.jpg" does not.
            if(filePath.toUpperCase().contains("MP4")){
                file.setSecVideoPath(secVideoPath);
			}
			file.setThumbPath(thumbPath);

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
