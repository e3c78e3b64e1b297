package ch.icare.smartpics;

import android.app.Application;

import ch.icare.smartpics.util.AppUtils;

/**
 * App class that handles lifecycle events.
 */
public class NPPApplication extends Application {

    /**
     * Hands the server address setting on to the endpoints.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.setBaseUrl(getString(R.string.server_url));
    }
}
