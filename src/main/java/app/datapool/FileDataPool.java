/*
 * Keeps a downloaded file database for the current device type and answers list queries from it.
 * reset() clears the thumbnail and size maps and calls initDb, which deletes any earlier copy and
 * asks the DownloadManager to fetch the database for that type. The download listener sets ready
 * and notifies the host. Until a download succeeds, the query methods return null and getCount
 * returns -1. After that they read through the FileSourceProxy and pass the records to
 * handleRecords, which asks the host for thumbnails (V316) or stores file sizes (MSTAR01) for
 * getFileSize.
 */
package app.datapool;

import app.core.AppConfig;
import app.core.AppContext;
import app.log.DebugLog;

import com.weapons18.api.W18DLToolCallbackListener;

import app.download.DatabaseSpec;
import app.download.DownloadManager;
import source.FileSourceProxy;

import config.DcfDbConfig;
import config.SunxiV316DbConfig;
import config.SunxiV3DbConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import media.XFFileMstar;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileDataPool{

    private final String tag = "XFFileDataPool";
    private FileSourceProxy db;
    private boolean ready = false;
    private AppContext host;
    private String version;
    private DownloadManager client;
    private String saveDir;
    private final String dbName = "xfdb";
    /**
     * thumbs maps a file name to a thumbnail URL and sizes maps a file name to a boxed long size.
     * Both are created only in reset, so they are null between the constructor and the first
     * reset.
     */
    private Map thumbs;
    private Map sizes;

	/**
	 * Registered on the DownloadManager in the constructor and again in reset if the client was
	 * recreated; only the fail and success callbacks change state.
	 */
	W18DLToolCallbackListener downloadListener = new W18DLToolCallbackListener(){
		@Override
		public void downloadFailRtn(String fileName){
			DebugLog.debug(tag, "fileName:" + fileName);
			// ready follows the latest download result; until a success, queries return null and
			// getCount returns -1.
			ready = false;
			host.notifyFailed();
		}
		@Override
		public void downloadSuccessRtn(String fileName, String localPath){
			DebugLog.debug(tag, "fileName:" + fileName);
			ready = true;
			host.notifySuccess();
		}
		@Override
        public void downloadProgressRtn(String fileName, float prg){
            // 下载进度
        }
		@Override
        public void downloadSpeedRtn(String fileName, long speed){
            // 下载速度
		}
		@Override
        public void downloadStartRtn(String fileName){
            // 开始下载
        }
		@Override
		public void downloadCancelRtn(String fileName){
		}
	};

    /**
     * Returns -1 when sizes is null or empty, or has no entry for the name. The cast works because
     * handleRecords stores boxed long values: after an MSTAR01 query lists "a.mp4" with size 1024,
     * getFileSize("a.mp4") returns 1024.
     */
    public long getFileSize(String name){
        if(sizes != null && sizes.size() > 0){
            if(sizes.get(name) != null){
                return (long)sizes.get(name);
            }
        }
        return -1;
    }

    private void initDb(){
        String dbPath = saveDir + File.separator + dbName;
        File dbFile = new File(dbPath);
        // Any earlier copy is removed before downloading again; queries wait for the new one.
        ready = false;
        if(dbFile.exists()){
            dbFile.delete();
        }

		DatabaseSpec db = null;
        // version is host.deviceInfo.devType. Each known type picks its own URL, but all of them
        // save under the same name and directory.
        if(version.equals("V3")){
			db = new DatabaseSpec(dbName, SunxiV3DbConfig.dbUrl, saveDir);
		}
        else if(version.equals("V316")){
            db = new DatabaseSpec(dbName, SunxiV316DbConfig.dbUrl, saveDir);
        }
        else if(version.equals("MSTAR01")){
			db = new DatabaseSpec(dbName, DcfDbConfig.dbUrl, saveDir);
		}
		else{
			// Other versions start no download, so ready stays false.
			return;
		}
		// Returns at once; ready is set later by downloadListener when the download reports
		// success.
		this.client.downloadFile(db);
    }

    public JSONArray queryPage(int startPage, int pageSize){
        if(!ready){
            return null;
        }
        JSONArray files = this.db.getFilesInRange(startPage, pageSize);
        // handleRecords only updates the maps and notifies the host; the array is returned as the
        // proxy produced it.
        handleRecords(files);
        return files;
    }

    public JSONArray queryRecent(int count){
        if(!ready){
            return null;
        }
        JSONArray files = this.db.getFiles(count);
        handleRecords(files);
        return files;
    }

    public void putThumb(String fileName, String filePath){
        // Prefixes filePath with a fixed HTTP host and the /file/media path, so filePath is
        // expected to start with a slash. Throws if called before reset has created thumbs.
        String httpTmb = "http://192.168.10.1:8082" + "/file" + "/media" + filePath;
        this.thumbs.put(fileName, httpTmb);
        DebugLog.debug(tag, "gMapThumbs:"+this.thumbs);
    }

    private void handleRecords(JSONArray files){
        DebugLog.debug(tag, "handleSndCmdGetThumbAndSize()");
        // 解析列表，按版本取缩略图或记录文件大小
        for(int i = 0; i < files.length(); i++){
            try{
                JSONObject file = files.getJSONObject(i);
                String fileName = file.getString("name");
                // V3 records never get thumbnails or sizes here, and a name that putThumb has
                // already stored is skipped.
                if(thumbs.containsKey(fileName) || this.version.equals("V3")){
                    // 如果map内存在相同文件名的item就不重复取缩略图了
                    continue;
                }
                if(this.version.equals("V316")){
                    // thumbs is not updated here, so the same V316 name triggers notifyThumb again
                    // on every query until putThumb records it.
                    String localPath = XFFileMstar.buildLocalPath(fileName);
                    this.host.notifyThumb(localPath);
                }
                else if(this.version.equals("MSTAR01")){
                    // A record without a numeric "size" throws a JSONException that is caught
                    // below; that record is skipped and the loop goes on.
                    long size = file.getLong("size");
                    sizes.put(fileName, size);
                    DebugLog.debug(tag, "handleSndCmdGetThumbAndSize() name:" + fileName + " size:"+ size);
                }
            }
            catch(Exception e){
                DebugLog.debug(tag, "handleSndCmdGetThumbAndSize() find error!!!");
            }
        }
    }

    public int getCount(){
        if(!ready){
            return -1;
        }
        return this.db.getCount();
    }

	public JSONArray queryAll(){
		if(!ready){
			return null;
		}
		JSONArray files = this.db.getAllFiles();
		handleRecords(files);
		return files;
	}

    /**
     * Creates the save directory and the proxy for this device type, and deletes any leftover
     * database file at the path the proxy will read. It starts no download, so reset must be
     * called before any query can succeed.
     */
    public FileDataPool(AppContext host){
        this.host = host;
        this.version = host.deviceInfo.devType;
        this.saveDir = host.dataDir;

        this.client = new DownloadManager();
		this.client.setCallbackListener(this.downloadListener);

		File saveDirFile = new File(this.saveDir);
        if(!saveDirFile.exists()){
            saveDirFile.mkdirs();
        }

        this.db = new FileSourceProxy(this.version);

        String dbPath = this.saveDir + File.separator + this.dbName;
        File dbFile = new File(dbPath);
        if(dbFile.exists()){
            dbFile.delete();
        }
        this.db.setDirectory(dbPath);
    }

    /**
     * Always returns 0. Queries answer null from here until the new download succeeds, because
     * initDb clears ready first.
     */
    public int reset(){
		if(this.client == null){
			this.client = new DownloadManager();
			this.client.setCallbackListener(this.downloadListener);
		}

		if(this.thumbs != null){
			this.thumbs.clear();
			this.thumbs = null;
		}
		this.thumbs = new HashMap();

		if(this.sizes != null){
			this.sizes.clear();
			this.sizes = null;
		}
		this.sizes = new HashMap();

        this.initDb();
        return 0;
    }

}
