package app.message;

/**
 * A message handed to the camera control, which runs it.
 */
public interface CameraMsg {

    void dispatch();
}
