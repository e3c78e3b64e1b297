package ch.icare.smartscan.camera.open;

/**
 * Builds the camera opener.
 */
public class CameraOpenerFactory {

    public CameraOpener build() {
        return new CameraOpener();
    }
}
