/*
 * Shows a title over a single-choice list whose labels come from a JSON array in order, so a list
 * position equals an array index; a click hands that position to the callback.
 */
package com.ixrerex.sportdv.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrerex.sportdv.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * A list of a setting's value labels, the selected one marked; a click hands its index on.
 */
public class ParamSelectDialog extends Dialog {

    public interface ParamSelectCallback {
        void respSelectedIndex(int index);
    }

    private ListView lstView;
    private ParamSelectCallback callback;

    public ParamSelectDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.dialog_select);
        lstView = findViewById(R.id.lv_items);
        lstView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The callback is looked up at each click, so clicks before setParamSelectCallback do
        // nothing and a later callback works without rebinding the listener.
        lstView.setOnItemClickListener((parent, view, position, id) -> {
            if (callback != null) {
                callback.respSelectedIndex(position);
            }
        });
    }

    public void setTitleText(String title) {
        ((TextView) findViewById(R.id.tv_title)).setText(title);
    }

    /**
     * Null gives an empty list.
     */
    public void setLstParams(JSONArray values) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; values != null && i < values.length(); i++) {
            // optString also accepts non-string entries, so numbers become labels too.
            labels.add(values.optString(i));
        }
        lstView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice, labels));
    }

    /**
     * Call after setLstParams; a negative index marks none.
     */
    public void setIndexSelected(int index) {
        // A negative index leaves any earlier mark in place; an index past the list's end is not
        // checked here.
        if (index >= 0) {
            lstView.setItemChecked(index, true);
        }
    }

    public void setParamSelectCallback(ParamSelectCallback callback) {
        this.callback = callback;
    }
}
