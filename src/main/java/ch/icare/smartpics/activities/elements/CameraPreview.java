/*
 * Configures an already opened camera and shows its live preview on this surface. The constructor
 * chooses flash, focus, white-balance and JPEG settings and the preview and picture sizes, then
 * applies them all in one setParameters call. Both size searches compare aspect ratios in
 * landscape form, so the screen and each candidate are flipped to width-greater-than-height first.
 * The surface callbacks lay out and start the preview once per surface creation, with previewReady
 * as the shared flag between surfaceCreated and surfaceChanged. The context passed in must be a
 * PhotoActivity, because its window manager supplies the screen size.
 */
package ch.icare.smartpics.activities.elements;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import ch.icare.smartpics.activities.PhotoActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private Camera camera;
    private SurfaceHolder holder;
    /**
     * True only when the chosen focus mode is AUTO or MACRO; stays false for EDOF, INFINITY, FIXED
     * or no supported mode.
     */
    public boolean autoFocus;
    public boolean flashAvailable;
    public boolean zoomSupported;
    /**
     * Reset by surfaceCreated and set by surfaceChanged, so layout and preview start run once per
     * surface.
     */
    public boolean previewReady;
    private Point previewSize;
    private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        this.holder = this.getHolder();
        this.holder.addCallback(this);
        Camera.Parameters parameters = camera.getParameters();

        List<String> supportedFlashModes = parameters.getSupportedFlashModes();
        // Flash counts as available only when the AUTO flash mode is supported; in that case the
        // flash still starts switched OFF.
        flashAvailable = firstSupportedMode(supportedFlashModes,Camera.Parameters.FLASH_MODE_AUTO) != null;
        if(flashAvailable){
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }

        zoomSupported = parameters.isZoomSupported();

        String focusMode = null;
        // AUTO focus is preferred; the fallback below tries MACRO, EDOF, INFINITY and FIXED in
        // that order and takes the first supported one.
        if(parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)){
            focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
        }
        if(focusMode ==null){
           focusMode = firstSupportedMode(parameters.getSupportedFocusModes(), Camera.Parameters.FOCUS_MODE_MACRO,
                    Camera.Parameters.FOCUS_MODE_EDOF, Camera.Parameters.FOCUS_MODE_INFINITY,
                    Camera.Parameters.FOCUS_MODE_FIXED);
        }

        // When none of the modes is supported, the camera keeps its current focus mode.
        if(focusMode !=null){
            parameters.setFocusMode(focusMode);
        }

        this.autoFocus = focusMode != null && ((focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO) || focusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO)));

        //Use automatic White-Balance
        if (parameters.getWhiteBalance() != null) {
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        }

        //Set JPEG quality
        parameters.setJpegQuality(80);

        // Throws ClassCastException if the context is not a PhotoActivity.
        WindowManager windowManager = ((PhotoActivity) context).getWindowManager();
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        // Width becomes the longer side so the screen ratio is always at least 1, matching the
        // landscape-flipped candidates; 1080x1920 becomes 1920x1080.
        if(screenWidth < screenHeight) {
            int temp = screenWidth;
            screenWidth = screenHeight;
            screenHeight = temp;
        }
        Point screenSize = new Point(screenWidth,screenHeight);
        // The preview size is picked first and stored in the field, because layoutPreview later
        // scales the view to its ratio.
        previewSize = findBestPreviewSize(parameters, screenSize);
        parameters.setPreviewSize(previewSize.x, previewSize.y);
        Point pictureSize = findBestPictureSize(parameters, screenSize);
        parameters.setPictureSize(pictureSize.x, pictureSize.y);
        camera.setParameters(parameters);
    }

    /**
     * Returns the supported picture size whose landscape ratio is closest to the screen ratio,
     * with the shorter side limited to 720..2048 pixels; otherwise it returns the camera's current
     * picture size.
     */
    private Point findBestPictureSize(Camera.Parameters parameters, Point screenSize) {
        List<Camera.Size> pictureSizes = new ArrayList<>(parameters.getSupportedPictureSizes());
        Collections.sort(pictureSizes, new Comparator<Camera.Size>() {
                    @Override
                    public int compare(Camera.Size s1, Camera.Size s2) {
                        int s1Pixels = s1.height * s1.width;
                        int s2Pixels = s2.height * s2.width;
                        // Sorts by pixel count from largest to smallest.
                        return (s2Pixels < s1Pixels) ? -1 : ((s2Pixels == s1Pixels) ? 0 : 1);
                    }
                }
        );

        Point bestSize = null;
        float screenAspectRatio = (float) screenSize.x / (float) screenSize.y;
        float difference = Float.POSITIVE_INFINITY;

        for (Camera.Size s : pictureSizes) {
            int r_width = s.width;
            int r_height = s.height;
            boolean isCandidateLandscape = r_width > r_height;
            int maybeFlippedWidth = isCandidateLandscape ? r_width : r_height;
            int maybeFlippedHeight = isCandidateLandscape ? r_height : r_width;

            // Only the shorter side is limited: 4000x3000 is skipped (3000 > 2048), while
            // 1920x1080 passes (1080).
            if (maybeFlippedHeight > 2048 || maybeFlippedHeight < 720) continue;

            float aspectRatio = (float) maybeFlippedWidth / (float) maybeFlippedHeight;
            float newDiff = Math.abs(aspectRatio - screenAspectRatio);
            // With <= a later candidate wins a tie, and the list runs from large to small, so
            // among equal ratios the smallest eligible size is kept.
            if (newDiff <= difference) {
                bestSize = new Point(r_width, r_height);
                difference = newDiff;
            }
        }

        // Used when every size was skipped or the list was empty.
        if (bestSize == null) {
            Camera.Size sz = parameters.getPictureSize();
            bestSize = new Point(sz.width, sz.height);
        }
        return bestSize;
    }

    /**
     * Returns the supported preview size that equals the flipped screen exactly, else the one with
     * the closest aspect ratio; candidates outside the pixel-count range are skipped, and the
     * current preview size is the fallback.
     */
    private Point findBestPreviewSize(Camera.Parameters parameters, Point screenSize) {
        List<Camera.Size> previewSizes = new ArrayList<>(parameters.getSupportedPreviewSizes());
        Collections.sort(previewSizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size s1, Camera.Size s2) {
                int s1Pixels = s1.height * s1.width;
                int s2Pixels = s2.height * s2.width;
                return (s2Pixels < s1Pixels) ? -1 : ((s2Pixels == s1Pixels) ? 0 : 1);
            }
        });

        Point bestSize = null;
        float screenAspectRatio = (float) screenSize.x / (float) screenSize.y;
        float difference = Float.POSITIVE_INFINITY;

        for (Camera.Size s : previewSizes) {
            int r_width = s.width;
            int r_height = s.height;
            // Filters on total pixel count: 1280x720 = 921600 passes.
            if (r_width * r_height < 153280 || r_width * r_height > 2075520)
                continue;
            boolean isCandidateLandscape = r_width > r_height;
            int maybeFlippedWidth = isCandidateLandscape ? r_width : r_height;
            int maybeFlippedHeight = isCandidateLandscape ? r_height : r_width;
            // An exact match returns at once, in the camera's own orientation rather than the
            // flipped one.
            if(maybeFlippedWidth == screenSize.x && maybeFlippedHeight == screenSize.y) {
                //Perfect Match
                return new Point(r_width, r_height);
            }
            float aspectRatio = (float) maybeFlippedWidth / (float) maybeFlippedHeight;
            float newDiff = Math.abs(aspectRatio - screenAspectRatio);
            // Strict < keeps the first candidate on a tie, which is the largest, since the list is
            // sorted by size from large to small.
            if (newDiff < difference) {
                bestSize = new Point(r_width, r_height);
                difference = newDiff;
            }
        }

        if (bestSize == null) {
            Camera.Size sz = parameters.getPreviewSize();
            bestSize = new Point(sz.width, sz.height);
        }
        return bestSize;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Lets the next surfaceChanged lay out and start the preview again on the new surface.
        this.previewReady = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Later size changes for the same surface are ignored, so the preview is not restarted.
        if (previewReady) return;
        // stop preview before making changes
        if (this.holder.getSurface() == null) {
            return;
        }

        // stopPreview may throw when no preview is running, so the exception is swallowed.
        try {
            camera.stopPreview();
        } catch (Exception e) {
            // ignore: tried to stop a non-existent preview
        }

        layoutPreview(height, width);
        startPreview();
        this.previewReady = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Returns the first of modes that supportedModes contains, in the order the modes are given; a
     * null collection or no match gives null.
     */
    private static String firstSupportedMode(Collection<String> supportedModes, String... modes) {
        if (supportedModes != null) {
            for (String mode : modes) {
                if (supportedModes.contains(mode)) {
                    return mode;
                }
            }
        }
        return null;
    }

    private void layoutPreview(int height, int width) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)this.getLayoutParams();
        // Example: preview 1920x1080 gives previewRatio 1.778; a surface 1080 wide and 1800 tall
        // gives viewfinderRatio 1.667, so the else branch sets height (int)(1080*1.778+0.5)=1920
        // and topMargin (1800-1920)/2=-60, centering the overflow.
        double previewRatio = previewSize.x / (double)previewSize.y;
        double viewfinderRatio = height / (double)width;
        if (viewfinderRatio > previewRatio) {
            // A relatively taller surface keeps full height, and the width grows to
            // height/previewRatio.
            params.width = (int)(height / previewRatio + 0.5);
            params.height = height;
        } else {
            params.height = (int)(width * previewRatio + 0.5);
            params.width = width;
            params.topMargin = (height - params.height) / 2;
        }
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        this.setLayoutParams(params);
        this.requestLayout();
    }

    /**
     * Failures are only logged to Crashlytics and Logcat; previewReady is still set afterwards, so
     * no retry happens until the surface is recreated.
     */
    private void startPreview() {
        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (Exception e) {
                crashlytics.log("E/TAG: " + e.toString());
                Log.e("PhotoPreview", "Error starting camera preview: " + e.getMessage());
            }
        }
    }

    @Override
    public boolean performClick() {
        // Calls the super implementation, which generates an AccessibilityEvent
        // and calls the onClick() listener on the view, if any
        return super.performClick();
    }

}
