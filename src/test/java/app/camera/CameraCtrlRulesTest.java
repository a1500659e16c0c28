/*
 * Checks the camera control returned by connectSdk: first the codes it answers while busy, without
 * a card or with bad arguments, then how its state follows status lines sent to the UDP port it
 * listens on. Each test connects on its own and waits with waitFor for state that changes later.
 */
package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixrerex.sportdv.AppTestBase;
import com.weapons18.api.DVCtrlApi;

import app.state.CameraState;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;

/**
 * CameraCtrlDao's refusal codes and the status the camera pushes over UDP.
 */
public class CameraCtrlRulesTest extends AppTestBase {

    /**
     * One datagram to loopback port 49142; the text is newline-separated key=value pairs in the
     * form the camera pushes.
     */
    private static void push(String text) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] data = text.getBytes();
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 49142));
        }
    }

    @Test
    public void aRecordingRefusesOtherCommandsAndATooEarlyStop() {
        DVCtrlApi dv = connectSdk();
        assertEquals(-12, dv.abort());
        assertEquals(0, dv.launch());
        assertEquals(-11, dv.launch());
        assertEquals(-11, dv.changeMode(4));
        assertEquals(-11, dv.setModeResolutionValue(0, 1));
        assertEquals(-11, dv.setRecordLoopTimeValue(1));
        assertEquals(-11, dv.setExposureValue(1));
        assertEquals(-15, dv.setSensorMode(1));
        assertEquals(-11, dv.formatDeviceCard());
        // A stop within the first three seconds fails; the wait below lets three seconds pass
        // first.
        assertEquals(-1, dv.abort());
        waitFor("three seconds recorded", () -> dv.getRecordingTime() >= 3);
        assertEquals(0, dv.abort());
        // Once a stop is sent, a second stop is busy, and launch stays busy even after isRecording
        // turns false.
        assertEquals(-11, dv.abort());
        waitFor("the recording's end", () -> !dv.isRecording());
        assertEquals(-11, dv.launch());
    }

    @Test
    public void noCardAndACardNearlyFullAreRefused() throws Exception {
        DVCtrlApi dv = connectSdk();
        File out = new File(camera.card.getPath() + "-out");
        assertTrue(camera.card.renameTo(out));
        waitFor("the card gone", () -> dv.getTFCardSizeTotal() == 0);
        assertEquals(-13, dv.launch());
        try (RandomAccessFile fill = new RandomAccessFile(new File(out, "DCIM/100MEDIA/FILL.BIN"), "rw")) {
            // 600 << 20 bytes is 600 MiB, enough for the returned card to count as nearly full.
            fill.setLength(600L << 20);
        }
        assertTrue(out.renameTo(camera.card));
        waitFor("the card back", () -> dv.getTFCardSizeTotal() > 0);
        assertEquals(-14, dv.launch());
        assertFalse(dv.isRecording());
    }

    @Test
    public void aModeChangeWaitsForTheCameraAndTheSameModeOnlyRefreshes() {
        DVCtrlApi dv = connectSdk();
        assertEquals(0, dv.changeMode(0));
        // While the switch to 6 is pending, another change and setWifiOff are both busy.
        assertEquals(0, dv.changeMode(6));
        assertEquals(-11, dv.changeMode(5));
        assertEquals(-11, dv.setWifiOff());
        waitFor("burst mode", () -> dv.getCurMode() == 6);
        waitFor("the change to end", () -> dv.changeMode(5) == 0);
        waitFor("auto mode", () -> dv.getCurMode() == 5);
        assertEquals(5, dv.getCurModeCapture());
    }

    @Test
    public void settingsNeedANameAndAValueInTheList() {
        DVCtrlApi dv = connectSdk();
        // The negative index is a bad argument even for a known name; index 2 lies past op_beep's
        // list and fails with -1.
        assertEquals(-7, dv.setSetValue("", 0));
        assertEquals(-7, dv.setSetValue("op_beep", -1));
        assertEquals(-7, dv.getSetValue(""));
        assertEquals(-1, dv.setSetValue("op_none", 0));
        assertEquals(-1, dv.setSetValue("op_beep", 2));
        // Reading by op_beep fails while the menu key Camera.Menu.Beep reads 0.
        assertEquals(-1, dv.getSetValue("op_beep"));
        assertEquals(0, dv.getSetValue("Camera.Menu.Beep"));
    }

    @Test
    public void pushedStatusUpdatesTheState() throws Exception {
        DVCtrlApi dv = connectSdk();
        // 2999 reads as 2 seconds, the value divided by 1000 and truncated, and marks a recording
        // without any launch.
        push("action=rec_time\ntime=2999");
        waitFor("a recording", () -> dv.isRecording() && dv.getRecordingTime() == 2);
        push("action=rec");
        push("action=rec\nstatus=0");
        waitFor("its end", () -> !dv.isRecording());
        // status=0 takes the stream away, and launch is busy while it is gone.
        push("action=rtsp\nstatus=0");
        waitFor("the stream taken", dv::isRtspDisable);
        assertEquals(-11, dv.launch());
        // Cleared first so that the wait below only sees a 53504 sent for the stream's return.
        messages.clear();
        push("action=rtsp\nstatus=1");
        waitFor("the stream back", () -> !dv.isRtspDisable() && received(53504) != null);
        push("action=sd_format\nstatus=-1");
        waitFor("the failed format", () -> received(49166) != null);
        push("action=cap_countdown\ntime=3");
        waitFor("a countdown", () -> dv.isCapturing() && dv.getCaptureTime() == 3f);
    }

    @Test
    public void theKeepAliveRefusesAnOverlappingCall() throws Exception {
        DVCtrlApi dv = connectSdk();
        assertEquals(0, dv.setKeepAliveThreadOpen(false));
        assertEquals(-11, dv.setKeepAliveThreadOpen(true));
        waitFor("the keep-alive call's end", () -> dv.setKeepAliveThreadOpen(true) == 0);
        // the disconnect at the end is refused within the same half second
        Thread.sleep(600);
    }

    @Test
    public void theKeepAliveClosesWhenItsPortWasTaken() throws Exception {
        // Holding the port first keeps the control from binding it; both keep-alive calls are
        // still expected to answer 0.
        try (DatagramSocket taken = new DatagramSocket(49142)) {
            DVCtrlApi dv = connectSdk();
            assertEquals(0, dv.setKeepAliveThreadOpen(false));
            Thread.sleep(700);
            assertEquals(0, dv.setKeepAliveThreadOpen(false));
            Thread.sleep(600);
        }
    }

    @Test
    public void valuesAskedBeforeTheFirstMenuReplyAreUnknown() {
        connectSdk();
        CameraState connected = sdk.cameraState;
        // A fresh CameraState swapped in for the moment gives the new CameraCtrlDao a state that
        // has never seen a menu reply; the connected one is put back at once.
        sdk.cameraState = new CameraState();
        new CameraCtrlDao(sdk);
        DVCtrlApi fresh = sdk.cameraState.getApi();
        sdk.cameraState = connected;
        assertEquals(-1, fresh.getModeResolutionValue(0));
        assertEquals("", fresh.getModeResolutionStr(0));
    }
}
