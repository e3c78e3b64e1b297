/*
 * Covers app start: the splash screen's timed hand-off to StartActivity, and what StartActivity
 * does with leftover data. Finished products are queued for upload, products without photos are
 * deleted, and cache files without a photo row are removed on the first launch only. Rows and
 * files are seeded with AppTestBase helpers before the activity is built.
 */
package ch.icare.smartpics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import ch.icare.smartpics.activities.SplashscreenActivity;
import ch.icare.smartpics.activities.StartActivity;
import ch.icare.smartpics.db.ProductsContract;
import ch.icare.smartpics.util.AppUtils.PrefKey;

public class LaunchTest extends AppTestBase {

    @Test
    public void splashOpensStartAfterTwoSeconds() {
        SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
        // 1900 ms is not enough and 100 ms more reaches two seconds, so the hand-off is checked on
        // both sides of the delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void startQueuesFinishedProductsDropsEmptyOnesAndCleansTheCacheOnce() throws Exception {
        // Three products: finished is done with a photo, empty has no photo, and started is open
        // with a photo.
        Uri finished = product("4006381333931", 1);
        File kept = photo(finished, "kept.jpg", new byte[100], 0);
        Uri empty = product("7613035974685", 0);
        Uri started = product("5012345678900", 0);
        photo(started, "started.jpg", new byte[100], 0);
        File stray = new File(app.getExternalCacheDir(), "stray.jpg");
        Files.write(stray.toPath(), new byte[10]);
        File strayThumbnail = new File(stray.getPath() + ".tmb");
        Files.write(strayThumbnail.toPath(), new byte[10]);

        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();

        // Only one upload is started, and it is for the finished product.
        Intent upload = shadowOf(start).getNextStartedService();
        assertEquals(UploadService.class.getName(), upload.getComponent().getClassName());
        assertEquals(finished, upload.getData());
        assertNull(shadowOf(start).getNextStartedService());
        Cursor left = app.getContentResolver().query(ProductsContract.CONTENT_URI, new String[]{"code"}, null, null, "_id ASC");
        // The finished and the started products remain; the one with no photo is deleted.
        assertEquals(2, left.getCount());
        left.close();
        assertEquals(0, count(empty));
        assertTrue(kept.exists());
        // A cache file with a photo row stays, while one without a row is deleted together with
        // its ".tmb" file.
        assertFalse(stray.exists() || strayThumbnail.exists());
        assertTrue(prefs.getBoolean(PrefKey.CACHECLEANED.name(), false));

        // the cleaning is done once only
        Files.write(stray.toPath(), new byte[10]);
        // On this second launch CACHECLEANED is already set, so the newly written stray file
        // stays.
        Robolectric.buildActivity(StartActivity.class).setup();
        assertTrue(stray.exists());
    }
}
