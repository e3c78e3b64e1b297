package ch.icare.smartpics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;

import ch.icare.smartpics.activities.DecoderActivity;
import ch.icare.smartpics.activities.PhotoListActivity;
import ch.icare.smartpics.activities.StartActivity;
import ch.icare.smartpics.db.ProductsContract;
import ch.icare.stubs.ShadowPictureCamera;

@SuppressWarnings("deprecation")
@Config(shadows = ShadowPictureCamera.class)
public class ScanTest extends AppTestBase {

    @Before
    public void backCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** An NV21 preview frame with the EAN-13 drawn across the middle half of its rows. */
    static byte[] frame(String ean13, int width, int height) throws Exception {
        BitMatrix bars = new EAN13Writer().encode(ean13, BarcodeFormat.EAN_13, width / 2, 1);
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 255);
        java.util.Arrays.fill(frame, width * height, frame.length, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < bars.getWidth(); x++) {
                if (bars.get(x, 0)) {
                    frame[y * width + width / 4 + x] = 0;
                }
            }
        }
        return frame;
    }

    /** The device makes the preview surface, then the camera sees the code until a dialog shows. */
    static void scan(FragmentActivity activity, String ean13, String dialogTag) throws Exception {
        SurfaceView view = activity.findViewById(R.id.surfaceview);
        android.util.DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(ShadowPictureCamera.surface(screen.widthPixels, screen.heightPixels));
        }
        Camera camera = ShadowPictureCamera.current();
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = frame(ean13, size.width, size.height);
        waitUntil(() -> {
            shadowOf(camera).invokePreviewCallback(frame);
            return activity.getSupportFragmentManager().findFragmentByTag(dialogTag) != null;
        });
    }

    static String dialogText(FragmentActivity activity, String tag, int viewId) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return ((TextView) dialog.getDialog().findViewById(viewId)).getText().toString();
    }

    @Test
    public void tryScanShowsTheDecodedCodeAndRecordsNothing() throws Exception {
        StartActivity start = org.robolectric.Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.button_tryscan).performClick();
        DecoderActivity decoder = next(start, DecoderActivity.class);

        scan(decoder, "4006381333931", "demoresult_fragment");

        assertEquals("4006381333931", dialogText(decoder, "demoresult_fragment", R.id.textView_message));
        Cursor products = app.getContentResolver().query(ProductsContract.CONTENT_URI, null, null, null, null);
        assertEquals(0, products.getCount());
        products.close();
    }

    @Test
    public void scannedProductNeedingPhotosIsRecordedAndOpensItsPhotoList() throws Exception {
        loggedIn("secret1");
        DecoderActivity decoder = org.robolectric.Robolectric.buildActivity(DecoderActivity.class).setup().get();

        scan(decoder, "4006381333931", "photosneeded_fragment");
        DialogFragment dialog = (DialogFragment) decoder.getSupportFragmentManager().findFragmentByTag("photosneeded_fragment");
        dialog.getDialog().findViewById(R.id.button_ok).performClick();

        nextIntentOf(decoder, PhotoListActivity.class);
        Cursor row = app.getContentResolver().query(ProductsContract.CONTENT_URI, new String[]{"code", "type", "reason", "checkmode", "bypass"},
                null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals("4006381333931", row.getString(0));
        assertEquals("EAN13", row.getString(1));
        assertEquals("PIC_MISSING", row.getString(2));
        assertEquals(0, row.getInt(3));
        assertEquals(0, row.getInt(4));
        row.close();
    }
}
