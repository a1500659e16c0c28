/*
 * Fetches one camera file's picture over HTTP, scales it to width x height and writes it as a JPEG
 * into dir, or in record-only mode only checks that the file exists in the folder given as target.
 * run first asks the ExtToolManager for a matching record and, when one exists, reports onFinished
 * with it and does nothing more. Each path through run ends in a listener call, so setListener
 * must come before the task runs. toRecord and the five-string constructor write and read the same
 * ;;-separated fields, and getKey turns a finished task into the JSON text handed to the app.
 */
package app.download2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes one file's thumbnail at a size (width x height pixels) in the cache folder, or only
 * records a file that is already in its folder. A file already recorded is not fetched again.
 */
public class ExtTask implements Runnable {

    private ExtToolManager manager;
    private TaskListener listener;
    private String fileName;
    /**
     * The file's url, or for a record-only task the folder that holds the file.
     */
    private String target;
    private String thumbUrl;
    private String dir;
    /**
     * Empty until run names the output: name_WxH.jpg for a fetched thumbnail, or the file's own
     * name for a record-only task.
     */
    private String resultName = "";
    /**
     * 200x200 unless setRange is called; record-only tasks carry -1x-1.
     */
    private int width = 200;
    private int height = 200;
    private boolean recordOnly = false;
    /**
     * -1 until setSize is called; getKey reports it as it stands.
     */
    private long size = -1L;

    public ExtTask(ExtToolManager manager, String fileName, String target, String dir, String thumbUrl, String secUrl) {
        this.manager = manager;
        this.fileName = fileName;
        this.target = target;
        this.dir = dir;
        this.thumbUrl = thumbUrl;
    }

    /**
     * A record read back from the cache file.
     */
    public ExtTask(String dir, String fileName, String resultName, String width, String height) {
        this.dir = dir;
        this.fileName = fileName;
        this.resultName = resultName;
        // Integer.parseInt throws NumberFormatException on a malformed width or height field.
        this.width = Integer.parseInt(width);
        this.height = Integer.parseInt(height);
    }

    public void setRange(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setRecordOnly(boolean recordOnly) {
        this.recordOnly = recordOnly;
        // A record-only task makes no picture, so its range becomes -1 x -1, which also shows in
        // its record.
        if (recordOnly) {
            setRange(-1, -1);
        }
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    public String getFileName() {
        return fileName;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * Fields joined in the order the five-string constructor takes them: dir /c, name A.JPG,
     * result A.JPG_160x160.jpg at 160x160 gives /c;;A.JPG;;A.JPG_160x160.jpg;;160;;160. No field
     * may contain ;; for the record to read back whole.
     */
    public String toRecord() {
        return dir + ";;" + fileName + ";;" + resultName + ";;" + width + ";;" + height;
    }

    /**
     * The file's name, its thumbnail's path and its size, as a JSON text.
     */
    public String getKey() {
        JSONObject key = new JSONObject();
        try {
            key.put("name", fileName);
            key.put("thumburl", dir + File.separator + resultName);
            key.put("size", size);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return key.toString();
    }

    @Override
    public void run() {
        // A matching record means the work was done before; the listener gets both this task and
        // the stored one, and nothing is fetched.
        ExtTask record = manager.findRecord(this);
        if (record != null) {
            listener.onFinished(this, record);
            return;
        }
        if (recordOnly) {
            // Here target is a folder, so dir and resultName are pointed at the file itself;
            // getKey then reports that file as its thumburl.
            dir = target;
            resultName = fileName;
            if (new File(dir, resultName).exists()) {
                listener.onSuccess(this);
            } else {
                listener.onFailed(this);
            }
            return;
        }
        HttpURLConnection connection = null;
        try {
            // The camera's own thumbnail is preferred; a null or empty thumbUrl falls back to the
            // full file's url.
            String source = (thumbUrl == null || "".equals(thumbUrl)) ? target : thumbUrl;
            connection = (HttpURLConnection) new URL(source).openConnection();
            // 3 s to connect and 10 s per read bound how long a silent camera can hold this
            // worker.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(10000);
            Bitmap bitmap;
            try (InputStream input = connection.getInputStream()) {
                // decodeStream returns null for data it cannot decode; createScaledBitmap then
                // throws, which reaches the catch and reports failure.
                bitmap = BitmapFactory.decodeStream(input);
            }
            // Scaled to the exact size asked for, so the aspect ratio is not kept: a 320x180
            // picture at 160x160 comes out square.
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
            // Named only after a successful decode: A.JPG at 160x160 becomes A.JPG_160x160.jpg.
            resultName = fileName + "_" + width + "x" + height + ".jpg";
            try (FileOutputStream output = new FileOutputStream(new File(dir, resultName))) {
                scaled.compress(Bitmap.CompressFormat.JPEG, 90, output);
            }
            listener.onSuccess(this);
        } catch (Exception e) {
            DebugLog.log("XFExtTask", fileName + " error: " + e);
            listener.onFailed(this);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
