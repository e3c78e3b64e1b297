/*
 * Comparator that sorts preview sizes largest first, so CameraConfigurationManager can fall back
 * to the largest supported size.
 */
package ch.icare.smartscan.camera;

import android.hardware.Camera;

import java.util.Comparator;

/**
 * Orders camera sizes. The constructor argument is unused.
 */
class PreviewSizeComparator implements Comparator<Camera.Size> {
    PreviewSizeComparator(CameraConfigurationManager cameraConfigurationManager) {
    }

    // Orders sizes by descending pixel count
    public int compareSizes(Camera.Size sizeOne, Camera.Size sizeTwo) {
        // Example: 1920x1080 (2073600 pixels) sorts before 1280x720 (921600). Equal counts return
        // 0, and because Collections.sort is stable those sizes keep their order.
        int sizeOneResolution = sizeOne.height * sizeOne.width;
        int sizeTwoResolution = sizeTwo.height * sizeTwo.width;

        if (sizeTwoResolution < sizeOneResolution) {
            return -1;
        }

        if (sizeTwoResolution > sizeOneResolution) {
            return 1;
        }

        return 0;
    }

    @Override
    public int compare(Camera.Size arg1, Camera.Size arg2) {
        return compareSizes(arg1, arg2);
    }

}
