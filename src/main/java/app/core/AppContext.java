package app.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.VideoView;

import app.camera.CameraCtrlDao;
import app.datapool.FileDataPool;
import app.devinfo.DevInfoTool;
import app.download.DownloadManager;
import app.download2.ExtToolManager;
import app.log.DebugLog;
import app.log.SetToolFacade;
import app.state.CameraState;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One connection to the camera: it makes the SDK's parts, hands them to each other and tells the
 * app what happens through "W18RTNMSG" broadcasts carrying a JSON text with a "type".
 */
public class AppContext {

    private final String tag = "XFAppContext";

    public Context context;
    /**
     * The folder for the camera's config files, its file database and the thumbnail cache.
     */
    public String dataDir;
    public DevInfoTool deviceInfo;
    public SetToolFacade setTool;
    public CameraState cameraState;
    public CameraCtrlDao cameraCtrl;
    public FileDataPool fileData;
    public ExtToolManager extTool;
    /**
     * The user's downloads.
     */
    public DownloadManager downloader;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private VideoView videoView;
    private int shotCutWidth = 100;
    private int shotCutHeight = 100;
    private boolean newestThumbWanted = false;

    public AppContext(Context context) {
        this.context = context;
        this.dataDir = context.getFilesDir().getPath() + File.separator + "w18";
    }

    /**
     * Fetches the camera's config files; notifyReady follows once all have been tried.
     */
    public void connect() {
        deviceInfo = new DevInfoTool(this);
        deviceInfo.prepareDownload();
    }

    public void notifyReady() {
        if ("".equals(deviceInfo.devType)) {
            // nothing answered, or not all of one family's files
            sendType(8196);
            return;
        }
        setTool = new SetToolFacade(this);
        setTool.init();
    }

    /**
     * The camera control builds a Handler, so the parts are made on the main looper.
     */
    public void notifyInitialized() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                cameraState = new CameraState();
                cameraCtrl = new CameraCtrlDao(AppContext.this);
                fileData = new FileDataPool(AppContext.this);
                extTool = new ExtToolManager(AppContext.this);
                downloader = new DownloadManager();
                downloader.setCacheInfo(AppContext.this);
                fileData.reset();
                cameraCtrl.start();
            }
        });
    }

    public void sendJson(String text) {
        Intent intent = new Intent("W18RTNMSG");
        intent.putExtra("rtnMsg", text);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    private void sendType(int type) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendJson(obj.toString());
    }

    /**
     * The file data is in. After a take, the newest file's thumbnail is asked for.
     */
    public void notifySuccess() {
        sendType(52995);
        if (newestThumbWanted) {
            newestThumbWanted = false;
            JSONArray newest = fileData.queryRecent(1);
            if (newest != null && newest.length() > 0) {
                JSONObject file = newest.optJSONObject(0);
                extTool.submitWithRange(shotCutWidth, shotCutHeight, file.optString("name"), file.optString("url"),
                        file.optString("url_thumb_pic"), file.optString("url_sec_video"));
            }
        }
    }

    public void notifyFailed() {
        newestThumbWanted = false;
        sendType(52996);
    }

    public void notifyThumb(String localPath) {
        DebugLog.debug(tag, "no thumbnail request for this camera: " + localPath);
    }

    /**
     * A capture or recording ended: the file data is fetched again.
     */
    public void resetCapture() {
        newestThumbWanted = true;
        fileData.reset();
    }

    public void setShotCutSize(int width, int height) {
        shotCutWidth = width;
        shotCutHeight = height;
    }

    /**
     * key: the file's name, thumburl and size as a JSON text.
     */
    public void onFileReady(String key) {
        try {
            JSONObject obj = new JSONObject(key);
            obj.put("type", 52999);
            sendJson(obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isWifiOn() {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi != null && wifi.isWifiEnabled();
    }

    public void disconnect() {
        if (cameraState != null && cameraState.getApi() != null) {
            cameraState.getApi().setKeepAliveThreadOpen(false);
        }
        if (extTool != null) {
            extTool.stop();
        }
        if (downloader != null) {
            downloader.exitDownload();
        }
        stopStream();
    }

    public void initVideoView(Context activity, ViewGroup container, int width, int height) {
        if (videoView != null && videoView.getParent() != null) {
            ((ViewGroup) videoView.getParent()).removeView(videoView);
        }
        videoView = new VideoView(activity);
        container.addView(videoView, new ViewGroup.LayoutParams(width, height));
    }

    /**
     * Plays the stream in the video view: 53266 once it is prepared, 53267 on an error.
     */
    public void startVideoStream(String url) {
        if (videoView == null) {
            return;
        }
        videoView.setOnPreparedListener(player -> sendType(53266));
        videoView.setOnErrorListener((player, what, extra) -> {
            sendType(53267);
            return true;
        });
        videoView.setVideoURI(Uri.parse(url));
        videoView.start();
    }

    public void stopStream() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    videoView.stopPlayback();
                }
            }
        });
    }
}
