/*
 * Receives the framing rectangle; CanvasDrawer uses it to draw the scan window.
 */
package ch.icare.smartscan;

import android.graphics.Rect;

public interface RegionOfInterestListener {
    void setRegionOfInterest(Rect rect);
}
