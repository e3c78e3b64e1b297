// Stand-in for the device's camera, on top of Robolectric's: takePicture hands the picture
// callback a real JPEG photo of the configured picture size, taken in landscape with the EXIF
// orientation of the rotation set in the camera's parameters, instead of Robolectric's empty
// array. As on a device, getParameters hands a copy that only setParameters brings back. It also
// keeps the camera opened last, counts the preview frames asked for, and gives the preview surface the screen's size. Preview frames and
// focus stay Robolectric's.
package ch.icare.stubs;

import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;

import javax.imageio.ImageIO;

@SuppressWarnings("deprecation")
@Implements(Camera.class)
public class ShadowPictureCamera extends ShadowCamera {
    /** EXIF orientations of the rotations 0, 90, 180 and 270: 6 turns the picture 90 degrees clockwise. */
    private static final int[] EXIF_ORIENTATIONS = {1, 6, 3, 8};
    private static Camera current;
    /** How many one-shot preview frames have been asked for. */
    public static final java.util.concurrent.atomic.AtomicInteger frameRequests = new java.util.concurrent.atomic.AtomicInteger();

    @RealObject
    private Camera realCamera;

    @Implementation
    protected static Camera open() {
        current = ShadowCamera.open();
        return current;
    }

    @Implementation
    protected static Camera open(int cameraId) {
        current = ShadowCamera.open(cameraId);
        return current;
    }

    @Implementation
    @Override
    protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
        super.setOneShotPreviewCallback(callback);
        frameRequests.incrementAndGet();
    }

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class,
                ReflectionHelpers.ClassParameter.from(Camera.class, realCamera));
        copy.unflatten(super.getParameters().flatten());
        return copy;
    }

    /** The camera opened last. */
    public static Camera current() {
        return current;
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        Camera.Parameters parameters = realCamera.getParameters();
        Camera.Size size = parameters.getPictureSize();
        String rotation = parameters.get("rotation");
        int orientation = EXIF_ORIENTATIONS[rotation == null ? 0 : Integer.parseInt(rotation) / 90];
        if (jpeg != null) {
            jpeg.onPictureTaken(photo(Math.max(size.width, size.height), Math.min(size.width, size.height), orientation), realCamera);
        }
    }

    /** A landscape JPEG: a light scene with a dark bar at its top, tagged with the EXIF orientation. */
    static byte[] photo(int width, int height, int orientation) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(230, 220, 200));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(40, 60, 120));
        g.fillRect(0, 0, width, height / 8);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        byte[] jpeg = out.toByteArray();
        // APP1 "Exif": a big-endian TIFF header and one IFD entry, Orientation (0x0112, SHORT).
        byte[] app1 = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
                0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, (byte) orientation, 0, 0, 0, 0, 0, 0};
        byte[] tagged = new byte[jpeg.length + app1.length];
        System.arraycopy(jpeg, 0, tagged, 0, 2);
        System.arraycopy(app1, 0, tagged, 2, app1.length);
        System.arraycopy(jpeg, 2, tagged, 2 + app1.length, jpeg.length - 2);
        return tagged;
    }

    /** A surface holder of the given size, as the device hands it to surfaceCreated. */
    public static SurfaceHolder surface(int width, int height) {
        return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[]{SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurfaceFrame") ? new Rect(0, 0, width, height) : null);
    }
}
