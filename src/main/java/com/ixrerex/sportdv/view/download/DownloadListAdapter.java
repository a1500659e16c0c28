/*
 * Fills a ListView from a JSONArray of file entries and shows each row's name, size and download
 * state. DownloadActivity sends state in through setDownloadedName, setDownloadedProgress,
 * setDownloadedSpeed, addListSucc and addListFail, and each of these calls notifyDataSetChanged so
 * that getView redraws. getView picks a row's state by its name: it checks success, failure,
 * cancel and the current download in that order and otherwise shows the row as waiting. The cancel
 * button, shown only on waiting rows, adds the name to lstCancel, which the activity reads before
 * it starts each file.
 */
package com.ixrerex.sportdv.view.download;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrerex.sportdv.R;
import com.ixrerex.sportdv.util.GlobalParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the cancel button of every waiting row.
 */
public class DownloadListAdapter extends BaseAdapter implements View.OnClickListener{
    private final String TAG = "DownloadListAdapter";

    private JSONArray lstParams;//回放列表
    private List<String> lstCancel;//取消文件列表
    private List<String> lstFail;//下载失败列表
    private List<String> lstSucc;//下载成功列表

    /**
     * Scratch fields that each getView call overwrites; they carry nothing from one row to the
     * next.
     */
    private JSONObject gTmpObj;
    private JSONObject gTmpObjExt;

    private String gTmpsizeStr;
    private float gTmpresult;
    private long gTmSize;
    private String gTmName;

    /**
     * State of the single row being downloaded; only the row whose name equals downloadedName
     * shows the progress and speed.
     */
    private String downloadedName;
    private float downloadedProgress;
    private float downloadedSpeed;

    //文件名映射到 次相关的其他信息
    private Map<String,JSONObject> gListFileExt;

    private Context context;
    private LayoutInflater inflater;

    /**
     * list may be null, in which case getCount reports 0 and getItem returns null.
     */
    public DownloadListAdapter(Context context, JSONArray list){
        this.context = context;
        this.lstParams = list;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        lstSucc = new ArrayList<>();
        lstFail = new ArrayList<>();
        lstCancel = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return (lstParams == null) ? 0 : lstParams.length();
    }

    @Override
    public Object getItem(int position) {
        try {
            // Returns the raw JSONObject; an out-of-range position throws JSONException, which is
            // printed and gives null.
            return (lstParams == null) ? null : lstParams.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public void setDownloadedName(String downloadedName) {
        this.downloadedName = downloadedName;
        notifyDataSetChanged();
    }

    public void setDownloadedProgress(float downloadedProgress) {
        this.downloadedProgress = downloadedProgress;
        notifyDataSetChanged();
    }

    public void setDownloadedSpeed(float downloadedSpeed) {
        this.downloadedSpeed = downloadedSpeed;
        notifyDataSetChanged();
    }

    /**
     * Holder of the row being bound; it is reset on every getView call.
     */
    private ChildViewHolder childHolder = null;
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        childHolder = null;
        // A new row inflates the layout and stores its child views in the tag; a recycled row
        // reuses the stored holder.
        if(convertView == null){
            convertView = inflater.inflate(R.layout.layout_downloadlist_item, null);

            childHolder = new ChildViewHolder();
            childHolder.item_file_name = convertView.findViewById(R.id.item_file_name);
            childHolder.item_file_size = convertView.findViewById(R.id.item_file_size);
            childHolder.item_status = convertView.findViewById(R.id.item_status);
            childHolder.item_progress = convertView.findViewById(R.id.item_progress);
            childHolder.item_cancel = convertView.findViewById(R.id.item_cancel);
            convertView.setTag(childHolder);
        }
        else{
            childHolder = (ChildViewHolder) convertView.getTag();
        }

        if (lstParams != null && lstParams.length() > 0){
            try {
                gTmpObj = lstParams.getJSONObject(position);
                gTmName = gTmpObj.getString("name");

                //文件size等信息
                childHolder.item_file_name.setText(gTmName);
                // The size comes from the map set by setgListFileExt; a name with no entry leaves
                // the size blank.
                gTmpObjExt = gListFileExt.get(gTmName);
                //长度等
                childHolder.item_file_size.setText("");
                if (gTmpObjExt != null){
                    gTmSize = gTmpObjExt.getLong("size");
                    childHolder.item_file_size.setText(GlobalParams.fileSizeLongToString(gTmSize));
                }

                //判断文件的下载状态
                //成功列表中
                if (lstSucc.contains(gTmName)) {
                    // The checks run in order, so a name that is in both lstSucc and lstCancel
                    // shows as a success.
                    childHolder.item_cancel.setVisibility(View.GONE);
                    childHolder.item_progress.setProgress(100);
                    childHolder.item_status.setText(context.getResources().getString(R.string.download_status)
                            +context.getResources().getString(R.string.download_success));
                    //失败列表中
                } else if(lstFail.contains(gTmName)){
                    childHolder.item_cancel.setVisibility(View.GONE);
                    childHolder.item_progress.setProgress(0);
                    childHolder.item_status.setText(context.getResources().getString(R.string.download_status)
                            +context.getResources().getString(R.string.download_fail));
                    //取消列表中
                } else if (lstCancel.contains(gTmName)){
                    childHolder.item_cancel.setVisibility(View.GONE);
                    childHolder.item_progress.setProgress(0);
                    childHolder.item_status.setText(context.getResources().getString(R.string.download_status)
                            +context.getResources().getString(R.string.download_cancel));
                    //当前Adapter已经保存的是当前要下载的文件，显示为进度条状态
                } else if (downloadedName != null && downloadedName.equals(gTmName)){
                    childHolder.item_cancel.setVisibility(View.GONE);
                    // Progress is scaled by 100: 0.42 becomes 42, the same scale the success case
                    // uses with 100.
                    childHolder.item_progress.setProgress((int) (downloadedProgress * 100));

                    //下载速度换算为 M/s
                    double d = (downloadedSpeed * 100) / (1024d * 1024d * 100d);
                    // d equals speed / 1048576, bytes per second in MB/s: 1,000,000 gives about
                    // 0.9537.
                    gTmpresult = (float) d;


                    // Rounding value*100 and dividing by 100 keeps two decimals: 0.9537 becomes
                    // 0.95.
                    gTmpsizeStr = "" + ((float) Math.round(gTmpresult * 100)) / 100;
                    childHolder.item_status.setText(context.getResources().getString(R.string.download_status)
                            +context.getResources().getString(R.string.downloading) +" " + gTmpsizeStr + "M/s");

                    //进入等待状态
                }else{
                    childHolder.item_cancel.setVisibility(View.VISIBLE);
                    // The tag carries the row position so that onClick can find the file name.
                    childHolder.item_cancel.setOnClickListener(this);
                    childHolder.item_cancel.setTag(position);
                    childHolder.item_progress.setProgress(0);
                    childHolder.item_status.setText(context.getResources().getString(R.string.download_status)
                            +context.getResources().getString(R.string.download_waiting));
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return convertView;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.item_cancel){
            // Adding the name changes the row's display and makes startDownload skip the file when
            // it is reached; the row being downloaded has no visible button.
            int position = (int) v.getTag();
            try {
                String fileName = lstParams.getJSONObject(position).getString("name");
                lstCancel.add(fileName);

                notifyDataSetChanged();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void setLstParams(JSONArray lstParams) {
        this.lstParams = lstParams;
        notifyDataSetChanged();
    }

    /**
     * Returns the list itself, so the activity also sees cancels made after the call.
     */
    public List<String> getLstCancel() {
        return lstCancel;
    }

    public void addListSucc(String key){
        lstSucc.add(key);
        notifyDataSetChanged();
    }

    public void addListFail(String key){
        lstFail.add(key);
        notifyDataSetChanged();
    }

    public void setgListFileExt(Map<String, JSONObject> gListFileExt) {
        this.gListFileExt = gListFileExt;
        notifyDataSetChanged();
    }

    /**
     * Child views of one row, kept in that row's tag.
     */
    public static class ChildViewHolder {
        private TextView item_file_name;
        private TextView item_file_size;
        private TextView item_status;
        private ProgressBar item_progress;
        private Button item_cancel;
    }
}
