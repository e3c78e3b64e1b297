/*
 * Wraps a legacy Camera: openDriver opens and configures it, startPreview starts frames and
 * autofocus, requestPreviewFrame delivers single frames to a Handler, and close releases it. It
 * also keeps the screen-space framing rectangle and maps it into preview-frame coordinates for
 * decoding. Public methods are synchronized on the instance, so calls from different threads see
 * consistent camera state.
 */
package ch.icare.smartscan.camera;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;
import android.view.SurfaceHolder;

import ch.icare.smartscan.camera.open.CameraOpenerFactory;

import java.io.IOException;

@SuppressWarnings("deprecation")
public class CameraManager {
    /**
     * Static, so the value written by setCameraRotation is shared by every instance.
     */
    public static int orientationOverride = 1;
    private Camera camera;
    private int cameraId;
    private Rect framingRect;
    private Rect framingRectInPreview;
    private boolean initialized;
    /**
     * Holds a rectangle given before openDriver has initialized resolutions; openDriver applies it
     * on its first run.
     */
    private Rect pendingFramingRect;
    private boolean previewing;
    /**
     * Volatile so writes from one thread are seen by others without taking the lock.
     */
    public volatile boolean pendingFrame;
    private AutoFocusManager autoFocusManager;
    private final CameraConfigurationManager configManager;
    private final PreviewCallback previewCallback;
    private int displayRotation;

    public CameraManager(int displayRotation) {
        this.displayRotation = displayRotation;
        configManager = new CameraConfigurationManager();
        previewCallback = new PreviewCallback(configManager);
    }

    /**
     * Clears both cached rectangles, so getFramingRectInPreview returns null until a new framing
     * rectangle is set.
     */
    public synchronized void close() {
        if (camera != null) {
            camera.release();
            camera = null;
            framingRect = null;
            framingRectInPreview = null;
        }
    }

    /**
     * Computes the rotation that makes preview frames match the display. Example: a back camera
     * with sensor orientation 90 on a ROTATION_0 display gives (90 - 0 + 360) % 360 = 90.
     */
    @SuppressLint({"NewApi"})
    public int getDisplayOrientation() {
        int degrees = 0;
        switch (displayRotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
        }

        int displayOffset;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // Front cameras are mirrored, so the angles add and the sum is negated; sensor 270
                // at rotation 0 gives 90.
                displayOffset = (360 - (cameraInfo.orientation + degrees) % 360) % 360;
            } else {
                displayOffset = (cameraInfo.orientation - degrees + 360) % 360;
            }
        } else {
            // Older platforms without CameraInfo assume a sensor mounted at 90 degrees.
            displayOffset = (90 - degrees + 360) % 360;
        }
        return displayOffset;
    }

    /**
     * Cached until the framing rectangle changes. Returns null until openDriver has set both
     * resolutions and a framing rectangle exists.
     */
    public synchronized Rect getFramingRectInPreview() {
        if (framingRectInPreview == null) {
            if (framingRect == null) {
                return null;
            }

            Rect previewRect = new Rect();
            Point cameraResolution = configManager.getPreviewResolution();
            Point screenResolution = configManager.getRequestedResolution();
            if ((cameraResolution == null) || (screenResolution == null)) {
                return null;
            }

            // In rotations 0 and 180 the screen is portrait while frames are landscape, so screen
            // x maps to mirrored preview y and screen y maps to preview x. Example: frame
            // 1280x720, screen 1920x1080, rect (54,656,1026,1263) becomes (437,36,842,684).
            switch (displayRotation) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    previewRect.top = cameraResolution.y - (int) ((float) (framingRect.right * cameraResolution.y) / screenResolution.y);
                    previewRect.bottom = cameraResolution.y - (int) ((float) (framingRect.left * cameraResolution.y) / screenResolution.y);
                    previewRect.left = (int) ((float) (framingRect.top * cameraResolution.x) / screenResolution.x);
                    previewRect.right = (int) ((float) (framingRect.bottom * cameraResolution.x) / screenResolution.x);
                    break;
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    // In rotations 90 and 270 the axes match, and each edge is simply scaled.
                    previewRect.top = (int) ((float) (framingRect.top * cameraResolution.y) / screenResolution.y);
                    previewRect.bottom = (int) ((float) (framingRect.bottom * cameraResolution.y) / screenResolution.y);
                    previewRect.left = (int) ((float) (framingRect.left * cameraResolution.x) / screenResolution.x);
                    previewRect.right = (int) ((float) (framingRect.right * cameraResolution.x) / screenResolution.x);
            }

            framingRectInPreview = previewRect;
        }

        pendingFrame = false;
        return framingRectInPreview;
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    /**
     * A negative first argument opens the default camera; otherwise the camera at the stored
     * cameraId is opened, and the id actually opened is stored.
     */
    public synchronized void openDriver(int rotation, SurfaceHolder holder) throws IOException {
        Camera theCamera = camera;
        if (theCamera == null) {
            Pair<Integer, Camera> camOpenerResult;
            if (rotation < 0) {
                camOpenerResult = new CameraOpenerFactory().build().openDefault();

            } else {
                camOpenerResult = new CameraOpenerFactory().build().open(cameraId);

            }
            cameraId = camOpenerResult.first;

            theCamera = camOpenerResult.second;
            camera = theCamera;
            // The null camera is stored before the throw, so isOpen stays false.
            if (theCamera == null) {
                throw new IOException();
            }
        }

        // The preview display is attached on every call, including when the camera is already
        // open.
        theCamera.setPreviewDisplay(holder);

        // Resolutions are computed only on the first call, after which any rectangle given before
        // initialization is applied.
        if (!initialized) {
            initialized = true;
            configManager.initFromCamera(theCamera, holder.getSurfaceFrame().width(),
                    holder.getSurfaceFrame().height());
            if (pendingFramingRect != null) {
                setManualFramingRect(pendingFramingRect);
                pendingFramingRect = null;
            }
        }

        Camera.Parameters parameters = theCamera.getParameters();
        // Snapshots the current parameters so a rejected full configuration can be rolled back and
        // retried in safe mode; a second failure is only logged.
        String oldParams = parameters == null ? null : parameters.flatten();
        try {
            configManager.setDesiredParameters(theCamera, false);
        } catch (RuntimeException re) {
            Log.w("CameraManager", "Min camera parameters");
            if (oldParams != null) {
                parameters = theCamera.getParameters();
                parameters.unflatten(oldParams);
                try {
                    theCamera.setParameters(parameters);
                    configManager.setDesiredParameters(theCamera, true);
                } catch (RuntimeException re2) {
                    Log.w("CameraManager", "Camera rejected. No way to make it work.");
                }
            }
        }
    }

    /**
     * Ignored unless the camera is open and previewing. The callback is one-shot, so each frame
     * needs a new request.
     */
    public synchronized void requestPreviewFrame(Handler handler, int message) {
        Camera theCamera = camera;
        if ((theCamera != null) && (previewing)) {
            previewCallback.setHandler(handler, message);
            theCamera.setOneShotPreviewCallback(previewCallback);
        }
    }

    public synchronized void setCameraRotation(int rotation) {
        orientationOverride = rotation;
    }

    /**
     * Stops the autofocus loop around the parameter write and restarts it after, so no focus cycle
     * or scheduled task runs during the change.
     */
    public synchronized void setTorch(boolean torchOn) {
        if (camera != null) {
            if (autoFocusManager != null) {
                autoFocusManager.stop();
            }
            configManager.setTorch(camera, torchOn);
            if (autoFocusManager != null) {
                autoFocusManager.start();
            }
        }
    }

    /**
     * Before initialization the rectangle is only stored as pending. Afterwards only bottom and
     * right are clamped: in portrait rotations bottom is limited to the long side and right to the
     * short side, so right 1200 on a 1920x1080 screen becomes 1080.
     */
    public synchronized void setManualFramingRect(Rect frame) {
        if (initialized) {
            boolean isRatioInverted;
            Rect realFrame = new Rect(frame);
            Point screenRes = configManager.getRequestedResolution();
            int screenWidth = screenRes.x;
            int screenHeight = screenRes.y;

            // The requested resolution is stored landscape first
            switch (displayRotation) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    isRatioInverted = false;
                    break;
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    isRatioInverted = true;
                    break;
                // Unknown rotation values are treated like 90 and 270.
                default:
                    isRatioInverted = true;
            }

            if (realFrame.bottom > (isRatioInverted ? screenHeight : screenWidth)) {
                realFrame.bottom = (isRatioInverted ? screenHeight : screenWidth);
            }
            if (realFrame.right > (isRatioInverted ? screenWidth : screenHeight)) {
                realFrame.right = (isRatioInverted ? screenWidth : screenHeight);
            }

            framingRect = realFrame;
            // Clearing the cache makes the next getFramingRectInPreview recompute the mapping.
            framingRectInPreview = null;
            pendingFrame = false;
        } else {
            pendingFramingRect = new Rect(frame);
        }
    }

    /**
     * Sets the display orientation before starting, and starts only once until stopPreview.
     */
    public synchronized void startPreview() {
        Camera theCamera = camera;
        if ((theCamera != null) && (!previewing)) {
            theCamera.setDisplayOrientation(getDisplayOrientation());
            theCamera.startPreview();
            previewing = true;
            // The new AutoFocusManager starts focusing in its constructor.
            autoFocusManager = new AutoFocusManager(camera);
        }
    }

    /**
     * Autofocus is stopped first; the preview callback's handler is then cleared so no frame is
     * delivered after the preview stops.
     */
    public synchronized void stopPreview() {
        if (autoFocusManager != null) {
            autoFocusManager.stop();
            autoFocusManager = null;
        }
        if ((camera != null) && (previewing)) {
            camera.stopPreview();
            previewCallback.setHandler(null, 0);
            previewing = false;
        }
    }
}
