/*
 * Tests scanning and code lookup: camera decoding in try and recording modes, the camera
 * permission request, typed-code validation, the dialog each lookup answer leads to, the
 * guidelines step and the Bluebird laser trigger. Camera input goes through ShadowPictureCamera.
 * surface fires the preview surface callbacks, frame builds an NV21 picture holding an EAN-13, and
 * scan feeds that picture until the expected dialog is added. Outcomes are checked through started
 * intents and rows under ProductsContract.CONTENT_URI.
 */
package ch.icare.smartpics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;

import ch.icare.smartpics.activities.CodeLookupActivity;
import ch.icare.smartpics.activities.DecoderActivity;
import ch.icare.smartpics.activities.GuidelinesActivity;
import ch.icare.smartpics.activities.ProductsActivity;
import ch.icare.smartpics.activities.PhotoListActivity;
import ch.icare.smartpics.activities.StartActivity;
import ch.icare.smartpics.db.ProductsContract;
import ch.icare.smartpics.util.AppUtils.PrefKey;
import ch.icare.stubs.BluebirdService;
import ch.icare.stubs.ShadowPictureCamera;

/**
 * android.hardware.Camera is deprecated, hence the suppression; the Config registers
 * ShadowPictureCamera for every test in the class.
 */
@SuppressWarnings("deprecation")
@Config(shadows = ShadowPictureCamera.class)
public class ScanTest extends AppTestBase {

    @Before
    public void backCamera() {
        // Before each test, registers one back-facing camera at index 0 with orientation 90, so
        // the decoder has a camera to open.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** An NV21 preview frame with the EAN-13 drawn across the middle half of its rows. */
    static byte[] frame(String ean13, int width, int height) throws Exception {
        BitMatrix bars = new EAN13Writer().encode(ean13, BarcodeFormat.EAN_13, width / 2, 1);
        // Uses the NV21 layout: a luma plane of width*height bytes followed by width*height/2
        // bytes of interleaved chroma, making width*height*3/2 in all. For a 640x480 preview that
        // is 460800 bytes. Luma starts at 255 (white) and chroma at 128 (no colour).
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 255);
        java.util.Arrays.fill(frame, width * height, frame.length, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < bars.getWidth(); x++) {
                // Each dark module of the one-row pattern, encoded with width/2 as its width hint,
                // becomes luma 0 on every row, starting at column width/4. For width 640, module x
                // of row y lands at index y*640+160+x.
                if (bars.get(x, 0)) {
                    frame[y * width + width / 4 + x] = 0;
                }
            }
        }
        return frame;
    }

    /** The device makes the preview surface, then the camera sees the code until a dialog shows. */
    static void surface(FragmentActivity activity) {
        SurfaceView view = activity.findViewById(R.id.surfaceview);
        android.util.DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        // Iterates over a copy of the callback list, so a callback that changes the registered
        // callbacks during surfaceCreated does not disturb the loop. The surface is sized to the
        // screen's pixels.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(ShadowPictureCamera.surface(screen.widthPixels, screen.heightPixels));
        }
    }

    static void scan(FragmentActivity activity, String ean13, String dialogTag) throws Exception {
        surface(activity);
        // The camera is taken only after surface has fired the callbacks. The frame is built at
        // that camera's preview size, so its byte count matches the preview format.
        Camera camera = ShadowPictureCamera.current();
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = frame(ean13, size.width, size.height);
        waitUntil(() -> {
            // The same frame is fed on every poll, so the decoder keeps receiving frames until one
            // is decoded and the dialog tagged dialogTag is added.
            shadowOf(camera).invokePreviewCallback(frame);
            return activity.getSupportFragmentManager().findFragmentByTag(dialogTag) != null;
        });
    }

    /**
     * Unlike RegistrationTest.dialogMessage, this does not wait, and it reads any text view by id,
     * such as the title.
     */
    static String dialogText(FragmentActivity activity, String tag, int viewId) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return ((TextView) dialog.getDialog().findViewById(viewId)).getText().toString();
    }

    @Test
    public void tryScanShowsTheDecodedCodeAndRecordsNothing() throws Exception {
        StartActivity start = org.robolectric.Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.button_tryscan).performClick();
        DecoderActivity decoder = next(start, DecoderActivity.class);

        // a frame without a code gives nothing, and the next frame is asked for
        int asked = ShadowPictureCamera.frameRequests.get();
        // frameRequests counts the camera's requests for a preview frame; the value taken before
        // the surface exists is the baseline.
        surface(decoder);
        waitUntil(() -> ShadowPictureCamera.frameRequests.get() > asked);
        Camera.Size size = ShadowPictureCamera.current().getParameters().getPreviewSize();
        // An all-zero buffer holds no code. The decoder has to ask for another frame (count past
        // asked+1) without adding the result dialog.
        shadowOf(ShadowPictureCamera.current()).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        waitUntil(() -> ShadowPictureCamera.frameRequests.get() > asked + 1);
        assertEquals(null, decoder.getSupportFragmentManager().findFragmentByTag("demoresult_fragment"));

        scan(decoder, "4006381333931", "demoresult_fragment");

        assertEquals("4006381333931", dialogText(decoder, "demoresult_fragment", R.id.textView_message));
        // In try mode the decoded code appears only in the dialog; no product row is written.
        assertEquals(0, count(ProductsContract.CONTENT_URI));
    }

    @Test
    public void tryScanAsksForTheCameraFirst() {
        // With the camera denied, the try button requests the permission instead of opening the
        // decoder. Robolectric records the request with code 42 and an activity started with
        // ACTION_REQUEST_PERMISSIONS.
        shadowOf(app).denyPermissions(android.Manifest.permission.CAMERA);
        StartActivity start = org.robolectric.Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.button_tryscan).performClick();
        assertEquals(42, shadowOf(start).getLastRequestedPermission().requestCode);
        assertEquals(android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(start).getNextStartedActivity().getAction());

        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        // The permission is granted and the result delivered by hand with the same code 42; the
        // start screen then opens the decoder with TRY set.
        start.onRequestPermissionsResult(42, new String[]{android.Manifest.permission.CAMERA},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        assertTrue(nextIntentOf(start, DecoderActivity.class).getBooleanExtra("TRY", false));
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
        // moveToFirst fails the test if no row was written; the columns are read by their position
        // in the projection.
        assertTrue(row.moveToFirst());
        assertEquals("4006381333931", row.getString(0));
        assertEquals("EAN13", row.getString(1));
        assertEquals("PIC_MISSING", row.getString(2));
        assertEquals(0, row.getInt(3));
        assertEquals(0, row.getInt(4));
        row.close();
    }

    private CodeLookupActivity lookUp(String code) {
        CodeLookupActivity lookup = org.robolectric.Robolectric.buildActivity(CodeLookupActivity.class).setup().get();
        type(lookup, R.id.editText_code, code);
        lookup.findViewById(R.id.button_lookup).performClick();
        return lookup;
    }

    private static int mark(EditText field) {
        // getCompoundDrawables returns left, top, right and bottom, so index 2 is the right-hand
        // mark. The result is 0 when there is no mark, otherwise the resource id of the mark's
        // drawable.
        Drawable end = field.getCompoundDrawables()[2];
        return end == null ? 0 : shadowOf(end).getCreatedFromResId();
    }

    @Test
    public void typedCodeIsMarkedThenLookedUpAndRecordedWithBypass() {
        loggedIn("secret1");
        prefs.edit().putBoolean(PrefKey.BYPASSALLOWED.name(), true).putBoolean(PrefKey.ALLOWNOTNEEDED.name(), true).apply();
        CodeLookupActivity lookup = org.robolectric.Robolectric.buildActivity(CodeLookupActivity.class).setup().get();
        EditText field = lookup.findViewById(R.id.editText_code);
        Button button = lookup.findViewById(R.id.button_lookup);
        // The button follows length: 2 digits keep it disabled, 11 digits enable it with no
        // validity mark, and 15 digits disable it again.
        type(lookup, R.id.editText_code, "40");
        assertFalse(button.isEnabled());
        type(lookup, R.id.editText_code, "40063813339");
        assertTrue(button.isEnabled());
        assertEquals(0, mark(field));
        // 4006381333932 differs from 4006381333931 only in the last digit. The weighted EAN-13 sum
        // of the first twelve digits is 89, so the check digit is 1 and the field is marked
        // invalid. 96385074 passes the EAN-8 check (sum 86, check digit 4).
        type(lookup, R.id.editText_code, "4006381333932");
        assertEquals(R.drawable.code_invalid, mark(field));
        type(lookup, R.id.editText_code, "96385074");
        assertEquals(R.drawable.code_valid, mark(field));
        type(lookup, R.id.editText_code, "400638133393100");
        assertFalse(button.isEnabled());

        // With BYPASSALLOWED and ALLOWNOTNEEDED set, the same code that lookupOutcomes sees
        // answered by the plain not-needed dialog gets the bypass dialog instead. Accepting it
        // records the product with reason PIC_EXISTS and bypass 1.
        type(lookup, R.id.editText_code, "5012345678900");
        button.performClick();
        RegistrationTest.dialogMessage(lookup, "nophotosneededbypass_fragment");
        RegistrationTest.clickDialog(lookup, "nophotosneededbypass_fragment", R.id.button_ok);

        nextIntentOf(lookup, PhotoListActivity.class);
        Cursor row = app.getContentResolver().query(ProductsContract.CONTENT_URI, new String[]{"reason", "bypass"}, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals("PIC_EXISTS", row.getString(0));
        assertEquals(1, row.getInt(1));
        row.close();
    }

    @Test
    public void lookupOutcomes() {
        loggedIn("secret1");
        // no photos needed and no bypass: back to scanning, nothing recorded
        CodeLookupActivity lookup = lookUp("5012345678900");
        RegistrationTest.dialogMessage(lookup, "nophotosneeded_fragment");
        RegistrationTest.clickDialog(lookup, "nophotosneeded_fragment", R.id.button_ok);
        nextIntentOf(lookup, DecoderActivity.class);
        assertEquals(0, count(ProductsContract.CONTENT_URI));

        // a code already recorded: an unfinished one reopens its photos, a finished one the product list
        Uri open = product("4006381333931", 0);
        // open, returned by product, is the Uri of the recorded row; the pending dialog reopens
        // that same Uri in PhotoListActivity.
        lookup = lookUp("4006381333931");
        RegistrationTest.dialogMessage(lookup, "pending_fragment");
        RegistrationTest.clickDialog(lookup, "pending_fragment", R.id.button_ok);
        assertEquals(open, nextIntentOf(lookup, PhotoListActivity.class).getData());

        ContentValues done = new ContentValues();
        done.put("done", 1);
        // Setting done to 1 through the content resolver makes the same code's pending dialog lead
        // to the product list instead.
        app.getContentResolver().update(open, done, null, null);
        lookup = lookUp("4006381333931");
        RegistrationTest.dialogMessage(lookup, "pending_fragment");
        RegistrationTest.clickDialog(lookup, "pending_fragment", R.id.button_ok);
        nextIntentOf(lookup, ProductsActivity.class);
    }

    @Test
    public void firstRecordedProductShowsTheGuidelinesWhoseAgreementOpensItsPhotos() {
        loggedIn("secret1");
        // The flag is cleared once the guidelines are shown, as the assertion after next checks.
        prefs.edit().putBoolean(PrefKey.SHOWGUIDELINES.name(), true).apply();
        CodeLookupActivity lookup = lookUp("4006381333931");
        RegistrationTest.dialogMessage(lookup, "photosneeded_fragment");
        RegistrationTest.clickDialog(lookup, "photosneeded_fragment", R.id.button_ok);

        GuidelinesActivity guidelines = next(lookup, GuidelinesActivity.class);
        assertFalse(prefs.getBoolean(PrefKey.SHOWGUIDELINES.name(), true));
        shadowOf(guidelines).clickMenuItem(R.id.agree_next);
        Intent photos = nextIntentOf(guidelines, PhotoListActivity.class);
        assertEquals(guidelines.getIntent().getData(), photos.getData());
    }

    @Test
    public void leavingTheGuidelinesDropsTheNewProduct() {
        loggedIn("secret1");
        Uri product = product("4006381333931", 0);
        GuidelinesActivity guidelines = org.robolectric.Robolectric.buildActivity(GuidelinesActivity.class,
                new Intent().setData(product)).setup().get();
        // Going back from the guidelines deletes the product given as intent data and returns to
        // the product list.
        guidelines.onBackPressed();
        nextIntentOf(guidelines, ProductsActivity.class);
        assertEquals(0, count(ProductsContract.CONTENT_URI));
    }

    @Test
    public void laserTriggerReadsTheCodeFromTheScannerAndLooksItUp() {
        loggedIn("secret1");
        // The laser path is set up with both the Bluebird manufacturer and USELASER;
        // BluebirdService.install provides the scanner service.
        ShadowBuild.setManufacturer("Bluebird");
        prefs.edit().putBoolean(PrefKey.USELASER.name(), true).apply();
        BluebirdService scanner = new BluebirdService();
        scanner.install(app);
        DecoderActivity decoder = org.robolectric.Robolectric.buildActivity(DecoderActivity.class).setup().get();
        View trigger = decoder.findViewById(R.id.button_trigger);
        // The wait lets the decoder finish connecting to the scanner, because a click made earlier
        // could find the trigger hidden or disabled.
        waitUntil(() -> trigger.getVisibility() == View.VISIBLE && trigger.isEnabled());

        scanner.placeCode("4006381333931", 0x06);
        trigger.performClick();

        assertEquals(app.getString(R.string.dialog_need_msg), RegistrationTest.dialogMessage(decoder, "photosneeded_fragment"));
        // The scanned code becomes the dialog's title, and the message is the photos-needed text.
        assertEquals("4006381333931", dialogText(decoder, "photosneeded_fragment", R.id.textView_title));
    }
}
