/*
 * Shows the files held on a connected camera device as a paged four-column grid, opens a tapped
 * file in ShowPhotoActivity, and in edit mode lets the user select files to download or delete.
 * onCreate clears the image caches, shows a loading dialog and posts MSG_REFRESH_FILE_DATA, which
 * asks W18DVToolApi to rebuild the device's file data. The result comes back as a "W18RTNMSG"
 * broadcast, whose "type" the receiver turns into handler messages; on success the count is
 * re-read and refreshFileList loads pages into the adapter. Deletion is a timed chain of handler
 * messages, and its completion reuses the same refresh broadcast, routed by gIsDeleting.
 */
package com.ixrerex.sportdv.view.file;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixrerex.sportdv.R;
import com.ixrerex.sportdv.XFBaseActivity;
import app.log.DebugLog;
import com.ixrerex.sportdv.util.GlobalParams;
import com.ixrerex.sportdv.util.ToastUtil;
import com.ixrerex.sportdv.view.connect.ConnectActivity;
import com.ixrerex.sportdv.view.download.DownloadActivity;
import com.ixrerex.sportdv.view.preview.PreviewActivity;
import com.ixrerex.sportdv.widget.ConfirmDialog;
import com.ixrerex.sportdv.widget.LoadingDialog;
import com.weapons18.api.W18DVToolApi;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all paging, selection and deletion state in fields shared by the handler, the click
 * listeners and the broadcast receiver.
 */
public class FileDevActivity extends XFBaseActivity implements View.OnClickListener {
    private final String TAG = "FileDevActivity";

    private Button btn_back;
    private Button btn_edit, btn_delete, btn_download, btn_select_all;
    private Button btn_retry;
    private TextView tv_selected;

    FileGridViewAdapter gAdapter;
    GridView gGridViewBg;

    /**
     * gCnt_total is the device's file count from getAllFileCount; gCnt_now is how many entries the
     * adapter currently holds, set to the length of the last fetched array.
     */
    private int gCnt_total = 0, gCnt_now = 0;
    /**
     * Set by every branch of refreshFileList and cleared one second later by MSG_LOADING_LIST_END;
     * while set, back navigation and retry are refused.
     */
    private boolean gIsLoadingList = false;

    LoadingDialog dialog;

    /**
     * Selection mode; while true, item taps toggle selection instead of opening a file, and
     * scrolling to the bottom does not load more pages.
     */
    private boolean isEdit = false;

    private File gFileDirAlbumLocal;
    private String gPathAlbumLocal;

    ConfirmDialog gConfirmDialog;
    /**
     * Progress through the selected list during deletion; deleteFileInit overwrites both values
     * before the first step, so the initial total of 1 is never used for counting.
     */
    int gCnt_del_index = 0, gCnt_del_total = 1;

    /**
     * Tells the receiver whether a refresh-complete broadcast ends a deletion (deleteEnd) or
     * starts a normal reload; it also blocks the retry button.
     */
    boolean gIsDeleting = false;
    private final int MSG_REFRESH_LIST = 0xB001;
    private final int MSG_LOADING_LIST_END = 0xB002;
    private final int MSG_SHOW_TOAST = 0xB003;
    private final int MSG_DELETE_NXT_FILE = 0xB009;
    private final int MSG_DELET_FILE_END = 0xB00A;
    private final int MSG_REFRESH_FILE_SYS_SUCC = 0xB00C;    //刷新设备文件目录返回成功
    private final int MSG_LOADING_SHOW = 0xA004;
    private final int MSG_LOADING_DISMISS = 0xA005;
    private final int MSG_HANDLE_DEL_OPTION = 0xB00D;
    private final int MSG_DEVICE_LOST = 0xB00E;
    private final int MSG_UPDATE_TFCARD_INFO = 0xB00F;
    private final int MSG_REFRESH_FILE_SYS_FAIL = 0xB010;
    private final int MSG_REFRESH_FILE_DATA = 0xB011;

    @SuppressLint("HandlerLeak")
    private Handler gHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SHOW_TOAST: {
                    ToastUtil.showToast(FileDevActivity.this, (String) msg.obj);
                    break;
                }
                case MSG_REFRESH_LIST: {
                    if (gAdapter != null) {
                        gAdapter.notifyDataSetChanged();
                    }
                    break;
                }
                case MSG_LOADING_LIST_END: {
                    if (gGridViewBg != null) {
                        gIsLoadingList = false;
                        dismissLoadingDialog();
                    }
                    break;
                }
                case MSG_LOADING_SHOW: {
                    showLoadingDialog();
                    break;
                }
                case MSG_LOADING_DISMISS: {
                    dismissLoadingDialog();
                    break;
                }
                case MSG_REFRESH_FILE_SYS_SUCC: {
                    // The device contents may have changed, so the count is read again and
                    // gCnt_now reset to 0; refreshFileList then fetches from the start, asking for
                    // 0 plus one page of entries.
                    gCnt_total = W18DVToolApi.getAllFileCount();
                    gCnt_now = 0;

                    refreshFileList();

                    break;
                }
                case MSG_DELETE_NXT_FILE: {
                    startDeleteFiles();
                    break;
                }
                case MSG_HANDLE_DEL_OPTION: {
                    deleteFileInit();
                    break;
                }
                case MSG_DEVICE_LOST: {
                    unregisterBroadcastReceiver();
                    dismissConfirmDialog();
                    dismissLoadingDialog();
                    ToastUtil.showToast(FileDevActivity.this, getResources().getString(R.string.device_lost));
                    Intent intent = new Intent(FileDevActivity.this, ConnectActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                }
                case MSG_UPDATE_TFCARD_INFO: {
                    // Only a total of zero or less leaves the screen; a card change that still
                    // reports a capacity is ignored and the list stays as it is.
                    long total = W18DVToolApi.getDVCtrl().getTFCardSizeTotal();
                    if (total <= 0) {
                        unregisterBroadcastReceiver();
                        dismissConfirmDialog();
                        dismissLoadingDialog();
                        ToastUtil.showToast(FileDevActivity.this, getResources().getString(R.string.tfcard_pluginout));
                        Intent intent = new Intent(FileDevActivity.this, PreviewActivity.class);
                        startActivity(intent);
                        finish();
                    }
                    break;
                }
                case MSG_REFRESH_FILE_SYS_FAIL: {
                    dismissLoadingDialog();
                    // Same handling as the empty-device branch of refreshFileList: show retry and
                    // clear the adapter so no stale entries remain.
                    btn_retry.setVisibility(View.VISIBLE);
                    showToast(getResources().getString(R.string.empty_floder));
                    gAdapter.setgListFile(null);
                    gHandler.sendEmptyMessage(MSG_REFRESH_LIST);
                    break;
                }
                case MSG_REFRESH_FILE_DATA: {
                    // The answer arrives asynchronously as a broadcast of type 52995 (success) or
                    // 52996 (failure), handled in registerBroadcastReceiver.
                    W18DVToolApi.refreshFileData();
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filedev);

        btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

        /// 删除按钮
        btn_delete = findViewById(R.id.btn_delete);
        btn_delete.setOnClickListener(this);

        //编辑按钮
        btn_edit = findViewById(R.id.btn_edit);
        btn_edit.setOnClickListener(this);

        //已选数量
        tv_selected = findViewById(R.id.tv_selected);
        tv_selected.setVisibility(View.GONE);

        //下载按钮
        btn_download = findViewById(R.id.btn_download);
        btn_download.setOnClickListener(this);

        //全选或全不选
        btn_select_all = findViewById(R.id.btn_select_all);
        btn_select_all.setOnClickListener(this);
        btn_select_all.setVisibility(View.GONE);

        //重试按钮
        btn_retry = findViewById(R.id.btn_retry);
        btn_retry.setOnClickListener(this);
        btn_retry.setVisibility(View.GONE);

        // Both image-loader caches and the API cache are cleared, so thumbnails cached for an
        // earlier listing are not reused for this one.
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiskCache();
        W18DVToolApi.cleanCache();

        initListView();
        initData();
        // Must follow initData, which is what sets gPathAlbumLocal.
        gAdapter.setFileDirPath(gPathAlbumLocal);

        // The dialog stays up until MSG_LOADING_LIST_END or a refresh failure dismisses it; the
        // refresh request itself is sent 500 ms later.
        showLoadingDialog();
        gHandler.sendEmptyMessageDelayed(MSG_REFRESH_FILE_DATA, 500);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is active only between onStart and onStop. Broadcasts sent while stopped
        // are not seen.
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
        // The default back handling in super is never reached, so back only leaves, to
        // PreviewActivity, when no page load is in progress; otherwise the key does nothing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!gIsLoadingList) {
                Intent intent = new Intent(FileDevActivity.this, PreviewActivity.class);
                startActivity(intent);
                FileDevActivity.this.finish();
            }
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    //初始化界面元素
    private void initListView() {
        gGridViewBg = findViewById(R.id.gv_file);
        gGridViewBg.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gGridViewBg.setNumColumns(4);
        gAdapter = new FileGridViewAdapter(FileDevActivity.this);

        gGridViewBg.setAdapter(gAdapter);
        gGridViewBg.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 当不滚动时
                if (scrollState == SCROLL_STATE_IDLE) {
                    //判断是否滚动到底部
                    if (view.getLastVisiblePosition() == view.getCount() - 1) {
                        if (!isEdit) {
                            refreshFileList();
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        gGridViewBg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                DebugLog.debug("FileDevActivity", "position:" + position);
                onItemClickOption(position);
            }
        });
    }

    ///初始化数据
    private void initData() {
        // Also called from deleteEnd, so after a deletion the count and gCnt_now start over as
        // well.
        gCnt_total = W18DVToolApi.getAllFileCount();
        gCnt_now = 0;

        // Downloaded media goes to a "media" folder under the app's external cache directory,
        // created if it is missing.
        gPathAlbumLocal = getApplication().getExternalCacheDir().getPath() + File.separator + "media";
        gFileDirAlbumLocal = new File(gPathAlbumLocal);
        if (!gFileDirAlbumLocal.exists()) {
            gFileDirAlbumLocal.mkdirs();
        }
    }

    //刷新文件列表数据
    private void refreshFileList() {
        gIsLoadingList = true;

        if (gCnt_now < gCnt_total) {
            // Asks for every entry up to the next page, not just the new page, and the whole array
            // replaces the adapter list. gCnt_now takes the returned length, so if 40 were asked
            // for but 35 came back, gCnt_now becomes 35 and the next scroll asks for 35 plus one
            // page.
            JSONArray arr = W18DVToolApi.getFilesOrderByTimeWithLength(gCnt_now + GlobalParams.ALBUM_CNT_PRE_PAGE);
            gCnt_now = arr.length();
            gAdapter.setgListFile(arr);
            gHandler.sendEmptyMessage(MSG_REFRESH_LIST);
            gHandler.sendEmptyMessageDelayed(MSG_LOADING_LIST_END, 1000);
            DebugLog.debug(TAG, "files - data " + "\n " + arr.toString());
        } else if (gCnt_total == 0) {
            DebugLog.debug(TAG, "no files");

            btn_retry.setVisibility(View.VISIBLE);
            showToast(getString(R.string.empty_floder));
            gAdapter.setgListFile(null);
            gHandler.sendEmptyMessage(MSG_REFRESH_LIST);
            gHandler.sendEmptyMessageDelayed(MSG_LOADING_LIST_END, 1000);
        } else {
            DebugLog.debug(TAG, "all files shown");
            showToast(FileDevActivity.this.getString(R.string.scroll_to_end));
            gHandler.sendEmptyMessageDelayed(MSG_LOADING_LIST_END, 1000);
        }
    }

    //列表点击事件
    private void onItemClickOption(int index) {
        DebugLog.debug(TAG, "onItemClickOption() position:" + index);
        if (isEdit) {
            // addFileSelected returns the number of selected files, which reuses index from here
            // on; the label reads like "3/40" and the select-all button flips to "select none"
            // once every loaded file is selected.
            index = gAdapter.addFileSelected(index);
            tv_selected.setText(index + "/" + gCnt_now +" "+ getResources().getString(R.string.select_count));
            if (index >= gCnt_now) {
                btn_select_all.setText(getResources().getString(R.string.select_none));
            } else {
                btn_select_all.setText(getResources().getString(R.string.select_all));
            }
        } else {
            // The lists and folder are handed over through static fields, so they must be set
            // before startActivity; this activity then finishes.
            ShowPhotoActivity.gListFile = gAdapter.getgListFile();
            ShowPhotoActivity.gListFileSelected = gAdapter.getgListFileSelected();
            ShowPhotoActivity.gPathDirLocal = gPathAlbumLocal;

            Intent intentShow = new Intent();
            intentShow.putExtra(ShowPhotoActivity.TAG_INDEX, index);
            intentShow.putExtra("photo_showselect", false);
            intentShow.setClass(FileDevActivity.this, ShowPhotoActivity.class);
            startActivity(intentShow);
            finish();
        }
    }

    //编辑删除
    private void refreshEdit() {
        // Leaving edit mode also clears the adapter's selection, so the next entry into edit mode
        // starts from an empty selection and a "0/n" label.
        if (isEdit) {
            isEdit = false;

            btn_select_all.setVisibility(View.GONE);
            tv_selected.setVisibility(View.GONE);

            Drawable drawableEdit = getResources().getDrawable(R.drawable.file_edit);
            btn_edit.setBackground(drawableEdit);
            gAdapter.setEdit(false);
            gAdapter.cleargSelectedInfo();
        } else {
            isEdit = true;

            btn_select_all.setText(getResources().getString(R.string.select_all));
            btn_select_all.setVisibility(View.VISIBLE);
            tv_selected.setText("0/" + gCnt_now + " "+ getResources().getString(R.string.select_count));
            tv_selected.setVisibility(View.VISIBLE);

            Drawable drawableEdit = getResources().getDrawable(R.drawable.file_edit_cancel);
            btn_edit.setBackground(drawableEdit);
            gAdapter.setEdit(true);
        }
    }

    //确定是否删除
    private void showConfirmDeleteDialog() {
        // Any earlier dialog is dismissed and dropped first, so only one confirm dialog is
        // referenced at a time.
        if (gConfirmDialog != null) {
            if (gConfirmDialog.isShowing()) {
                gConfirmDialog.dismiss();
            }
            gConfirmDialog = null;
        }
        gConfirmDialog = new ConfirmDialog(FileDevActivity.this, R.style.normal_dialog);
        gConfirmDialog.setTitleTxt(getResources().getString(R.string.tips));
        gConfirmDialog.setContentTxt(getResources().getString(R.string.makesure_delete));
        gConfirmDialog.setConfirmText(getResources().getString(R.string.yes));
        gConfirmDialog.setCancelText(getResources().getString(R.string.no));

        gConfirmDialog.cancelOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissConfirmDialog();
            }
        });
        gConfirmDialog.confirmOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissConfirmDialog();
                // Deletion is started through the handler, so it runs after this click callback
                // and the dismissal have returned.
                gHandler.sendEmptyMessage(MSG_HANDLE_DEL_OPTION);
            }
        });
        gConfirmDialog.show();
    }
    private void dismissConfirmDialog() {
        if (gConfirmDialog != null) {
            if (gConfirmDialog.isShowing()) {
                gConfirmDialog.dismiss();

            }
            gConfirmDialog = null;
        }
    }

    ///更新状态并开始删除文件
    private void deleteFileInit() {
        showLoadingDialog();
        gCnt_del_index = 0;
        // The total is taken from the selection when deletion starts; each step then reads the
        // selected list by gCnt_del_index.
        gCnt_del_total = gAdapter.getSelectedCnt();
        gIsDeleting = true;

        startDeleteFiles();
    }
    private void startDeleteFiles() {
        // Once every selected file has been sent, a refresh is requested; since gIsDeleting is
        // still true, its success broadcast calls deleteEnd.
        if (gCnt_del_index >= gCnt_del_total) {
            //已删除完毕，重新获取设备文件数据

            gHandler.sendEmptyMessageDelayed(MSG_REFRESH_FILE_DATA, 100);
        } else {
            try {
                List<JSONObject> arr = gAdapter.getgListFileSelected();
                JSONObject info = arr.get(gCnt_del_index);
                // One device delete per step, identified by the entry's "name"; if an entry has no
                // name, the JSONException skips deleteNxtFile, so no further step is scheduled.
                W18DVToolApi.deleteDevFile(info.getString("name"));
                deleteNxtFile();
                // The index has already been advanced, so three selected files produce "(1/3)",
                // "(2/3)" and "(3/3)".
                showToast(getResources().getString(R.string.deleting) + "(" + gCnt_del_index + "/" + gCnt_del_total + ")");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    private void deleteNxtFile() {
        gCnt_del_index++;
        DebugLog.debug(TAG, "deleteNxtFile: " + gCnt_del_index);
        // Each delete command is followed by an 800 ms pause before startDeleteFiles runs again
        // for the next file.
        gHandler.sendEmptyMessageDelayed(MSG_DELETE_NXT_FILE, 800);
    }
    /**
     * Called directly from onReceive, which runs on the main thread, so the UI calls here are
     * allowed. It leaves edit mode, re-reads the count with gCnt_now reset to 0, and reloads the
     * list from the first page.
     */
    private void deleteEnd() {
        refreshEdit();

        //刷新
        initData();
        refreshFileList();

        dismissLoadingDialog();
        gIsDeleting = false;
    }

    ///下载
    private void downloadInit() {
        DebugLog.debug(TAG);
        // If a JSONException occurs, both strings stay empty and DownloadActivity is still started
        // with them.
        String fileStr = "", extStr = "";
        try {
            List<JSONObject> selFile = gAdapter.getgListFileSelected();
            Map<String, JSONObject> fileextsMap = gAdapter.getgListFileExt();
            int selCnt = selFile.size();
            JSONArray fileArr = new JSONArray();
            JSONArray extArr = new JSONArray();

            for (int i = 0; i < selCnt; i++) {
                JSONObject info = selFile.get(i);
                String name = info.getString("name");
                // Only selected files for which a 52999 broadcast stored extra info are sent; the
                // two arrays stay index-aligned, entry i of each describing the same file.
                if (fileextsMap != null && fileextsMap.containsKey(name)) {
                    fileArr.put(info);
                    extArr.put(fileextsMap.get(name));
                }
            }
            fileStr = fileArr.toString();
            extStr = extArr.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent i = new Intent(this, DownloadActivity.class);
        i.putExtra("pathAlbum", gPathAlbumLocal);
        i.putExtra("list", fileStr);
        i.putExtra("listExt", extStr);
        startActivity(i);
    }

    /**
     * Toasts are queued through the handler, so callers on any path show them in order on the main
     * thread; arg1 is not read by the handler.
     */
    private void showToast(String msg) {
        Message m = gHandler.obtainMessage();
        m.what = MSG_SHOW_TOAST;
        m.obj = msg;
        m.arg1 = -1;
        gHandler.sendMessage(m);
    }

    /**
     * A new dialog replaces any existing one each time; it cannot be cancelled, so back does not
     * close it while loading.
     */
    private void showLoadingDialog() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
        dialog = new LoadingDialog(this, R.style.normal_dialog);
        dialog.setCancelable(false);
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    private void dismissLoadingDialog() {
        // Dropping queued dismiss messages keeps a late one from closing a dialog that is shown
        // again afterwards.
        if (gHandler.hasMessages(MSG_LOADING_DISMISS)) {
            gHandler.removeMessages(MSG_LOADING_DISMISS);
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    //广播
    private BroadcastReceiver gBroadcastReceiver;

    /**
     * The null check and reset let this be called repeatedly: the device-lost and card paths
     * unregister before finish, and onStop then finds nothing to remove.
     */
    private void unregisterBroadcastReceiver() {
        if (gBroadcastReceiver != null) {
            unregisterReceiver(gBroadcastReceiver);
            gBroadcastReceiver = null;
        }
    }

    private void registerBroadcastReceiver() {
        // The receiver is built once and kept; only the filter is recreated on each onStart.
        if (gBroadcastReceiver == null) {
            gBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Each broadcast carries a JSON "rtnMsg" whose "type" picks the action;
                    // unknown types are ignored, and text that is not valid JSON or has no "type"
                    // is caught and logged.
                    String msg = intent.getStringExtra("rtnMsg");
                    try {
                        JSONObject m = new JSONObject(msg);
                        switch (m.getInt("type")) {
                            // Both types are handled the same way, as loss of the device.
                            case 8196:
                            case 49163: {
                                gHandler.sendEmptyMessage(MSG_DEVICE_LOST);
                                break;
                            }
                            case 49162: {
                                //TF卡状态变化
                                gHandler.sendEmptyMessage(MSG_UPDATE_TFCARD_INFO);
                                break;
                            }
                            case 52995: {
                                //设备文件目录刷新完成
                                if (gIsDeleting) {
                                    deleteEnd();
                                } else {
                                    gHandler.sendEmptyMessageDelayed(MSG_REFRESH_FILE_SYS_SUCC, 100);
                                }
                                break;
                            }
                            case 52996: {
                                gHandler.sendEmptyMessage(MSG_REFRESH_FILE_SYS_FAIL);
                                break;
                            }
                            case 52999: {
                                //单个文件的附加信息，320x180 缩略图的不记录
                                String fileName = m.getString("name");
                                String thumbUrl = m.getString("thumburl");
                                // Extra info whose thumbnail URL contains "320x180" is not stored;
                                // any other is saved per file name, with a later message for the
                                // same name passed to the adapter again, and the grid is redrawn.
                                if (!thumbUrl.contains("320x180")) {
                                    gAdapter.addFileExt(fileName, m);
                                    gHandler.sendEmptyMessage(MSG_REFRESH_LIST);
                                }
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    DebugLog.debug(TAG, msg);
                }
            };
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("W18RTNMSG");
        // From Android O on, registration goes through the base class's registerAppReceiver; older
        // versions use registerReceiver directly.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            registerAppReceiver(gBroadcastReceiver, filter);
        } else {
            registerReceiver(gBroadcastReceiver, filter);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Back also stops thumbnail fetching before leaving, and like the back key it is refused
        // while a page is loading.
        if (id == R.id.btn_back) {
            /// 后退
            if (!gIsLoadingList) {
                W18DVToolApi.stopGetThumbs();
                Intent intent = new Intent(FileDevActivity.this, PreviewActivity.class);
                startActivity(intent);
                FileDevActivity.this.finish();
            }
        } else if (id == R.id.btn_edit) {
            refreshEdit();
        } else if (id == R.id.btn_select_all) {
            if (isEdit) {
                // The button toggles by count: with fewer selected than loaded it selects all,
                // otherwise it clears the selection and resets the label to 0.
                if (gAdapter.getSelectedCnt() < gCnt_now) {
                    int cnt = gAdapter.selectAll();
                    tv_selected.setText(cnt + "/" + gCnt_now +" "+getResources().getString(R.string.select_count));
                    if (cnt == gCnt_now) {
                        btn_select_all.setText(getResources().getString(R.string.select_none));
                    }
                } else {
                    int cnt = gAdapter.selectNone();
                    tv_selected.setText(cnt + "/" + gCnt_now +" "+getResources().getString(R.string.select_count));
                    btn_select_all.setText(getResources().getString(R.string.select_all));
                }
            }
        } else if (id == R.id.btn_download) {
            // The first press of download or delete only enters edit mode; a later press acts only
            // when at least one file is selected.
            if (!isEdit) {
                refreshEdit();
            } else {
                if (gAdapter != null) {
                    if (gAdapter.getSelectedCnt() > 0) {
                        downloadInit();
                    }
                }
            }
        } else if (id == R.id.btn_delete) {
            if (!isEdit) {
                refreshEdit();
            } else {
                if (gAdapter != null) {
                    if (gAdapter.getSelectedCnt() > 0) {
                        showConfirmDeleteDialog();
                    }
                }
            }
        } else if (id == R.id.btn_retry) {
            // Retry is accepted only when nothing else is running; it repeats the same delayed
            // refresh request that onCreate sends.
            if (!isEdit && !gIsLoadingList && !gIsDeleting) {
                btn_retry.setVisibility(View.GONE);
                showLoadingDialog();
                gHandler.sendEmptyMessageDelayed(MSG_REFRESH_FILE_DATA, 500);
            }
        }
    }
}
