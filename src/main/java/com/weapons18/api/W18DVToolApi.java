package com.weapons18.api;

import android.content.Context;
import android.view.ViewGroup;

import app.core.AppContext;

import org.json.JSONArray;

/**
 * The SDK's entry for the app. It holds one AppContext, made by connect, and passes each call on
 * to the part that does it. Results that come later arrive as "W18RTNMSG" broadcasts.
 */
public abstract class W18DVToolApi {

    private static AppContext appContext;

    /**
     * Fetches the camera's config files and, when they are in, loads the settings menus and starts
     * the camera control: its first refresh (type 53000) says the camera is there, 8196 that it
     * did not answer.
     */
    public static void connect(Context context) {
        appContext = new AppContext(context.getApplicationContext());
        appContext.connect();
    }

    /**
     * The setting menu's items, the last of the settings menus.
     */
    public static JSONArray getSettingMenus() {
        JSONArray menus = appContext.setTool.getMenus();
        return menus == null ? null : menus.optJSONArray(menus.length() - 1);
    }

    public static DVCtrlApi getDVCtrl() {
        return appContext.cameraState.getApi();
    }

    public static int getAllFileCount() {
        return appContext.fileData.getCount();
    }

    public static JSONArray getFilesOrderByTimeWithLength(int length) {
        return appContext.fileData.queryRecent(length);
    }

    /**
     * 52995 when the file data is in, 52996 when it could not be fetched.
     */
    public static int refreshFileData() {
        return appContext.fileData.reset();
    }

    public static int cleanCache() {
        return appContext.extTool.initCache();
    }

    public static int deleteDevFile(String name) {
        return getDVCtrl().deleteDevFile(name);
    }

    public static int stopGetThumbs() {
        return appContext.extTool.stop();
    }

    /**
     * A thumbnail of the file at width x height, reported by a 52999 broadcast with name,
     * thumburl and size.
     */
    public static void getFileExtInfos(int width, int height, String name, String url, String thumbUrl, String secUrl) {
        appContext.extTool.submitWithRange(width, height, name, url, thumbUrl, secUrl);
    }

    /**
     * The size of the newest file's thumbnail asked for after each capture or recording.
     */
    public static void setShotCutSize(int width, int height) {
        appContext.setShotCutSize(width, height);
    }

    public static void downloadFile(String name, String url, String dir) {
        appContext.downloader.queueDownload(name, url, dir);
    }

    public static void setDownloadCallbackListener(W18DLToolCallbackListener listener) {
        appContext.downloader.setCallbackListener(listener);
    }

    public static void downloadCancel() {
        appContext.downloader.exitDownload();
    }

    public static void initVideoView(Context activity, ViewGroup container, int width, int height) {
        appContext.initVideoView(activity, container, width, height);
    }

    public static void startVideoStream(String url) {
        appContext.startVideoStream(url);
    }

    public static void stopVideoStream() {
        appContext.stopStream();
    }

    /**
     * Asks the camera for its menus, time and card again; one refresh follows.
     */
    public static void updateDevStatus() {
        appContext.cameraCtrl.start();
    }

    public static void disConnectDevice() {
        appContext.disconnect();
    }
}
