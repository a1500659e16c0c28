/*
 * Drives the preview screen the way a user would: each test connects through the base class's
 * connect(), then clicks controls, picks list entries and asserts on the labels, button
 * backgrounds and stream views the activity shows, alongside the camera state read through
 * W18DVToolApi.getDVCtrl(). Work the app finishes after a click returns is awaited with waitFor
 * conditions rather than checked at once. The shared camera field is closed or replaced when a
 * test needs a camera that stops answering. Navigation away is checked by following the next
 * activity and confirming that the preview is finishing.
 */
package com.ixrerex.sportdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.ixrerex.sportdv.util.GlobalParams;
import com.ixrerex.sportdv.view.connect.ConnectActivity;
import com.ixrerex.sportdv.view.preview.PreviewActivity;
import com.ixrerex.sportdv.view.setting.SettingActivity;
import com.weapons18.api.W18DVToolApi;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The preview screen, used as the user uses it against the camera stand-in.
 */
public class PreviewScreenTest extends AppTestBase {

    @Test
    public void connectOpensThePreviewWithTheCamerasModeAndResolution() {
        PreviewActivity preview = connect();
        // The mode and resolution labels are filled from what the camera reports at connect,
        // before any user action.
        assertEquals("Normal video", text(preview, R.id.tv_mode));
        assertEquals("1080P 30fps", text(preview, R.id.tv_resolution));
    }

    @Test
    public void aCameraThatDoesNotAnswerIsReportedLostAndConnectCanBePressedAgain() throws Exception {
        // Closing the camera before the connect screen is built leaves nothing to answer the
        // connect click.
        camera.close();
        ConnectActivity connectActivity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        click(connectActivity, R.id.btn_connect);
        // each config file is tried ten times, five seconds apart
        waitFor("the camera reported lost", 300, () -> "The camera is not connected".equals(toast()));
        // A new camera in the same field lets the same activity connect, which shows the connect
        // button works again after the failure.
        camera = new CameraStandIn();
        connect(connectActivity);
    }

    @Test
    public void theStreamPlaysInThePreviewContainerAndRotationRebindsIt() {
        PreviewActivity preview = connect();
        VideoView video = video(preview, R.id.previewbg);
        // The stream URI handed to the VideoView is read back from Robolectric's shadow, since no
        // real playback happens.
        assertEquals("rtsp://192.168.1.1/liveRTSP/av4", shadowOf(video).getVideoURIString());
        // The portrait view is sized to 16:9 from the portrait width with integer division, so a
        // width of 1080 would give 1080 * 9 / 16 = 607, truncated from 607.5.
        assertEquals(GlobalParams.WIDTH_PORTRAIT * 9 / 16, video.getLayoutParams().height);

        // A copy is edited so the activity's live Configuration is not changed before
        // onConfigurationChanged sees it.
        Configuration landscape = new Configuration(preview.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        preview.onConfigurationChanged(landscape);
        assertEquals(View.VISIBLE, preview.findViewById(R.id.bgLanscape).getVisibility());
        playStream(preview, R.id.previewbg_lanscape);
        // After the rebind the portrait container holds no child views, so the stream view sits
        // only in the landscape container.
        assertEquals(0, ((android.view.ViewGroup) preview.findViewById(R.id.previewbg)).getChildCount());
    }

    @Test
    public void aStreamErrorRestartsTheStream() {
        PreviewActivity preview = connect();
        VideoView video = video(preview, R.id.previewbg);
        // Calling the registered error listener directly runs the activity's error handling with a
        // null player, after which the stream must first stop and then start again.
        shadowOf(video).getOnErrorListener().onError(null, 1, 0);
        waitFor("the stream stopped", () -> shadowOf(video).getCurrentVideoState() == ShadowVideoView.STOP);
        waitFor("the stream restarted", () -> shadowOf(video).getCurrentVideoState() == ShadowVideoView.START);
        // The portrait background is still shown after the restart.
        assertEquals(View.VISIBLE, preview.findViewById(R.id.bgPortrait).getVisibility());
    }

    @Test
    public void changingToTheTimerPhotoModeShowsItAndTheLastVideoMode() {
        PreviewActivity preview = connect();
        click(preview, R.id.btn_set_capturemode);
        // Entry 3 of the mode list is Timer photo, which the camera reports as mode 7.
        pick(3);
        waitFor("the new mode", () -> "Timer photo".equals(text(preview, R.id.tv_mode)));
        assertEquals(7, W18DVToolApi.getDVCtrl().getCurMode());
        assertEquals(R.drawable.video_capturetimer_selected, background(preview, R.id.btn_set_capturemode));
        // Switching to a photo mode leaves the video-mode button showing the last video mode,
        // normal recording.
        assertEquals(R.drawable.video_recordnormal_normal, background(preview, R.id.btn_set_videomode));
        // The resolution and time labels follow the new mode: a photo size and the timer delay.
        assertEquals("12M", text(preview, R.id.tv_resolution));
        assertEquals("2 seconds", text(preview, R.id.tv_time));
    }

    @Test
    public void aNewResolutionIsSetAndShown() {
        PreviewActivity preview = connect();
        click(preview, R.id.btn_set_resolution);
        pick(1);
        waitFor("the new resolution", () -> "720P 60fps".equals(text(preview, R.id.tv_resolution)));
    }

    @Test
    public void theLoopLengthIsSetInLoopMode() {
        PreviewActivity preview = connect();
        click(preview, R.id.btn_set_videomode);
        pick(2);
        // The loop-length button appears once loop mode is active, so its visibility signals that
        // the mode change landed.
        waitFor("loop mode", () -> preview.findViewById(R.id.btn_settime).getVisibility() == View.VISIBLE);
        // Loop mode starts at 1 minute, and entry 1 of the length list gives 3 minutes, the same
        // index-to-value mapping the SDK test reads for lrec_time.
        assertEquals("1 minute", text(preview, R.id.tv_time));
        click(preview, R.id.btn_settime);
        pick(1);
        waitFor("the new loop length", () -> "3 minutes".equals(text(preview, R.id.tv_time)));
    }

    @Test
    public void aRecordingCountsUpOverUdpAndStopsIntoANewFile() {
        PreviewActivity preview = connect();
        click(preview, R.id.btn_start);
        // Recording starts after the click returns, so the wait is on the button's background
        // switching to the recording image.
        waitFor("recording", () -> background(preview, R.id.btn_start) == R.drawable.video_recording_on);
        // The elapsed-time label must reach 00:00:03, three seconds after the start.
        waitFor("three seconds counted", () -> "00:00:03".equals(text(preview, R.id.tv_count_time)));
        click(preview, R.id.btn_start);
        waitFor("the recording's end", () -> background(preview, R.id.btn_start) == R.drawable.video_recording_off);
        // Stopping clears the elapsed-time label to an empty string.
        assertEquals("", text(preview, R.id.tv_count_time));
        // The new file is numbered one past MOV0010.MP4, the newest file the camera holds at
        // connect.
        assertTrue(camera.media("MOV0011.MP4").isFile());
    }

    @Test
    public void aCaptureTakesAPhotoAndItsThumbnailGoesOnTheFilesButton() {
        PreviewActivity preview = connect();
        ImageView files = (ImageView) preview.findViewById(R.id.btn_gofile);
        // The files button gets the newest file's thumbnail after connect, without any user
        // action.
        waitFor("the newest file's thumbnail", () -> files.getDrawable() != null);
        // The bitmap is kept as a reference so the later wait can tell a new one by identity, not
        // by content.
        Object atStart = ((BitmapDrawable) files.getDrawable()).getBitmap();
        // The thumbnail is cached at 100x100, named after the media file.
        assertTrue(thumb(preview, "MOV0010.MP4_100x100.jpg").isFile());

        click(preview, R.id.btn_set_capturemode);
        pick(0);
        // Photo mode is mode 4, and it is reported only after the click returns.
        waitFor("photo mode", () -> W18DVToolApi.getDVCtrl().getCurMode() == 4);
        click(preview, R.id.btn_start);
        // Both the new photo's cached thumbnail and a different bitmap on the button are required,
        // so a cached file alone does not pass.
        waitFor("the new photo's thumbnail", () -> thumb(preview, "IMG0011.JPG_100x100.jpg").isFile()
                && ((BitmapDrawable) files.getDrawable()).getBitmap() != atStart);
        assertTrue(camera.media("IMG0011.JPG").isFile());
        // The capture must have ended before the broadcast below is sent.
        waitFor("the capture's end", () -> !W18DVToolApi.getDVCtrl().isCapturing());

        // a thumbnail gone from the cache leaves the button as it is
        Object shown = ((BitmapDrawable) files.getDrawable()).getBitmap();
        // The broadcast is limited to the app's own package and carries a message of type 52999
        // whose thumburl names a file that does not exist.
        preview.sendBroadcast(new Intent("W18RTNMSG").setPackage(preview.getPackageName())
                .putExtra("rtnMsg", "{\"type\":52999,\"name\":\"IMG0012.JPG\",\"thumburl\":\"/gone/IMG0012.JPG_100x100.jpg\"}"));
        // Idling the main looper delivers the broadcast before the button is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, ((BitmapDrawable) files.getDrawable()).getBitmap());
    }

    @Test
    public void backTwiceDisconnectsToTheConnectScreen() {
        PreviewActivity preview = connect();
        // A null KeyEvent is passed, and the first back press only shows a prompt.
        preview.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals("Press back again to disconnect", toast());
        preview.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        follow(ConnectActivity.class);
        assertTrue(preview.isFinishing());
    }

    @Test
    public void aLostCameraSendsTheUserToTheConnectScreen() throws Exception {
        PreviewActivity preview = connect();
        camera.close();
        // Closing the camera mid-session must bring up the connect screen with the lost-camera
        // toast.
        follow(ConnectActivity.class);
        assertEquals("The camera is not connected", toast());
        assertTrue(preview.isFinishing());
    }

    @Test
    public void theBatteryIsPolledAndStaysHiddenForThisCamera() {
        PreviewActivity preview = connect();
        // Advances the main looper clock by 61 seconds, so delayed work posted within that span,
        // such as the battery poll, runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // This camera answers the battery query with -2, and with that answer both battery
        // indicators stay hidden.
        assertEquals(-2, W18DVToolApi.getDVCtrl().getBatteryInfo());
        assertEquals(View.GONE, preview.findViewById(R.id.battery).getVisibility());
        assertEquals(View.GONE, preview.findViewById(R.id.battery_lan).getVisibility());
    }

    @Test
    public void theSettingsScreenOpensFromThePreviewAndComesBack() {
        PreviewActivity preview = connect();
        click(preview, R.id.btn_goset);
        SettingActivity settings = follow(SettingActivity.class);
        // Opening settings finishes the preview, and going back from settings starts a new
        // preview.
        assertTrue(preview.isFinishing());
        click(settings, R.id.btn_back);
        assertNotNull(follow(PreviewActivity.class));
    }

    private static File thumb(PreviewActivity preview, String name) {
        // Thumbnails are cached under the app's files directory in w18/cache, named as the media
        // file plus _<width>x<height>.jpg.
        return new File(preview.getFilesDir(), "w18/cache/" + name);
    }
}
