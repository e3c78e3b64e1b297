/*
 * Receives each decoded ScanResult that CameraScanner delivers after a successful scan.
 */
package ch.icare.smartscan;

public interface ResultListener {
    void onResult(ScanResult result);
}
