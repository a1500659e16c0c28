/*
 * Declares the camera control the SDK hands out: getters read the camera state it keeps, and
 * setters send a command and answer at once with 0 or a refusal code. The tests expect a pending
 * command to block others with -11 until the camera reports it done.
 */
package com.weapons18.api;

import org.json.JSONObject;

/**
 * Camera control as the app sees it: state getters, mode, resolution and time setters, settings
 * and card commands. Setters answer 0 when the command was sent, or a refusal code (-11 busy, -12
 * nothing to abort, -13 no card, -14 card nearly full, -15 unsupported, -7 bad argument, -1
 * failed).
 */
public interface DVCtrlApi {

    boolean isRtspDisable();
    boolean isRecording();
    boolean isCapturing();
    long getTFCardSizeTotal();
    long getTFCardSizeLeft();
    int getCurMode();
    /**
     * The current mode answers 0 and only refreshes; a change answers 0, then mode changes and
     * setWifiOff are refused with -11 until the switch is seen.
     */
    int changeMode(int mode);
    int getCurModeCapture();
    int getCurModeRecord();
    int launch();
    /**
     * -12 with nothing running, -1 for a recording under three seconds, -11 while a stop is
     * already under way.
     */
    int abort();
    int getWifiOnOff();
    int setWifiOff();
    int getSetValue(String name);
    /**
     * An empty name or a negative index is -7; an unknown name or an index past the list is -1.
     */
    int setSetValue(String name, int index);
    int getModeResolutionValue(int mode);
    int setModeResolutionValue(int mode, int index);
    JSONObject getModeResolutionInfo(int mode);
    String getModeResolutionStr(int mode);
    JSONObject getRecordLoopTimeInfo();
    int getRecordLoopTimeValue();
    int setRecordLoopTimeValue(int index);
    String getRecordLoopTimeStr();
    JSONObject getRecordLapseTimeInfo();
    int getRecordLapseTimeValue();
    int setRecordLapseTimeValue(int index);
    String getRecordLapseTimeStr();
    JSONObject getCaptureMotionTimeInfo();
    int getCaptureMotionTimeValue();
    int setCaptureMotionTimeValue(int index);
    String getCaptureMotionTimeStr();
    JSONObject getCaptureAutoTimeInfo();
    int getCaptureAutoTimeValue();
    int setCaptureAutoTimeValue(int index);
    String getCaptureAutoTimeStr();
    JSONObject getCaptureTimerTimeInfo();
    int getCaptureTimerTimeValue();
    int setCaptureTimerTimeValue(int index);
    String getCaptureTimerTimeStr();
    float getCaptureTime();
    /**
     * Whole seconds: a pushed rec_time of 2999 reads as 2.
     */
    int getRecordingTime();
    int getRecordSoundOnOff();
    int setRecordSoundOnOff(int value);
    int getSensorMode();
    int setSensorMode(int value);
    int getImageRotationOnOff();
    int setImageRotationOnOff(int value);
    int getTimeWaterMarkOnOff();
    int setTimeWaterMarkOnOff(int value);
    int getLightFreqValue();
    int setLightFreqValue(int value);
    int getIndicatedLightOnOff();
    int setIndicatedLightOnOff(int value);
    int getExposureValue();
    int setExposureValue(int value);
    int getWhiteBalanceValue();
    int setWhiteBalanceValue(int value);
    int getScreenSaverValue();
    int setScreenSaverValue(int value);
    int resetDevice();
    int formatDeviceCard();
    int syncDeviceTime();
    int reqBatteryInfo();
    int changeCam();
    /**
     * -11 while an earlier keep-alive call is still running.
     */
    int setKeepAliveThreadOpen(boolean open);
    int deleteDevFile(String fileName);
    int getBatteryInfo();
}
