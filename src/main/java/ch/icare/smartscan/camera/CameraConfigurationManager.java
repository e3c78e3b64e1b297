/*
 * Chooses and applies legacy camera preview parameters. initFromCamera must run first: it stores
 * the surface size in landscape order and picks a preview size. setDesiredParameters then sets
 * focus mode and preview size and reads back the size the camera accepted. CameraManager reads
 * both resolutions to map screen rectangles into preview frames.
 */
package ch.icare.smartscan.camera;

import android.graphics.Point;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("deprecation")
final class CameraConfigurationManager {
    private Point requestedResolution;
    private Point previewResolution;

    /**
     * Sorts sizes largest first, drops those outside the pixel range or off the screen ratio, and
     * keeps the one nearest 640x480 by squared distance. Example for a 1920x1080 screen: 640x480
     * is rejected (ratio 1.33); 960x540 scores 106000 and beats 1280x720 at 467200.
     */
    private Point findBestPreviewSize(Camera.Parameters parameters, Point screenResolution) {
        List<Camera.Size> sizeArray = parameters.getSupportedPreviewSizes();
        if (sizeArray == null) {
            Camera.Size size = parameters.getPreviewSize();
            return new Point(size.width, size.height);
        }

        List<Camera.Size> sizes = new ArrayList<>(sizeArray);
        Collections.sort(sizes, new PreviewSizeComparator(this));
        double screenAspectRatio = (double) screenResolution.x / screenResolution.y;
        Iterator<Camera.Size> it = sizes.iterator();
        // The MAX_VALUE sentinel marks "nothing chosen yet"; any real candidate is closer than it.
        Point bestSize = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
        Point targetSize = new Point(640, 480);
        while (it.hasNext()) {
            boolean isCandidatePortrait;
            Camera.Size  size = it.next();
            int realWidth = size.width;
            int realHeight = size.height;
            int resolution = realWidth * realHeight;

            // Sizes outside 153600 to 2073600 pixels are skipped; 640x480 = 307200 passes.
            if ((resolution < 153600) || (resolution > 2073600)) {
                continue;
            }
            if (realWidth < realHeight) {
                isCandidatePortrait = true;
            } else {
                isCandidatePortrait = false;
            }

            double imageAspectRatio;
            // The long side is divided by the short one so portrait sizes compare correctly
            // against the landscape-first screen ratio.
            if (isCandidatePortrait) {
                imageAspectRatio = (double) realHeight / realWidth;
            } else {
                imageAspectRatio = (double) realWidth / realHeight;
            }

            if (Math.abs(imageAspectRatio - screenAspectRatio) > 0.1) {
                continue;
            }

            double diffFromTarget = Math.pow(realWidth - targetSize.x, 2.0D) + Math.pow(realHeight - targetSize.y, 2.0D);

            // A strict comparison keeps the earlier, larger size on ties.
            if (diffFromTarget < Math.pow(bestSize.x - targetSize.x, 2.0D) + Math.pow(bestSize.y - targetSize.y, 2.0D)) {
                bestSize = new Point(realWidth, realHeight);
            }
        }
        // With no acceptable candidate, the largest supported size is used, or the current preview
        // size if the list is empty.
        if ((bestSize.x == Integer.MAX_VALUE) || (bestSize.y == Integer.MAX_VALUE)) {
            if (!sizes.isEmpty()) {
                Camera.Size size = sizes.get(0);
                bestSize = new Point(size.width, size.height);
            } else {
                Camera.Size size = parameters.getPreviewSize();
                bestSize = new Point(size.width, size.height);
            }
        }

        return bestSize;
    }

    /**
     * Returns the first desired value that is supported, so the argument order sets priority;
     * returns null if the list is null or nothing matches.
     */
    private static String findSupportedValue(Collection<String> supportedValues, String... desiredValues) {
        if (supportedValues != null) {
            for (String value : desiredValues) {
                if (supportedValues.contains(value)) {
                    return value;
                }
            }
        }
        return null;
    }

    private void setFlash(Camera.Parameters parameters, boolean on) {
        String flashMode = null;
        if (on) {
            // Torch is preferred over "on"; when no listed mode is supported, the flash mode is
            // left unchanged.
            flashMode = findSupportedValue(parameters.getSupportedFlashModes(), "torch", "on");
        } else {

            flashMode = findSupportedValue(parameters.getSupportedFlashModes(), "off");
        }
        if (flashMode != null) {
            parameters.setFlashMode(flashMode);
        }
    }

    Point getPreviewResolution() {
        return previewResolution;
    }

    void initFromCamera(Camera camera, int width, int height) {
        Camera.Parameters parameters = camera.getParameters();
        // Swaps the values so width is the longer side; for example 1080x1920 is stored as
        // 1920x1080.
        if (width < height) {
            int temp = width;
            width = height;
            height = temp;
        }
        requestedResolution = new Point(width, height);
        previewResolution = findBestPreviewSize(parameters, requestedResolution);
    }

    void setDesiredParameters(Camera camera, boolean safeMode) {
        Camera.Parameters parameters = camera.getParameters();
        if (parameters == null) {
            return;
        }

        // Safe mode stops after continuous-picture and auto; normal mode may also fall back to
        // macro or edof.
        String focusMode = findSupportedValue(parameters.getSupportedFocusModes(), "continuous-picture", "auto");
        if ((!safeMode) && (focusMode == null)) {
            focusMode = findSupportedValue(parameters.getSupportedFocusModes(), "macro", "edof");
        }

        if (focusMode != null) {
            parameters.setFocusMode(focusMode);
        }
        parameters.setPreviewSize(previewResolution.x, previewResolution.y);

        camera.setParameters(parameters);

        // The camera may adjust the requested size, so the accepted size is written back into the
        // shared previewResolution point that later mappings use.
        Camera.Size afterSize = camera.getParameters().getPreviewSize();
        if (afterSize != null) {
            if ((previewResolution.x != afterSize.width) || (previewResolution.y != afterSize.height)) {
                previewResolution.x = afterSize.width;
                previewResolution.y = afterSize.height;
            }
        }
    }

    Point getRequestedResolution() {
        return requestedResolution;
    }

    void setTorch(Camera camera, boolean newSetting) {
        Camera.Parameters parameters = camera.getParameters();
        setFlash(parameters, newSetting);
        camera.setParameters(parameters);
    }
}
