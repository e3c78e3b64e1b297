package ch.icare.smartpics.activities.elements;

import android.util.Pair;

/**
 * onResult pairs an input with its exception. onFinished ends the run.
 */
public interface ResultCallback {
    /**
     * @param result Pair of (input,exception)
     */
    void onResult(Pair<String, Exception> result);

    void onFinished();
}
