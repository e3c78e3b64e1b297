package ch.icare.smartscan.camera.common.executor;

/**
 * Builds the autofocus task runner.
 */
public class AsyncTaskRunnerFactory {

    public AsyncTaskRunner build() {
        return new AsyncTaskRunner();
    }
}
