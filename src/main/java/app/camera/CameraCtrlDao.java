/*
 * Controls a camera device over HTTP and UDP for the app and keeps the shared CameraState in step
 * with it. The inner CameraApiImpl answers DVCtrlApi calls from that state and turns commands into
 * Config.cgi URLs, and sendCmd sends each one on its own thread. Replies come back through
 * dispatchResult, which parses menu values, card sizes and time-sync replies into CameraState. A
 * UDP listener on port 49142 takes device pushes about recording, capture, card and stream status.
 * start must run first: it sets initializing and sends the menu, time and card requests, and
 * checkInitDone sends one refresh once all three replies are in. Background threads post work to a
 * Handler, which sends refresh and type messages to the AppContext as JSON; boolean flags shared
 * across these threads decide which commands are accepted.
 */
package app.camera;

import android.os.Handler;
import android.os.Message;

import app.message.CameraMsg;

import app.state.CameraState;

import app.core.AppConfig;
import app.core.AppContext;

import com.weapons18.api.DVCtrlApi;

import app.log.DebugLog;

import app.log.SetToolFacade;

import app.settings.XFSetDao;

import media.XFFileV316;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onMessage and start are the CameraEvents entry points; all other work flows from the commands
 * and pushes they set off.
 */
public class CameraCtrlDao implements CameraEvents {

    private final String tag = "XFCtrlDao_MSTAR01";
    private final int defaultLimit = 200;
    /**
     * The DVCtrlApi view of this instance, handed to CameraState in the constructor.
     */
    private CameraApiImpl api;
    /**
     * Holds mode, recording and capturing flags, times, card sizes and raw menu values;
     * CameraApiImpl reads it, while reply parsers, UDP pushes and onTick write it.
     */
    private CameraState state;
    private SetToolFacade setTool;
    /**
     * Receives JSON messages, resetCapture, stopStream and disconnect calls, and answers isWifiOn.
     */
    private AppContext listener;
    /**
     * Supplies the lookup tables: target to tag, tag to raw value list and tag to command name.
     */
    private XFSetDao menuData;
    /**
     * Built in the constructor with the no-argument Handler, so it runs on the Looper of the
     * constructing thread, and that thread must have one.
     */
    private Handler handler;
    /**
     * True from an abort of an auto or timer capture until the thread in onTakePhotoEnd clears it;
     * abort returns -11 meanwhile.
     */
    private boolean photoEnding = false;
    /**
     * Set when abort asks a recording to stop, cleared by the thread in onRecordVideoEnd; while
     * set, abort returns -11.
     */
    private boolean abortPending = false;
    /**
     * Set by a UDP rtsp status 0 and cleared by status 1; launch refuses while it is set, and the
     * end-of-action and mode-change threads poll it every 200 ms before going on.
     */
    private boolean rtspActive = false;
    /**
     * Set by changeMode before the mode command goes out and cleared by the thread in
     * onChangeModeResult; launch, changeMode and several setters return -11 while it is set.
     */
    private boolean modeChanging = false;
    private boolean recordFinished = false;
    /**
     * start sets initializing and clears the three loaded flags; each init reply sets its own
     * flag, and checkInitDone clears initializing once all three are true.
     */
    private boolean initializing = false;
    private boolean menusLoaded = false;
    private boolean sdInfoLoaded = false;
    private boolean timeSynced = false;
    /**
     * Keeps setKeepAliveThreadOpen to one toggle thread at a time; each toggle holds it for about
     * 500 ms.
     */
    private boolean keepAliveRunning = false;
    /**
     * Set by a card status push; the card info that follows is announced as type 49162.
     */
    private boolean sdStatusChanged = false;
    /**
     * Static, so shared by every instance: both threads from openUdpReceiver loop while it is
     * true, and openUdpReceiver returns at once while it is set.
     */
    private static boolean udpRunning = false;
    /**
     * Assigned by the receiver thread; setKeepAliveThreadOpen(false) closes it so a blocked
     * receive ends.
     */
    private DatagramSocket udpSocket = null;
    /**
     * Counts non-200 replies to any command and exceptions on the StreamStatus keep-alive, and is
     * reset to 0 only after a reply is read and dispatched. Reaching maxFailCount (5) sends type
     * 8196 and disconnects.
     */
    private int failCount = 0;
    private int maxFailCount = 5;
    /**
     * What the handler messages are; handleMessage switches on these.
     */
    private final int msgRefresh = 12288;
    private final int msgSdInfo = 12289;
    private final int msgPhotoEnd = 12290;
    /**
     * handleMessage has no case for this code; abort removes any pending one before ending an auto
     * or timer capture.
     */
    private final int msgUnused12291 = 12291;
    /**
     * abort posts this 2000 ms later when a stop is asked in a recording mode with recordingTime
     * under 2.
     */
    private final int msgAbortDelay = 12292;
    /**
     * Each onTick call reposts this with a 1000 ms delay while the mode is 0 to 3.
     */
    private final int msgTick = 12293;
    private final int msgRecordEnd = 12294;
    /**
     * broadcastMsg puts the outgoing type in arg1, so sendMessageType runs on the handler thread
     * whatever thread raised it.
     */
    private final int msgBroadcast = 12295;
    /**
     * Lets resetCapture on the AppContext run on the handler thread.
     */
    private final int msgResetCapture = 12296;
    /**
     * Posted 1000 ms after a recording ends, to clear recordFinished.
     */
    private final int msgRecordDone = 12297;

    /**
     * The Handler is created before anything else, so later steps and the api can already post to
     * it.
     */
    public CameraCtrlDao(AppContext appContext) {
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                switch (message.what) {
                    case msgRefresh:
                        CameraCtrlDao.this.sendRefresh();
                        break;
                    case msgSdInfo:
                        CameraCtrlDao.this.reqSdCardInfo();
                        break;
                    case msgPhotoEnd:
                        CameraCtrlDao.this.onTakePhotoEnd();
                        break;
                    case msgTick:
                        CameraCtrlDao.this.onTick();
                        break;
                    case msgRecordEnd:
                        CameraCtrlDao.this.onRecordVideoEnd();
                        break;
                    case msgBroadcast:
                        // arg1 holds the type that broadcastMsg stored.
                        CameraCtrlDao.this.sendMessageType(message.arg1);
                        break;
                    case msgResetCapture:
                        CameraCtrlDao.this.listener.resetCapture();
                        break;
                    case msgRecordDone:
                        CameraCtrlDao.this.recordFinished = false;
                        break;
                }
            }
        };
        DebugLog.debug("XFCtrlDao_MSTAR01");
        // Giving the state the api lets other code reach this instance's DVCtrlApi through it.
        this.state = appContext.cameraState;
        this.listener = appContext;
        this.setTool = appContext.setTool;
        // setTool.getMenuDao() must return an XFSetDao, or the cast throws.
        this.menuData = (XFSetDao) this.setTool.getMenuDao();
        this.api = new CameraApiImpl();
        // The api is created only after state, listener, setTool and menuData are set, because its
        // methods read them.
        this.state.setApi(this.api);
    }

    @Override
    public void onMessage(CameraMsg cameraMsg) {
        DebugLog.debug("XFCtrlDao_MSTAR01", "msg:" + cameraMsg);
        cameraMsg.dispatch();
    }

    @Override
    public void start() {
        DebugLog.debug("XFCtrlDao_MSTAR01");
        this.initializing = true;
        this.menusLoaded = false;
        this.sdInfoLoaded = false;
        this.timeSynced = false;
        reqMenus();
        reqSyncTime();
        reqSdCardInfo();
        openUdpReceiver();
        sendRefresh();
    }

    /**
     * Return codes used here: 0 means the request was queued, not that the device accepted it; -11
     * busy, -12 nothing to stop, -13 no card size, -14 too little space, -7 bad argument, -1 from
     * a lookup that failed or a stop asked too early. Each accessor that returns -15 sends no
     * request.
     */
    private class CameraApiImpl implements DVCtrlApi {

        @Override
        public boolean isRtspDisable() {
            // Reports rtspActive, which is true between a UDP rtsp status 0 and the following
            // status 1.
            return CameraCtrlDao.this.rtspActive;
        }

        @Override
        public boolean isRecording() {
            return CameraCtrlDao.this.state.recording;
        }

        @Override
        public boolean isCapturing() {
            return CameraCtrlDao.this.state.capturing;
        }

        @Override
        public long getTFCardSizeTotal() {
            // Bytes, as respSdCardInfo stores the reported number times 1024; 0 before the first
            // card reply or after a failed parse.
            return CameraCtrlDao.this.state.tfTotal;
        }

        @Override
        public long getTFCardSizeLeft() {
            return CameraCtrlDao.this.state.tfLeft;
        }

        @Override
        public int getCurMode() {
            return CameraCtrlDao.this.state.mode;
        }

        @Override
        public int changeMode(int mode) {
            DebugLog.debug("XFCtrlDao_MSTAR01", "mode:" + mode);
            if (isRecording() || isCapturing() || CameraCtrlDao.this.modeChanging) {
                return -11;
            }
            if (mode == CameraCtrlDao.this.state.mode) {
                CameraCtrlDao.this.sendRefresh();
                return 0;
            }
            CameraCtrlDao.this.modeChanging = true;
            CameraCtrlDao.this.sendModeCmd(mode);
            return 0;
        }

        @Override
        public int getCurModeCapture() {
            return CameraCtrlDao.this.state.captureMode;
        }

        @Override
        public int getCurModeRecord() {
            return CameraCtrlDao.this.state.recordMode;
        }

        @Override
        public int launch() {
            // Refused while anything is running or changing, and during the second after a
            // recording ends (recordFinished).
            if (isRecording() || isCapturing() || CameraCtrlDao.this.rtspActive || CameraCtrlDao.this.modeChanging || CameraCtrlDao.this.recordFinished) {
                return -11;
            }
            long tfCardSizeTotal = getTFCardSizeTotal();
            long tfCardSizeLeft = getTFCardSizeLeft();
            // A total of 0 means no card reply has been parsed yet, or the last one failed and
            // respSdCardInfo zeroed both sizes.
            if (tfCardSizeTotal <= 0) {
                return -13;
            }
            // Integer MiB check: a left value of 524,288,000 bytes gives 500 and returns -14, and
            // at least 501 MiB (525,336,576 bytes) is needed to go on.
            if (tfCardSizeLeft / 1024 / 1024 <= 500) {
                return -14;
            }
            int mode = CameraCtrlDao.this.state.mode;
            // Single-shot modes 4 and 6: resetCapture is posted at once and the method returns
            // without a refresh; capturing stays true until onTakePhotoEnd clears it.
            if (mode == 4 || mode == 6) {
                CameraCtrlDao.this.state.capturing = true;
                CameraCtrlDao.this.reqTakePhoto();
                CameraCtrlDao.this.handler.sendEmptyMessage(msgResetCapture);
                return 0;
            } else if (mode == 5) {
                CameraCtrlDao.this.state.capturing = true;
                CameraCtrlDao.this.state.captureTime = 0.0f;
                CameraCtrlDao.this.reqTakePhoto();
                DebugLog.debug("XFCtrlDao_MSTAR01", "launch -- capture auto - time:" + CameraCtrlDao.this.state.captureTime);
            } else if (mode == 7) {
                CameraCtrlDao.this.state.capturing = true;
                CameraCtrlDao.this.state.captureTime = 0.0f;
                CameraCtrlDao.this.reqTakePhoto();
                DebugLog.debug("XFCtrlDao_MSTAR01", "launch -- capture timer - time:" + CameraCtrlDao.this.state.captureTime);
            } else if (mode != 0 && mode != 3 && mode != 1) {
                if (mode != 2) {
                    return 0;
                }
                CameraCtrlDao.this.state.recording = true;
                // Restarted at 0; UDP rec_time pushes and onTick advance it afterwards.
                CameraCtrlDao.this.state.recordingTime = 0;
                CameraCtrlDao.this.reqRecordVideo(true);
                DebugLog.debug("XFCtrlDao_MSTAR01", "launch -- record loop - start maxtime:" + CameraCtrlDao.this.state.recLoopTimeMax);
            } else {
                CameraCtrlDao.this.state.recording = true;
                CameraCtrlDao.this.state.recordingTime = 0;
                CameraCtrlDao.this.reqRecordVideo(true);
                DebugLog.debug("XFCtrlDao_MSTAR01", "launch -- record normal/lapse/slow - start");
            }
            // Lets the listener see the new capturing or recording flag.
            CameraCtrlDao.this.sendRefresh();
            return 0;
        }

        @Override
        public int abort() {
            if (!isRecording() && !isCapturing()) {
                return -12;
            }
            if (CameraCtrlDao.this.photoEnding || CameraCtrlDao.this.abortPending) {
                return -11;
            }
            if (isRecording() && CameraCtrlDao.this.state.recordingTime <= 2) {
                return -1;
            }
            int mode = CameraCtrlDao.this.state.mode;
            if (mode != 4 && mode != 6) {
                if (mode != 5 && mode != 7) {
                    if (mode == 0 || mode == 3 || mode == 2 || mode == 1) {
                        CameraCtrlDao.this.abortPending = true;
                        // Only reachable when capturing alone is set in a recording mode, since a
                        // recording with 2 s or less already returned -1.
                        if (CameraCtrlDao.this.state.recordingTime < 2) {
                            CameraCtrlDao.this.handler.sendEmptyMessageDelayed(msgAbortDelay, 2000L);
                        } else {
                            CameraCtrlDao.this.reqRecordVideo(false);
                        }
                    }
                } else {
                    if (CameraCtrlDao.this.handler.hasMessages(msgUnused12291)) {
                        CameraCtrlDao.this.handler.removeMessages(msgUnused12291);
                    }
                    // A second capture request goes out, then photoEnding is set before
                    // onTakePhotoEnd so that any abort in between gets -11.
                    CameraCtrlDao.this.reqTakePhoto();
                    CameraCtrlDao.this.photoEnding = true;
                    CameraCtrlDao.this.onTakePhotoEnd();
                }
                return 0;
            }
            return -11;
        }

        @Override
        public int getWifiOnOff() {
            return CameraCtrlDao.this.listener.isWifiOn() ? 1 : 0;
        }

        @Override
        public int setWifiOff() {
            if (isCapturing() || isRecording() || CameraCtrlDao.this.modeChanging) {
                return -11;
            }
            return 0;
        }

        @Override
        public int getSetValue(String name) {
            if (name == null || "".equals(name) || CameraCtrlDao.this.state == null || CameraCtrlDao.this.state.menuValues == null) {
                return -7;
            }
            return CameraCtrlDao.this.getIndexByTarget(name);
        }

        @Override
        public int setSetValue(String name, int index) {
            if (name == null || "".equals(name) || index < 0) {
                return -7;
            }
            return CameraCtrlDao.this.setByTagAndIndex(name, index);
        }

        @Override
        public int getModeResolutionValue(int mode) {
            String target = "Camera.Menu.NRecRes";
            if (mode == 1) {
                target = "Camera.Menu.SRecType";
            } else if (mode == 2) {
                target = "Camera.Menu.LRecRes";
            } else if (mode == 3) {
                target = "Camera.Menu.TLRecRes";
            } else if (mode == 4) {
                target = "Camera.Menu.NPhotoRes";
            } else if (mode == 5) {
                target = "Camera.Menu.APhotoRes";
            } else if (mode == 6) {
                target = "Camera.Menu.CPhotoRes";
            } else if (mode == 7) {
                target = "Camera.Menu.TPhotoRes";
            }
            return CameraCtrlDao.this.getIndexByTarget(target);
        }

        @Override
        public int setModeResolutionValue(int mode, int index) {
            if (isCapturing() || isRecording()) {
                return -11;
            }
            String target = "Camera.Menu.NRecRes";
            if (mode == 1) {
                target = "Camera.Menu.SRecType";
            } else if (mode == 2) {
                target = "Camera.Menu.LRecRes";
            } else if (mode == 3) {
                target = "Camera.Menu.TLRecRes";
            } else if (mode == 4) {
                target = "Camera.Menu.NPhotoRes";
            } else if (mode == 5) {
                target = "Camera.Menu.APhotoRes";
            } else if (mode == 6) {
                target = "Camera.Menu.CPhotoRes";
            } else if (mode == 7) {
                target = "Camera.Menu.TPhotoRes";
            }
            String tagByTarget = CameraCtrlDao.this.getTagByTarget(target);
            String commandTag = CameraCtrlDao.this.getCommandTag(tagByTarget);
            String valueAt = CameraCtrlDao.this.getValueAt(tagByTarget, index);
            CameraCtrlDao.this.sendCmd("set", commandTag, "http://" + AppConfig.deviceHost + "/cgi-bin/Config.cgi?action=set&property=" + commandTag + "&value=" + valueAt);
            return 0;
        }

        @Override
        public JSONObject getModeResolutionInfo(int mode) {
            String target = "Camera.Menu.NRecRes";
            if (mode == 1) {
                target = "Camera.Menu.SRecType";
            } else if (mode == 2) {
                target = "Camera.Menu.LRecRes";
            } else if (mode == 3) {
                target = "Camera.Menu.TLRecRes";
            } else if (mode == 4) {
                target = "Camera.Menu.NPhotoRes";
            } else if (mode == 5) {
                target = "Camera.Menu.APhotoRes";
            } else if (mode == 6) {
                target = "Camera.Menu.CPhotoRes";
            } else if (mode == 7) {
                target = "Camera.Menu.TPhotoRes";
            }
            return CameraCtrlDao.this.setTool.getMenuItem(CameraCtrlDao.this.getTagByTarget(target));
        }

        @Override
        public String getModeResolutionStr(int mode) {
            String target = "Camera.Menu.NRecRes";
            if (mode == 1) {
                target = "Camera.Menu.SRecType";
            } else if (mode == 2) {
                target = "Camera.Menu.LRecRes";
            } else if (mode == 3) {
                target = "Camera.Menu.TLRecRes";
            } else if (mode == 4) {
                target = "Camera.Menu.NPhotoRes";
            } else if (mode == 5) {
                target = "Camera.Menu.APhotoRes";
            } else if (mode == 6) {
                target = "Camera.Menu.CPhotoRes";
            } else if (mode == 7) {
                target = "Camera.Menu.TPhotoRes";
            }
            return CameraCtrlDao.this.getLocalizedValue(target);
        }

        @Override
        public JSONObject getRecordLoopTimeInfo() {
            return CameraCtrlDao.this.setTool.getMenuItem(CameraCtrlDao.this.getTagByTarget("Camera.Menu.LRecTime"));
        }

        @Override
        public int getRecordLoopTimeValue() {
            return CameraCtrlDao.this.getIndexByTarget("Camera.Menu.LRecTime");
        }

        @Override
        public int setRecordLoopTimeValue(int index) {
            if (isCapturing() || isRecording()) {
                return -11;
            }
            return CameraCtrlDao.this.setByTagAndIndex(CameraCtrlDao.this.getTagByTarget("Camera.Menu.LRecTime"), index);
        }

        @Override
        public String getRecordLoopTimeStr() {
            return CameraCtrlDao.this.getLocalizedValue("Camera.Menu.LRecTime");
        }

        @Override
        public JSONObject getRecordLapseTimeInfo() {
            return CameraCtrlDao.this.setTool.getMenuItem(CameraCtrlDao.this.getTagByTarget("Camera.Menu.TLRecIntervals"));
        }

        @Override
        public int getRecordLapseTimeValue() {
            return CameraCtrlDao.this.getIndexByTarget("Camera.Menu.TLRecIntervals");
        }

        @Override
        public int setRecordLapseTimeValue(int index) {
            if (isCapturing() || isRecording()) {
                return -11;
            }
            return CameraCtrlDao.this.setByTagAndIndex(CameraCtrlDao.this.getTagByTarget("Camera.Menu.TLRecIntervals"), index);
        }

        @Override
        public String getRecordLapseTimeStr() {
            return CameraCtrlDao.this.getLocalizedValue("Camera.Menu.TLRecIntervals");
        }

        @Override
        public JSONObject getCaptureMotionTimeInfo() {
            return CameraCtrlDao.this.setTool.getMenuItem(CameraCtrlDao.this.getTagByTarget("Camera.Menu.CPhotoFEQ"));
        }

        @Override
        public int getCaptureMotionTimeValue() {
            return CameraCtrlDao.this.getIndexByTarget("Camera.Menu.CPhotoFEQ");
        }

        @Override
        public int setCaptureMotionTimeValue(int index) {
            if (isCapturing() || isRecording()) {
                return -11;
            }
            return CameraCtrlDao.this.setByTagAndIndex(CameraCtrlDao.this.getTagByTarget("Camera.Menu.CPhotoFEQ"), index);
        }

        @Override
        public String getCaptureMotionTimeStr() {
            return CameraCtrlDao.this.getLocalizedValue("Camera.Menu.CPhotoFEQ");
        }

        @Override
        public JSONObject getCaptureAutoTimeInfo() {
            return CameraCtrlDao.this.setTool.getMenuItem(CameraCtrlDao.this.getTagByTarget("Camera.Menu.APhotoIntervals"));
        }

        @Override
        public int getCaptureAutoTimeValue() {
            return CameraCtrlDao.this.getIndexByTarget("Camera.Menu.APhotoIntervals");
        }

        @Override
        public int setCaptureAutoTimeValue(int index) {
            if (isCapturing() || isRecording()) {
                return -11;
            }
            return CameraCtrlDao.this.setByTagAndIndex(CameraCtrlDao.this.getTagByTarget("Camera.Menu.APhotoIntervals"), index);
        }

        @Override
        public String getCaptureAutoTimeStr() {
            return CameraCtrlDao.this.getLocalizedValue("Camera.Menu.APhotoIntervals");
        }

        @Override
        public JSONObject getCaptureTimerTimeInfo() {
            return CameraCtrlDao.this.setTool.getMenuItem(CameraCtrlDao.this.getTagByTarget("Camera.Menu.TPhotoCountDown"));
        }

        @Override
        public int getCaptureTimerTimeValue() {
            return CameraCtrlDao.this.getIndexByTarget("Camera.Menu.TPhotoCountDown");
        }

        @Override
        public int setCaptureTimerTimeValue(int index) {
            if (isCapturing() || isRecording()) {
                return -11;
            }
            return CameraCtrlDao.this.setByTagAndIndex(CameraCtrlDao.this.getTagByTarget("Camera.Menu.TPhotoCountDown"), index);
        }

        @Override
        public String getCaptureTimerTimeStr() {
            return CameraCtrlDao.this.getLocalizedValue("Camera.Menu.TPhotoCountDown");
        }

        @Override
        public float getCaptureTime() {
            return CameraCtrlDao.this.state.captureTime;
        }

        @Override
        public int getRecordingTime() {
            return CameraCtrlDao.this.state.recordingTime;
        }

        @Override
        public int getRecordSoundOnOff() {
            return -15;
        }

        @Override
        public int setRecordSoundOnOff(int value) {
            if (isCapturing() || isRecording() || CameraCtrlDao.this.modeChanging) {
                return -11;
            }
            return -15;
        }

        @Override
        public int getSensorMode() {
            return -15;
        }

        @Override
        public int setSensorMode(int value) {
            return -15;
        }

        @Override
        public int getImageRotationOnOff() {
            return -15;
        }

        @Override
        public int setImageRotationOnOff(int value) {
            if (isCapturing() || isRecording() || CameraCtrlDao.this.modeChanging) {
                return -11;
            }
            return -15;
        }

        @Override
        public int getTimeWaterMarkOnOff() {
            return -15;
        }

        @Override
        public int setTimeWaterMarkOnOff(int value) {
            if (isCapturing() || isRecording()) {
                return -11;
            }
            return -15;
        }

        @Override
        public int getLightFreqValue() {
            return -15;
        }

        @Override
        public int setLightFreqValue(int value) {
            if (isCapturing() || isRecording() || CameraCtrlDao.this.modeChanging) {
                return -11;
            }
            return -15;
        }

        @Override
        public int getIndicatedLightOnOff() {
            return -15;
        }

        @Override
        public int setIndicatedLightOnOff(int value) {
            if (isCapturing() || isRecording()) {
                return -11;
            }
            return -15;
        }

        @Override
        public int getExposureValue() {
            return -15;
        }

        @Override
        public int setExposureValue(int value) {
            if (isCapturing() || isRecording() || CameraCtrlDao.this.modeChanging) {
                return -11;
            }
            return -15;
        }

        @Override
        public int getWhiteBalanceValue() {
            return -15;
        }

        @Override
        public int setWhiteBalanceValue(int value) {
            if (isCapturing() || isRecording() || CameraCtrlDao.this.modeChanging) {
                return -11;
            }
            return -15;
        }

        @Override
        public int getScreenSaverValue() {
            return -15;
        }

        @Override
        public int setScreenSaverValue(int value) {
            if (isCapturing() || isRecording()) {
                return -11;
            }
            return -15;
        }

        @Override
        public int resetDevice() {
            if (isCapturing() || isRecording() || CameraCtrlDao.this.modeChanging) {
                return -11;
            }
            CameraCtrlDao.this.sendCmd("set", "FactoryReset", "http://" + AppConfig.deviceHost + "/cgi-bin/Config.cgi?action=set&property=FactoryReset&value=FactoryReset");
            return 0;
        }

        @Override
        public int formatDeviceCard() {
            if (isCapturing() || isRecording()) {
                return -11;
            }
            CameraCtrlDao.this.sendCmd("set", "SD0", "http://" + AppConfig.deviceHost + "/cgi-bin/Config.cgi?action=set&property=SD0&value=format");
            return 0;
        }

        @Override
        public int syncDeviceTime() {
            if (isCapturing() || isRecording()) {
                return -11;
            }
            CameraCtrlDao.this.reqSyncTime();
            return 0;
        }

        @Override
        public int reqBatteryInfo() {
            CameraCtrlDao.this.reqBattery();
            return 0;
        }

        @Override
        public int changeCam() {
            return -15;
        }

        @Override
        public int setKeepAliveThreadOpen(boolean open) {
            if (CameraCtrlDao.this.keepAliveRunning) {
                return -11;
            }
            CameraCtrlDao.this.keepAliveRunning = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (open) {
                        if (!CameraCtrlDao.udpRunning) {
                            CameraCtrlDao.this.openUdpReceiver();
                        }
                    } else if (CameraCtrlDao.udpRunning) {
                        // The flag is cleared before the socket closes, so when the pending
                        // receive throws, the receive loop sees false and ends.
                        CameraCtrlDao.udpRunning = false;
                        // The receiver thread may not have bound its socket yet.
                        if (CameraCtrlDao.this.udpSocket != null) {
                            CameraCtrlDao.this.udpSocket.close();
                        }
                    }
                    try {
                        Thread.sleep(500L);
                    } catch (Exception e) {
                    }
                    CameraCtrlDao.this.keepAliveRunning = false;
                }
            }).start();
            return 0;
        }

        @Override
        public int deleteDevFile(String fileName) {
            return CameraCtrlDao.this.sendDeleteCmd(fileName);
        }

        @Override
        public int getBatteryInfo() {
            return CameraCtrlDao.this.state.battery;
        }
    }

    /**
     * The reply is parsed by respGetAllMenus.
     */
    private void reqMenus() {
        sendCmd("get", "Camera.Menu.*", "http://" + AppConfig.deviceHost + "/cgi-bin/Config.cgi?action=get&property=Camera.Menu.*");
    }

    /**
     * Calendar fields 11, 12, 13, 1, 2 and 5 are HOUR_OF_DAY, MINUTE, SECOND, YEAR, MONTH and
     * DAY_OF_MONTH. Each is padded to two digits when under 10, so an hour of 7 becomes "07".
     */
    private void reqSyncTime() {
        DebugLog.debug(this.tag, "reqTimetoDev()");
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(11);
        StringBuilder hourBuilder = new StringBuilder();
        hourBuilder.append("");
        hourBuilder.append(hour >= 10 ? "" : "0");
        hourBuilder.append(hour);
        String hourStr = hourBuilder.toString();
        int minute = calendar.get(12);
        StringBuilder minuteBuilder = new StringBuilder();
        minuteBuilder.append("");
        minuteBuilder.append(minute >= 10 ? "" : "0");
        minuteBuilder.append(minute);
        String minuteStr = minuteBuilder.toString();
        int second = calendar.get(13);
        StringBuilder secondBuilder = new StringBuilder();
        secondBuilder.append("");
        secondBuilder.append(second >= 10 ? "" : "0");
        secondBuilder.append(second);
        String secondStr = secondBuilder.toString();
        int year = calendar.get(1);
        StringBuilder yearBuilder = new StringBuilder();
        yearBuilder.append("");
        yearBuilder.append(year >= 10 ? "" : "0");
        yearBuilder.append(year);
        String yearStr = yearBuilder.toString();
        // Calendar.MONTH counts from 0, so adding 1 gives 1 to 12.
        int month = calendar.get(2) + 1;
        StringBuilder monthBuilder = new StringBuilder();
        monthBuilder.append("");
        monthBuilder.append(month >= 10 ? "" : "0");
        monthBuilder.append(month);
        String monthStr = monthBuilder.toString();
        int day = calendar.get(5);
        StringBuilder dayBuilder = new StringBuilder();
        dayBuilder.append("");
        dayBuilder.append(day >= 10 ? "" : "0");
        dayBuilder.append(day);
        // Fields are joined by "$" in the order year, month, day, hour, minute, second.
        String timeValue = yearStr + "$" + monthStr + "$" + dayBuilder.toString() + "$" + hourStr + "$" + minuteStr + "$" + secondStr;
        sendCmd("set", "TimeSettings", "http://" + AppConfig.deviceHost + "/cgi-bin/Config.cgi?action=set&property=TimeSettings&value=" + timeValue);
    }

    private void reqBattery() {
        DebugLog.debug(this.tag, "");
    }

    /**
     * The reply goes to respSdCardInfo; many paths post msgSdInfo to call this again after a
     * capture, recording or card event.
     */
    private void reqSdCardInfo() {
        DebugLog.debug(this.tag, "reqGetSDCardInfo()");
        sendCmd("get", "Camera.Menu.CardInfo.*", "http://" + AppConfig.deviceHost + "/cgi-bin/Config.cgi?action=get&property=Camera.Menu.CardInfo.*");
    }

    private int reqTakePhoto() {
        DebugLog.debug(this.tag, "reqTakePhoto()");
        // The logged property is "Capture" while the URL sets Video; dispatchResult matches on
        // "Capture", so the reply does not trigger a menu reload.
        sendCmd("set", "Capture", "http://" + AppConfig.deviceHost + "/cgi-bin/Config.cgi?action=set&property=Video&value=capture");
        return 0;
    }

    /**
     * Property "Video" is one of those dispatchResult leaves out of the menu reload.
     */
    private int reqRecordVideo(boolean start) {
        DebugLog.debug(this.tag, "reqRecordVideo()");
        if (start) {
            sendCmd("set", "Video", "http://" + AppConfig.deviceHost + "/cgi-bin/Config.cgi?action=set&property=Video&value=recordon");
            return 0;
        }
        sendCmd("set", "Video", "http://" + AppConfig.deviceHost + "/cgi-bin/Config.cgi?action=set&property=Video&value=recordoff");
        return 0;
    }

    /**
     * Runs on a sendCmd worker thread. Each line holding "Camera.Menu" with exactly one "=" is
     * stored trimmed; menuValues is created once and entries are only added or overwritten. Four
     * values are parsed after their unit is stripped, so "10S" gives 10 and "3MIN" gives 3. A
     * value that is not a number after that throws NumberFormatException, which reaches sendCmd's
     * catch, and the rest of this method does not run.
     */
    private void respGetAllMenus(String result) {
        DebugLog.debug(this.tag, "respGetAllMenusValues() result:" + result);
        String[] lines = result.split("\n");
        if (this.state.menuValues == null) {
            this.state.menuValues = new HashMap<>();
        }
        for (String line : lines) {
            if (line.contains("Camera.Menu")) {
                String[] pair = line.split("=");
                if (pair.length == 2) {
                    String key = pair[0].trim();
                    String value = pair[1].trim();
                    this.state.menuValues.put(key, value);
                    if (key.equals("Camera.Menu.CPhotoFEQ")) {
                        this.state.motionPhotoFeq = Integer.parseInt(value.replace("S", ""));
                    }
                    if (key.equals("Camera.Menu.TPhotoCountDown")) {
                        this.state.timerPhotoCountDown = Integer.parseInt(value.replace("S", ""));
                    }
                    if (key.equals("Camera.Menu.APhotoIntervals")) {
                        this.state.autoPhotoIntervals = Integer.parseInt(value.replace("S", ""));
                    }
                    if (key.equals("Camera.Menu.LRecTime")) {
                        this.state.recLoopTimeMax = Integer.parseInt(value.replace("MIN", ""));
                    }
                }
            }
        }
        DebugLog.debug(this.tag, "respGetAllMenusValues() Motion_pictures\uff1a" + this.state.motionPhotoFeq + " Time_take_photos\uff1a" + this.state.timerPhotoCountDown + " Automatically_take_pictures\uff1a" + this.state.autoPhotoIntervals + " recordingTimeMAX\uff1a" + this.state.recLoopTimeMax);
        // wait until the settings data has been loaded
        while (true) {
            // Polls every 50 ms until getMenus holds at least 9 entries; this blocks only the
            // sendCmd worker thread.
            if (this.menuData.getMenus() != null && this.menuData.getMenus().length() >= 9) {
                break;
            }
            DebugLog.debug(this.tag, "respGetAllMenusValues() wait setdata init~~~");
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Mode is derived only after all values are stored, because updateMode reads sysworkmode
        // from menuValues.
        updateMode();
        // During initialization the reply only marks its flag; after that each reload posts its
        // own refresh.
        if (this.initializing) {
            this.menusLoaded = true;
            checkInitDone();
            return;
        }
        this.handler.sendEmptyMessage(msgRefresh);
    }

    /**
     * Modes below 4 also go into recordMode and modes 4 to 7 into captureMode, so each keeps the
     * last mode of its kind. sysworkmode must be in menuValues, since parseMode calls equals on
     * the value.
     */
    private void updateMode() {
        DebugLog.debug(this.tag, "updateValues()");
        String modeValue = this.state.menuValues.get("Camera.Menu.sysworkmode");
        this.state.mode = parseMode(modeValue);
        if (this.state.mode < 4) {
            this.state.recordMode = this.state.mode;
        } else {
            this.state.captureMode = this.state.mode;
        }
        DebugLog.debug(this.tag, "updateValues() mode:" + this.state.mode + " strMode:" + modeValue);
    }

    /**
     * Only LifeTimeTotal and RemainLifeTime lines are read, each number times 1024, so "1000"
     * becomes 1,024,000 bytes; missing lines leave earlier values. Any parse error, including a
     * line with no "=", zeroes both sizes, and launch then returns -13.
     */
    private void respSdCardInfo(String result) {
        DebugLog.debug(this.tag, "respGetSDCardInfo() result:" + result);
        String[] lines = result.split("\n");
        try {
            for (String line : lines) {
                if (line.contains("Camera.Menu.CardInfo.LifeTimeTotal")) {
                    this.state.tfTotal = Long.parseLong(line.split("=")[1].trim()) * 1024;
                } else if (line.contains("Camera.Menu.CardInfo.RemainLifeTime")) {
                    this.state.tfLeft = Long.parseLong(line.split("=")[1].trim()) * 1024;
                }
            }
        } catch (Exception e) {
            DebugLog.debug(this.tag, "respGetSDCardInfo() result:" + result + " error!!! e:" + e.toString());
            this.state.tfLeft = 0L;
            this.state.tfTotal = 0L;
        }
        DebugLog.debug(this.tag, "respGetSDCardInfo() size_left_B:" + this.state.tfLeft + " size_total_B:" + this.state.tfTotal);
        if (this.sdStatusChanged) {
            this.sdStatusChanged = false;
            broadcastMsg(49162);
        }
        if (this.initializing) {
            this.sdInfoLoaded = true;
            checkInitDone();
            return;
        }
        this.handler.sendEmptyMessage(msgRefresh);
    }

    /**
     * The reply text is only logged; its content does not change state.
     */
    private void respSyncTime(String result) {
        DebugLog.debug(this.tag, "respTimetoDev() result:" + result);
        if (this.initializing) {
            this.timeSynced = true;
            checkInitDone();
            return;
        }
        this.handler.sendEmptyMessage(msgRefresh);
    }

    /**
     * The thread waits 2 s, then polls rtspActive every 200 ms, then clears modeChanging and
     * reloads the menus so updateMode picks up the new mode. changeMode and launch stay at -11
     * until then.
     */
    private void onChangeModeResult(String result) {
        DebugLog.debug(this.tag, "respChangeMode() result:" + result);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                while (CameraCtrlDao.this.rtspActive) {
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                CameraCtrlDao.this.modeChanging = false;
                CameraCtrlDao.this.reqMenus();
            }
        }).start();
    }

    /**
     * Called on the handler thread and also directly from the UDP thread. recordFinished makes
     * launch return -11 until the msgRecordDone message clears it 1 s later. Refresh and card info are
     * posted to the handler rather than called here.
     */
    private void onRecordVideoEnd() {
        DebugLog.debug(this.tag, "respRecordVideoEnd()");
        // resetCapture is posted only when some recording time was counted.
        if (this.state.recordingTime > 0) {
            this.handler.sendEmptyMessage(msgResetCapture);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Waits until the stream is back, as marked by the rtsp status 1 push.
                while (CameraCtrlDao.this.rtspActive) {
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // recordFinished is set before recording goes false, so launch keeps returning -11
                // until msgRecordDone arrives.
                CameraCtrlDao.this.recordFinished = true;
                CameraCtrlDao.this.state.recording = false;
                CameraCtrlDao.this.abortPending = false;
                CameraCtrlDao.this.handler.sendEmptyMessage(msgRefresh);
                CameraCtrlDao.this.handler.sendEmptyMessage(msgSdInfo);
                DebugLog.debug(CameraCtrlDao.this.tag, "respRecordVideoEnd() finally~~~~");
                CameraCtrlDao.this.handler.sendEmptyMessageDelayed(msgRecordDone, 1000L);
            }
        }).start();
    }

    /**
     * Reached from the handler, from abort on the caller's thread and from the UDP thread. The
     * worker waits out rtspActive and then 1 s more before it clears capturing and photoEnding and
     * posts a refresh and a card info request.
     */
    private void onTakePhotoEnd() {
        DebugLog.debug(this.tag, "respTakePhotoEnd()");
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (CameraCtrlDao.this.rtspActive) {
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                CameraCtrlDao.this.state.capturing = false;
                CameraCtrlDao.this.photoEnding = false;
                CameraCtrlDao.this.handler.sendEmptyMessage(msgRefresh);
                CameraCtrlDao.this.handler.sendEmptyMessage(msgSdInfo);
                DebugLog.debug(CameraCtrlDao.this.tag, "respTakePhotoEnd() finally~~~~");
            }
        }).start();
    }

    /**
     * "MODE1" to "MODE7" map to 1 to 7; any other string, "MODE0" included, gives 0.
     */
    private int parseMode(String modeValue) {
        if (modeValue.equals("MODE1")) {
            return 1;
        }
        if (modeValue.equals("MODE2")) {
            return 2;
        }
        if (modeValue.equals("MODE3")) {
            return 3;
        }
        if (modeValue.equals("MODE4")) {
            return 4;
        }
        if (modeValue.equals("MODE5")) {
            return 5;
        }
        if (modeValue.equals("MODE6")) {
            return 6;
        }
        return modeValue.equals("MODE7") ? 7 : 0;
    }

    /**
     * Called after each init reply; only the last of the three to arrive sends the refresh, and
     * later replies take their own refresh path because initializing is then false.
     */
    private void checkInitDone() {
        if (this.initializing && this.sdInfoLoaded && this.timeSynced && this.menusLoaded) {
            this.initializing = false;
            this.handler.sendEmptyMessage(msgRefresh);
        }
    }

    /**
     * Two threads start: one receives pushes and one sends keep-alives. The static flag is set
     * before either starts, so a second call returns early.
     */
    private void openUdpReceiver() {
        DebugLog.debug(this.tag, "openUDPRecv()");
        if (udpRunning) {
            DebugLog.debug(this.tag, "openUDPRecv() already open!!!");
            return;
        }
        udpRunning = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Binds port 49142; if the bind throws SocketException, the receive loop never
                    // runs and the thread logs and ends.
                    CameraCtrlDao.this.udpSocket = new DatagramSocket(49142);
                    while (CameraCtrlDao.udpRunning) {
                        // A new 1024-byte buffer per packet; a longer datagram is cut to 1024
                        // bytes by DatagramSocket.
                        DatagramPacket datagramPacket = new DatagramPacket(new byte[1024], 1024);
                        try {
                            CameraCtrlDao.this.udpSocket.receive(datagramPacket);
                            // Decoded with the platform default charset and trimmed, so a trailing
                            // newline is removed.
                            String received = new String(datagramPacket.getData(), 0, datagramPacket.getLength()).trim();
                            DebugLog.debug(CameraCtrlDao.this.tag, "openUDPRecv() --- " + received);
                            // Parsing runs on this thread, so the end-of-action handlers and the
                            // 100 ms rtsp pause all run here.
                            CameraCtrlDao.this.handleUdpMessage(received);
                        } catch (IOException e) {
                            e.printStackTrace();
                            DebugLog.debug(CameraCtrlDao.this.tag, "openUDPRecv() recv error!!!");
                        }
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            DebugLog.debug(CameraCtrlDao.this.tag, "openUDPRecv() sleep error!!!");
                        }
                    }
                } catch (SocketException e) {
                    e.printStackTrace();
                    DebugLog.debug(CameraCtrlDao.this.tag, "openUDPRecv() new DatagramSocket error!!!");
                }
                DebugLog.debug(CameraCtrlDao.this.tag, "openUDPRecv() udp part end~~~~");
            }
        }).start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // every 2 seconds send a keep-alive to the device while the receiver runs
                keepAlive:
                while (true) {
                    // Counts the sleeps in ms; the labelled continue below starts the outer loop
                    // again, which resets it to 0 after each send.
                    int elapsed = 0;
                    while (CameraCtrlDao.udpRunning) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        elapsed += 100;
                        if (elapsed >= 2000) {
                            // This call's reply is dispatched to no branch; a failure only counts
                            // toward failCount and is not resent.
                            CameraCtrlDao.this.sendCmd("set", "StreamStatus", "http://" + AppConfig.deviceHost + "/cgi-bin/Config.cgi?action=set&property=StreamStatus&value=ON");
                            continue keepAlive;
                        }
                    }
                    // Reached once udpRunning turns false.
                    DebugLog.debug(CameraCtrlDao.this.tag, "openUDPRecv() keep alive part end~~~~");
                    return;
                }
            }
        }).start();
    }

    /**
     * Expects "action=NAME", a newline, then a "status=N" or "time=N" body. For
     * "action=rec\nstatus=0" the action is "rec" and the value "0", which ends the recording. Text
     * with no newline after the action, or a body that is not a number, throws; the outer catch
     * logs it.
     */
    private void handleUdpMessage(String message) {
        DebugLog.debug(this.tag, "handleUDPRecv()  result:" + message);
        if (!message.contains("action")) {
            return;
        }
        try {
            String actionPart = message.substring(message.indexOf("action="));
            int newline = actionPart.indexOf("\n");
            String action = actionPart.substring(0, newline).replace("action=", "");
            String body = actionPart.substring(newline + 1);
            String value;
            if (action.equals("sd_format") || action.equals("sd_status") || action.equals("cap") || action.equals("rec") || action.equals("rtsp")) {
                value = body.replace("status=", "");
                int intValue = Integer.parseInt(value);
                if (action.equals("sd_format")) {
                    // Status 0 broadcasts 49165 and -1 broadcasts 49166; any other value
                    // broadcasts nothing, and card info is requested in every case.
                    if (intValue == 0) {
                        broadcastMsg(49165);
                    } else if (intValue == -1) {
                        broadcastMsg(49166);
                    }
                    this.handler.sendEmptyMessage(msgSdInfo);
                } else if (action.equals("sd_status")) {
                    // Status 2 also ends a recording that has counted no time yet, and any capture
                    // in progress.
                    if (intValue == 0) {
                        broadcastMsg(49168);
                    } else if (intValue == 1) {
                        broadcastMsg(49167);
                    } else if (intValue == 2) {
                        broadcastMsg(49169);
                        if (this.state.recording && this.state.recordingTime <= 0) {
                            onRecordVideoEnd();
                        }
                        if (this.state.capturing) {
                            onTakePhotoEnd();
                        }
                    }
                    // The card info reply this triggers will broadcast 49162.
                    this.sdStatusChanged = true;
                    this.handler.sendEmptyMessage(msgSdInfo);
                } else if (action.equals("cap")) {
                    // In auto mode 5 this push does not end the capture; abort or an sd_status 2
                    // push does.
                    if (intValue == 0 && this.state.mode != 5) {
                        onTakePhotoEnd();
                    }
                } else if (action.equals("rec")) {
                    if (intValue == 0) {
                        onRecordVideoEnd();
                    }
                } else if (action.equals("rtsp")) {
                    // Status 0 marks the stream busy; status 1 stops it, waits 100 ms, clears
                    // rtspActive and broadcasts 53504, which lets the waiting end-of-action
                    // threads go on.
                    if (intValue == 0) {
                        this.rtspActive = true;
                        this.listener.stopStream();
                    } else if (intValue == 1) {
                        this.listener.stopStream();
                        try {
                            Thread.sleep(100L);
                        } catch (Exception e) {
                        }
                        this.rtspActive = false;
                        broadcastMsg(53504);
                    }
                }
            } else if (action.equals("rec_time") || action.equals("cap_countdown")) {
                value = body.replace("time=", "");
                if (action.equals("rec_time")) {
                    // Milliseconds to whole seconds by integer division, so "2500" gives 2;
                    // setting recording also picks up a recording that launch did not start.
                    this.state.recordingTime = Integer.parseInt(value) / 1000;
                    DebugLog.debug(this.tag, "handleUDPRecv()  recordingTime:" + this.state.recordingTime);
                    if (!this.state.recording) {
                        this.state.recording = true;
                    }
                    this.handler.sendEmptyMessage(msgRefresh);
                } else if (action.equals("cap_countdown")) {
                    // A countdown of 0 posts resetCapture before the refresh.
                    this.state.captureTime = Integer.parseInt(value);
                    DebugLog.debug(this.tag, "handleUDPRecv()  captureTime:" + this.state.captureTime);
                    if (!this.state.capturing) {
                        this.state.capturing = true;
                    }
                    if (this.state.captureTime == 0.0f) {
                        this.handler.sendEmptyMessage(msgResetCapture);
                    }
                    this.handler.sendEmptyMessage(msgRefresh);
                }
            } else {
                DebugLog.debug(this.tag, "handleUDPRecv()  unkown action~~~ result:" + message);
                return;
            }
            // Logged only for the known actions; unknown ones returned above.
            DebugLog.debug(this.tag, "handleUDPRecv()  action:" + action + " value:" + value);
        } catch (Exception e) {
            DebugLog.debug(this.tag, "handleUDPRecv()  error!!! " + message);
        }
    }

    /**
     * The current raw value is found in the tag's raw value list, and the entry at the same index
     * in the "values" array of getMenuItem is returned. Both lists must be in the same order. ""
     * is returned when the tag is missing, the list is empty, the value is not found or the index
     * is past the array.
     */
    private String getLocalizedValue(String target) {
        String tagByTarget = getTagByTarget(target);
        String valueLan = "";
        if (tagByTarget == null || "".equals(tagByTarget)) {
            DebugLog.debug(this.tag, "getValueLanByTarget() tag:" + tagByTarget + " tag null error!!!");
        } else {
            // No value before the first menu reply has created menuValues.
            String value = this.state.menuValues == null ? null : this.state.menuValues.get(target);
            // getTagValues must map each tag to an ArrayList<String>, or this cast throws.
            ArrayList<String> values = (ArrayList<String>) this.menuData.getTagValues().get(tagByTarget);
            if (values != null && values.size() > 0) {
                int size = values.size();
                int index = 0;
                // Linear search for the current raw value; index ends at -1 when none matches, or
                // when value is null.
                while (true) {
                    if (index < size) {
                        if (values.get(index).equals(value)) {
                            break;
                        }
                        index++;
                    } else {
                        index = -1;
                        break;
                    }
                }
                if (index >= 0) {
                    JSONObject fileInfo = this.setTool.getMenuItem(tagByTarget);
                    try {
                        JSONArray localizedValues = fileInfo.getJSONArray("values");
                        if (localizedValues.length() > index) {
                            // Each entry of "values" must be a String, or this cast throws.
                            valueLan = (String) localizedValues.get(index);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    DebugLog.debug(this.tag, "getValueLanByTarget() tag:" + tagByTarget + " target: " + target + " value:" + value + " index:" + index + " valueLan:" + valueLan);
                    return valueLan;
                }
                DebugLog.debug(this.tag, "getValueLanByTarget() target:" + target + " value:" + value + " index < 0 error!!!");
                return "";
            }
            DebugLog.debug(this.tag, "getValueLanByTarget() tag:" + tagByTarget + " target: " + target + " aryString null error!!!");
        }
        return "";
    }

    /**
     * Runs on the handler thread. In modes 0 to 3 it reposts itself every 1000 ms; in any other
     * mode it returns without reposting or refreshing, which ends the chain.
     */
    private void onTick() {
        int mode = this.state.mode;
        if (mode != 0 && mode != 1 && mode != 3) {
            if (mode != 2) {
                return;
            }
            this.handler.sendEmptyMessageDelayed(msgTick, 1000L);
            this.state.recordingTime++;
            // loop recording starts counting again after each segment
            if (this.state.recordingTime == this.state.recLoopTimeMax) {
                this.state.recordingTime = 0;
            }
        } else {
            this.handler.sendEmptyMessageDelayed(msgTick, 1000L);
            this.state.recordingTime++;
        }
        sendRefresh();
    }

    /**
     * Target to tag to raw value list, then the position of the current raw value. -1 for a
     * missing tag, a missing or empty list, or a value not in the list, which includes the case
     * where menuValues is still null.
     */
    private int getIndexByTarget(String target) {
        String tagByTarget = getTagByTarget(target);
        if (tagByTarget == null || "".equals(tagByTarget)) {
            DebugLog.debug(this.tag, "getIndexByTarget() target:" + target + " tag null error!!!");
            return -1;
        }
        // No value before the first menu reply has created menuValues.
        String value = this.state.menuValues == null ? null : this.state.menuValues.get(target);
        ArrayList<String> values = (ArrayList<String>) this.menuData.getTagValues().get(tagByTarget);
        if (values != null && values.size() > 0) {
            int size = values.size();
            int index = -1;
            for (int j = 0; j < size; j++) {
                if (values.get(j).equals(value)) {
                    index = j;
                    break;
                }
            }
            DebugLog.debug(this.tag, "getIndexByTarget() tag:" + tagByTarget + " target: " + target + " value:" + value + " index:" + index);
            return index;
        }
        DebugLog.debug(this.tag, "getIndexByTarget() tag:" + tagByTarget + " target: " + target + " aryString null error!!!");
        return -1;
    }

    private String getTagByTarget(String target) {
        // null when the target is not in the table.
        return (String) this.menuData.getTagTargets().get(target);
    }

    private String getValueAt(String tag, int index) {
        // "" when index is at or past the list size; the tag must have a value list.
        ArrayList<String> values = (ArrayList<String>) this.menuData.getTagValues().get(tag);
        return values.size() > index ? values.get(index) : "";
    }

    private String getCommandTag(String tag) {
        return (String) this.menuData.getTagCommands().get(tag);
    }

    /**
     * The tag is already resolved. -1 when it has no command or the index gives no value. The
     * reply reloads menus through dispatchResult.
     */
    private int setByTagAndIndex(String tag, int index) {
        String commandTag = getCommandTag(tag);
        // Checks for a null command name and an empty tag.
        if (commandTag == null || "".equals(tag)) {
            DebugLog.debug(this.tag, "setByTagAndIndex() tag:" + tag + " index:" + index + " command null error!!!!");
            return -1;
        }
        String valueAt = getValueAt(tag, index);
        if (valueAt == null || "".equals(valueAt)) {
            DebugLog.debug(this.tag, "setByTagAndIndex() tag:" + tag + " index:" + index + " value null error!!!!");
            return -1;
        }
        sendCmd("set", commandTag, "http://" + AppConfig.deviceHost + "/cgi-bin/Config.cgi?action=set&property=" + commandTag + "&value=" + valueAt);
        return 0;
    }

    /**
     * Sends {"type":53000}; it runs on the handler thread when posted and on the caller's thread
     * when called from the api.
     */
    private void sendRefresh() {
        DebugLog.debug(this.tag);
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("type", 53000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.listener.sendJson(jSONObject.toString());
    }

    /**
     * Same JSON shape, with the type taken from arg1 of a msgBroadcast message.
     */
    private void sendMessageType(int type) {
        DebugLog.debug(this.tag);
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.listener.sendJson(jSONObject.toString());
    }

    /**
     * Posting lets the UDP thread and the sendCmd workers raise types that still go out on the
     * handler thread.
     */
    private void broadcastMsg(int type) {
        DebugLog.debug(this.tag, "handleBrocastMsg type:" + type);
        Message message = this.handler.obtainMessage();
        message.what = msgBroadcast;
        message.arg1 = type;
        this.handler.sendMessage(message);
    }

    /**
     * The property is empty, so the reply matches no dispatchResult branch.
     */
    private int sendDeleteCmd(String fileName) {
        sendCmd("del", "", "http://" + AppConfig.deviceHost + "/cgi-bin/Config.cgi?action=del&property=" + XFFileV316.buildLocalPath(fileName));
        return 0;
    }

    private void sendModeCmd(int mode) {
        DebugLog.debug(this.tag);
        sendCmd("set", "sysworkmode", "http://" + AppConfig.deviceHost + "/cgi-bin/Config.cgi?action=set&property=sysworkmode&value=" + modeToString(mode));
    }

    /**
     * Inverse of parseMode; 0 and any unknown value give "MODE0", so changeMode(9) would send
     * MODE0.
     */
    private String modeToString(int mode) {
        if (mode == 1) {
            return "MODE1";
        }
        if (mode == 2) {
            return "MODE2";
        }
        if (mode == 3) {
            return "MODE3";
        }
        if (mode == 4) {
            return "MODE4";
        }
        if (mode == 5) {
            return "MODE5";
        }
        if (mode == 6) {
            return "MODE6";
        }
        return mode == 7 ? "MODE7" : "MODE0";
    }

    /**
     * Each call starts its own thread with no queue, so replies can come back in any order.
     * Connect times out after 3 s and read after 25 s. The body is read as UTF-8 and handed to
     * dispatchResult on this worker thread.
     */
    private void sendCmd(final String action, final String property, final String urlStr) {
        DebugLog.debug(this.tag, "sendCmd() action:" + action + " property:" + property + " urlStr:" + urlStr);
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection httpURLConnection = null;
                InputStream inputStream = null;
                InputStreamReader inputStreamReader = null;
                StringWriter stringWriter = null;
                BufferedReader bufferedReader = null;
                try {
                    httpURLConnection = (HttpURLConnection) new URL(urlStr).openConnection();
                    httpURLConnection.setUseCaches(false);
                    httpURLConnection.setDoInput(true);
                    httpURLConnection.setConnectTimeout(3000);
                    httpURLConnection.setReadTimeout(25000);
                    httpURLConnection.connect();
                    // Every non-200 reply counts: below the limit the same command is sent again
                    // on a new thread, except the StreamStatus keep-alive, which is not resent.
                    // Five non-200 replies in a row with no success between them reach the limit.
                    if (httpURLConnection.getResponseCode() != 200) {
                        DebugLog.debug(CameraCtrlDao.this.tag, "sendCmd() urlStr:" + urlStr + "  HTTP NOT OK error!!!");
                        CameraCtrlDao.this.failCount++;
                        DebugLog.debug(CameraCtrlDao.this.tag, "sendCmd()  HTTP NOT OK cnt:" + CameraCtrlDao.this.failCount);
                        if (CameraCtrlDao.this.failCount >= CameraCtrlDao.this.maxFailCount) {
                            // too many failures: report the connection as lost
                            JSONObject jSONObject = new JSONObject();
                            try {
                                jSONObject.put("type", 8196);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            CameraCtrlDao.this.listener.sendJson(jSONObject.toString());
                            CameraCtrlDao.this.listener.disconnect();
                        } else if (!"set".equals(action) || !"StreamStatus".equals(property)) {
                            // The retry runs on another thread; this one returns right after.
                            CameraCtrlDao.this.sendCmd(action, property, urlStr);
                            DebugLog.debug(CameraCtrlDao.this.tag, "sendCmd() HTTP NOT OK error!!! resend now:" + urlStr);
                        }
                        return;
                    }
                    inputStream = httpURLConnection.getInputStream();
                    stringWriter = new StringWriter();
                    char[] buffer = new char[1024];
                    inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                    bufferedReader = new BufferedReader(inputStreamReader);
                    while (true) {
                        int read = bufferedReader.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        stringWriter.write(buffer, 0, read);
                    }
                    String result = stringWriter.toString();
                    DebugLog.debug(CameraCtrlDao.this.tag, "\nsendCmd url:\n" + urlStr + "\nresult:\n" + result);
                    // The reply is handled before failCount is reset, so respGetAllMenus's wait
                    // loop holds this worker thread.
                    CameraCtrlDao.this.dispatchResult(action, property, result);
                    if (CameraCtrlDao.this.failCount > 0) {
                        CameraCtrlDao.this.failCount = 0;
                    }
                } catch (Exception e) {
                    DebugLog.debug(CameraCtrlDao.this.tag, "sendCmd() Exception  urlStr:" + urlStr + " exception error!!! e:" + e.toString());
                    // Exceptions on other commands, such as timeouts, are only logged: no count
                    // and no resend.
                    if ("set".equals(action) && "StreamStatus".equals(property)) {
                        CameraCtrlDao.this.failCount++;
                        DebugLog.debug(CameraCtrlDao.this.tag, "sendCmd()  Exception keepalive cnt:" + CameraCtrlDao.this.failCount);
                        if (CameraCtrlDao.this.failCount >= CameraCtrlDao.this.maxFailCount) {
                            JSONObject jSONObject = new JSONObject();
                            try {
                                jSONObject.put("type", 8196);
                            } catch (JSONException e2) {
                                e2.printStackTrace();
                            }
                            CameraCtrlDao.this.listener.sendJson(jSONObject.toString());
                            CameraCtrlDao.this.listener.disconnect();
                        }
                    }
                } finally {
                    // Each close failure is logged on its own so the later ones still run, and the
                    // connection is released last.
                    if (stringWriter != null) {
                        try {
                            stringWriter.flush();
                            stringWriter.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (inputStreamReader != null) {
                        try {
                            inputStreamReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * Routes a reply by its action and property pair. "get" replies other than the two menu reads,
     * and every "del" reply, fall through with no effect. Capture, Video and StreamStatus replies
     * are also ignored, while each other "set" reply reloads the menus so menuValues picks up the
     * change.
     */
    private void dispatchResult(String action, String property, String result) {
        if (action.equals("get") && property.equals("Camera.Menu.*")) {
            respGetAllMenus(result);
        } else if (action.equals("get") && property.equals("Camera.Menu.CardInfo.*")) {
            respSdCardInfo(result);
        } else if (action.equals("set") && property.equals("TimeSettings")) {
            respSyncTime(result);
        } else if (action.equals("set") && property.equals("sysworkmode")) {
            onChangeModeResult(result);
        } else if (action.equals("set") && property.equals("FactoryReset")) {
            reqMenus();
        } else if (action.equals("set") && property.equals("SD0")) {
            reqSdCardInfo();
        } else if (action.equals("set") && !property.equals("Capture") && !property.equals("Video") && !property.equals("StreamStatus")) {
            // any other setting changed: reload the menu values
            reqMenus();
        }
    }
}
