/*
 * Exercises the SDK through its public entry points after connectSdk(): camera control through
 * DVCtrlApi, the file list, device info, setting menus, downloads, thumbnails and a job-scheduling
 * helper. Setters return 0 when the request is accepted, but the camera's new state shows up
 * later, so each change is followed by a waitFor on the matching getter. Some checks read the
 * camera's media files directly, or the messages collected by type through received().
 */
package com.ixrerex.sportdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;

import app.download.ApiHelper;
import app.download.DownloadEvents;
import app.download.DownloadManager;
import app.settings.XFSetDao;

import com.google.android.exoplayer2.scheduler.PlatformScheduler;
import com.weapons18.api.DVCtrlApi;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The SDK, from its public entries, against the camera stand-in.
 */
public class SdkTest extends AppTestBase {

    @Test
    public void theCameraIsControlledThroughDVCtrlApi() {
        DVCtrlApi dv = connectSdk();
        assertEquals(0, dv.getCurMode());
        assertFalse(dv.isRecording() || dv.isCapturing());
        // The card's total size is 1024 * 1024 * 1024 = 1073741824 bytes.
        assertEquals(1024L * 1024 * 1024, dv.getTFCardSizeTotal());
        assertEquals(-15, dv.getWhiteBalanceValue());

        assertEquals(0, dv.changeMode(5));
        waitFor("auto photo mode", () -> dv.getCurMode() == 5);
        // In auto photo mode the capture mode is 5, while the record mode keeps 0.
        assertEquals(5, dv.getCurModeCapture());
        assertEquals(0, dv.getCurModeRecord());
        // setModeResolutionValue takes a mode and a list index, and index 1 for mode 5 reads back
        // as 8M.
        assertEquals(0, dv.setModeResolutionValue(5, 1));
        waitFor("8M", () -> "8M".equals(dv.getModeResolutionStr(5)));
        // Interval index 2 reads back as ten seconds.
        assertEquals(0, dv.setCaptureAutoTimeValue(2));
        waitFor("a ten-second interval", () -> dv.getCaptureAutoTimeValue() == 2);
        assertEquals("10 seconds", dv.getCaptureAutoTimeStr());
        // The same setting is written under its menu key op_beep and read back under its camera
        // tag Camera.Menu.Beep, and the menu data maps one name to the other, as the lrec_time
        // check further down shows.
        assertEquals(0, dv.setSetValue("op_beep", 1));
        waitFor("the beep off", () -> dv.getSetValue("Camera.Menu.Beep") == 1);
    }

    @Test
    public void theCameraIsResetFormattedTimedAndAFileDeleted() {
        DVCtrlApi dv = connectSdk();
        assertEquals(0, dv.setSetValue("op_flicker", 1));
        waitFor("60Hz", () -> dv.getSetValue("Camera.Menu.Flicker") == 1);
        // resetDevice restores the flicker setting changed just above to 0.
        assertEquals(0, dv.resetDevice());
        waitFor("50Hz again", () -> dv.getSetValue("Camera.Menu.Flicker") == 0);
        assertEquals(0, dv.syncDeviceTime());
        assertEquals(0, dv.deleteDevFile("IMG0003.JPG"));
        waitFor("the file deleted", () -> !camera.media("IMG0003.JPG").exists());
        // Free space is read before the format so that the wait can see it grow.
        long left = dv.getTFCardSizeLeft();
        assertEquals(0, dv.formatDeviceCard());
        // Both a message of type 49165 and the larger free space are required before the card
        // counts as formatted.
        waitFor("the format reported", () -> received(49165) != null && dv.getTFCardSizeLeft() > left);
        assertFalse(camera.media("MOV0010.MP4").exists());
        // After the format the whole card is free.
        assertEquals(dv.getTFCardSizeTotal(), dv.getTFCardSizeLeft());
    }

    @Test
    public void theFileDataIsFetchedCountedAndPaged() throws Exception {
        connectSdk();
        // The camera starts with ten media files.
        assertEquals(10, sdk.fileData.getCount());
        // queryRecent returns files newest first, so index 0 is MOV0010.MP4 and index 2 is
        // MOV0008.MP4.
        JSONArray newest = sdk.fileData.queryRecent(3);
        assertEquals("MOV0010.MP4", newest.getJSONObject(0).getString("name"));
        assertEquals("MOV0008.MP4", newest.getJSONObject(2).getString("name"));
        assertEquals(camera.media("MOV0010.MP4").length(), sdk.fileData.getFileSize("MOV0010.MP4"));
        // queryPage(4, 2) starts at row offset 4 of the newest-first list, the fifth newest file,
        // the same one queryRecent(5) puts last in the thumbnail test.
        assertEquals("IMG0006.JPG", sdk.fileData.queryPage(4, 2).getJSONObject(0).getString("name"));
        assertEquals(10, sdk.fileData.queryAll().length());
        // The thumbnail URL ends in the camera's own THUMB path for the file.
        assertTrue(newest.getJSONObject(0).getString("url_thumb_pic").endsWith("/mnt/mmc/DCIM/100MEDIA/THUMB/MOV0010.JPG"));
        // a refresh: nothing is read until the new copy is in
        sdk.fileData.reset();
        // -1 is what getCount reports in that gap, and it returns to 10 once loading finishes.
        assertEquals(-1, sdk.fileData.getCount());
        waitFor("the new copy", () -> sdk.fileData.getCount() == 10);
    }

    @Test
    public void theDeviceInfoIsFetchedAndTheFamilyDetected() throws Exception {
        connectSdk();
        // MSTAR01 is also the model name FileSourceProxy takes for the DCF table layout.
        assertEquals("MSTAR01", sdk.deviceInfo.devType);
        assertEquals("en_US", sdk.deviceInfo.configData);
        // The device info's base directory holds a user_menus_setting file after connect.
        assertTrue(new File(sdk.deviceInfo.getBaseDir(), "user_menus_setting").isFile());
        assertEquals("MSTAR01", sdk.deviceInfo.toJson().getString("devType"));
    }

    @Test
    public void theSettingsMenusAreLoaded() throws Exception {
        connectSdk();
        JSONArray files = sdk.setTool.getMenus();
        // The camera supplies nine menu files.
        assertEquals(9, files.length());
        assertEquals("Loop length", sdk.setTool.getMenuItem("lrec_time").getString("name"));
        // Value index 1 of lrec_time is shown as 3 minutes and, as the DAO maps it, sent as 3MIN
        // with the LoopingVideo command.
        assertEquals("3 minutes", sdk.setTool.getMenuValue("lrec_time", 1));
        XFSetDao menus = (XFSetDao) sdk.setTool.getMenuDao();
        // Camera tags map to menu keys, and menu keys map to commands and to lists of value codes.
        assertEquals("lrec_time", menus.getTagTargets().get("Camera.Menu.LRecTime"));
        assertEquals("LoopingVideo", menus.getTagCommands().get("lrec_time"));
        assertEquals("3MIN", ((List<?>) menus.getTagValues().get("lrec_time")).get(1));
    }

    @Test
    public void filesAreDownloadedWithTheirCallbacks() throws Exception {
        connectSdk();
        DownloadEvents listener = new DownloadEvents();
        List<String> events = listener.events;
        File dir = Files.createTempDirectory("dl").toFile();
        DownloadManager downloads = sdk.downloader;
        downloads.setCallbackListener(listener);
        // Files are fetched over HTTP from the camera's port on the loopback address, under its
        // media path.
        String base = "http://127.0.0.1:" + camera.port + "/mnt/mmc/DCIM/100MEDIA/";
        downloads.queueDownload("MOV0010.MP4", base + "MOV0010.MP4", dir.getPath());
        downloads.queueDownload("IMG0001.JPG", base + "IMG0001.JPG", dir.getPath());
        // Downloads may finish in either order, so the wait counts done events instead of looking
        // for one name.
        waitFor("both downloads", () -> events.stream().filter(e -> e.startsWith("done")).count() == 2);
        assertTrue(events.contains("start MOV0010.MP4"));
        // A done event carries the file name and the full path written.
        assertTrue(events.contains("done IMG0001.JPG " + new File(dir, "IMG0001.JPG").getPath()));
        // The downloaded file must be exactly as long as the camera's file.
        assertTrue(Files.readAllBytes(camera.media("MOV0010.MP4").toPath()).length == new File(dir, "MOV0010.MP4").length());
    }

    @Test
    public void aThumbnailIsMadeAtItsSizeRecordedAndServedFromTheRecord() throws Exception {
        connectSdk();
        JSONObject photo = sdk.fileData.queryRecent(5).getJSONObject(4);
        // Requests a 320x180 thumbnail of the fifth newest file, IMG0006.JPG, and the result
        // arrives as a message of type 52999.
        sdk.extTool.submitWithRange(320, 180, photo.getString("name"), photo.getString("url"), photo.getString("url_thumb_pic"), "");
        waitFor("the thumbnail", () -> received(52999) != null);
        JSONObject ext = received(52999);
        assertEquals("IMG0006.JPG", ext.getString("name"));
        assertEquals(camera.media("IMG0006.JPG").length(), ext.getLong("size"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Only the bounds are decoded, which is enough to check the size without loading pixels.
        BitmapFactory.decodeFile(ext.getString("thumburl"), bounds);
        assertEquals(320, bounds.outWidth);
        assertEquals(180, bounds.outHeight);
        File record = new File(sdk.dataDir, "cache/xf.cache");
        // The record line holds the name, the thumbnail file name, width and height, separated by
        // ;;.
        assertTrue(new String(Files.readAllBytes(record.toPath())).contains(";;IMG0006.JPG;;IMG0006.JPG_320x180.jpg;;320;;180"));

        // With old messages cleared and the camera closed, a second request can only be answered
        // from that record, and it must give the same thumbnail path.
        messages.clear();
        camera.close();
        sdk.extTool.submitWithRange(320, 180, photo.getString("name"), photo.getString("url"), photo.getString("url_thumb_pic"), "");
        waitFor("the recorded thumbnail", () -> received(52999) != null);
        assertEquals(ext.getString("thumburl"), received(52999).getString("thumburl"));
    }

    @Test
    public void apiHelperFinishesAJobOnTheRealExoPlayerService() {
        // ApiHelper.finishJob runs on ExoPlayer's real PlatformSchedulerService under Robolectric,
        // and with true it must mark the job finished and ask for a reschedule.
        PlatformScheduler.PlatformSchedulerService service = Robolectric.setupService(PlatformScheduler.PlatformSchedulerService.class);
        ApiHelper.finishJob(service, null, true);
        assertTrue(shadowOf(service).getIsJobFinished());
        assertTrue(shadowOf(service).getIsRescheduleNeeded());
    }
}
