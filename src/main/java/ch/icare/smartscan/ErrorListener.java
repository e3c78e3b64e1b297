package ch.icare.smartscan;

/**
 * Called when opening the camera fails.
 */
public abstract interface ErrorListener {
    public abstract void onError();
}
