package ch.icare.smartscan.camera.common.executor;

import android.os.AsyncTask;

/**
 * Runs the autofocus tasks in parallel with the app's other tasks.
 */
public class AsyncTaskRunner {

    public void execute(AsyncTask<Object, Object, Object> task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
