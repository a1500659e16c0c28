/*
 * Reuses the list dialog to pick a camera mode: setMode fills it with one group's four labels and
 * marks the current mode, and the callback turns a clicked position back into a mode number by
 * adding the group's first mode.
 */
package com.ixrerex.sportdv.widget;

import android.content.Context;

import com.ixrerex.sportdv.R;

import org.json.JSONArray;

/**
 * The four modes of the record group (0-3) or of the capture group (4-7), the current one marked;
 * a click hands the mode's number on.
 */
public class ModeSelectDialog extends ParamSelectDialog {

    public interface ModeSelectCallback {
        void respSelectMode(int mode);
    }

    /**
     * Read at click time, so it follows the latest setMode even for a callback set before it.
     */
    private int firstMode = 0;

    public ModeSelectDialog(Context context, int theme) {
        super(context, theme);
    }

    public void setMode(boolean isRecordMode, int currentMode) {
        firstMode = isRecordMode ? 0 : 4;
        int[] names = isRecordMode
                ? new int[]{R.string.record_normal, R.string.record_slow, R.string.record_loop, R.string.record_fast}
                : new int[]{R.string.capture_normal, R.string.capture_auto, R.string.capture_motion, R.string.capture_timer};
        JSONArray labels = new JSONArray();
        for (int name : names) {
            labels.put(getContext().getString(name));
        }
        setTitleText(getContext().getString(isRecordMode ? R.string.record_mode : R.string.capture_mode));
        setLstParams(labels);
        // A mode from the other group marks nothing; in the capture group, mode 6 marks position
        // 2.
        if (currentMode >= firstMode && currentMode < firstMode + 4) {
            setIndexSelected(currentMode - firstMode);
        }
    }

    public void setModeSelectCallback(ModeSelectCallback callback) {
        // In the capture group, a click on position 1 reports 4 + 1, mode 5.
        setParamSelectCallback(index -> callback.respSelectMode(firstMode + index));
    }
}
