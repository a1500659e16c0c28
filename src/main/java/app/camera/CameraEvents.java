package app.camera;

import app.message.CameraMsg;

/**
 * The camera control as the SDK starts it.
 */
public interface CameraEvents {

    void start();

    void onMessage(CameraMsg cameraMsg);
}
