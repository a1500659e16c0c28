/*
 * Shows a yes/no question built from the dialog_confirm layout: callers fill in the title, message
 * and both button labels through the setters and attach their own click handlers to the confirm
 * and cancel buttons.
 */
package com.ixrerex.sportdv.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixrerex.sportdv.R;

/**
 * A question with a confirm and a cancel button.
 */
public class ConfirmDialog extends Dialog {

    public ConfirmDialog(Context context, int theme) {
        super(context, theme);
        // The layout is set here, so every setter can find its view as soon as the dialog exists.
        setContentView(R.layout.dialog_confirm);
    }

    public void setTitleTxt(String text) {
        ((TextView) findViewById(R.id.tv_title)).setText(text);
    }

    public void setContentTxt(String text) {
        ((TextView) findViewById(R.id.tv_content)).setText(text);
    }

    public void setConfirmText(String text) {
        ((Button) findViewById(R.id.btn_confirm)).setText(text);
    }

    public void setCancelText(String text) {
        ((Button) findViewById(R.id.btn_cancel)).setText(text);
    }

    /**
     * Replaces any earlier listener; a click does not dismiss the dialog unless the listener does
     * so.
     */
    public void confirmOnClickListener(View.OnClickListener listener) {
        findViewById(R.id.btn_confirm).setOnClickListener(listener);
    }

    public void cancelOnClickListener(View.OnClickListener listener) {
        findViewById(R.id.btn_cancel).setOnClickListener(listener);
    }
}
