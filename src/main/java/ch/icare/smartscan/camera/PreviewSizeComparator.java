package ch.icare.smartscan.camera;

import android.hardware.Camera;

import java.util.Comparator;

/**
 * Raw Comparator that casts to Camera.Size; other element types throw ClassCastException. The
 * constructor argument is unused.
 */
class PreviewSizeComparator implements Comparator {
    PreviewSizeComparator(CameraConfigurationManager cameraConfigurationManager) {
    }

    // Orders sizes by descending pixel count
    public int compareSizes(Camera.Size sizeOne, Camera.Size sizeTwo) {
        int sizeOneResolution = sizeOne.height * sizeOne.width;
        int sizeTwoResolution = sizeTwo.height * sizeTwo.width;

        if (sizeTwoResolution < sizeOneResolution) {
            return -1;
        }

        if (sizeTwoResolution > sizeOneResolution) {
            return 1;
        }

        // Collections.sort is stable, so sizes with equal pixel counts keep their supplied order.
        return 0;
    }

    @Override
    public int compare(Object arg1, Object arg2) {
        return compareSizes((Camera.Size) arg1, (Camera.Size) arg2);
    }

}
