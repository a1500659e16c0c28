/*
 * Checks that FileSourceProxy, given a camera model name and a database path, reads each family's
 * own table layout: CdrFile for V3, MediaFile100 for V316 and DCF for MSTAR01. Every test builds a
 * throwaway SQLite file with database(), points a proxy at it with proxy(), and compares the file
 * names in the returned order, newest first, through names(). Row-offset paging and a path that
 * cannot be opened are covered as well.
 */
package source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * FileSourceProxy over each camera family's file database.
 */
@RunWith(RobolectricTestRunner.class)
public class FileSourceRulesTest {

    /**
     * Runs the statements into a new xfdb file in a fresh temp directory, then closes it so the
     * proxy opens the file itself, and returns the file's path.
     */
    private static String database(String... statements) throws Exception {
        File file = new File(Files.createTempDirectory("db").toFile(), "xfdb");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String statement : statements) {
            db.execSQL(statement);
        }
        db.close();
        return file.getPath();
    }

    /**
     * The model name picks which table layout the proxy reads.
     */
    private static FileSourceProxy proxy(String model, String path) {
        FileSourceProxy proxy = new FileSourceProxy(model);
        proxy.setDirectory(path);
        return proxy;
    }

    private static String names(JSONArray files) throws JSONException {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < files.length(); i++) {
            names.append(files.getJSONObject(i).getString("name")).append(' ');
        }
        // Trimming drops the trailing space, and an empty array gives an empty string.
        return names.toString().trim();
    }

    @Test
    public void eachModelReadsItsOwnTableNewestFirst() throws Exception {
        // V3 orders by the time column, b.jpg (30), a.mp4 (20), c.mp4 (10), and getFiles(2) keeps
        // the first two, with the type column copied as is.
        FileSourceProxy v3 = proxy("V3", database("CREATE TABLE CdrFile (path TEXT, time INTEGER, type TEXT)",
                "INSERT INTO CdrFile VALUES ('video/a.mp4', 20, 'video'), ('photo/b.jpg', 30, 'photo'), ('video/c.mp4', 10, 'video')"));
        assertEquals(3, v3.getCount());
        assertEquals("b.jpg a.mp4", names(v3.getFiles(2)));
        assertEquals("photo", v3.getAllFiles().getJSONObject(0).getString("type"));

        // V316 rows come back by descending id, and the type is taken from the extension, so
        // d/b.JPG is a photo and d/a.mp4 a video.
        FileSourceProxy v316 = proxy("V316", database("CREATE TABLE MediaFile100 (id INTEGER, kind TEXT, path TEXT)",
                "INSERT INTO MediaFile100 VALUES (1, 'x', 'd/a.mp4'), (2, 'x', 'd/b.JPG')"));
        JSONArray files = v316.getFiles(5);
        assertEquals("b.JPG a.mp4", names(files));
        assertEquals("photo", files.getJSONObject(0).getString("type"));
        assertEquals("video", files.getJSONObject(1).getString("type"));

        // MSTAR01 rows come back by descending ID (the key fills in 1 and 2), the SIZE column is
        // read, and an empty SECFILE leaves url_sec_video out.
        FileSourceProxy mstar = proxy("MSTAR01", database(
                "CREATE TABLE DCF (ID INTEGER PRIMARY KEY, FILE TEXT, SECFILE TEXT, THUMB TEXT, FORMAT TEXT, TIME INTEGER, LOCKED INTEGER, SIZE INTEGER)",
                "INSERT INTO DCF (FILE, SECFILE, THUMB, SIZE) VALUES ('/m/A.MP4', '/m/S/A.MP4', '/m/T/A.JPG', 500), ('/m/B.JPG', '', '/m/T/B.JPG', 40)"));
        files = mstar.getAllFiles();
        assertEquals("B.JPG A.MP4", names(files));
        assertEquals(500, files.getJSONObject(1).getLong("size"));
        assertEquals("video", files.getJSONObject(1).getString("type"));
        assertEquals(false, files.getJSONObject(0).has("url_sec_video"));
        assertEquals(true, files.getJSONObject(1).getString("url_sec_video").endsWith("/m/S/A.MP4"));
    }

    @Test
    public void aPageStartsAtItsRowOffset() throws Exception {
        FileSourceProxy mstar = proxy("MSTAR01", database(
                "CREATE TABLE DCF (ID INTEGER PRIMARY KEY, FILE TEXT, SECFILE TEXT, THUMB TEXT, FORMAT TEXT, TIME INTEGER, LOCKED INTEGER, SIZE INTEGER)",
                "INSERT INTO DCF (FILE) VALUES ('/1.JPG'), ('/2.JPG'), ('/3.JPG'), ('/4.JPG'), ('/5.JPG')"));
        // getFilesInRange takes a row offset and a count over 5.JPG to 1.JPG newest first: offset
        // 1 gives 4.JPG and 3.JPG, while offset 4 has one row left, 1.JPG.
        assertEquals("4.JPG 3.JPG", names(mstar.getFilesInRange(1, 2)));
        assertEquals("1.JPG", names(mstar.getFilesInRange(4, 2)));
    }

    @Test
    public void aDatabaseThatCannotBeOpenedHasNoFiles() {
        // A path that cannot be opened gives a count of 0 and null from getFiles, not an
        // exception.
        FileSourceProxy mstar = proxy("MSTAR01", "/nonexistent/xfdb");
        assertEquals(0, mstar.getCount());
        assertNull(mstar.getFiles(3));
    }
}
