package ch.icare.smartscan;

import android.graphics.Rect;

/**
 * Receives the framing rectangle whenever the scanner sets or derives it.
 */
public abstract interface RegionOfInterestListener {
    public abstract void setRegionOfInterest(Rect rect);
}
