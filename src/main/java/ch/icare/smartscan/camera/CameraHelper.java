/*
 * An empty package-private class with only a no-argument constructor.
 */
package ch.icare.smartscan.camera;

class CameraHelper {
    CameraHelper() {
    }
}
