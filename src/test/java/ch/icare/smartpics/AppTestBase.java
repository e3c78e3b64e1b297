/*
 * Gives each Robolectric test a running NppServer with one account, the camera permission, a
 * device id in the default preferences and mounted external storage, and stops the server after
 * the test. Subclasses seed state with loggedIn, product and photo, which write the same
 * preferences and content provider rows the app reads. They then drive activities and use
 * waitUntil, next and nextIntentOf to let background work and main-looper messages run before
 * asserting. The server is started in @Before, so it is up before any activity is built.
 */
package ch.icare.smartpics;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import ch.icare.smartpics.db.PhotosContract;
import ch.icare.smartpics.db.ProductsContract;
import ch.icare.smartpics.util.AppUtils.AppState;
import ch.icare.smartpics.util.AppUtils.PrefKey;
import ch.icare.stubs.NppServer;

/** Starts the server stand-in with one account, and waits for the app's background work. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Written to preferences in startServer and used as the key of the server's device map in
     * loggedIn, so the app and the server name the same device.
     */
    protected static final String DEVICE = "device-1";
    protected NppServer server;
    protected NppServer.Account account;
    protected Application app;
    protected SharedPreferences prefs;

    @Before
    public void startServer() throws Exception {
        // The catalogue path is relative to the working directory, so the tests must run from the
        // module root.
        server = new NppServer(new File("stubs/catalogue.txt"));
        account = server.addAccount("alice", "KEY-1");
        server.start();
        app = RuntimeEnvironment.getApplication();
        // Granted before any screen starts, so screens that check CAMERA find it granted.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // apply updates the in-memory preferences at once, so the app sees the id before the disk
        // write finishes.
        prefs.edit().putString(PrefKey.DEVICEID.name(), DEVICE).apply();
        // Storage is reported as mounted, so getExternalCacheDir, which photo() writes to, is
        // available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stopServer() {
        // Runs after every test, so the next test starts its own server afresh.
        server.stop();
    }

    /** Runs the main looper until the condition holds, while the app's tasks work in the background. */
    protected static void waitUntil(BooleanSupplier condition) {
        // Fixed 15-second deadline: the assertion fails the test instead of letting it loop
        // forever.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs the callbacks posted to the main looper, such as results handed back by
            // background tasks, which would otherwise stay queued between polls.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep lets background threads make progress; at 20 ms a poll, 15 s
                // allows about 750 rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Rethrown unchecked, so waitUntil declares no checked exception.
                throw new RuntimeException(e);
            }
        }
    }

    /** A device registered on the server, with its password set and a fresh session on the app. */
    protected void loggedIn(String password) {
        // The server account gets the same password the test types later, so login succeeds there.
        account.password = password;
        // Registers DEVICE for this account with the status string "ACT".
        server.devices.put(DEVICE, new NppServer.Device(account, "ACT"));
        // PWDSET with a fresh LASTACTIVITY puts the app in an open session; the state is stored as
        // the enum ordinal, so reordering AppState changes what this writes.
        prefs.edit().putString(PrefKey.LOGIN.name(), account.login).putInt(PrefKey.STATE.name(), AppState.PWDSET.ordinal())
                .putLong(PrefKey.LASTACTIVITY.name(), System.currentTimeMillis()).apply();
    }

    /**
     * Inserts through the content provider and returns the row URI, whose last path segment is the
     * row id that photo() and the tests use; LaunchTest uses done 1 for a finished product and 0
     * for an open one.
     */
    protected Uri product(String code, int done) {
        ContentValues values = new ContentValues();
        values.put("code", code);
        values.put("type", "EAN13");
        values.put("reason", "PIC_MISSING");
        values.put("done", done);
        return app.getContentResolver().insert(ProductsContract.CONTENT_URI, values);
    }

    /** A photo file of the product with its thumbnail and row, as PhotoActivity leaves them. */
    protected File photo(Uri product, String name, byte[] data, int sent) throws Exception {
        // The file goes to the external cache dir, the folder whose untracked files LaunchTest
        // expects StartActivity to remove.
        File file = new File(app.getExternalCacheDir(), name);
        Files.write(file.toPath(), data);
        // The thumbnail path is the photo path plus ".tmb", and here it holds the same bytes as
        // the photo.
        Files.write(new File(file.getPath() + ".tmb").toPath(), data);
        ContentValues values = new ContentValues();
        values.put("filename", file.getPath());
        // Links the photo to its product by the row id taken from the product URI.
        values.put("product_id", product.getLastPathSegment());
        values.put("sent", sent);
        app.getContentResolver().insert(PhotosContract.CONTENT_URI, values);
        return file;
    }

    /**
     * Works on a table URI or a single-row URI; the cursor is closed before the count is returned.
     */
    protected int count(Uri uri) {
        Cursor c = app.getContentResolver().query(uri, null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    /** Focuses the field, as a touch would, and types the text. */
    protected static void type(Activity activity, int id, String text) {
        android.widget.EditText field = activity.findViewById(id);
        field.requestFocus();
        // The shadow's current focus is set as well as the view's focus, so code that asks the
        // activity for its focused view finds this field before setText.
        shadowOf(activity).setCurrentFocus(field);
        field.setText(text);
    }

    /** Waits for the activity to ask for the next one, and returns that request. */
    protected static Intent nextIntentOf(Activity from, Class<? extends Activity> expected) {
        // Only waits for the start request and does not build the target, so the test can keep
        // working with the current screen.
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Compares class names, so a wrong target fails here and not in a later step.
        org.junit.Assert.assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Waits for the activity to start the next one, and starts that one as the system would. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        waitUntil(() -> {
            Intent peek = shadowOf(from).peekNextStartedActivity();
            // Also waits for a component, because an intent without one could not be built below.
            return peek != null && peek.getComponent() != null;
        });
        Intent intent = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(expected.getName(), intent.getComponent().getClassName());
        // setup runs the new activity through create, start and resume with the recorded intent.
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent);
        return controller.setup().get();
    }
}
