/*
 * Lists the setting items the SDK returns by name, with the card's free and total space added to
 * the tfcard_info item. Tapping an item runs format or reset after a yes/no dialog, syncs the time
 * at once, or, for an item with a values array, opens a picker whose choice is sent with the
 * item's tag and the picked index. While the screen is resumed, a receiver rebuilds the list
 * whenever a W18RTNMSG text contains 53000, so new card figures show up. Of the camera calls'
 * results, only -11 gets feedback, as a busy toast.
 */
package com.ixrerex.sportdv.view.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixrerex.sportdv.R;
import com.ixrerex.sportdv.XFBaseActivity;
import com.ixrerex.sportdv.util.GlobalParams;
import com.ixrerex.sportdv.util.ToastUtil;
import com.ixrerex.sportdv.view.preview.PreviewActivity;
import com.ixrerex.sportdv.widget.ConfirmDialog;
import com.ixrerex.sportdv.widget.ParamSelectDialog;
import com.weapons18.api.DVCtrlApi;
import com.weapons18.api.W18DVToolApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The camera's setting menu: a value list per item, and the card, reset and time commands.
 */
public class SettingActivity extends XFBaseActivity {

    private ListView lstSettings;
    /**
     * Read once in onCreate; refreshList rebuilds the labels from it without fetching the menus
     * again.
     */
    private JSONArray items;
    private ParamSelectDialog gParamSelectDialog;
    private ConfirmDialog gConfirmDialog;
    private BroadcastReceiver gBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        findViewById(R.id.btn_back).setOnClickListener(v -> goBack());
        items = W18DVToolApi.getSettingMenus();
        lstSettings = findViewById(R.id.lv_settings);
        // Positions match items because refreshList adds one label per item, in order.
        lstSettings.setOnItemClickListener((parent, view, position, id) -> onItemClick(items.optJSONObject(position)));
        refreshList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        gBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 53000: the camera's values, card space among them, came in again
                if (intent.getStringExtra("rtnMsg").contains("53000")) {
                    refreshList();
                }
            }
        };
        registerAppReceiver(gBroadcastReceiver, new IntentFilter("W18RTNMSG"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(gBroadcastReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void goBack() {
        startActivity(new Intent(this, PreviewActivity.class));
        finish();
    }

    private void refreshList() {
        List<String> labels = new ArrayList<>();
        DVCtrlApi dvCtrl = W18DVToolApi.getDVCtrl();
        // items may be null, and the list then comes out empty.
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            String label = item.optString("name");
            if ("tfcard_info".equals(item.optString("tag"))) {
                // Formatted by fileSizeLongToString: 1536 bytes left of 5242880 reads "1.50KB /
                // 5.00MB".
                label += ": " + GlobalParams.fileSizeLongToString(dvCtrl.getTFCardSizeLeft()) + " / "
                        + GlobalParams.fileSizeLongToString(dvCtrl.getTFCardSizeTotal());
            }
            labels.add(label);
        }
        // A fresh adapter replaces the old one on each refresh.
        lstSettings.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
    }

    private void onItemClick(JSONObject item) {
        String tag = item.optString("tag");
        DVCtrlApi dvCtrl = W18DVToolApi.getDVCtrl();
        if ("op_format".equals(tag)) {
            // Format and reset change the camera itself, so they run only after the user confirms.
            confirm(R.string.makesure_format, () -> showResult(dvCtrl.formatDeviceCard()));
        } else if ("op_system_reset".equals(tag)) {
            confirm(R.string.makesure_reset, () -> showResult(dvCtrl.resetDevice()));
        } else if ("op_time".equals(tag)) {
            // Time sync runs straight away, with no confirmation.
            showResult(dvCtrl.syncDeviceTime());
        } else if (item.optJSONArray("values") != null && item.optJSONArray("values").length() > 0) {
            gParamSelectDialog = new ParamSelectDialog(this, R.style.normal_dialog);
            gParamSelectDialog.setTitleText(item.optString("name"));
            gParamSelectDialog.setLstParams(item.optJSONArray("values"));
            // The callback gets the picked row's index, which is sent as the value for this item's
            // tag.
            gParamSelectDialog.setParamSelectCallback(index -> {
                gParamSelectDialog.dismiss();
                showResult(dvCtrl.setSetValue(tag, index));
            });
            gParamSelectDialog.show();
        }
    }

    /**
     * content is a string resource id; action runs only from the confirm button, after the dialog
     * closes.
     */
    private void confirm(int content, Runnable action) {
        gConfirmDialog = new ConfirmDialog(this, R.style.normal_dialog);
        gConfirmDialog.setTitleTxt(getString(R.string.tips));
        gConfirmDialog.setContentTxt(getString(content));
        gConfirmDialog.setConfirmText(getString(R.string.yes));
        gConfirmDialog.setCancelText(getString(R.string.no));
        gConfirmDialog.cancelOnClickListener(v -> gConfirmDialog.dismiss());
        gConfirmDialog.confirmOnClickListener(v -> {
            gConfirmDialog.dismiss();
            action.run();
        });
        gConfirmDialog.show();
    }

    private void showResult(int result) {
        // Only -11 is handled, as the busy message; any other return code passes with no feedback.
        if (result == -11) {
            ToastUtil.showToast(this, getString(R.string.device_busy));
        }
    }
}
