package com.ixrerex.sportdv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.ixrerex.sportdv.view.connect.ConnectActivity;
import com.ixrerex.sportdv.view.file.FileDevActivity;
import com.ixrerex.sportdv.view.file.FileGridViewAdapter;
import com.ixrerex.sportdv.view.preview.PreviewActivity;
import com.weapons18.api.DVCtrlApi;
import com.weapons18.api.W18DVToolApi;

import app.core.AppContext;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test gets its own camera stand-in; a connected test disconnects at its end, as the app
 * does, so that the next one binds the UDP port again.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected CameraStandIn camera;
    private boolean connected = false;
    /**
     * An SDK connection made without the app, for the SDK's own tests.
     */
    protected AppContext sdk;
    /**
     * Every "W18RTNMSG" message the SDK sent, in order.
     */
    protected final List<JSONObject> messages = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void startCamera() throws Exception {
        camera = new CameraStandIn();
    }

    @After
    public void stopCamera() throws Exception {
        if (connected) {
            W18DVToolApi.disConnectDevice();
            Thread.sleep(800);
        }
        if (sdk != null) {
            sdk.disconnect();
            Thread.sleep(800);
        }
        camera.close();
    }

    /**
     * Connects the SDK as W18DVToolApi.connect does and waits until the camera's values are in.
     */
    protected DVCtrlApi connectSdk() {
        Application app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    messages.add(new JSONObject(intent.getStringExtra("rtnMsg")));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }, new IntentFilter("W18RTNMSG"), Context.RECEIVER_NOT_EXPORTED);
        sdk = new AppContext(app);
        sdk.connect();
        waitFor("the camera's values", () -> received(53000) != null && sdk.cameraState.tfTotal > 0
                && !"".equals(sdk.cameraState.getApi().getModeResolutionStr(0)) && received(52995) != null);
        return sdk.cameraState.getApi();
    }

    /**
     * The last message of that type, or null.
     */
    protected JSONObject received(int type) {
        synchronized (messages) {
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (messages.get(i).optInt("type") == type) {
                    return messages.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Runs the main looper, its clock moving on, until the condition holds.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, 20, condition);
    }

    public static void waitFor(String what, int seconds, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The activity the app started last, or null; it is taken off the list.
     */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Waits for the app to start an activity of that class and opens it as Android would.
     */
    public static <T extends Activity> T follow(Class<T> type) {
        Intent[] started = new Intent[1];
        waitFor(type.getSimpleName(), () -> {
            Intent intent = nextStarted();
            if (intent != null && type.getName().equals(intent.getComponent().getClassName())) {
                started[0] = intent;
            }
            return started[0] != null;
        });
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    /**
     * The launcher's connect button, then the preview once the camera's values are shown.
     */
    protected PreviewActivity connect() {
        return connect(Robolectric.buildActivity(ConnectActivity.class).setup().get());
    }

    protected PreviewActivity connect(ConnectActivity connectActivity) {
        connectActivity.findViewById(R.id.btn_connect).performClick();
        connected = true;
        PreviewActivity preview = follow(PreviewActivity.class);
        playStream(preview, R.id.previewbg);
        waitFor("the camera's values", () -> text(preview, R.id.tv_resolution).length() > 0);
        return preview;
    }

    /**
     * Robolectric's video view plays nothing: once the app has given it the stream, it is
     * reported prepared, as the player would.
     */
    public static VideoView playStream(Activity activity, int container) {
        waitFor("the video stream", () -> video(activity, container) != null
                && shadowOf(video(activity, container)).getVideoURIString() != null);
        VideoView video = video(activity, container);
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        return video;
    }

    public static VideoView video(Activity activity, int container) {
        ViewGroup group = (ViewGroup) activity.findViewById(container);
        return group.getChildCount() > 0 ? (VideoView) group.getChildAt(0) : null;
    }

    /**
     * The preview's files button, then the first page with every thumbnail in.
     */
    protected FileDevActivity openFiles() {
        PreviewActivity preview = connect();
        click(preview, R.id.btn_gofile);
        FileDevActivity files = follow(FileDevActivity.class);
        waitFor("the first page", () -> grid(files).getCount() == 8);
        waitFor("the thumbnails", () -> adapterExts(files) == 8);
        return files;
    }

    public static GridView grid(FileDevActivity files) {
        return (GridView) files.findViewById(R.id.gv_file);
    }

    public static int adapterExts(FileDevActivity files) {
        return ((FileGridViewAdapter) grid(files).getAdapter()).getgListFileExt().size();
    }

    public static void clickItem(FileDevActivity files, int position) {
        GridView grid = grid(files);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    public static void scrollToEnd(FileDevActivity files) {
        shadowOf(grid(files)).getOnScrollListener().onScrollStateChanged(grid(files), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks a row of the dialog shown last, as the user picks it.
     */
    public static void pick(int row) {
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_items);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The resource that a view's background was made from.
     */
    public static int background(Activity activity, int id) {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
