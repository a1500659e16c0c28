package app.state;

import com.weapons18.api.DVCtrlApi;

import java.util.HashMap;

/**
 * What the camera last reported, shared by the control code and its DVCtrlApi.
 */
public class CameraState {

    public int mode = 0;
    /**
     * The last mode chosen in the record group (0-3) and in the capture group (4-7).
     */
    public int recordMode = 0;
    public int captureMode = 4;
    public boolean recording = false;
    public boolean capturing = false;
    public int recordingTime = 0;
    public float captureTime = 0.0f;
    public long tfTotal = 0L;
    public long tfLeft = 0L;
    public int recLoopTimeMax = 0;
    public int motionPhotoFeq = 0;
    public int timerPhotoCountDown = 0;
    public int autoPhotoIntervals = 0;
    /**
     * -2: no battery display; this camera is never asked for its battery.
     */
    public int battery = -2;
    /**
     * Camera.Menu.* target to its current value, as the camera last reported them.
     */
    public HashMap<String, String> menuValues;

    private DVCtrlApi api;

    public void setApi(DVCtrlApi api) {
        this.api = api;
    }

    public DVCtrlApi getApi() {
        return api;
    }
}
