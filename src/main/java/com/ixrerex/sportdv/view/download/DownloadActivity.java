/*
 * Downloads a list of camera files one at a time through the W18DVToolApi SDK and shows each
 * file's state in a DownloadListAdapter. onCreate loads the "list" and "listExt" JSON extras into
 * the adapter, turns off the SDK keep-alive thread and calls downloadInit. downloadInit registers
 * this activity as the download callback and, after one second, starts the row at gCnt_dl_index.
 * SDK callbacks and broadcast events post messages to gHandler rather than changing the adapter
 * themselves, and MSG_DOWNLOAD_RTN moves the index on until the last row. The back-press and
 * card-removal exits clear the callback and reopen the keep-alive thread, while the device-lost
 * exit clears the callback and opens ConnectActivity.
 */
package com.ixrerex.sportdv.view.download;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;

import com.ixrerex.sportdv.R;
import com.ixrerex.sportdv.XFBaseActivity;
import app.log.DebugLog;
import com.ixrerex.sportdv.util.GlobalParams;
import com.ixrerex.sportdv.util.ToastUtil;
import com.ixrerex.sportdv.view.connect.ConnectActivity;
import com.ixrerex.sportdv.view.preview.PreviewActivity;
import com.weapons18.api.W18DLToolCallbackListener;
import com.weapons18.api.W18DVToolApi;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the SDK's download listener; every callback compares its key to gDLName and drops
 * events for any other file.
 */
public class DownloadActivity extends XFBaseActivity implements W18DLToolCallbackListener{
    private final String TAG = "DownloadActivity";
    private ListView lst_download;
    private DownloadListAdapter adapter;

    //是否下载完毕
    private boolean isDownloadEnd = false;
    //点击返回键次数，2次退出
    private int gCntClickBack = 0;

    /**
     * Directory handed to the SDK for each download; downloadSuccessRtn joins it with the file
     * name to find the finished file.
     */
    private String gPathAlbum;

    //下载的视频、照片列表
    private List<File> gSharedFileList;

    /**
     * Adapter position of the row being handled; only handleDownloadRtn advances it.
     */
    private int gCnt_dl_index = 0;
    /**
     * Row count, set by downloadInit; it stays -1 until then.
     */
    private int gCnt_dl_total = -1;

    /**
     * Latest progress from downloadProgressRtn, kept here until MSG_DOWNLOAD_STATUS_RTN copies it
     * into the adapter on the handler's thread.
     */
    private float gTmpProgress = 0;
    private long gTmpSpeed = 0;

    /**
     * Codes for gHandler's messages; they are compared only in its switch.
     */
    private final int MSG_DOWNLOAD_RTN = 45062;

    private final int MSG_DOWNLOAD_STATUS_RTN = 45063;
    private final int MSG_DOWNLOAD_ADD_FAIL = 45064;
    private final int MSG_DOWNLOAD_ADD_SUCC = 45065;
    private final int MSG_DEVICE_LOST_CONNECT = 45066;
    private final int MSG_UPDATE_CARD_INFO = 45067;
    private final int MSG_CLEAR_CLICKBACK = 45068;
    private final int MSG_START_DOWNLOAD = 45069;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //保持屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_download);

        lst_download = findViewById(R.id.lst_download);

        // Created with no rows; the rows arrive from the intent extras below.
        adapter = new DownloadListAdapter(DownloadActivity.this,null);
        lst_download.setAdapter(adapter);

        Intent intent = getIntent();
        String strList = intent.getStringExtra("list");
        String strListExt = intent.getStringExtra("listExt");
        gPathAlbum = getIntent().getStringExtra("pathAlbum");

        DebugLog.debug(TAG,"strList:\n"+ strList+
                " \n strListExt: \n " + strListExt +
                " \n gPathAlbum:" + gPathAlbum);
        // If "list" fails to parse, nothing is set; if only "listExt" fails, the rows show without
        // sizes.
        try {
            JSONArray jsonArray = new JSONArray(strList);
            adapter.setLstParams(jsonArray);


            jsonArray = new JSONArray(strListExt);

            //将filename映射到扩展信息中去
            Map<String,JSONObject> listMoreInfo = new HashMap<String,JSONObject>();
            // Indexes the extra info by "name" so that getView can find a row's size from its file
            // name; a repeated name keeps the last entry.
            for(int i = 0 ; i < jsonArray.length() ; i++){
                JSONObject obj = jsonArray.getJSONObject(i);
                listMoreInfo.put(obj.getString("name"),obj);
            }
            adapter.setgListFileExt(listMoreInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Button btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onclickBack();
            }
        });

        //下载期间关闭保活线程
        W18DVToolApi.getDVCtrl().setKeepAliveThreadOpen(false);
        //开始下载
        downloadInit();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registered in onStart and removed in onStop, so device-lost and card events are acted on
        // only while the activity is visible.
        registerBroadcastReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();

        unregisterBroadcastReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        // The back key skips super.onKeyDown and goes through the same double-press logic as the
        // on-screen button.
        onclickBack();
        return false;
    }

    /**
     * Once every file is done, one press leaves; before that, two presses within three seconds
     * cancel the downloads and leave.
     */
    private void onclickBack(){
        if(isDownloadEnd){//如果下载完毕，直接结束这个页面，回到预览页面

            W18DVToolApi.setDownloadCallbackListener(null);
            this.finish();
            //重新打开保活线程
            W18DVToolApi.getDVCtrl().setKeepAliveThreadOpen(true);

            return;
        }
        // 如果没有下载完毕，就等待连按2次返回键退出
        if(gHandler.hasMessages(MSG_CLEAR_CLICKBACK)){
            // Dropping the pending reset before counting restarts the three-second window from
            // this press.
            gHandler.removeMessages(MSG_CLEAR_CLICKBACK);
        }

        gCntClickBack++;
        if(gCntClickBack ==2) {// 连按2次返回，就退出界面，到预览页面，并且取消所有下载的文件
            abortDownload();
            finish();
            //重新打开保活线程
            W18DVToolApi.getDVCtrl().setKeepAliveThreadOpen(true);
        }
        else if(gCntClickBack ==1) {//连按2次返回，提示
            ToastUtil.showToast(DownloadActivity.this, getResources().getString(R.string.press_twice_exit_download));
            //经过指定时间之后，连按次数清空
            gHandler.sendEmptyMessageDelayed(MSG_CLEAR_CLICKBACK,3000);
        }
        else{
            // A count above two only re-arms the reset.
            gHandler.sendEmptyMessageDelayed(MSG_CLEAR_CLICKBACK,3000);
        }
    }

    /**
     * 取消全部文件的下载
     */
    private void abortDownload() {
        // The listener is cleared before the cancel, so callbacks that follow no longer reach this
        // activity.
        DebugLog.debug(TAG, "abortDownload()");

        W18DVToolApi.setDownloadCallbackListener(null);

        W18DVToolApi.downloadCancel();
    }

    /**
     * 初始化下载
     */
    private void downloadInit() {
        // Example: three rows give gCnt_dl_total 3, and the run ends once index 2 is finished.
        gCnt_dl_index = 0;
        gCnt_dl_total = adapter.getCount();

        W18DVToolApi.setDownloadCallbackListener(this);

        if (gSharedFileList != null) {
            gSharedFileList = null;
        }
        gSharedFileList = new ArrayList<File>();

        //从第一个文件开始下载,第一个文件下载之前有1秒钟的时间等待，1秒钟等待过后在开始下载
       gHandler.sendEmptyMessageDelayed(MSG_START_DOWNLOAD,1000);

    }

    /**
     * Handles the row at gCnt_dl_index: cancelled rows and names with a path part advance through
     * MSG_DOWNLOAD_RTN, a row with an empty url advances at once, and any other row goes to the
     * SDK, whose callbacks later post the advance.
     */
    private void startDownload(){
        //从adapter中获取JSONOBject
        JSONObject obj = (JSONObject) adapter.getItem(gCnt_dl_index);
        try {
            // gDLName is set before the skip checks, so callbacks are matched against this row's
            // name from here on.
            gDLName = obj.getString("name");
            DebugLog.debug("----- gDLName:" + gDLName);

            //判断是否是取消文件
            //如果要下载的文件已经被取消了，就直接跳到下一个
            if (adapter.getLstCancel().contains(gDLName)){
                downloadRtn();
                return;
            }

            //文件名只能是单一文件名，不能包含目录
            if (!isPlainFileName(gDLName)) {
                // The rejected name is marked as failed in the list before the queue moves on.
                Message msg = gHandler.obtainMessage();
                msg.what = MSG_DOWNLOAD_ADD_FAIL;
                msg.obj = gDLName;
                gHandler.sendMessage(msg);

                downloadRtn();
                return;
            }

            //获取下载的URL
            String url = obj.getString("url");

            // An empty url advances synchronously and leaves the row without a success or failure
            // mark.
            if ("".equals(url)){
                handleDownloadRtn();
                return;
            }

            //记录当前的下载项目
            adapter.setDownloadedName(gDLName);

            //调用sdk下载文件
            W18DVToolApi.downloadFile(gDLName, url, gPathAlbum);


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Accepts a non-empty name that has no '/' or '\' and is not "." or "..": "IMG_01.JPG" passes,
     * while "a/b.jpg" and ".." fail.
     */
    private static boolean isPlainFileName(String name) {
        return name != null && !name.isEmpty()
                && !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0;
    }

    /**
     * Posts the advance instead of calling it, so the success or failure mark queued just before
     * is shown before the next file starts.
     */
    private void downloadRtn() {
        gHandler.sendEmptyMessage(MSG_DOWNLOAD_RTN);
    }
    /**
     * Clears the highlighted row, then ends the run or starts the next row; with total 3, index 2
     * gives 2+1 == 3 and ends the run, while index 0 or 1 moves on.
     */
    private void handleDownloadRtn(){
        //清空已下载列表
        adapter.setDownloadedName("");
        adapter.setDownloadedSpeed(0f);
        adapter.setDownloadedProgress(0f);

        //结束了
        if(gCnt_dl_index +1 == gCnt_dl_total) {

            DebugLog.debug(TAG,"download end!");
            //下载完毕
            isDownloadEnd = true;

            //下载完毕
            ToastUtil.showToast(DownloadActivity.this,getResources().getString(R.string.doenload_finish));
        }
        else{
            //连续下载下一个文件
            gCnt_dl_index++;
            // When the next row has an empty url, startDownload calls straight back here, so a run
            // of such rows is passed within one message.
            startDownload();
        }
    }


    /**
     * Built in a field initializer with no Looper argument, so it binds to the main thread that
     * creates the activity, and every adapter change below runs there.
     */
    private Handler gHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            String s;
            switch (msg.what) {
                case MSG_DOWNLOAD_RTN:
                    handleDownloadRtn();

                    break;
                case MSG_DOWNLOAD_STATUS_RTN:
                    // One message code serves both progress and speed, so both stored values are
                    // reapplied on either update.
                    adapter.setDownloadedProgress(gTmpProgress);
                    adapter.setDownloadedSpeed(gTmpSpeed);
                    break;
                case MSG_DOWNLOAD_ADD_FAIL:
                    s = (String) msg.obj;

                    adapter.addListFail(s);
                    break;
                case MSG_DOWNLOAD_ADD_SUCC:
                    s = (String) msg.obj;

                    adapter.addListSucc(s);
                    break;
                // Detaches the listener, then replaces this screen with ConnectActivity.
                case MSG_DEVICE_LOST_CONNECT:
                    ToastUtil.showToast(DownloadActivity.this,getResources().getString(R.string.device_lost));

                    W18DVToolApi.setDownloadCallbackListener(null);

                    //连接不上Camera时，弹出提示
                    ToastUtil.showToast(DownloadActivity.this, DownloadActivity.this.getResources().getString(R.string.device_lost));
                    Intent intent = new Intent(DownloadActivity.this, ConnectActivity.class);
                    startActivity(intent);

                    //销毁下载界面
                    DownloadActivity.this.finish();
                    break;
                case MSG_UPDATE_CARD_INFO:

                    // A total of zero or less counts as no TF card: all downloads are cancelled
                    // and PreviewActivity is opened.
                    final long total = W18DVToolApi.getDVCtrl().getTFCardSizeTotal();
                    if (total <= 0) {
                        // 没有卡 insert tfcard or over,回到预览界面

                        ToastUtil.showToast(DownloadActivity.this, DownloadActivity.this.getResources().getString(R.string.tfcard_pluginout));

                        Intent nintent = new Intent(DownloadActivity.this, PreviewActivity.class);
                        startActivity(nintent);

                        abortDownload();
                        DownloadActivity.this.finish();
                        W18DVToolApi.getDVCtrl().setKeepAliveThreadOpen(true);
                    }
                    break;
                case MSG_CLEAR_CLICKBACK:
                    gCntClickBack = 0;
                    break;
                case MSG_START_DOWNLOAD:
                    startDownload();
                    break;
                default:
                    break;

            }
        }
    };


    /**
     * Name of the file most recently taken up by startDownload; the SDK callbacks ignore any key
     * that does not equal it.
     */
    String gDLName;
    private BroadcastReceiver gBroadcastReceiver;
    private void unregisterBroadcastReceiver(){
        if(gBroadcastReceiver != null){
            this.unregisterReceiver(gBroadcastReceiver);
            gBroadcastReceiver = null;
        }
    }
    /**
     * The receiver object is made once and reused; onStop unregisters it and nulls the field, so
     * the next onStart builds a new one.
     */
    private void registerBroadcastReceiver() {
        // 注册广播
        if (gBroadcastReceiver == null) {
            gBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The "rtnMsg" extra is JSON text whose "type" picks the handler message;
                    // other types and parse failures are only logged.
                    String msg = intent.getStringExtra("rtnMsg");

                    int type = -1;
                    try {
                        type = new JSONObject(msg).getInt("type");
                        switch (type) {
                            case 8196: // W18_TYPE_CONNECT_DEV_LOST
                                DebugLog.debug(TAG, "W18_TYPE_CONNECT_DEV_LOST");

                                gHandler.sendEmptyMessage(MSG_DEVICE_LOST_CONNECT);
                                break;
                            case 49162: // W18_TYPE_UPDATE_TFCARD_STATUS
                                DebugLog.debug(TAG, "W18_TYPE_UPDATE_TFCARD_STATUS");

                                gHandler.sendEmptyMessage(MSG_UPDATE_CARD_INFO);
                                break;
                            default:
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    DebugLog.debug(TAG, msg);
                }
            };
        }
        IntentFilter intentFileter = new IntentFilter();
        intentFileter.addAction("W18RTNMSG");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerAppReceiver(gBroadcastReceiver, intentFileter);
        } else {
            registerReceiver(gBroadcastReceiver, intentFileter);
        }
    }

    //Camera SDK回调函数
    @Override
    public void downloadCancelRtn(String key) {

    }

    @Override
    public void downloadStartRtn(String key) {

    }

    /**
     * Sorts the finished file by its lowercased name: a name containing "mp4" (such as "CLIP.MP4")
     * is copied to /sdcard/Movies and scanned, one containing "jpg" is added to MediaStore images,
     * and any other is copied to /sdcard/Download; then the row is marked as a success and the
     * queue advances.
     */
    @Override
    public void downloadSuccessRtn(String key, String path) {
        DebugLog.debug(TAG, "s：" + key);

        if (!key.equals(gDLName)) {
            return;
        }

        // Built from gPathAlbum and the key; the path argument is not used.
        String fullPath = gPathAlbum + File.separator + key;
        // 判断文件是视频  还是照片
        if (key.toLowerCase().contains("mp4")) {
            // 拷贝文件到video路径
            GlobalParams.copyFile(fullPath, "/sdcard/Movies/" + key, false);

            //保存到相册中
            saveVideoToAlbum(new File("/sdcard/Movies/" + key));
        } else if (key.toLowerCase().contains("jpg")) {
            File file = new File(fullPath);
            saveImageToAlbum(file);
        } else {
            GlobalParams.copyFile(fullPath, "/sdcard/Download/" + key, false);
        }

        Message msg = gHandler.obtainMessage();
        msg.what = MSG_DOWNLOAD_ADD_SUCC;
        msg.obj = key;
        gHandler.sendMessage(msg);

        downloadRtn();
    }

    @Override
    public void downloadFailRtn(String key) {
        if (!key.equals(gDLName)) {
            return;
        }

        DebugLog.debug(TAG, "downloadFailRtn：" + key);

        Message msg = gHandler.obtainMessage();
        msg.what = MSG_DOWNLOAD_ADD_FAIL;
        msg.obj = key;
        gHandler.sendMessage(msg);

        downloadRtn();
    }

    @Override
    public void downloadProgressRtn(String key, float percent) {
        if (!key.equals(gDLName)) {
            return;
        }
        // Only the latest value is kept, so if several updates arrive before the handler runs, the
        // last one is shown.
        gTmpProgress = percent;
        gHandler.sendEmptyMessage(MSG_DOWNLOAD_STATUS_RTN);
    }

    @Override
    public void downloadSpeedRtn(String key, long speed) {
        if (!key.equals(gDLName)) {
            return;
        }
        gTmpSpeed = speed;
        gHandler.sendEmptyMessage(MSG_DOWNLOAD_STATUS_RTN);
    }

    /**
     * insertImage adds a copy of the file to MediaStore images; a FileNotFoundException is only
     * printed, and the scan broadcast is still sent for the original path.
     */
    private void saveImageToAlbum(File file) {
        DebugLog.debug(TAG, "saveImageToAlbum() " + file.getName());

        ContentResolver contentResolver = getContentResolver();
        try {
            MediaStore.Images.Media.insertImage(contentResolver, file.getAbsolutePath(), file.getName(), null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        Uri uri = Uri.fromFile(file);
        intent.setData(uri);
        sendBroadcast(intent);
    }

    /**
     * Only asks the media scanner to index the file already copied to Movies; nothing is inserted
     * into MediaStore directly.
     */
    private void saveVideoToAlbum(File file) {
        DebugLog.debug(TAG, "saveVideoToAlbum() " + file.getName());
        Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        Uri uri = Uri.fromFile(file);
        intent.setData(uri);
        sendBroadcast(intent);

    }
    /**
     * 生成视频写入媒体库所需的字段
     * @param file
     * @param dateTaken
     * @return
     */
    public static ContentValues getVideoContentValues(File file, long dateTaken) {
        ContentValues values = new ContentValues();

        // RELATIVE_PATH and IS_PENDING are MediaStore columns from API 29; IS_PENDING 1 keeps the
        // entry hidden from other apps until it is cleared.
        values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/");
        values.put(MediaStore.Video.Media.TITLE, file.getName());
        values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        // DATE_ADDED is in seconds and DATE_TAKEN in milliseconds: a dateTaken of 5000 stores 5
        // and 5000.
        values.put(MediaStore.Video.Media.DATE_ADDED, dateTaken / 1000);
        values.put(MediaStore.Video.Media.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Video.Media.IS_PENDING,1);
        values.put(MediaStore.Video.VideoColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.Video.VideoColumns.SIZE, file.length());
        return values;
    }

    /**
     * 生成图片写入媒体库所需的字段
     * @param file
     * @param dateTaken
     * @return
     */
    private ContentValues getImageContentValues(File file, Long dateTaken) {
        // Unlike the video version, this sets no relative path, pending flag or dates, and it
        // fixes the orientation at 0.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, file.getName());
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.ORIENTATION, 0);
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.SIZE, file.length());
        return values;
    }
}
