package ch.icare.smartscan;

import android.graphics.Rect;

/**
 * Receives the framing rectangle after each camera initialization.
 */
public abstract interface ScanRegionListener {
    public abstract void onScanRegion(Rect rect);
}
