package ch.icare.smartpics.activities.elements;

import android.util.Pair;

/**
 * onResult pairs a response with its exception. onFinished ends the run.
 */
public interface ResultCallback {
    /**
     * @param result Pair of (response,exception)
     */
    void onResult(Pair<String, Exception> result);

    void onFinished();
}
