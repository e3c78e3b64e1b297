/*
 * Keeps an autofocus loop running on a legacy Camera: each finished autofocus schedules an
 * AutoFocusTask, which waits and starts the next cycle while the manager is active. The loop runs
 * only when the camera's focus mode at construction is auto or macro; for other modes start does
 * nothing. State is guarded by the manager's monitor, which the task also locks.
 */
package ch.icare.smartscan.camera;

import android.hardware.Camera;

import ch.icare.smartscan.camera.common.executor.AsyncTaskRunner;
import ch.icare.smartscan.camera.common.executor.AsyncTaskRunnerFactory;

import java.util.ArrayList;
import java.util.Collection;

@SuppressWarnings("ALL")
final class AutoFocusManager implements Camera.AutoFocusCallback {
    private static final Collection<String> FOCUS_MODES = new ArrayList<>(2);
    private final boolean useAutoFocus;
    private final Camera camera;
    private AutoFocusTask autoFocusTask;
    boolean active;
    private final AsyncTaskRunner taskRunner;

    AutoFocusManager(Camera camera) {
        this.camera = camera;
        taskRunner = new AsyncTaskRunnerFactory().build();
        String currentFocusMode = camera.getParameters().getFocusMode();
        // The focus mode is checked once here, so a later mode change is not seen.
        this.useAutoFocus = FOCUS_MODES.contains(currentFocusMode);
        start();
    }

    synchronized void start() {
        if (useAutoFocus) {
            active = true;
            try {
                camera.autoFocus(this);
            } catch (RuntimeException re) {
            }
        }
    }

    /**
     * Cancels the pending task and clears active, so a task already waiting sees the flag and does
     * not restart focusing.
     */
    synchronized void stop() {
        if (useAutoFocus) {
            try {
                camera.cancelAutoFocus();
            } catch (RuntimeException re) {
            }
        }
        if (autoFocusTask != null) {
            autoFocusTask.cancel(true);
            autoFocusTask = null;
        }
        active = false;
    }

    @Override
    public synchronized void onAutoFocus(boolean success, Camera camera) {
        if (active) {
            autoFocusTask = new AutoFocusTask(this);
            taskRunner.execute(autoFocusTask);
        }
    }

    static {
        FOCUS_MODES.add("auto");
        FOCUS_MODES.add("macro");
    }
}
