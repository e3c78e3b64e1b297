/*
 * Runs a barcode scan session on a SurfaceView with the legacy camera stack. startCamera builds a
 * fresh CameraManager, then calls initCamera right away or waits for surfaceCreated if the surface
 * does not exist yet. initCamera sizes a centred framing rectangle from the surface, passes it to
 * the camera manager and listeners, opens the camera and creates the DecodeHandler. Decoded
 * results return through handleDecode, which beeps, notifies the result listener and, in
 * continuous mode, asks for the next decode. stopCamera quits the handler, closes the camera and
 * releases the beep sound; it needs a prior startCamera because it uses cameraManager.
 */
package ch.icare.smartscan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import ch.icare.smartscan.camera.BeepManager;
import ch.icare.smartscan.camera.CameraManager;
import ch.icare.smartscan.camera.DecodeHandler;

import java.io.IOException;

public class CameraScanner implements SurfaceHolder.Callback {
    private static final String TAG = CameraScanner.class.getSimpleName();
    private Context appContext;
    private BeepManager beepManager;
    private CameraManager cameraManager;
    /**
     * Passed to openDriver, where a negative value opens the default camera instead of a specific
     * one.
     */
    private int cameraId = -1;
    private RegionOfInterestListener regionListener;
    private DecodeHandler decodeHandler;
    /**
     * Default mode; getScaleFactor maps this value to a 1.6 width-to-height framing ratio.
     */
    private int decodeMode = 520192;
    /**
     * Display rotation, read once in the constructor, so later rotation changes are not picked up;
     * each new CameraManager receives it.
     */
    private int orientation = 1;
    private ErrorListener errorListener;
    /**
     * Null until first computed; kept across startCamera calls, so a rectangle from setFramingRect
     * or setDecodeMode is reused by initCamera instead of the default.
     */
    private Rect framingRect;
    private int previewHeight;
    private int previewWidth;
    private ResultListener resultListener;
    private ScanRegionListener scanRegionListener;
    private boolean scanContinuously;
    protected SurfaceView surfaceView;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; startCamera uses it to choose between
     * initializing now and registering for the callback.
     */
    private boolean surfaceReady;
    private boolean torchOn;

    @SuppressLint({"InlinedApi"})
    public CameraScanner(Context ctx) {
        // Keeps the application context, not the caller's, so the scanner does not hold on to an
        // Activity.
        appContext = ctx.getApplicationContext();
        decodeHandler = null;
        beepManager = new BeepManager(appContext);
        orientation = getDisplayRotation();
    }

    private int getDisplayRotation() {
        return ((WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    }

    /**
     * Builds a rectangle centred in the preview with the format's width/height ratio. Example: a
     * 1080x1920 surface with ratio 1.6 gives width min(3072, 972) = 972, height 607, offsets 54
     * and 656, so the result is (54, 656, 1026, 1263).
     */
    private Rect computeFramingRect(int barcodeFormat) {
        // Returns null before initCamera has read the surface size, so a setDecodeMode call made
        // that early leaves framingRect null for initCamera to recompute.
        if ((this.previewWidth <= 0) || (this.previewHeight <= 0)) {
            return null;
        }

        // 1 stands for the current decode mode
        int framingBarcodeFormat = barcodeFormat;
        // The value 1 is the sentinel passed by computeDefaultFramingRect to mean "use
        // decodeMode".
        if (barcodeFormat == 1) {
            framingBarcodeFormat = decodeMode;
        }

        double framingRatio = getScaleFactor(framingBarcodeFormat);
        // Width is capped at 90% of the preview width, so a wide ratio cannot overflow the sides;
        // height then follows from the ratio.
        int width = Math.min((int) (framingRatio * previewHeight), (int) (0.9D * previewWidth));
        int height = (int) (width / framingRatio);
        int offsetY = (int) ((previewHeight - height) / 2.0D);
        int offsetX = (int) ((previewWidth - width) / 2.0D);
        return new Rect(offsetX, offsetY, offsetX + width, offsetY + height);
    }

    /**
     * Surface sizes are read first because computeFramingRect depends on them. The rectangle
     * reaches the camera manager before openDriver, which keeps it as pending until the camera is
     * initialized.
     */
    private void initCamera(SurfaceHolder holder) {
        if (holder == null) {
            throw new IllegalStateException("No surfaceholder provided.");
        }

        Rect frame = holder.getSurfaceFrame();
        previewWidth = frame.width();
        previewHeight = frame.height();

        if (framingRect == null) {
            framingRect = computeDefaultFramingRect();
        }

        cameraManager.setCameraRotation(orientation);
        cameraManager.setManualFramingRect(framingRect);
        if (regionListener != null) {
            regionListener.setRegionOfInterest(framingRect);
        }

        // When the camera is already open this returns early, so the scan region listener and
        // torch are not applied again.
        if (cameraManager.isOpen()) {
            Log.w(TAG, "initialize camera while already open.");
            return;
        }

        // Open failures are logged and reported through the error listener, but execution
        // continues so the scan region listener is still notified.
        try {
            cameraManager.openDriver(cameraId, holder);
            // startCamera resets the handler to null, so one DecodeHandler is created per start.
            if (decodeHandler == null) {
                decodeHandler = new DecodeHandler(this, cameraManager);
            }
        } catch (IOException e) {
            Log.w(TAG, e);
            showDecodeError();
        } catch (RuntimeException e) {
            Log.e(TAG, "RTE:"+e.toString());
            showDecodeError();
        }

        if (scanRegionListener != null) {
            scanRegionListener.onScanRegion(framingRect);
        }
        if (torchOn) {
            cameraManager.setTorch(torchOn);
        }
    }

    private void showDecodeError() {
        Log.e(TAG, "Decoder error");
        if (errorListener != null) {
            errorListener.onError();
        }
    }

    private Rect computeDefaultFramingRect() {

        return computeFramingRect(1);
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    public Context getContext() {
        return appContext;
    }

    public DecodeHandler getDecodeHandler() {
        return decodeHandler;
    }

    public int getDecodeMode() {
        return decodeMode;
    }

    public String getDecoderName() {
        if (decodeHandler != null) {
            return decodeHandler.getDecoderInfo();
        }
        return "ERROR : IcareDecoders not initialized";
    }

    /**
     * Returns the framing rectangle's width-to-height ratio for a format code; any code not listed
     * gives 1.0, a square window.
     */
    public double getScaleFactor(int barcodeFormat) {
        switch (barcodeFormat) {
            case 2:
            case 67108864:
                return 2.4;
            case 8:
            case 16:
            case 32:
            case 128:
            case 256:
            case 8388608:
                return 1.8;
            case 64:
                return 10.0;
            case 248:
                return 1.5;
            case 512:
            case 4096:
            case 8192:
            case 16384:
            case 32768:
            case 65536:
            case 131072:
            case 253952:
            case 262144:
            case 520192:
                return 1.6;
            case 2048:
                return 1.2;
        }
        return 1.0D;
    }

    /**
     * Runs once per decoded result. Without continuous mode no further decode is requested, so
     * scanning pauses until requestDecode is called.
     */
    public void handleDecode(ScanResult result) {
        beepManager.playBeepAndVibrate();
        if (resultListener != null) {
            resultListener.onResult(result);
        }
        if (scanContinuously) {
            requestDecode();
        }
    }

    /**
     * surfaceView must be set before this call. Each call discards the previous CameraManager and
     * handler.
     */
    public void startCamera() {
        cameraManager = new CameraManager(orientation);
        decodeHandler = null;
        SurfaceHolder holder = surfaceView.getHolder();
        if (surfaceReady) {
            initCamera(holder);
        }
        else {
            // Registers this scanner so that surfaceCreated triggers initCamera once the surface
            // exists.
            holder.addCallback(this);
            // Camera preview required push buffers on older Android versions.
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        beepManager.loadBeep();
    }

    /**
     * Does nothing while no DecodeHandler exists, that is, before the camera opens or after
     * stopCamera.
     */
    public void requestPreview() {
        if (decodeHandler != null) {
            decodeHandler.sendEmptyMessage(DecodeHandler.MSG_PREVIEW);
        }
    }

    /**
     * Quits the handler before closing the camera. The surface callback is removed only while the
     * surface is not ready.
     */
    public void stopCamera() {
        if (decodeHandler != null) {
            decodeHandler.quit();
            decodeHandler = null;
        }
        cameraManager.close();
        if (!surfaceReady) {
            SurfaceHolder holder = surfaceView.getHolder();
            holder.removeCallback(this);
        }
        beepManager.releaseSoundPool();
    }

    public void requestDecode() {
        if (decodeHandler != null) {
            decodeHandler.sendEmptyMessage(DecodeHandler.MSG_DECODE);
        }
    }

    public void setRegionListener(RegionOfInterestListener listener) {
        regionListener = listener;
    }

    public void setScanContinuously(boolean continuity) {
        scanContinuously = continuity;
    }

    /**
     * Stores the new rectangle locally; it reaches the camera manager and region listener on the
     * next initCamera.
     */
    public void setDecodeMode(int barcodeFormats) {
        this.decodeMode = barcodeFormats;
        this.framingRect = computeFramingRect(decodeMode);
    }

    public void setErrorListener(ErrorListener listener) {
        this.errorListener = listener;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Only the first creation after a destroy triggers initCamera, because surfaceReady blocks
     * repeats.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (holder == null) {
            Log.e(TAG, "surfaceCreated() null holder");
        }

        if (!surfaceReady) {
            surfaceReady = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    public void setScanRegionListener(ScanRegionListener listener) {
        scanRegionListener = listener;
    }

    public void setResultListener(ResultListener listener) {
        this.resultListener = listener;
    }

    /**
     * Copies the caller's rectangle, which uses the same surface pixel coordinates as
     * computeFramingRect, and applies it immediately if a camera manager exists.
     */
    public void setFramingRect(Rect rect) {
        framingRect = new Rect(rect);
        if (cameraManager != null) {
            cameraManager.setManualFramingRect(framingRect);
        }
        if (regionListener != null) {
            regionListener.setRegionOfInterest(framingRect);
        }
    }

    public void setSurfaceView(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    public void setVibrate(boolean vibrate) {
        beepManager.setVibrate(vibrate);
    }
}
