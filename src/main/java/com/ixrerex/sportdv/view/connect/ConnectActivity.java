/*
 * First screen: it sets up the image loader and the portrait width, then on the connect button
 * shows a loading dialog that cannot be cancelled and asks the SDK to connect. While resumed it
 * listens for the SDK's W18RTNMSG broadcasts: type 53000 opens PreviewActivity and finishes this
 * screen, type 8196 drops the dialog and shows a device-lost toast. The receiver exists only
 * between onResume and onPause, so results that arrive while the screen is paused are not seen.
 */
package com.ixrerex.sportdv.view.connect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import com.ixrerex.sportdv.R;
import com.ixrerex.sportdv.XFBaseActivity;
import com.ixrerex.sportdv.util.GlobalParams;
import com.ixrerex.sportdv.util.ToastUtil;
import com.ixrerex.sportdv.view.preview.PreviewActivity;
import com.ixrerex.sportdv.widget.LoadingDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.weapons18.api.W18DVToolApi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The start, and where the other screens return when the camera is lost: the connect button
 * connects to the camera and opens the preview once it answers.
 */
public class ConnectActivity extends XFBaseActivity implements View.OnClickListener {

    private LoadingDialog dialog;
    /**
     * Keeps a second 53000 from starting the preview again before finish takes effect.
     */
    private boolean previewOpened = false;
    private BroadcastReceiver gBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        // The loader is a process-wide singleton, and this screen can be created again when the
        // camera is lost, so init runs only the first time.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The shorter side is taken so the value is the portrait width whichever way the device is
        // held: 1920x1080 gives 1080.
        GlobalParams.WIDTH_PORTRAIT = Math.min(metrics.widthPixels, metrics.heightPixels);
        findViewById(R.id.btn_connect).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        gBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Text without an integer type field throws JSONException, which is only
                    // logged.
                    int type = new JSONObject(intent.getStringExtra("rtnMsg")).getInt("type");
                    if (type == 53000 && !previewOpened) {
                        previewOpened = true;
                        dismissLoadingDialog();
                        startActivity(new Intent(ConnectActivity.this, PreviewActivity.class));
                        finish();
                    } else if (type == 8196) {
                        dismissLoadingDialog();
                        ToastUtil.showToast(ConnectActivity.this, getString(R.string.device_lost));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // A new receiver on each resume, matching the unregister in onPause.
        registerAppReceiver(gBroadcastReceiver, new IntentFilter("W18RTNMSG"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(gBroadcastReceiver);
    }

    @Override
    public void onClick(View v) {
        // A new dialog on each click; with setCancelable(false) it stays up until a 53000 or 8196
        // broadcast dismisses it.
        dialog = new LoadingDialog(this, R.style.normal_dialog);
        dialog.setCancelable(false);
        dialog.show();
        W18DVToolApi.connect(this);
    }

    private void dismissLoadingDialog() {
        // Set to null after dismissal, so a repeated result does not dismiss it twice.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
