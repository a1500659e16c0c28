package com.weapons18.api;

/**
 * What a download reports, each call naming the download by its file name.
 */
public interface W18DLToolCallbackListener {

    void downloadStartRtn(String fileName);

    void downloadProgressRtn(String fileName, float progress);

    void downloadSpeedRtn(String fileName, long speed);

    void downloadSuccessRtn(String fileName, String localPath);

    void downloadFailRtn(String fileName);

    void downloadCancelRtn(String fileName);
}
