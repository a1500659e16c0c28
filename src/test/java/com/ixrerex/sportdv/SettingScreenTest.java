/*
 * Opens the settings screen from a connected preview and works its list: reading row labels,
 * clicking rows, picking values and confirming dialogs, then checks the camera's settings and
 * media through W18DVToolApi and the camera field. Row positions are fixed by the list the
 * activity builds: 0 is the beep, 2 the time sync, 3 the card space, 4 the format and 5 the
 * factory reset, as the tests use them.
 */
package com.ixrerex.sportdv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrerex.sportdv.view.preview.PreviewActivity;
import com.ixrerex.sportdv.view.setting.SettingActivity;
import com.weapons18.api.W18DVToolApi;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen: the camera's setting items, a value changed, format, reset, time.
 */
public class SettingScreenTest extends AppTestBase {

    /**
     * Reaches settings the way a user does, through the preview's settings button.
     */
    private SettingActivity openSettings() {
        PreviewActivity preview = connect();
        click(preview, R.id.btn_goset);
        return follow(SettingActivity.class);
    }

    private static String row(SettingActivity settings, int position) {
        ListView list = (ListView) settings.findViewById(R.id.lv_settings);
        // Asking the adapter for a row with no view to reuse builds a fresh one, which is expected
        // to be a TextView.
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    private static void clickRow(SettingActivity settings, int position) {
        ListView list = (ListView) settings.findViewById(R.id.lv_settings);
        // The row's position doubles as its id, and the looper is idled so that work posted by the
        // click runs before the caller continues.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        // Confirms whichever dialog was shown last, the format or reset prompt.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
    }

    @Test
    public void aValueIsChangedAndTheCardIsFormatted() {
        SettingActivity settings = openSettings();
        assertEquals(6, ((ListView) settings.findViewById(R.id.lv_settings)).getCount());
        assertEquals("Beep", row(settings, 0));
        assertEquals("Factory reset", row(settings, 5));
        clickRow(settings, 0);
        pick(1);
        waitFor("the beep off", () -> W18DVToolApi.getDVCtrl().getSetValue("Camera.Menu.Beep") == 1);

        String space = row(settings, 3);
        clickRow(settings, 4);
        confirm();
        // Once the card is empty, both figures in the space row read 1.00GB.
        waitFor("an empty card", () -> row(settings, 3).endsWith("1.00GB / 1.00GB"));
        assertNotEquals(space, row(settings, 3));
        assertFalse(camera.media("IMG0001.JPG").exists());
    }

    @Test
    public void theFactoryResetRestoresTheValuesAndTheTimeIsSynced() {
        SettingActivity settings = openSettings();
        // The flicker value is changed through the SDK directly, so the reset has something to
        // undo.
        W18DVToolApi.getDVCtrl().setSetValue("op_flicker", 1);
        waitFor("60Hz", () -> W18DVToolApi.getDVCtrl().getSetValue("Camera.Menu.Flicker") == 1);
        clickRow(settings, 5);
        confirm();
        waitFor("50Hz again", () -> W18DVToolApi.getDVCtrl().getSetValue("Camera.Menu.Flicker") == 0);
        clickRow(settings, 2);
        // The time sync shows no toast.
        assertEquals(null, toast());
    }
}
