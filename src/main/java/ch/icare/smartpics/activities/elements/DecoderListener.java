package ch.icare.smartpics.activities.elements;

/**
 * Notified of a decoder run: its start, its progress values and its end.
 */
public interface DecoderListener {
    void onProgress(int value);

    void onStart();

    void onFinish();
}
