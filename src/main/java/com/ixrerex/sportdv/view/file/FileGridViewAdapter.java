/*
 * Adapter for a grid of the camera's files, fed a JSONArray of file objects holding a name, url
 * and thumbnail urls. Thumbnails load lazily: getView shows a local thumbnail when one has been
 * added under the file's name through addFileExt, and otherwise asks the SDK once per name for a
 * THUMB_SIZE square thumbnail, whose result the screen hands back through addFileExt. Selection is
 * a sorted set of positions that is toggled, filled or cleared, and it is drawn only in edit mode.
 */
package com.ixrerex.sportdv.view.file;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrerex.sportdv.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.weapons18.api.W18DVToolApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The camera's files in a grid: name, thumbnail, and in edit mode a mark on the selected ones.
 */
public class FileGridViewAdapter extends BaseAdapter {

    /**
     * The thumbnail size asked for; FileDevActivity drops the 320x180 ones.
     */
    private static final int THUMB_SIZE = 160;

    private LayoutInflater inflater;
    private JSONArray gListFile;
    private boolean isEdit = false;
    /**
     * Positions into gListFile, kept sorted so the selected files come out in list order.
     */
    private TreeSet<Integer> selected = new TreeSet<>();
    /**
     * Keyed by file name; each value's thumburl is a local file path that getView reads.
     */
    private Map<String, JSONObject> gListFileExt = new HashMap<>();
    /**
     * Names already asked for, so scrolling back over a row does not ask again; a request that
     * never gets an answer is not repeated.
     */
    private Set<String> extAsked = new HashSet<>();
    private String fileDirPath;

    public FileGridViewAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Null for none.
     */
    public void setgListFile(JSONArray list) {
        gListFile = list;
    }

    public JSONArray getgListFile() {
        return gListFile;
    }

    public void setFileDirPath(String path) {
        fileDirPath = path;
    }

    public void setEdit(boolean edit) {
        isEdit = edit;
        notifyDataSetChanged();
    }

    /**
     * Selects the file at position, or clears it when it was selected; returns the selected count.
     */
    public int addFileSelected(int position) {
        // TreeSet.remove returns false when the position was absent, so one call both selects and
        // clears: selecting 3 and then 3 again leaves it unselected.
        if (!selected.remove(position)) {
            selected.add(position);
        }
        notifyDataSetChanged();
        return selected.size();
    }

    public int selectAll() {
        // Adds positions 0 to getCount()-1; an empty list leaves the selection as it was.
        for (int i = 0; i < getCount(); i++) {
            selected.add(i);
        }
        notifyDataSetChanged();
        return selected.size();
    }

    public int selectNone() {
        cleargSelectedInfo();
        return selected.size();
    }

    public void cleargSelectedInfo() {
        selected.clear();
        notifyDataSetChanged();
    }

    public int getSelectedCnt() {
        return selected.size();
    }

    /**
     * The selected files in list order.
     */
    public List<JSONObject> getgListFileSelected() {
        List<JSONObject> files = new ArrayList<>();
        for (int position : selected) {
            // Positions past the end of the current list are skipped.
            if (position < getCount()) {
                files.add(gListFile.optJSONObject(position));
            }
        }
        return files;
    }

    public void addFileExt(String name, JSONObject ext) {
        gListFileExt.put(name, ext);
    }

    public Map<String, JSONObject> getgListFileExt() {
        return gListFileExt;
    }

    @Override
    public int getCount() {
        return gListFile == null ? 0 : gListFile.length();
    }

    @Override
    public Object getItem(int position) {
        return gListFile.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_file_grid, parent, false);
        }
        JSONObject file = gListFile.optJSONObject(position);
        String name = file.optString("name");
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(name);
        ImageView thumb = convertView.findViewById(R.id.iv_thumb);
        JSONObject ext = gListFileExt.get(name);
        if (ext != null) {
            // thumburl is a local path, so the file scheme is added for the image loader.
            ImageLoader.getInstance().displayImage("file://" + ext.optString("thumburl"), thumb);
        } else {
            // Cleared because convertView may be a recycled row still showing another file's
            // thumbnail.
            thumb.setImageDrawable(null);
            // Set.add returns false for a name already present, so each name sends at most one
            // request.
            if (extAsked.add(name)) {
                W18DVToolApi.getFileExtInfos(THUMB_SIZE, THUMB_SIZE, name, file.optString("url"),
                        file.optString("url_thumb_pic"), file.optString("url_sec_video"));
            }
        }
        // Drawn only in edit mode, so leaving edit mode hides the marks without clearing the
        // selection.
        convertView.findViewById(R.id.iv_selected).setVisibility(isEdit && selected.contains(position) ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
