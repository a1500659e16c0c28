/*
 * Reads rows from the MediaFile100 table in the SQLite file at dbPath, highest id first, and turns
 * each row's path into the JSON of an XFFileMstar typed photo or video. Every query opens and
 * closes the database. When the database cannot be opened, count returns 0 and the row queries
 * return null.
 */
package app.records;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import config.DatabaseUtil;

import media.XFFileMstar;

import org.json.JSONArray;

public class MediaFileRecords implements FileSourceBase {

	/**
	 * Public, so callers can set it directly as well as through setDbPath.
	 */
	public String dbPath = "";

	public MediaFileRecords() {
	}

	@Override
	public void setDbPath(String path){
		this.dbPath = path;
	}

	@Override
	public JSONArray queryAll() {
		String sql = "SELECT * FROM MediaFile100 ORDER BY id DESC";
		return this.queryRows(sql);
	}

	public int count(){
		String sql = "SELECT COUNT(*) FROM MediaFile100";
		return this.countRows(sql);
	}

    private int countRows(String sql) {
		SQLiteDatabase db = DatabaseUtil.open(this.dbPath);
		int number = 0;

		if (db == null) {
			return number;
		}
		if (sql == null || "".equals(sql)) {
			return number;
		}

		Cursor cursor = DatabaseUtil.query(db, sql);
		cursor.moveToFirst();
		// COUNT(*) yields one row, so column 0 after moveToFirst is the total.
		number = cursor.getInt(0);

		DatabaseUtil.close(cursor);
		DatabaseUtil.close(db);

		return number;
	}

    public JSONArray queryPage(int startPage, int pageSize) {
		// startPage is the row OFFSET, so queryPage(10, 5) returns the 11th to 15th highest ids.
		String sql = "SELECT * FROM MediaFile100 ORDER BY id DESC" + " LIMIT " + pageSize + " OFFSET " + startPage;
		return this.queryRows(sql);
	}

	public JSONArray queryRecent(int count) {
		return this.queryPage(0, count);
	}

	private JSONArray queryRows(String sql){
		SQLiteDatabase db = DatabaseUtil.open(this.dbPath);

		if (db == null) {
			return null;
		}
		if (sql == null || "".equals(sql)) {
			return null;
		}

		JSONArray files = new JSONArray();
		Cursor cursor = DatabaseUtil.query(db, sql);

		while (cursor.moveToNext()) {
			// Only column 2, the path, is read. Any "jpg" in the lower-cased path makes the type
			// photo: "/DCIM/A.JPG" is a photo, and so is "/jpgs/a.mp4".
			String filePath = cursor.getString(2);
			String type = "video";
			String lowFilePath = filePath.toLowerCase();
			if (lowFilePath.contains("jpg")) {
				type = "photo";
			}
			// The time is always 0 because no time column is read.
			long updateTime = 0;
			XFFileMstar file = new XFFileMstar(filePath, updateTime, type);
			files.put(file.toJson());
		}

		DatabaseUtil.close(cursor);
		DatabaseUtil.close(db);

		return files;
	}

}
