package ch.icare.smartscan.camera.common.executor;

/**
 * Builds the autofocus task runner.
 */
public class FocusModeFactory {

    public FocusModeSelector build() {
        return new FocusModeSelector();
    }
}
