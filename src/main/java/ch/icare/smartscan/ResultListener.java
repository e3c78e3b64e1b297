package ch.icare.smartscan;

/**
 * Receives each decoded result, after the beep and vibration.
 */
public abstract interface ResultListener {
    public abstract void onResult(ScanResult result);
}
