/*
 * Opens the activity the manifest declares for the launcher and prints its name and the connect
 * button's label. It then connects through AppTestBase and prints the preview's mode and
 * resolution, the card's free and total bytes, and the name of the newest file. It asserts nothing
 * itself, and only the connect helper's waits can fail it.
 */
package com.ixrerex.sportdv;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.ixrerex.sportdv.view.connect.ConnectActivity;
import com.ixrerex.sportdv.view.preview.PreviewActivity;
import com.weapons18.api.W18DVToolApi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its users run it here: Robolectric, the Android host, launches the manifest's
 * launcher activity against the camera stand-in, presses connect and prints what shows.
 * Run with: mvn -q test -Dtest=LaunchApp
 */
public class LaunchApp extends AppTestBase {

    @Test
    public void launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher is resolved through the package manager, restricted to this app's package,
        // so the class comes from the manifest rather than from code.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        Activity start = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main)
                .setup().get();
        System.out.println("Screen: " + start.getClass().getSimpleName() + ", camera stand-in on 127.0.0.1:" + camera.port
                + "; pressing " + text(start, R.id.btn_connect));
        // The cast needs the launcher activity to be a ConnectActivity, and any other class throws
        // ClassCastException here.
        PreviewActivity preview = connect((ConnectActivity) start);
        // The newest file is read from a one-item list that the SDK returns.
        System.out.println("Screen: " + preview.getClass().getSimpleName() + ", mode: " + text(preview, R.id.tv_mode)
                + ", resolution: " + text(preview, R.id.tv_resolution) + ", card: "
                + W18DVToolApi.getDVCtrl().getTFCardSizeLeft() + " of " + W18DVToolApi.getDVCtrl().getTFCardSizeTotal()
                + " bytes free, newest file: " + W18DVToolApi.getFilesOrderByTimeWithLength(1).optJSONObject(0).optString("name"));
    }
}
