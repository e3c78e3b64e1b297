/*
 * Callback that CameraScanner invokes when the camera or decoder fails to open.
 */
package ch.icare.smartscan;

public interface ErrorListener {
    void onError();
}
