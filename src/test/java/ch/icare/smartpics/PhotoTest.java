/*
 * Drives the photo screens with the camera replaced by ShadowPictureCamera and native graphics, so
 * a captured JPEG can be decoded and measured. Each test opens a product for a logged-in user with
 * country CH. It then either captures through PhotoActivity or seeds photos with addPhoto and
 * works through PhotoListActivity and PhotoDetailActivity. The checks cover the provider rows, the
 * files on disk and which activity or service is started next.
 */
package ch.icare.smartpics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import ch.icare.smartpics.activities.PhotoActivity;
import ch.icare.smartpics.activities.PhotoDetailActivity;
import ch.icare.smartpics.activities.PhotoListActivity;
import ch.icare.smartpics.activities.ProductsActivity;
import ch.icare.smartpics.db.PhotosContract;
import ch.icare.smartpics.db.ProductsContract;
import ch.icare.smartpics.util.AppUtils.PrefKey;
import ch.icare.stubs.ShadowPictureCamera;

/** Taking photos, the photo list and the photo pager. */
@Config(shadows = ShadowPictureCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest extends AppTestBase {

    @Before
    public void backCamera() {
        // Reuses ScanTest's back-camera setup by calling it on a new instance before each test.
        new ScanTest().backCamera();
    }

    private Uri openProduct() {
        loggedIn("secret1");
        // The country becomes the prefix of the photo's file name, as the capture test checks.
        prefs.edit().putString(PrefKey.COUNTRY.name(), "CH").apply();
        return product("4006381333931", 0);
    }

    private int photoCount(Uri product) {
        // Counts the photo rows whose product_id is the product's row id.
        Cursor c = app.getContentResolver().query(PhotosContract.CONTENT_URI, new String[]{"_id"}, "product_id=?",
                new String[]{product.getLastPathSegment()}, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void capturedPhotoIsStoredUprightWithItsThumbnail() throws Exception {
        Uri product = openProduct();
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, new Intent().setData(product)).setup().get();
        // the phone is held upright, and the flash is switched before the shot
        ((OrientationEventListener) ReflectionHelpers.getField(photo, "orientationListener")).onOrientationChanged(350);
        photo.findViewById(R.id.button_flash_mode).performClick();
        photo.findViewById(R.id.button_capture).performClick();
        // the camera focuses, then takes the picture
        shadowOf(ShadowPictureCamera.current()).invokeAutoFocusCallback(true, ShadowPictureCamera.current());
        // The photo is saved off the main thread, so the test polls until its row exists.
        waitUntil(() -> photoCount(product) == 1);

        Cursor c = app.getContentResolver().query(PhotosContract.CONTENT_URI, new String[]{"filename"}, null, null, null);
        c.moveToFirst();
        File file = new File(c.getString(0));
        c.close();
        // The file name starts with the country, the product code and an underscore.
        assertTrue(file.getName().startsWith("CH_4006381333931_"));
        BufferedImage image = ImageIO.read(file);
        // The 540 by 720 picture is portrait, because orientation 350 is taken as upright.
        assertEquals(540, image.getWidth());
        assertEquals(720, image.getHeight());
        // the dark band along the top of the landscape picture stands on the right once upright
        assertTrue((image.getRGB(530, 360) & 0xff) < 160);
        // The low byte of getRGB is the blue channel; the left edge must be light where the right
        // edge is dark.
        assertTrue((image.getRGB(10, 360) & 0xff) > 160);
        BufferedImage thumbnail = ImageIO.read(new File(file.getPath() + ".tmb"));
        // The thumbnail is 180 pixels high, a quarter of the photo's 720.
        assertEquals(180, thumbnail.getHeight());
        // The count label changes only after the row is written, so it is polled as well.
        waitUntil(() -> "1".equals(((TextView) photo.findViewById(R.id.textView_count)).getText().toString()));
    }

    private File addPhoto(Uri product, int number) throws Exception {
        // A blank 90 by 120 JPEG is enough for the list and the pager to decode.
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(90, 120, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        return photo(product, "photo" + number + ".jpg", jpeg.toByteArray(), 0);
    }

    @Test
    public void listWithEnoughPhotosSendsTheProduct() throws Exception {
        Uri product = openProduct();
        // A minimum of 2 with two photos makes the send button appear.
        prefs.edit().putInt(PrefKey.MINPHOTO.name(), 2).apply();
        addPhoto(product, 1);
        addPhoto(product, 2);
        PhotoListActivity list = Robolectric.buildActivity(PhotoListActivity.class, new Intent().setData(product)).setup().get();
        View send = list.findViewById(R.id.fab_send);
        // The button appears only after the photos have loaded, so it is polled.
        waitUntil(() -> send.getVisibility() == View.VISIBLE);
        assertEquals(2, ((GridView) list.findViewById(R.id.gridview)).getAdapter().getCount());

        send.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Sending goes on only after confirmation: the list then opens ProductsActivity, starts
        // UploadService for this product and marks it done.
        RegistrationTest.clickDialog(list, "confirmupload_fragment", R.id.button_ok);

        // nextIntentOf is used, so ProductsActivity is checked without being built.
        nextIntentOf(list, ProductsActivity.class);
        Intent upload = shadowOf(list).getNextStartedService();
        assertEquals(UploadService.class.getName(), upload.getComponent().getClassName());
        assertEquals(product, upload.getData());
        Cursor c = app.getContentResolver().query(product, new String[]{"done"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        c.close();
    }

    @Test
    public void deletingTheLastPhotoReturnsToTheListWhichDropsTheProduct() throws Exception {
        Uri product = openProduct();
        File file = addPhoto(product, 1);
        PhotoDetailActivity detail = Robolectric.buildActivity(PhotoDetailActivity.class,
                new Intent().setData(product).putExtra("extra_image", 0)).setup().get();
        ViewPager pager = detail.findViewById(R.id.viewpager_photodetails);
        // The pager loads the photos in the background; waiting for one page keeps the delete from
        // running before the load.
        waitUntil(() -> pager.getAdapter().getCount() == 1);

        detail.findViewById(R.id.actionbar_discard).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming deletes the row, the photo and its ".tmb" file, then the screen returns to
        // the list.
        RegistrationTest.clickDialog(detail, "delete_dialog", R.id.button_ok);

        PhotoListActivity list = next(detail, PhotoListActivity.class);
        assertEquals(0, photoCount(product));
        assertFalse(file.exists());
        assertFalse(new File(file.getPath() + ".tmb").exists());
        // The empty list moves on to ProductsActivity, and by then the product row has been
        // deleted too.
        nextIntentOf(list, ProductsActivity.class);
        assertEquals(0, count(ProductsContract.CONTENT_URI));
    }

    @Test
    public void pagerOpenedWithoutAPageShowsTheLastPhoto() throws Exception {
        Uri product = openProduct();
        addPhoto(product, 1);
        PhotoDetailActivity detail = Robolectric.buildActivity(PhotoDetailActivity.class,
                new Intent().setData(product).putExtra("extra_image", -1)).setup().get();
        ViewPager pager = detail.findViewById(R.id.viewpager_photodetails);
        waitUntil(() -> pager.getAdapter().getCount() == 1);
        // The extra idle lets the label update after the page is chosen.
        shadowOf(Looper.getMainLooper()).idle();
        // With extra_image -1 the pager shows the last photo, here page 1 of 1.
        assertEquals(app.getString(R.string.keep, 1, 1), ((TextView) detail.findViewById(R.id.textView_keep)).getText().toString());
    }

    @Test
    public void flashCyclesItsModesAndTheGalleryLinkOpensThePhotoList() {
        Uri product = openProduct();
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, new Intent().setData(product)).setup().get();
        View flash = photo.findViewById(R.id.button_flash_mode);
        String[] modes = new String[3];
        // Three clicks from the start give auto, on and off, each read back from the camera's
        // parameters.
        for (int i = 0; i < 3; i++) {
            flash.performClick();
            modes[i] = ShadowPictureCamera.current().getParameters().getFlashMode();
        }
        assertEquals("[auto, on, off]", java.util.Arrays.toString(modes));

        photo.findViewById(R.id.textView_gallery).performClick();
        // The gallery link opens the photo list with the same product URI.
        Intent gallery = nextIntentOf(photo, PhotoListActivity.class);
        assertEquals(product, gallery.getData());
    }
}
