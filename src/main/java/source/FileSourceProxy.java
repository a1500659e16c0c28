/*
 * Chooses one FileSourceBase implementation from a model string and forwards every count, query
 * and directory call to it unchanged.
 */
package source;

import app.records.CdrFileRecords;
import app.records.DcfRecords;
import app.records.FileSourceBase;
import app.records.MediaFileRecords;

import org.json.JSONArray;

public class FileSourceProxy {

    private FileSourceBase source;

    public int getCount() {
        return this.source.count();
    }

    public JSONArray getFilesInRange(int start, int count) {
        return this.source.queryPage(start, count);
    }

    public JSONArray getFiles(int offset) {
        return this.source.queryRecent(offset);
    }

    /**
     * The given path is handed to the source as its database path.
     */
    public void setDirectory(String path) {
        this.source.setDbPath(path);
    }

    /**
     * "V3", "V316" and "MSTAR01" map to CdrFileRecords, MediaFileRecords and DcfRecords, and the
     * comparison is exact and case-sensitive.
     */
    public FileSourceProxy(String model) {
        if (model.equals("V3")) {
            this.source = new CdrFileRecords();
        } else if (model.equals("V316")) {
            this.source = new MediaFileRecords();
        } else if (model.equals("MSTAR01")) {
            this.source = new DcfRecords();
        }
    }

    public JSONArray getAllFiles() {
        return this.source.queryAll();
    }
}
