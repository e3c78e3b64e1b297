package ch.icare.smartpics;

import android.app.Application;

/**
 * App class that handles lifecycle events.
 */
public class NPPApplication extends Application {

    /**
     * No startup work of its own; only the framework's onCreate runs.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
