package com.ixrerex.sportdv.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrerex.sportdv.R;

/**
 * The four modes of the record group (0-3) or of the capture group (4-7), the current one marked;
 * a click hands the mode's number on.
 */
public class ModeSelectDialog extends Dialog {

    public interface ModeSelectCallback {
        void respSelectMode(int mode);
    }

    private ListView lstView;
    private ModeSelectCallback callback;
    private int firstMode = 0;

    public ModeSelectDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_select);
        lstView = (ListView) findViewById(R.id.lv_items);
        lstView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lstView.setOnItemClickListener((parent, view, position, id) -> {
            if (callback != null) {
                callback.respSelectMode(firstMode + position);
            }
        });
    }

    public void setMode(boolean isRecordMode, int currentMode) {
        firstMode = isRecordMode ? 0 : 4;
        int[] names = isRecordMode
                ? new int[]{R.string.record_normal, R.string.record_slow, R.string.record_loop, R.string.record_fast}
                : new int[]{R.string.capture_normal, R.string.capture_auto, R.string.capture_motion, R.string.capture_timer};
        String[] labels = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            labels[i] = getContext().getString(names[i]);
        }
        ((TextView) findViewById(R.id.tv_title)).setText(isRecordMode ? R.string.record_mode : R.string.capture_mode);
        lstView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice, labels));
        if (currentMode >= firstMode && currentMode < firstMode + 4) {
            lstView.setItemChecked(currentMode - firstMode, true);
        }
    }

    public void setModeSelectCallback(ModeSelectCallback callback) {
        this.callback = callback;
    }
}
