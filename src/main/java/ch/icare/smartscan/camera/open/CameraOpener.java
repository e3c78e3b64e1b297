package ch.icare.smartscan.camera.open;

import android.hardware.Camera;
import android.util.Pair;

/**
 * Opens a camera and returns its id with it.
 */
@SuppressWarnings("deprecation")
public class CameraOpener {

    /** Opens the first back-facing camera, or camera 0 when there is none. */
    public Pair<Integer, Camera> openDefault() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return open(id);
            }
        }
        return open(0);
    }

    public Pair<Integer, Camera> open(int cameraId) {
        return new Pair<>(cameraId, Camera.open(cameraId));
    }
}
