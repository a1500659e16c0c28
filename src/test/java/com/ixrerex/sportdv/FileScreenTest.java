/*
 * Exercises the file browser opened from the preview: paging of the camera's file list, a failed
 * database load and its retry, selection in edit mode, deleting, opening a photo, downloading with
 * one item cancelled, and leaving when the card is pulled. openFiles waits for a first page of
 * eight items with all thumbnails in. The items run newest first, so position 0 is MOV0010.MP4 and
 * position 4 is IMG0006.JPG, and several tests rely on those positions.
 */
package com.ixrerex.sportdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ixrerex.sportdv.view.download.DownloadActivity;
import com.ixrerex.sportdv.view.file.FileDevActivity;
import com.ixrerex.sportdv.view.file.ShowPhotoActivity;
import com.ixrerex.sportdv.view.preview.PreviewActivity;

import config.DcfDbConfig;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The file browser: browse, select, delete, open and download the camera's files.
 */
public class FileScreenTest extends AppTestBase {

    @Test
    public void theFilesArePagedOnScrollingToTheEnd() {
        FileDevActivity files = openFiles();
        assertEquals("MOV0010.MP4", ((org.json.JSONObject) grid(files).getAdapter().getItem(0)).optString("name"));
        // The scroll sits inside the condition so that each poll reports the end again. The first
        // page of 8 grows to 10, and scrolling once more only shows the all-shown toast.
        waitFor("the first load to end", () -> { scrollToEnd(files); return grid(files).getCount() == 10; });
        waitFor("the end", () -> { scrollToEnd(files); return "All files are shown".equals(toast()); });
    }

    @Test
    public void aFailedRefreshCanBeRetried() {
        PreviewActivity preview = connect();
        String dbUrl = DcfDbConfig.dbUrl;
        // dbUrl is static, so pointing it at a missing file makes each database fetch fail until
        // it is restored below.
        DcfDbConfig.dbUrl = dbUrl.replace("DCF.db", "none.db");
        click(preview, R.id.btn_gofile);
        FileDevActivity files = follow(FileDevActivity.class);
        // the database is tried ten times, five seconds apart
        waitFor("the failed refresh", 90, () -> files.findViewById(R.id.btn_retry).getVisibility() == View.VISIBLE);
        assertEquals("No files on the card", toast());
        assertEquals(0, grid(files).getCount());
        // Restored before the retry, so the second load reads the real database and finds eight
        // files.
        DcfDbConfig.dbUrl = dbUrl;
        click(files, R.id.btn_retry);
        waitFor("the files", () -> grid(files).getCount() == 8);
    }

    @Test
    public void editModeSelectsOneThenAllThenNone() {
        FileDevActivity files = openFiles();
        click(files, R.id.btn_edit);
        // The count is out of the eight files on the page. Select all turns its label into Select
        // none, and a second press clears all eight.
        assertEquals("0/8 selected", text(files, R.id.tv_selected));
        clickItem(files, 2);
        assertEquals("1/8 selected", text(files, R.id.tv_selected));
        click(files, R.id.btn_select_all);
        assertEquals("8/8 selected", text(files, R.id.tv_selected));
        assertEquals("Select none", text(files, R.id.btn_select_all));
        click(files, R.id.btn_select_all);
        assertEquals("0/8 selected", text(files, R.id.tv_selected));
    }

    @Test
    public void theSelectedFilesAreDeletedOneByOne() {
        FileDevActivity files = openFiles();
        // Positions 0 and 1 are MOV0010 and MOV0009. The second delete press opens the confirm
        // dialog, and confirming removes both files from the card folder.
        click(files, R.id.btn_delete);
        clickItem(files, 0);
        clickItem(files, 1);
        click(files, R.id.btn_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        waitFor("the list without them", () -> files.findViewById(R.id.tv_selected).getVisibility() == View.GONE);
        assertFalse(camera.media("MOV0010.MP4").exists());
        assertFalse(camera.media("MOV0009.MP4").exists());
        // After the reload the page again holds eight files, starting at MOV0008.
        waitFor("the new first page", () -> grid(files).getCount() == 8);
        assertEquals("MOV0008.MP4", ((org.json.JSONObject) grid(files).getAdapter().getItem(0)).optString("name"));
    }

    @Test
    public void aFileOpensAndBackReturnsToTheFiles() {
        FileDevActivity files = openFiles();
        // Position 4 holds IMG0006.JPG, which opens in the photo screen. Its back button starts
        // the file browser again.
        clickItem(files, 4);
        ShowPhotoActivity photo = follow(ShowPhotoActivity.class);
        assertEquals("IMG0006.JPG", text(photo, R.id.tv_name));
        click(photo, R.id.btn_back);
        follow(FileDevActivity.class);
    }

    @Test
    public void theSelectedFilesAreDownloadedAndACancelledOneIsSkipped() {
        FileDevActivity files = openFiles();
        click(files, R.id.btn_download);
        // Positions 4 to 6 are IMG0006, IMG0005 and IMG0004. Cancelling row 2 skips IMG0004 while
        // the other two download.
        clickItem(files, 4);
        clickItem(files, 5);
        clickItem(files, 6);
        click(files, R.id.btn_download);
        DownloadActivity download = follow(DownloadActivity.class);
        ListView list = (ListView) download.findViewById(R.id.lst_download);
        assertEquals(3, list.getCount());
        list.getAdapter().getView(2, null, list).findViewById(R.id.item_cancel).performClick();
        waitFor("the downloads' end", () -> "Downloads finished".equals(toast()));
        // Downloads land in the media folder of the app's external cache directory, and each one
        // is also inserted into MediaStore by display name.
        File album = new File(download.getExternalCacheDir(), "media");
        assertTrue(new File(album, "IMG0006.JPG").length() > 0);
        assertTrue(new File(album, "IMG0005.JPG").length() > 0);
        assertFalse(new File(album, "IMG0004.JPG").exists());
        assertTrue(statusOf(list, 0).endsWith("done"));
        assertTrue(statusOf(list, 2).endsWith("cancelled"));
        assertTrue(shadowOf(download.getContentResolver()).getInsertStatements().stream()
                .anyMatch(insert -> "IMG0006.JPG".equals(insert.getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME))));
    }

    @Test
    public void aPulledCardSendsTheUserBackToThePreview() {
        FileDevActivity files = openFiles();
        // paused and resumed without a stop, as under a dialog of another app
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(files);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(files);
        // Removing the card folder must start the preview and nothing else, show the removal toast
        // and finish the file browser, even after the pause and resume.
        assertTrue(camera.card.renameTo(new File(camera.card.getPath() + "-out")));
        follow(PreviewActivity.class);
        assertNull(nextStarted());
        assertEquals("Card removed", toast());
        assertTrue(files.isFinishing());
    }

    /**
     * Reads a row's status text by building that row's view from the adapter.
     */
    private static String statusOf(ListView list, int position) {
        return ((android.widget.TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.item_status)).getText().toString();
    }
}
