package ch.icare.smartscan.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;

/**
 * Hands each one-shot preview frame, with the preview resolution, to the handler set last; the
 * handler is used once. Frames arrive on the camera's thread, handlers are set on the decoder's.
 */
@SuppressWarnings("deprecation")
final class PreviewCallback implements Camera.PreviewCallback {
    private final CameraConfigurationManager configManager;
    private Handler handler;
    private int message;

    PreviewCallback(CameraConfigurationManager configManager) {
        this.configManager = configManager;
    }

    synchronized void setHandler(Handler handler, int message) {
        this.handler = handler;
        this.message = message;
    }

    @Override
    public synchronized void onPreviewFrame(byte[] data, Camera camera) {
        Point resolution = configManager.getPreviewResolution();
        if (handler != null && resolution != null) {
            handler.obtainMessage(message, resolution.x, resolution.y, data).sendToTarget();
            handler = null;
        }
    }
}
