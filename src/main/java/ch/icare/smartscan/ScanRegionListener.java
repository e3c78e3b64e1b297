/*
 * Notified by CameraScanner with the framing rectangle after the camera is initialized.
 */
package ch.icare.smartscan;

import android.graphics.Rect;

public interface ScanRegionListener {
    void onScanRegion(Rect rect);
}
