/*
 * Drives the preview, file and download screens through AppTestBase's connect and openFiles
 * helpers against the camera process. It checks what the app refuses, which toasts it shows and
 * when it starts another screen. toast reads only the last toast shown. nextStarted takes the
 * started activity off Robolectric's list, so a null there means the step started nothing.
 */
package com.ixrerex.sportdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.VideoView;

import com.ixrerex.sportdv.view.connect.ConnectActivity;
import com.ixrerex.sportdv.view.download.DownloadActivity;
import com.ixrerex.sportdv.view.file.FileDevActivity;
import com.ixrerex.sportdv.view.preview.PreviewActivity;
import com.ixrerex.sportdv.widget.ConfirmDialog;
import com.weapons18.api.W18DVToolApi;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens' rules: refusals shown, the two-press exits, the stream's error count, edit mode.
 */
public class AppRulesTest extends AppTestBase {

    @Test
    public void fiveStreamErrorsInARowDisconnect() {
        PreviewActivity preview = connect();
        VideoView video = video(preview, R.id.previewbg);
        // Errors are counted in a row. Four errors, then a prepared stream, then four more errors
        // bring the count only to four. The fifth error after that sends the app back to the
        // connect screen.
        for (int i = 0; i < 4; i++) {
            shadowOf(video).getOnErrorListener().onError(null, 1, 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        for (int i = 0; i < 4; i++) {
            shadowOf(video).getOnErrorListener().onError(null, 1, 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertNull(nextStarted());
        shadowOf(video).getOnErrorListener().onError(null, 1, 0);
        follow(ConnectActivity.class);
    }

    @Test
    public void theStartButtonShowsTheCamerasRefusals() {
        PreviewActivity preview = connect();
        // Renaming the card folder makes the camera report no card.
        assertTrue(camera.card.renameTo(new File(camera.card.getPath() + "-out")));
        waitFor("the card gone", () -> "Card removed".equals(toast()));
        click(preview, R.id.btn_start);
        assertEquals("No card in the camera", toast());
        // Without a card, the files button opens nothing.
        click(preview, R.id.btn_gofile);
        assertNull(nextStarted());
        assertTrue(new File(camera.card.getPath() + "-out").renameTo(camera.card));
        waitFor("the card back", () -> "Card inserted".equals(toast()));
        click(preview, R.id.btn_start);
        waitFor("recording", () -> W18DVToolApi.getDVCtrl().isRecording());
        // While recording, changing the resolution is refused.
        click(preview, R.id.btn_set_resolution);
        assertEquals("The camera is busy", toast());
        // Waits for at least three seconds of recording before the second press, which must end
        // it.
        waitFor("three seconds", () -> W18DVToolApi.getDVCtrl().getRecordingTime() >= 3);
        click(preview, R.id.btn_start);
        waitFor("the end", () -> !W18DVToolApi.getDVCtrl().isRecording());
    }

    @Test
    public void aSecondBackAfterThreeSecondsIsAFirstOneAgain() {
        PreviewActivity preview = connect();
        preview.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        // Four seconds pass between the presses, more than the three seconds the test name allows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Clearing the toasts makes sure that the message checked below comes from the second
        // press.
        ShadowToast.reset();
        preview.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals("Press back again to disconnect", toast());
        assertFalse(preview.isFinishing());
    }

    @Test
    public void theFirstDownloadOrDeletePressOnlyStartsEditing() {
        FileDevActivity files = openFiles();
        click(files, R.id.btn_download);
        // The first press only enters edit mode, which shows the selection count.
        assertEquals(View.VISIBLE, files.findViewById(R.id.tv_selected).getVisibility());
        // With nothing selected, download and delete start no screen and open no confirm dialog.
        // The edit button then leaves edit mode.
        click(files, R.id.btn_download);
        click(files, R.id.btn_delete);
        assertNull(nextStarted());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
        click(files, R.id.btn_edit);
        assertEquals(View.GONE, files.findViewById(R.id.tv_selected).getVisibility());
    }

    @Test
    public void backTwiceStopsTheDownloads() throws Exception {
        FileDevActivity files = openFiles();
        // The first press enters edit mode, two items are picked, and the second press opens the
        // download screen.
        click(files, R.id.btn_download);
        clickItem(files, 0);
        clickItem(files, 1);
        click(files, R.id.btn_download);
        DownloadActivity download = follow(DownloadActivity.class);
        // other keys are not back presses
        download.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        download.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertFalse(download.isFinishing());
        // a user's presses come more than half a second after the screen turned the keep-alive off
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Moves the wall clock as well as the looper's clock, so 600 ms have passed on both.
        Thread.sleep(600);
        click(download, R.id.btn_back);
        assertEquals("Press back again to stop the downloads", toast());
        assertFalse(download.isFinishing());
        // A second press within the window finishes the screen.
        click(download, R.id.btn_back);
        assertTrue(download.isFinishing());
        // the keep-alive is back: the camera's card report comes in again
        assertTrue(camera.card.renameTo(new File(camera.card.getPath() + "-out")));
        // A card total of 0 shows that the camera's report reached the app after the screen
        // closed.
        waitFor("the card gone", () -> W18DVToolApi.getDVCtrl().getTFCardSizeTotal() == 0);
        // the disconnect at the end is refused within half a second of the keep-alive call
        Thread.sleep(600);
    }
}
