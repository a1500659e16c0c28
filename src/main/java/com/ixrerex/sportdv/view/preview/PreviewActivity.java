/*
 * Shows a live video preview from a connected camera device and lets the user switch record or
 * capture modes, change resolution and timing values, start or stop recording, switch cameras, and
 * open the settings or file screens. Device replies arrive as broadcasts whose JSON "rtnMsg"
 * carries a numeric type. The receiver turns each type into a message on gHandler, which does all
 * view updates on the main thread. initView sizes both the portrait and landscape preview areas,
 * initialises the video view and posts the first stream start one second later; onStart and onStop
 * start and stop the stream, the receiver and battery polling as a pair. Each device command puts
 * up a loading dialog, which closes on the next refresh-view reply or after a 20 second timeout.
 */
package com.ixrerex.sportdv.view.preview;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrerex.sportdv.R;
import com.ixrerex.sportdv.XFBaseActivity;
import app.log.DebugLog;
import com.ixrerex.sportdv.util.GlobalParams;
import com.ixrerex.sportdv.util.ToastUtil;
import com.ixrerex.sportdv.view.connect.ConnectActivity;
import com.ixrerex.sportdv.view.file.FileDevActivity;
import com.ixrerex.sportdv.view.setting.SettingActivity;
import com.ixrerex.sportdv.widget.LoadingDialog;
import com.ixrerex.sportdv.widget.ModeSelectDialog;
import com.ixrerex.sportdv.widget.ParamSelectDialog;
import com.weapons18.api.DVCtrlApi;
import com.weapons18.api.W18DVToolApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener so that a single onClick handles every button, with each portrait
 * button and its landscape twin sent to the same branch.
 */
public class PreviewActivity extends XFBaseActivity implements View.OnClickListener {
	private final String TAG = "PreviewActivity";
	private Button btn_back;
	private Button btn_goset;
	private Button btn_set_resolution,btn_set_resolution_lan;
	private Button btn_settime,btn_settime_lan;
	private TextView tv_resolution,tv_time;
	private ImageView iv_battery, btn_gofile,iv_battery_lan;
	private TextView tv_battery;
	private Button btn_set_videomode,btn_set_videomode_lan;
	private Button btn_set_capturemode,btn_set_capturemode_lan;
	/**
	 * Shows the elapsed recording time or the capture countdown; refreshCountTime keeps both
	 * copies in step.
	 */
	private TextView tv_count_time,tv_count_time_lan;
	private TextView tv_mode,tv_mode_lan;
	private Button btn_start,btn_start_lan;
	private Button btn_change_cam;
	/**
	 * Only one of these two containers is visible at a time; onConfigurationChanged swaps them
	 * when the orientation changes.
	 */
	private RelativeLayout bgPortrait;
	private RelativeLayout bgLanscape;

	/**
	 * Host views for the video surface; MSG_CHANGE_ORIENTATION picks one of them from isPortrait
	 * and re-initialises the video view inside it.
	 */
	private RelativeLayout parentView;
	private RelativeLayout parentViewLan;

	private RelativeLayout.LayoutParams portraitParams;
	private RelativeLayout.LayoutParams lanscapeParams;
	/**
	 * Preview sizes are computed once in initView and reused on every orientation change.
	 */
	private int previewBgPorWidth = 0;
	private int previewBgPorHeight = 0;
	private int previewBgLanWidth = 0;
	private int previewBgLanHeight = 0;

	/**
	 * Set to true by MSG_VIDEO_STREAM_SHOW on the first good-stream broadcast; onStart uses it to
	 * decide whether it must restart the stream itself, and nothing in this class sets it back to
	 * false.
	 */
	private boolean isInitVideoViewSucc = false;
	/**
	 * Counts consecutive frame-end errors and is reset to 0 by a good-stream broadcast; errors 1
	 * to 4 each trigger a stream restart, and the fifth disconnects the device.
	 */
	private int gCntVideoErr = 0;
	private final int MAX_CNT_VIDEO_ERR = 5;
	/**
	 * Counts back presses inside the 3 second window that MSG_CLEAR_CLICKBACK closes.
	 */
	private int gCntClickBack = 0;


	/**
	 * Handler message codes; they are private to gHandler and only need to be distinct from one
	 * another.
	 */
	private final int MSG_START_VIDEO_STREAM = 0xA001;
	private final int MSG_VIDEO_STREAM_SHOW = 0xA002;
	private final int MSG_REFRESH_VIEW = 0xA003;
	private final int MSG_LOADING_SHOW = 0xA004;
	private final int MSG_LOADING_DISMISS = 0xA005;
	private final int MSG_SHOTCUT_RTN = 0xA006;
	private final int MSG_DEV_LOST = 0xA007;
	/**
	 * Battery polling interval in milliseconds; each poll re-posts itself at this delay.
	 */
	private final static int REFRESH_BATTERY_INFO_FREQ = 60000; // 60*1000ms
	private final int MSG_UPDATE_TFCARD_INFO = 0xA008;
	private final int MSG_CLEAR_CLICKBACK = 0xA009;
	private final int MSG_KILL_PROCESS = 0xA00A;
	private final int MSG_REFRESH_BATTERY_INFO = 0xA00B;
	private final int MSG_REFRESH_BATTERY_INFO_RESP = 0xA00C;
	private final int MSG_SDCARD_FULL_RESP = 0xA00D;
	private final int MSG_GET_LASTESTFILE_THUMB = 0xA00E;
	private final int MSG_CHANGE_ORIENTATION = 0xA00F;

	/**
	 * The one loading dialog currently referenced; showLoadingDialog replaces it and
	 * dismissLoadingDialog clears it.
	 */
	LoadingDialog dialog;
	/**
	 * Shared by both the resolution dialog and the timing-parameter dialog, so opening one drops
	 * the reference to the other.
	 */
	ParamSelectDialog gParamSelectDialog;
	ModeSelectDialog gModeSelectDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview);
		// Keeps the display awake while the live preview is on screen.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Must run after setContentView, because every findViewById call inside it needs the
		// inflated layout.
		initView();
	}

	@Override
	protected void onResume() {
		DebugLog.debug(TAG);
		super.onResume();
	}
	@Override
	protected void onStart() {
		DebugLog.debug(TAG);
		super.onStart();
		registerBroadcastReceiver();
		// On the first start the flag is still false and the delayed MSG_START_VIDEO_STREAM from
		// initView starts the stream. On a later start it is true, because onStop stopped the
		// stream, so the stream is restarted here behind a loading dialog.
		if(isInitVideoViewSucc){
			showLoadingDialog();
			W18DVToolApi.startVideoStream("rtsp://192.168.1.1/liveRTSP/av4");
		}
		// Pending poll messages are cleared before polling starts again, so only one 60 second
		// polling chain runs after a return from the background.
		gHandler.removeMessages(MSG_REFRESH_BATTERY_INFO);
		gHandler.removeMessages(MSG_REFRESH_BATTERY_INFO_RESP);
		startRefreshBatteryInfo();
	}

	@Override
	protected void onStop() {
		DebugLog.debug(TAG);
		super.onStop();
		// The stream, the receiver and the poll chain are all stopped together, so no device
		// message updates this screen while it is hidden.
		W18DVToolApi.stopVideoStream();
		unregisterBroadcastReceiver();
		gHandler.removeMessages(MSG_REFRESH_BATTERY_INFO);
		gHandler.removeMessages(MSG_REFRESH_BATTERY_INFO_RESP);
	}

	@Override
	protected void onDestroy() {
		DebugLog.debug(TAG);
		super.onDestroy();
	}

	// 实体按键事件
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handed to clickBack and super is not called, so the default finish never runs;
		// the screen can only be left by a second press within 3 seconds.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			clickBack();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void initView() {
		DebugLog.debug(TAG);
		bgPortrait =findViewById(R.id.bgPortrait);
		bgLanscape =findViewById(R.id.bgLanscape);
		btn_back=findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		btn_goset=findViewById(R.id.btn_goset);
		btn_goset.setOnClickListener(this);
		btn_set_resolution=findViewById(R.id.btn_set_resolution);
		btn_set_resolution.setOnClickListener(this);
		btn_set_resolution_lan=findViewById(R.id.btn_set_resolution_lan);
		btn_set_resolution_lan.setOnClickListener(this);
		btn_settime=findViewById(R.id.btn_settime);
		btn_settime.setOnClickListener(this);
		// Time buttons start hidden; refreshViewTop shows them only for modes 2, 3, 5, 6 and 7.
		btn_settime.setVisibility(View.GONE);
		btn_settime_lan=findViewById(R.id.btn_settime_lan);
		btn_settime_lan.setOnClickListener(this);
		btn_settime_lan.setVisibility(View.GONE);
		tv_resolution=findViewById(R.id.tv_resolution);

		tv_time=findViewById(R.id.tv_time);
		tv_time.setVisibility(View.GONE);
		// Battery views start hidden until refreshBatteryInfo gets a supported reading.
		iv_battery=findViewById(R.id.battery);
		iv_battery.setVisibility(View.GONE);
		tv_battery=findViewById(R.id.battery_cnt);
		tv_battery.setVisibility(View.GONE);
		iv_battery_lan=findViewById(R.id.battery_lan);
		iv_battery_lan.setVisibility(View.GONE);
		btn_gofile=findViewById(R.id.btn_gofile);
		btn_gofile.setOnClickListener(this);
		btn_set_videomode=findViewById(R.id.btn_set_videomode);
		btn_set_videomode.setOnClickListener(this);
		btn_set_videomode_lan=findViewById(R.id.btn_set_videomode_lan);
		btn_set_videomode_lan.setOnClickListener(this);
		btn_set_capturemode=findViewById(R.id.btn_set_capturemode);
		btn_set_capturemode.setOnClickListener(this);
		btn_set_capturemode_lan=findViewById(R.id.btn_set_capturemode_lan);
		btn_set_capturemode_lan.setOnClickListener(this);
		tv_count_time=findViewById(R.id.tv_count_time);
		// Count text starts empty; refreshCountTime fills it once the device reports recording or
		// capturing.
		tv_count_time.setText("");
		tv_count_time.setVisibility(View.VISIBLE);
		tv_count_time_lan=findViewById(R.id.tv_count_time_lan);
		tv_count_time_lan.setText("");
		tv_count_time_lan.setVisibility(View.VISIBLE);

		tv_mode=findViewById(R.id.tv_mode);
		tv_mode_lan=findViewById(R.id.tv_mode_lan);
		btn_start=findViewById(R.id.btn_start);
		btn_start.setOnClickListener(this);
		btn_start_lan=findViewById(R.id.btn_start_lan);
		btn_start_lan.setOnClickListener(this);
		btn_change_cam=findViewById(R.id.btn_change_cam);
		btn_change_cam.setOnClickListener(this);

		// 计算预览区域宽高
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		int screenWidth = outMetrics.widthPixels;

		parentView = findViewById(R.id.previewbg);
		// 宽高比16:9
		previewBgPorWidth = GlobalParams.WIDTH_PORTRAIT;
		// Portrait preview is 16:9 with the width taken from GlobalParams.WIDTH_PORTRAIT and the
		// height truncated by integer division; for example, a width of 1080 gives 1080*9/16 =
		// 607.
		previewBgPorHeight = previewBgPorWidth * 9 / 16;

		parentView = findViewById(R.id.previewbg);
		portraitParams = (RelativeLayout.LayoutParams) parentView.getLayoutParams();
		portraitParams.width = previewBgPorWidth;
		portraitParams.height = previewBgPorHeight;

		parentView.setLayoutParams(portraitParams);

		parentViewLan = findViewById(R.id.previewbg_lanscape);

		previewBgLanHeight = GlobalParams.WIDTH_PORTRAIT;
		// Landscape reuses the same constant as its height and widens it to 16:9; for example,
		// 1080 gives 1080*16/9 = 1920.
		previewBgLanWidth = previewBgLanHeight * 16 / 9;

		lanscapeParams = (RelativeLayout.LayoutParams) parentViewLan.getLayoutParams();
		lanscapeParams.width = previewBgLanWidth;
		lanscapeParams.height = previewBgLanHeight;

		parentViewLan.setLayoutParams(lanscapeParams);

		DebugLog.debug(TAG, "preview por:" + previewBgPorWidth + "," + previewBgPorHeight+ " lan:" + previewBgLanWidth + ","
				+ previewBgLanHeight);

		// 初始化视频预览view
		W18DVToolApi.initVideoView(this, parentView, previewBgPorWidth, previewBgPorHeight);

		// 初始化缩略图
		W18DVToolApi.setShotCutSize(100, 100);

		// The loading dialog covers the one-second wait before the stream is started.
		showLoadingDialog();
		// Both startup tasks are posted with the same one-second delay and run in the order they
		// were posted.
		gHandler.sendEmptyMessageDelayed(MSG_START_VIDEO_STREAM, 1000);

		// 异步获取最新缩略图
		gHandler.sendEmptyMessageDelayed(MSG_GET_LASTESTFILE_THUMB, 1000);
	}

	/**
	 * Asks for the single newest file and passes its name, url and optional thumbnail or
	 * secondary-video url (empty when the key is absent) to getFileExtInfos at 100x100. The
	 * resulting thumbnail comes back later as broadcast type 52999 and ends up on btn_gofile.
	 */
	private void getLastestFileThumb() {
		JSONArray jal = W18DVToolApi.getFilesOrderByTimeWithLength(1);
		// With no files, or a null result, nothing is requested and btn_gofile keeps its current
		// image.
		if (jal != null && jal.length() > 0) {
			DebugLog.debug(TAG, "get first thumb:" + jal.toString());
			try {
				JSONObject jo = (JSONObject) jal.get(0);

				String name = (String) jo.get("name");
				// getString throws JSONException when "url" is missing; the catch below then logs
				// it, and no request is sent.
				String fileUrl = jo.getString("url");
				String url1 = "";
				if(jo.has("url_thumb_pic")){
					url1 = jo.getString("url_thumb_pic");
				}
				String url2 = "";
				if(jo.has("url_sec_video")){
					url2 = jo.getString("url_sec_video");
				}
				W18DVToolApi.getFileExtInfos(100, 100, name, fileUrl, url1 , url2);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Dismisses and drops any earlier dialog before showing a new one that cannot be cancelled.
	 * Every call posts another 20 second MSG_LOADING_DISMISS, and timeouts from earlier calls stay
	 * queued, so whichever fires first closes the dialog that is current at that moment.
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
		gHandler.sendEmptyMessageDelayed(MSG_LOADING_DISMISS, 20000);
	}

	/**
	 * Removes the pending timeout first, so that a later MSG_LOADING_DISMISS cannot close a dialog
	 * shown after this one; with no dialog present only the removal happens.
	 */
	private void dismissLoadingDialog() {
		if(gHandler.hasMessages(MSG_LOADING_DISMISS)){
			gHandler.removeMessages(MSG_LOADING_DISMISS);
		}
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@SuppressLint("HandlerLeak")
	Handler gHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_START_VIDEO_STREAM:
					// Used for the first start after initView and for each retry after a frame-end
					// error.
					W18DVToolApi.startVideoStream("rtsp://192.168.1.1/liveRTSP/av4");
					break;
				case MSG_VIDEO_STREAM_SHOW:
					// The first good frame marks the video view as ready for onStart, then asks
					// the device to report its status.
					isInitVideoViewSucc = true;
					updateStatus();
					break;
				case MSG_REFRESH_VIEW:
					refreshView();
					break;
				case MSG_LOADING_SHOW:
					showLoadingDialog();
					break;
				case MSG_LOADING_DISMISS:
					dismissLoadingDialog();
					break;
				case MSG_SHOTCUT_RTN:
					// msg.obj holds the local image path taken from broadcast type 49161 or 52999.
					respShotcutReturn((String) msg.obj);
					break;
				case MSG_DEV_LOST:
					// 跳转至连接界面，等待USB接入
					ToastUtil.showToast(PreviewActivity.this, getResources().getString(R.string.device_lost));
					// Teardown reached from broadcast 8196, a second back press or the fifth frame
					// error. It stops device messages and closes the dialogs, then
					// MSG_KILL_PROCESS opens ConnectActivity and finishes this screen 500 ms
					// later.
					unregisterBroadcastReceiver();
					dismissLoadingDialog();
					dismissModeSetDialog();
					dismissModeSetDialog();
					dismissSetResolutionDialog();
					gHandler.sendEmptyMessageDelayed(MSG_KILL_PROCESS, 500);

					break;
				case MSG_UPDATE_TFCARD_INFO:
					long totalSd = W18DVToolApi.getDVCtrl().getTFCardSizeTotal();
					// A total size of zero or less is treated as the card having been removed.
					if (totalSd <= 0) {
						ToastUtil.showToast(PreviewActivity.this, getResources().getString(R.string.tfcard_pluginout));
					} else {
						ToastUtil.showToast(PreviewActivity.this, getResources().getString(R.string.tfcard_pluginin));
					}
					break;
				case MSG_CLEAR_CLICKBACK:
					gCntClickBack = 0;
					break;
				case MSG_KILL_PROCESS:
					Intent intent = new Intent(PreviewActivity.this, ConnectActivity.class);
					startActivity(intent);
					finish();
					break;
				case MSG_REFRESH_BATTERY_INFO: // 轮询获取最新电量信息
					// A result of -2 refreshes the icons at once, and getBatteryInfo then hides
					// them. For other results the display waits for the 49164 broadcast, which
					// arrives as MSG_REFRESH_BATTERY_INFO_RESP.
					int result = W18DVToolApi.getDVCtrl().reqBatteryInfo();

					if (result == -2) {
						refreshBatteryInfo();
					}
					// Re-arms the next poll, which keeps the chain running until onStop removes
					// it.
					gHandler.sendEmptyMessageDelayed(MSG_REFRESH_BATTERY_INFO, REFRESH_BATTERY_INFO_FREQ);
					break;
				case MSG_REFRESH_BATTERY_INFO_RESP:
					refreshBatteryInfo();
					break;
				case MSG_SDCARD_FULL_RESP:
					ToastUtil.showToast(PreviewActivity.this, getResources().getString(R.string.storage_not_enough));
					break;
				case MSG_GET_LASTESTFILE_THUMB:
					getLastestFileThumb();
					break;
				case MSG_CHANGE_ORIENTATION:
					// 按当前方向重新初始化VideoView并启动视频流
					if (isPortrait) {
						W18DVToolApi.initVideoView(PreviewActivity.this, parentView, previewBgPorWidth, previewBgPorHeight);
					} else {
						W18DVToolApi.initVideoView(PreviewActivity.this, parentViewLan, previewBgLanWidth, previewBgLanHeight);
					}
					W18DVToolApi.startVideoStream("rtsp://192.168.1.1/liveRTSP/av4");
					break;
				default:
					break;
			}
		}
	};

	private void updateStatus() {
		DebugLog.debug(TAG);
		W18DVToolApi.updateDevStatus();
	}

	/**
	 * Runs for broadcast type 53000. Dismissing here is what closes the loading dialogs opened for
	 * mode, resolution, parameter and start/stop commands.
	 */
	private void refreshView() {
		DebugLog.debug(TAG);
		refreshViewTop();
		refreshViewCtrlView();
		refreshCountTime();
		dismissLoadingDialog();

	}

	private void refreshViewTop() {
		int currentMode = W18DVToolApi.getDVCtrl().getCurMode();
		String resolutionStr = W18DVToolApi.getDVCtrl().getModeResolutionStr(currentMode);
		// A null resolution string shows as empty in both orientations.
		tv_resolution.setText(resolutionStr==null?"":resolutionStr);
		btn_set_resolution_lan.setText(resolutionStr==null?"":resolutionStr);
		// Modes 0, 1 and 4 have no timing value. Modes 2, 3, 5, 6 and 7 each show their own time
		// string on the portrait label and the landscape button, and any other mode leaves
		// visibility unchanged.
		switch (currentMode) {
			case 0:
			case 1:
			case 4:
				btn_settime.setVisibility(View.GONE);
				tv_time.setVisibility(View.GONE);
				btn_settime_lan.setVisibility(View.GONE);
				break;
			case 2:
				btn_settime.setVisibility(View.VISIBLE);
				tv_time.setVisibility(View.VISIBLE);
				tv_time.setText(W18DVToolApi.getDVCtrl().getRecordLoopTimeStr());
				btn_settime_lan.setVisibility(View.VISIBLE);
				btn_settime_lan.setText(W18DVToolApi.getDVCtrl().getRecordLoopTimeStr());
				break;
			case 3:
				btn_settime.setVisibility(View.VISIBLE);
				tv_time.setVisibility(View.VISIBLE);
				tv_time.setText(W18DVToolApi.getDVCtrl().getRecordLapseTimeStr());
				btn_settime_lan.setVisibility(View.VISIBLE);
				btn_settime_lan.setText(W18DVToolApi.getDVCtrl().getRecordLapseTimeStr());
				break;
			case 5:
				btn_settime.setVisibility(View.VISIBLE);
				tv_time.setVisibility(View.VISIBLE);
				tv_time.setText(W18DVToolApi.getDVCtrl().getCaptureAutoTimeStr());
				btn_settime_lan.setVisibility(View.VISIBLE);
				btn_settime_lan.setText(W18DVToolApi.getDVCtrl().getCaptureAutoTimeStr());
				break;
			case 6:
				btn_settime.setVisibility(View.VISIBLE);
				tv_time.setVisibility(View.VISIBLE);
				tv_time.setText(W18DVToolApi.getDVCtrl().getCaptureMotionTimeStr());
				btn_settime_lan.setVisibility(View.VISIBLE);
				btn_settime_lan.setText(W18DVToolApi.getDVCtrl().getCaptureMotionTimeStr());
				break;
			case 7:
				btn_settime.setVisibility(View.VISIBLE);
				tv_time.setVisibility(View.VISIBLE);
				tv_time.setText(W18DVToolApi.getDVCtrl().getCaptureTimerTimeStr());
				btn_settime_lan.setVisibility(View.VISIBLE);
				btn_settime_lan.setText(W18DVToolApi.getDVCtrl().getCaptureTimerTimeStr());
				break;
			default:
				break;
		}

	}

	private void refreshViewCtrlView() {
		int currentMode = W18DVToolApi.getDVCtrl().getCurMode();
		// Modes below 4 are record modes and 4 and above are capture modes. The active group gets
		// the "selected" drawable, and the other group shows its remembered mode with the "normal"
		// drawable; for example, mode 2 selects loop recording while the capture button shows the
		// last capture mode.
		if (currentMode < 4) { // 录像模式
			if (W18DVToolApi.getDVCtrl().isRecording()) {
				btn_start.setBackground(getResources().getDrawable(R.drawable.video_recording_on));
				btn_start_lan.setBackground(getResources().getDrawable(R.drawable.video_recording_on));
			} else {
				btn_start.setBackground(getResources().getDrawable(R.drawable.video_recording_off));
				btn_start_lan.setBackground(getResources().getDrawable(R.drawable.video_recording_off));
			}
			if (currentMode == 0) {
				btn_set_videomode.setBackground(getResources().getDrawable(R.drawable.video_recordnormal_selected));
				btn_set_videomode_lan.setBackground(getResources().getDrawable(R.drawable.video_recordnormal_selected));
				tv_mode.setText(getResources().getString(R.string.record_normal));
				tv_mode_lan.setText(getResources().getString(R.string.record_normal));
			} else if (currentMode == 1) {
				btn_set_videomode.setBackground(getResources().getDrawable(R.drawable.video_recordslow_selected));
				btn_set_videomode_lan.setBackground(getResources().getDrawable(R.drawable.video_recordslow_selected));
				tv_mode.setText(getResources().getString(R.string.record_slow));
				tv_mode_lan.setText(getResources().getString(R.string.record_slow));
			} else if (currentMode == 2) {
				btn_set_videomode.setBackground(getResources().getDrawable(R.drawable.video_recordloop_selected));
				btn_set_videomode_lan.setBackground(getResources().getDrawable(R.drawable.video_recordloop_selected));
				tv_mode.setText(getResources().getString(R.string.record_loop));
				tv_mode_lan.setText(getResources().getString(R.string.record_loop));
			} else {
				btn_set_videomode.setBackground(getResources().getDrawable(R.drawable.video_recordfast_selected));
				btn_set_videomode_lan.setBackground(getResources().getDrawable(R.drawable.video_recordfast_selected));
				tv_mode.setText(getResources().getString(R.string.record_fast));
				tv_mode_lan.setText(getResources().getString(R.string.record_fast));
			}

			// Capture mode remembered by the device, read so the inactive capture button still
			// shows the right icon.
			int mode = W18DVToolApi.getDVCtrl().getCurModeCapture();
			if (mode == 4) {
				btn_set_capturemode.setBackground(getResources().getDrawable(R.drawable.video_capturenormal_normal));
				btn_set_capturemode_lan.setBackground(getResources().getDrawable(R.drawable.video_capturenormal_normal));
			} else if (mode == 5) {
				btn_set_capturemode.setBackground(getResources().getDrawable(R.drawable.video_captureauto_normal));
				btn_set_capturemode_lan.setBackground(getResources().getDrawable(R.drawable.video_captureauto_normal));
			} else if (mode == 6) {
				btn_set_capturemode.setBackground(getResources().getDrawable(R.drawable.video_capturetriple_normal));
				btn_set_capturemode_lan.setBackground(getResources().getDrawable(R.drawable.video_capturetriple_normal));
			} else {
				btn_set_capturemode.setBackground(getResources().getDrawable(R.drawable.video_capturetimer_normal));
				btn_set_capturemode_lan.setBackground(getResources().getDrawable(R.drawable.video_capturetimer_normal));
			}

		} else { // 拍照模式
			// In capture modes the start button always shows the capturing drawable, whatever the
			// device state.
			btn_start.setBackground(getResources().getDrawable(R.drawable.video_capturing));
			btn_start_lan.setBackground(getResources().getDrawable(R.drawable.video_capturing));
			if (currentMode == 4) {
				btn_set_capturemode.setBackground(getResources().getDrawable(R.drawable.video_capturenormal_selected));
				btn_set_capturemode_lan.setBackground(getResources().getDrawable(R.drawable.video_capturenormal_selected));
				tv_mode.setText(getResources().getString(R.string.capture_normal));
				tv_mode_lan.setText(getResources().getString(R.string.capture_normal));
			} else if (currentMode == 5) {
				btn_set_capturemode.setBackground(getResources().getDrawable(R.drawable.video_captureauto_selected));
				btn_set_capturemode_lan.setBackground(getResources().getDrawable(R.drawable.video_captureauto_selected));
				tv_mode.setText(getResources().getString(R.string.capture_auto));
				tv_mode_lan.setText(getResources().getString(R.string.capture_auto));
			} else if (currentMode == 6) {
				btn_set_capturemode.setBackground(getResources().getDrawable(R.drawable.video_capturetriple_selected));
				btn_set_capturemode_lan.setBackground(getResources().getDrawable(R.drawable.video_capturetriple_selected));
				tv_mode.setText(getResources().getString(R.string.capture_motion));
				tv_mode_lan.setText(getResources().getString(R.string.capture_motion));
			} else {
				btn_set_capturemode.setBackground(getResources().getDrawable(R.drawable.video_capturetimer_selected));
				btn_set_capturemode_lan.setBackground(getResources().getDrawable(R.drawable.video_capturetimer_selected));
				tv_mode.setText(getResources().getString(R.string.capture_timer));
				tv_mode_lan.setText(getResources().getString(R.string.capture_timer));
			}

			// Record mode remembered by the device while capture is active.
			int mode = W18DVToolApi.getDVCtrl().getCurModeRecord();
			if (mode == 0) {
				btn_set_videomode.setBackground(getResources().getDrawable(R.drawable.video_recordnormal_normal));
				btn_set_videomode_lan.setBackground(getResources().getDrawable(R.drawable.video_recordnormal_normal));
			} else if (mode == 1) {
				btn_set_videomode.setBackground(getResources().getDrawable(R.drawable.video_recordslow_normal));
				btn_set_videomode_lan.setBackground(getResources().getDrawable(R.drawable.video_recordslow_normal));
			} else if (mode == 2) {
				btn_set_videomode.setBackground(getResources().getDrawable(R.drawable.video_recordloop_normal));
				btn_set_videomode_lan.setBackground(getResources().getDrawable(R.drawable.video_recordloop_normal));
			} else {
				btn_set_videomode.setBackground(getResources().getDrawable(R.drawable.video_recordfast_normal));
				btn_set_videomode_lan.setBackground(getResources().getDrawable(R.drawable.video_recordfast_normal));
			}
		}

		// The camera-switch button is shown only when getSensorMode() returns 0.
		btn_change_cam.setVisibility(View.GONE);
		if (W18DVToolApi.getDVCtrl().getSensorMode() == 0) {
			btn_change_cam.setVisibility(View.VISIBLE);
		}
	}

	private void refreshCountTime() {
		DVCtrlApi dvCtrl = W18DVToolApi.getDVCtrl();
		int mode = dvCtrl.getCurMode();
		// Capture is checked before recording, so when both flags are set the recording time
		// written second wins.
		if (dvCtrl.isRecording() || dvCtrl.isCapturing()) {
			if (dvCtrl.isCapturing()) {
				// Modes 4 and 6 show no countdown. Other capture modes show the capture time
				// truncated to a whole number; for example, 3.7 shows as "3".
				if(mode==6 || mode == 4){
					tv_count_time.setText("");
					tv_count_time_lan.setText("");
					tv_count_time_lan.setVisibility(View.GONE);
				}else{
					tv_count_time.setVisibility(View.VISIBLE);
					tv_count_time_lan.setVisibility(View.VISIBLE);
					tv_count_time.setText((int) W18DVToolApi.getDVCtrl().getCaptureTime() + "");
					tv_count_time_lan.setText((int) W18DVToolApi.getDVCtrl().getCaptureTime() + "");
				}
			}
			if (W18DVToolApi.getDVCtrl().isRecording()) {
				tv_count_time.setVisibility(View.VISIBLE);
				tv_count_time_lan.setVisibility(View.VISIBLE);
				tv_count_time.setText(GlobalParams
						.secToTime(W18DVToolApi.getDVCtrl().getRecordingTime()));
				tv_count_time_lan.setText(GlobalParams
						.secToTime(W18DVToolApi.getDVCtrl().getRecordingTime()));
			}
		} else {
			tv_count_time.setText("");
			tv_count_time_lan.setText("");
			tv_count_time_lan.setVisibility(View.GONE);

		}
	}

	/**
	 * Builds the choice list from the "values" and "name" of the current mode's resolution info
	 * and preselects the current value. A missing key leaves the list null and the title empty.
	 */
	private void showSetResolutionDialog() {
		if (gParamSelectDialog != null) {
			gParamSelectDialog = null;
		}
		gParamSelectDialog = new ParamSelectDialog(this, R.style.normal_dialog);
		int currentMode = W18DVToolApi.getDVCtrl().getCurMode();
		int valueSelected = W18DVToolApi.getDVCtrl().getModeResolutionValue(currentMode);
		JSONObject datObj = W18DVToolApi.getDVCtrl().getModeResolutionInfo(currentMode);
		JSONArray lstValues = null;
		String title = "";
		try {
			lstValues = datObj.getJSONArray("values");
			title = datObj.getString("name");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		gParamSelectDialog.setLstParams(lstValues);
		gParamSelectDialog.setIndexSelected(valueSelected);
		gParamSelectDialog.setTitleText(title);
		gParamSelectDialog.setParamSelectCallback(new ParamSelectDialog.ParamSelectCallback() {

			@Override
			public void respSelectedIndex(int index) {
				// Posts the loading message before sending the new value; the dialog closes on the
				// next refresh-view reply or on timeout.
				gHandler.sendEmptyMessage(MSG_LOADING_SHOW);
				// The mode is read again at selection time rather than taken from when the dialog
				// opened.
				int mode = W18DVToolApi.getDVCtrl().getCurMode();
				W18DVToolApi.getDVCtrl().setModeResolutionValue(mode, index);
				dismissSetResolutionDialog();
			}
		});
		gParamSelectDialog.show();
	}

	private void dismissSetResolutionDialog() {
		if (gParamSelectDialog != null) {
			if (gParamSelectDialog.isShowing()) {
				gParamSelectDialog.dismiss();
				gParamSelectDialog = null;
			}
		}
	}

	/**
	 * Uses the same mode-to-setting mapping as refreshViewTop (2 loop, 3 lapse, 5 auto, 6 motion,
	 * 7 timer). It is reached from the time buttons, which refreshViewTop shows only for these
	 * modes.
	 */
	private void showSetParamsDialog() {
		if (gParamSelectDialog != null) {
			gParamSelectDialog = null;
		}
		gParamSelectDialog = new ParamSelectDialog(this, R.style.normal_dialog);
		int currentMode = W18DVToolApi.getDVCtrl().getCurMode();
		int valueSelected = 0;
		JSONObject datObj = null;
		if (currentMode == 2) {
			datObj = W18DVToolApi.getDVCtrl().getRecordLoopTimeInfo();
			valueSelected = W18DVToolApi.getDVCtrl().getRecordLoopTimeValue();
		} else if (currentMode == 3) {
			datObj = W18DVToolApi.getDVCtrl().getRecordLapseTimeInfo();
			valueSelected = W18DVToolApi.getDVCtrl().getRecordLapseTimeValue();
		} else if (currentMode == 5) {
			datObj = W18DVToolApi.getDVCtrl().getCaptureAutoTimeInfo();
			valueSelected = W18DVToolApi.getDVCtrl().getCaptureAutoTimeValue();
		} else if (currentMode == 6) {
			datObj = W18DVToolApi.getDVCtrl().getCaptureMotionTimeInfo();
			valueSelected = W18DVToolApi.getDVCtrl().getCaptureMotionTimeValue();
		} else if (currentMode == 7) {
			datObj = W18DVToolApi.getDVCtrl().getCaptureTimerTimeInfo();
			valueSelected = W18DVToolApi.getDVCtrl().getCaptureTimerTimeValue();
		}
		JSONArray lstValues = null;
		String title = "";
		try {
			lstValues = datObj.getJSONArray("values");
			title = datObj.getString("name");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		gParamSelectDialog.setLstParams(lstValues);
		gParamSelectDialog.setIndexSelected(valueSelected);
		gParamSelectDialog.setTitleText(title);
		gParamSelectDialog.setParamSelectCallback(new ParamSelectDialog.ParamSelectCallback() {

			@Override
			public void respSelectedIndex(int index) {
				gHandler.sendEmptyMessage(MSG_LOADING_SHOW);
				int mode = W18DVToolApi.getDVCtrl().getCurMode();
				// The setter is chosen from the mode at selection time, using the same mapping as
				// the getters above.
				if (mode == 2)
					W18DVToolApi.getDVCtrl().setRecordLoopTimeValue(index);
				else if (mode == 3)
					W18DVToolApi.getDVCtrl().setRecordLapseTimeValue(index);
				else if (mode == 5)
					W18DVToolApi.getDVCtrl().setCaptureAutoTimeValue(index);
				else if (mode == 6)
					W18DVToolApi.getDVCtrl().setCaptureMotionTimeValue(index);
				else if (mode == 7)
					W18DVToolApi.getDVCtrl().setCaptureTimerTimeValue(index);
				dismissSetParamsDialog();
			}
		});
		gParamSelectDialog.show();
	}

	private void dismissSetParamsDialog() {
		if (gParamSelectDialog != null) {
			if (gParamSelectDialog.isShowing()) {
				gParamSelectDialog.dismiss();
				gParamSelectDialog = null;
			}
		}
	}

	/**
	 * isRecordMode is true for the video-mode buttons and false for the capture-mode buttons. The
	 * dialog closes before changeMode is sent, and the loading dialog covers the wait for the
	 * refresh.
	 */
	private void showModeSetDialog(boolean isRecordMode) {
		if(gModeSelectDialog != null){
			if(gModeSelectDialog.isShowing()){
				gModeSelectDialog.dismiss();
			}
			gModeSelectDialog = null;
		}
		gModeSelectDialog = new ModeSelectDialog(this, R.style.normal_dialog);
		gModeSelectDialog.setMode(isRecordMode, W18DVToolApi.getDVCtrl().getCurMode());
		gModeSelectDialog.setModeSelectCallback(new ModeSelectDialog.ModeSelectCallback() {
			@Override
			public void respSelectMode(int mode) {
				dismissModeSetDialog();
				gHandler.sendEmptyMessage(MSG_LOADING_SHOW);
				W18DVToolApi.getDVCtrl().changeMode(mode);
			}
		});
		gModeSelectDialog.show();
	}

	private void dismissModeSetDialog() {
		if (gModeSelectDialog != null) {
			if (gModeSelectDialog.isShowing()) {
				gModeSelectDialog.dismiss();
			}
			gModeSelectDialog = null;
		}
	}

	//对图像进行缩放 对宽高比例会有影响
	private Bitmap drawCircleView02(Bitmap src) {
		// Scales to 200x200 whatever the source aspect, then draws a filled circle of radius 100
		// at the centre. SRC_IN keeps source pixels only where that circle was drawn, so the
		// thumbnail comes out round with transparent corners.
		src  = Bitmap.createScaledBitmap(src, 200, 200, true);
		Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawCircle(100, 100, 100, paint);
		// Clears the paint so the bitmap is drawn with only the transfer mode set.
		paint.reset();
		paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src, 0, 0, paint);
		return bitmap;
	}

	private void respShotcutReturn(String imgPath) {

		Bitmap icon = BitmapFactory.decodeFile(imgPath);
		// A missing or unreadable thumbnail leaves the button as it is.
		if (icon == null) {
			return;
		}
		// Decoded thumbnail is cropped to a circle before it replaces the file button's image.
		icon = drawCircleView02(icon);
		btn_gofile.setImageBitmap(icon);
	}

	/**
	 * Each press first cancels any pending reset, so the 3 second window counts from the latest
	 * press. Press 1 shows a hint, and press 2 inside the window disconnects and posts
	 * MSG_DEV_LOST after 500 ms. Further presses while teardown is pending only re-arm the reset.
	 */
	private void clickBack() {
		if(gHandler.hasMessages(MSG_CLEAR_CLICKBACK)){
			gHandler.removeMessages(MSG_CLEAR_CLICKBACK);
		}
		gCntClickBack++;
		if(gCntClickBack==2){ // 第二次按返回，断开设备
			showLoadingDialog();
			W18DVToolApi.disConnectDevice();
			gHandler.sendEmptyMessageDelayed(MSG_DEV_LOST, 500);
		}else if(gCntClickBack==1){
			ToastUtil.showToast(this, getResources().getString(R.string.press_twice_exit));
			gHandler.sendEmptyMessageDelayed(MSG_CLEAR_CLICKBACK, 3000);
		}else{
			gHandler.sendEmptyMessageDelayed(MSG_CLEAR_CLICKBACK, 3000);
		}
	}

	/**
	 * 开始获取定时电池状态
	 */
	private void startRefreshBatteryInfo() {
		// Requests a reading at once, then schedules the first poll one interval later; the reply
		// arrives as broadcast 49164.
		W18DVToolApi.getDVCtrl().reqBatteryInfo();
		gHandler.sendEmptyMessageDelayed(MSG_REFRESH_BATTERY_INFO, REFRESH_BATTERY_INFO_FREQ);

	}

	private void refreshBatteryInfo() {
		// -2 means unsupported and hides the icons, and -1 means charging. 0 to 33 is low, 34 to
		// 89 is mid and 90 to 100 is full. Any other value makes the icons visible with their
		// previous drawable, and tv_battery is never shown here.
		int result = W18DVToolApi.getDVCtrl().getBatteryInfo();
		if (result == -2) { // 不支持电量显示
			iv_battery.setVisibility(View.GONE);
			iv_battery_lan.setVisibility(View.GONE);
			tv_battery.setVisibility(View.GONE);
		} else if (result == -1) { // 充电中
			iv_battery.setBackgroundDrawable(getDrawable(R.drawable.battery_charged));
			iv_battery.setVisibility(View.VISIBLE);
			iv_battery_lan.setBackgroundDrawable(getDrawable(R.drawable.battery_charged));
			iv_battery_lan.setVisibility(View.VISIBLE);
		} else {// 电池值
			if (result >= 0 && result <= 33) {
				iv_battery.setBackgroundDrawable(getDrawable(R.drawable.battery_low));
				iv_battery_lan.setBackgroundDrawable(getDrawable(R.drawable.battery_low));
			} else if (result >= 34 && result <= 89) {
				iv_battery.setBackgroundDrawable(getDrawable(R.drawable.battery_mid));
				iv_battery_lan.setBackgroundDrawable(getDrawable(R.drawable.battery_mid));
			} else if (result >= 90 && result <= 100) {
				iv_battery.setBackgroundDrawable(getDrawable(R.drawable.battery_full));
				iv_battery_lan.setBackgroundDrawable(getDrawable(R.drawable.battery_full));
			}
			iv_battery.setVisibility(View.VISIBLE);
			iv_battery_lan.setVisibility(View.VISIBLE);

		}
	}

	// 点击事件
	@Override
	public void onClick(View v) {
		// Every branch that changes settings or leaves the screen is refused with device_busy
		// while the device is recording or capturing.
		int id = v.getId();
		if (id == R.id.btn_back) { //退出连接
			clickBack();
		} else if (id == R.id.btn_set_resolution || id == R.id.btn_set_resolution_lan) {
			if (W18DVToolApi.getDVCtrl().isCapturing()
					|| W18DVToolApi.getDVCtrl().isRecording()) {
				ToastUtil.showToast(this, getResources().getString(R.string.device_busy));
			} else {
				showSetResolutionDialog();
			}
		} else if (id == R.id.btn_settime || id == R.id.btn_settime_lan) {
			if (W18DVToolApi.getDVCtrl().isCapturing()
					|| W18DVToolApi.getDVCtrl().isRecording()) {
				ToastUtil.showToast(this, getResources().getString(R.string.device_busy));
			} else {
				showSetParamsDialog();
			}
		} else if (id == R.id.btn_set_videomode || id == R.id.btn_set_videomode_lan) {
			// 修改模式
			if (W18DVToolApi.getDVCtrl().isCapturing() || W18DVToolApi.getDVCtrl().isRecording()) {
				ToastUtil.showToast(this, getResources().getString(R.string.device_busy));
			} else {
				showModeSetDialog(true);
			}
		} else if (id == R.id.btn_set_capturemode || id == R.id.btn_set_capturemode_lan) {// 修改模式
			if (W18DVToolApi.getDVCtrl().isCapturing() || W18DVToolApi.getDVCtrl().isRecording()) {
				ToastUtil.showToast(this, getResources().getString(R.string.device_busy));
			} else {
				showModeSetDialog(false);
			}
		} else if (id == R.id.btn_start || id == R.id.btn_start_lan) {
			DebugLog.debug(TAG, "onclick start!");
			if (W18DVToolApi.getDVCtrl().isRecording()
					|| W18DVToolApi.getDVCtrl().isCapturing()) {
				DebugLog.debug(TAG, "onclick start!11111");
				// -11 means busy; any other result shows the loading dialog, which closes when the
				// refresh confirms the stop.
				int result = W18DVToolApi.getDVCtrl().abort();
				if (result == -11) {
					DebugLog.debug(TAG, "onclick start!22222");
					ToastUtil.showToast(this, getResources().getString(R.string.device_busy));
				} else {
					DebugLog.debug(TAG, "onclick start!33333 result:" + result);
					showLoadingDialog();
				}
			} else {
				DebugLog.debug(TAG, "onclick start! 4444");
				// 0 starts the loading dialog, -11 means busy, -13 means no card and -14 means
				// storage full. Any other non-zero result gives no feedback.
				int result = W18DVToolApi.getDVCtrl().launch();
				if (result == 0) {
					DebugLog.debug(TAG, "onclick start! 55555");
					showLoadingDialog();
				} else if (result == -11) {
					DebugLog.debug(TAG, "onclick start! 66666");
					ToastUtil.showToast(this, getResources().getString(R.string.device_busy));
				} else if (result == -13) {
					DebugLog.debug(TAG, "onclick start! 77777");
					ToastUtil.showToast(this, getResources().getString(R.string.tfcard_notexist));
				}else if (result == -14) { // sd card full
					DebugLog.debug(TAG, "onclick start! 88888");
					ToastUtil.showToast(this, getResources().getString(R.string.storage_not_enough));
				}
			}
		} else if (id == R.id.btn_goset) {
			if (W18DVToolApi.getDVCtrl().isRecording()
					|| W18DVToolApi.getDVCtrl().isCapturing()) {
				ToastUtil.showToast(this, getResources().getString(R.string.device_busy));
			} else {
				Intent gotoSetting = new Intent(PreviewActivity.this,
						SettingActivity.class);
				startActivity(gotoSetting);
				// Finishing this screen leads to onStop, which stops the stream and the poll chain
				// before the next screen uses the device.
				finish();
			}
		} else if (id == R.id.btn_gofile) {
			if (W18DVToolApi.getDVCtrl().isRecording()
					|| W18DVToolApi.getDVCtrl().isCapturing()) {
				ToastUtil.showToast(this, getResources().getString(R.string.device_busy));
			} else {
				long totalSd = W18DVToolApi.getDVCtrl().getTFCardSizeTotal();
				// The file browser opens only when the card reports a total size greater than
				// zero.
				if (totalSd <= 0) {
					ToastUtil.showToast(PreviewActivity.this,
							getResources().getString(R.string.tfcard_notexist));
				} else {
					Intent gotoSetting = new Intent(PreviewActivity.this,
							FileDevActivity.class);
					startActivity(gotoSetting);
					finish();
				}
			}
		} else if (id == R.id.btn_change_cam) {
			if (W18DVToolApi.getDVCtrl().isRecording()
					|| W18DVToolApi.getDVCtrl().isCapturing()) {
				ToastUtil.showToast(this, getResources().getString(R.string.device_busy));
			} else {
				int result = W18DVToolApi.getDVCtrl().changeCam();
				// Any non-zero result from changeCam is shown as a camera-switch error.
				if (result != 0) {
					ToastUtil.showToast(this, getResources().getString(R.string.change_cam_err));
				}
			}
		}

	}

	/**
	 * Stops the stream at once, shows the layout for the new orientation, then restarts the stream
	 * in the matching host after 2 seconds. Rotations within that window replace the pending
	 * restart, so only the last one runs. An orientation that is neither landscape nor portrait
	 * leaves isPortrait as it was.
	 */
	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		DebugLog.debug(TAG, "orientation:" + configuration.orientation);
		showLoadingDialog();
		//先暂停video stream
		W18DVToolApi.stopVideoStream();
		if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			//横屏
			isPortrait = false;
				bgPortrait.setVisibility(View.GONE);
				bgLanscape.setVisibility(View.VISIBLE);

		} else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
			isPortrait = true;
				bgPortrait.setVisibility(View.VISIBLE);
				bgLanscape.setVisibility(View.GONE);

		}
		if(gHandler.hasMessages(MSG_CHANGE_ORIENTATION)){
			gHandler.removeMessages(MSG_CHANGE_ORIENTATION);
		}
		gHandler.sendEmptyMessageDelayed(MSG_CHANGE_ORIENTATION, 2000);


	}

	/**
	 * Created on the first registration and reused afterwards; null means no receiver is
	 * registered.
	 */
	private BroadcastReceiver gBroadcastReceiver = null;

	/**
	 * The null check lets both MSG_DEV_LOST and onStop call this without unregistering twice.
	 */
	private void unregisterBroadcastReceiver() {
		if (gBroadcastReceiver != null) {
			unregisterReceiver(gBroadcastReceiver);
			gBroadcastReceiver = null;
		}
	}

	private boolean isPortrait = true;

	/**
	 * Reuses the existing receiver instance and filters on the "W18RTNMSG" action. API 26 and
	 * above go through registerAppReceiver, and older versions use registerReceiver.
	 */
	private void registerBroadcastReceiver() {
		if (gBroadcastReceiver == null) {
			gBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Each broadcast carries a JSON string whose "type" picks the branch. A
					// missing or malformed field throws JSONException, and the message is then
					// only logged.
					String rtnMsg = intent.getStringExtra("rtnMsg");
					JSONObject rtnMsgObj;
					try {
						rtnMsgObj = new JSONObject(rtnMsg);
						int rtnType = rtnMsgObj.getInt("type");
						DebugLog.debug(TAG,"onReceive type=0x" + Integer.toHexString(rtnType));
						switch (rtnType) {
							case 53266: // 视频流播放正常
								gHandler.sendEmptyMessage(MSG_VIDEO_STREAM_SHOW);
								gCntVideoErr = 0;
								break;
							case 53267: // W18_TYPE_VIDEOFRAME_END_ERR，重试数次后断开设备
								// Errors 1 to 4 stop the stream, show loading and retry 500 ms
								// later. The fifth error disconnects the device and tears down
								// through MSG_DEV_LOST.
								gCntVideoErr++;
								if(gCntVideoErr<MAX_CNT_VIDEO_ERR) {
									DebugLog.debug(TAG, "find W18_TYPE_VIDEOFRAME_END_ERR 1111~~~~");
									W18DVToolApi.stopVideoStream();

									DebugLog.debug(TAG, "find W18_TYPE_VIDEOFRAME_END_ERR 2222~~~~");
									gHandler.sendEmptyMessage(MSG_LOADING_SHOW);
									DebugLog.debug(TAG, "find W18_TYPE_VIDEOFRAME_END_ERR 3333~~~~");
									gHandler.sendEmptyMessageDelayed(MSG_START_VIDEO_STREAM, 500);
								}else{
									showLoadingDialog();
									W18DVToolApi.disConnectDevice();
									gHandler.sendEmptyMessageDelayed(MSG_DEV_LOST, 500);
								}
								break;
							case 53504: // 重新启动视频流
								W18DVToolApi.startVideoStream("rtsp://192.168.1.1/liveRTSP/av4");
								break;
							case 49161: // 缩略图返回
								// The thumbnail path is handed to the handler so the bitmap work
								// and view update run on the main thread.
								String filePath = rtnMsgObj.getString("shotcut_path");
								Message msgShortcut = gHandler.obtainMessage();
								msgShortcut.what = MSG_SHOTCUT_RTN;
								msgShortcut.obj = filePath;
								gHandler.sendMessage(msgShortcut);
								break;
							case 8196:
								// 跳转至连接界面，等待USB接入
								gHandler.sendEmptyMessage(MSG_DEV_LOST);
								break;
							case 53000: // 刷新界面
								// This refresh redraws the screen state and closes the loading
								// dialog for the pending command.
								gHandler.sendEmptyMessage(MSG_REFRESH_VIEW);
								break;
							case 49162:
								// TF卡状态更新
								gHandler.sendEmptyMessage(MSG_UPDATE_TFCARD_INFO);
								break;
							case 49164: // 电量信息返回
								// Battery reply to reqBatteryInfo; the handler reads the value
								// through getBatteryInfo.
								gHandler.sendEmptyMessage(MSG_REFRESH_BATTERY_INFO_RESP);
								break;
							case 52999:// 文件缩略图更新
								DebugLog.debug(TAG, "W18_TYPE_REFRESH_FILE_THUMB rtn:" + rtnMsgObj.toString());
								rtnMsgObj.getString("name");
								String thumbPath = rtnMsgObj.getString("thumburl");
								// 显示此缩略图
								if (thumbPath.contains("100x100")) {
									Message msgShortcutThumb = gHandler.obtainMessage();
									msgShortcutThumb.what = MSG_SHOTCUT_RTN;
									msgShortcutThumb.obj = thumbPath;
									gHandler.sendMessage(msgShortcutThumb);
								}
								break;
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
					DebugLog.debug(TAG, rtnMsg);

				}
			};
		}
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("W18RTNMSG");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			registerAppReceiver(gBroadcastReceiver, intentFilter);
		}else{
			registerReceiver(gBroadcastReceiver, intentFilter);
		}
	}

}
