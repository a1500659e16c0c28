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
    int changeMode(int i);
    int getCurModeCapture();
    int getCurModeRecord();
    int launch();
    int abort();
    int getWifiOnOff();
    int setWifiOff();
    int getSetValue(String str);
    int setSetValue(String str, int i);
    int getModeResolutionValue(int i);
    int setModeResolutionValue(int i, int index);
    JSONObject getModeResolutionInfo(int i);
    String getModeResolutionStr(int i);
    JSONObject getRecordLoopTimeInfo();
    int getRecordLoopTimeValue();
    int setRecordLoopTimeValue(int i);
    String getRecordLoopTimeStr();
    JSONObject getRecordLapseTimeInfo();
    int getRecordLapseTimeValue();
    int setRecordLapseTimeValue(int i);
    String getRecordLapseTimeStr();
    JSONObject getCaptureMotionTimeInfo();
    int getCaptureMotionTimeValue();
    int setCaptureMotionTimeValue(int i);
    String getCaptureMotionTimeStr();
    JSONObject getCaptureAutoTimeInfo();
    int getCaptureAutoTimeValue();
    int setCaptureAutoTimeValue(int i);
    String getCaptureAutoTimeStr();
    JSONObject getCaptureTimerTimeInfo();
    int getCaptureTimerTimeValue();
    int setCaptureTimerTimeValue(int i);
    String getCaptureTimerTimeStr();
    float getCaptureTime();
    int getRecordingTime();
    int getRecordSoundOnOff();
    int setRecordSoundOnOff(int i);
    int getSensorMode();
    int setSensorMode(int i);
    int getImageRotationOnOff();
    int setImageRotationOnOff(int i);
    int getTimeWaterMarkOnOff();
    int setTimeWaterMarkOnOff(int i);
    int getLightFreqValue();
    int setLightFreqValue(int i);
    int getIndicatedLightOnOff();
    int setIndicatedLightOnOff(int i);
    int getExposureValue();
    int setExposureValue(int i);
    int getWhiteBalanceValue();
    int setWhiteBalanceValue(int i);
    int getScreenSaverValue();
    int setScreenSaverValue(int i);
    int resetDevice();
    int formatDeviceCard();
    int syncDeviceTime();
    int reqBatteryInfo();
    int changeCam();
    int setKeepAliveThreadOpen(boolean open);
    int deleteDevFile(String str);
    int getBatteryInfo();
}
