/*
 * Shows one file from the static list that FileDevActivity fills before it starts this screen,
 * chosen by the photo_index extra, which is 0 when absent. A photo shows its full picture from
 * url, and any other type shows its url_thumb_pic. The back button and the back key both start
 * FileDevActivity and finish this screen.
 */
package com.ixrerex.sportdv.view.file;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrerex.sportdv.R;
import com.ixrerex.sportdv.XFBaseActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One of the camera's files: a photo's picture, a video's thumbnail. FileDevActivity sets the
 * lists before it starts this screen.
 */
public class ShowPhotoActivity extends XFBaseActivity {

    public static final String TAG_INDEX = "photo_index";
    /**
     * Static, so it must be set before this screen starts; a null list or an index out of range
     * leaves the name and the picture empty.
     */
    public static JSONArray gListFile;
    public static List<JSONObject> gListFileSelected;
    public static String gPathDirLocal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showphoto);
        findViewById(R.id.btn_back).setOnClickListener(v -> goBack());
        JSONObject file = gListFile == null ? null : gListFile.optJSONObject(getIntent().getIntExtra(TAG_INDEX, 0));
        if (file != null) {
            ((TextView) findViewById(R.id.tv_name)).setText(file.optString("name"));
            String url = "photo".equals(file.optString("type")) ? file.optString("url") : file.optString("url_thumb_pic");
            ImageLoader.getInstance().displayImage(url, (ImageView) findViewById(R.id.iv_photo));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            // The back key skips super.onKeyDown and goes back to FileDevActivity through goBack.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void goBack() {
        startActivity(new Intent(this, FileDevActivity.class));
        finish();
    }
}
