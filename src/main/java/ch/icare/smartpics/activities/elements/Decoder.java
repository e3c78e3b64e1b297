package ch.icare.smartpics.activities.elements;

/**
 * A barcode decoder driven by the scanning screen: stopped while a result is shown, then resumed
 * or restarted.
 */
public interface Decoder {
    void restartDecoding(int delay);

    void stopDecoding();

    void resumeDecoding();
}
