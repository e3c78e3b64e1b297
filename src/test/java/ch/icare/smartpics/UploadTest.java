package ch.icare.smartpics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;

import ch.icare.smartpics.activities.ProductsActivity;
import ch.icare.smartpics.db.PhotosContract;
import ch.icare.smartpics.db.ProductsContract;
import ch.icare.smartpics.util.AppUtils.PrefKey;
import ch.icare.smartpics.util.AppUtils.ProgressField;

/** The products screen and the chunked upload with its retries. */
public class UploadTest extends AppTestBase {

    /** A photo of 150000 bytes, three chunks, with its row. */
    private File photo(Uri product, String name, int sent) throws Exception {
        // The generator is seeded with the name's hash, so a given file name always gets the same
        // content and the assertions can compare exact bytes.
        byte[] data = new byte[150000];
        new Random(name.hashCode()).nextBytes(data);
        return photo(product, name, data, sent);
    }

    private static org.robolectric.android.controller.ServiceController<UploadService> upload(Intent intent) {
        // Starting the command with flags 0 and start id 1 only hands the work to the service's
        // worker thread, so callers must poll for its effects.
        return Robolectric.buildService(UploadService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void finishedProductIsUploadedInChunksThenDeleted() throws Exception {
        loggedIn("secret1");
        Uri product = product("4006381333931", 1);
        File first = photo(product, "a.jpg", 0);
        File second = photo(product, "b.jpg", 0);
        byte[] firstBytes = Files.readAllBytes(first.toPath());
        byte[] secondBytes = Files.readAllBytes(second.toPath());

        org.robolectric.android.controller.ServiceController<UploadService> service = upload(new Intent().setData(product));
        waitUntil(() -> count(ProductsContract.CONTENT_URI) == 0);
        // the service stopped itself: once destroyed, its worker thread ends
        Thread worker = ((android.os.Looper) org.robolectric.util.ReflectionHelpers.getField(service.get(), "looper")).getThread();
        // Destroying the service ends its looper, and the bounded join keeps a worker that never
        // stops from hanging the run; the assertion then fails instead.
        service.destroy();
        worker.join(5000);
        assertFalse(worker.isAlive());

        // Both photos of the one product travel in a single flow, so the server holds exactly one
        // map of assembled files.
        assertEquals(1, server.photos.size());
        Map<String, byte[]> received = server.photos.values().iterator().next();
        assertArrayEquals(firstBytes, received.get("a.jpg"));
        assertArrayEquals(secondBytes, received.get("b.jpg"));
        Map<String, String> flow = server.flows.values().iterator().next();
        assertEquals("4006381333931", flow.get("pic_bc"));
        assertEquals("2", flow.get("pic_a"));
        assertEquals(0, count(PhotosContract.CONTENT_URI));
        assertFalse(first.exists());
        // Each photo's thumbnail sits beside it under the same path plus ".tmb", and the upload is
        // expected to remove it as well.
        assertFalse(new File(second.getPath() + ".tmb").exists());
        assertTrue(server.lockedProducts.contains("4006381333931"));
    }

    @Test
    public void interruptedUploadResumesAtItsChunkWhenTheAlarmFires() throws Exception {
        loggedIn("secret1");
        Uri product = product("4006381333931", 1);
        File file = photo(product, "a.jpg", 0);
        byte[] bytes = Files.readAllBytes(file.toPath());
        // The server refuses chunk index 1 a single time, so the first run gets chunk 0 through
        // and then stops at chunk 1.
        server.failChunkOnce = 1;

        upload(new Intent().setData(product));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        waitUntil(() -> shadowOf(alarms).getNextScheduledAlarm() != null);
        Cursor c = app.getContentResolver().query(PhotosContract.CONTENT_URI, new String[]{"completion", "sent"}, null, null, null);
        c.moveToFirst();
        // After the refused chunk the photo row is kept rather than deleted, and it carries these
        // completion and sent values.
        assertEquals(1, c.getInt(0));
        assertEquals(0, c.getInt(1));
        c.close();

        // the alarm goes off: the receiver queues the finished products again
        new AlarmReceiver().onReceive(app, new Intent());
        // Under Robolectric the service the receiver starts is only recorded, so the test takes
        // the recorded intent and runs it by hand.
        Intent retry = shadowOf(app).getNextStartedService();
        assertEquals(product, retry.getData());
        upload(retry);
        waitUntil(() -> count(ProductsContract.CONTENT_URI) == 0);

        assertEquals(Arrays.asList("a.jpg#0", "a.jpg#1", "a.jpg#2"), server.receivedChunks);
        assertArrayEquals(bytes, server.photos.values().iterator().next().get("a.jpg"));
    }

    @Test
    public void lostNetworkOrStorageArmsItsReceiverWhichQueuesTheProductsAgain() throws Exception {
        loggedIn("secret1");
        Uri product = product("4006381333931", 1);
        photo(product, "a.jpg", 0);
        PackageManager pm = app.getPackageManager();
        ComponentName network = new ComponentName(app, NetworkStateReceiver.class);
        ComponentName storage = new ComponentName(app, StorageStateReceiver.class);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        // The connected network is saved first so that it can be restored after the offline phase.
        android.net.NetworkInfo connected = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        upload(new Intent().setData(product));
        // With no active network the service is expected to enable NetworkStateReceiver, which is
        // disabled otherwise.
        waitUntil(() -> pm.getComponentEnabledSetting(network) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);

        shadowOf(cm).setActiveNetworkInfo(connected);
        // Once connectivity is back, the receiver queues the product again and disables itself, as
        // the next two assertions check.
        new NetworkStateReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(product, shadowOf(app).getNextStartedService().getData());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(network));

        // Storage that is not mounted plays the same role for StorageStateReceiver.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        upload(new Intent().setData(product));
        waitUntil(() -> pm.getComponentEnabledSetting(storage) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new StorageStateReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_MOUNTED));
        assertEquals(product, shadowOf(app).getNextStartedService().getData());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(storage));
        // The restarted services were only recorded and never ran, so the product row is still
        // there.
        assertEquals(1, count(product));
    }

    /**
     * Child views exist only for visible rows, so child index i corresponds to adapter position
     * firstVisible + i. For example, with the first visible position at 1, child 0 is matched
     * against the id at position 1. The method gives null when the product's row is not on screen.
     */
    private String rowMessage(ListView list, Uri product) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getItemIdAtPosition(list.getFirstVisiblePosition() + i) == Long.parseLong(product.getLastPathSegment())) {
                return ((TextView) list.getChildAt(i).findViewById(R.id.textView_msg)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void productsListShowsEachStatusAndSendsAllReadyProducts() throws Exception {
        loggedIn("secret1");
        // Two photos become the minimum per product, so the product with one photo counts as not
        // enough and the one with two as ready.
        prefs.edit().putInt(PrefKey.MINPHOTO.name(), 2).apply();
        Uri few = product("4006381333931", 0);
        photo(few, "a.jpg", 0);
        Uri ready = product("7613035974685", 0);
        photo(ready, "b.jpg", 0);
        photo(ready, "c.jpg", 0);
        Uri sending = product("5012345678900", 1);
        photo(sending, "d.jpg", 1);
        photo(sending, "e.jpg", 0);

        ProductsActivity products = Robolectric.buildActivity(ProductsActivity.class).setup().get();
        ListView list = products.findViewById(android.R.id.list);
        // The list fills asynchronously, so the test waits until all three rows are laid out.
        waitUntil(() -> list.getChildCount() == 3);
        assertEquals(app.getString(R.string.not_enough, 1), rowMessage(list, few));
        assertEquals(app.getString(R.string.ready_to_send, 2), rowMessage(list, ready));
        assertEquals(app.getString(R.string.progress, 2, 2), rowMessage(list, sending));
        assertFalse(list.getChildAt(2).isEnabled());

        // a progress broadcast of the upload service updates its row (the system resolves its type)
        app.sendBroadcast(new Intent("ch.icare.smartpics.UploadProgress")
                .setDataAndType(sending, app.getContentResolver().getType(sending))
                .putExtra(ProgressField.TOTAL.name(), 3).putExtra(ProgressField.COUNT.name(), 1));
        // Idling the main looper delivers the broadcast to the activity's receiver before the row
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The shown total now follows the broadcast's TOTAL of 3 in place of the earlier 2.
        assertEquals(app.getString(R.string.progress, 2, 3), rowMessage(list, sending));
        // a failed upload: the service's finish(true) broadcast shows the error on the row
        app.sendBroadcast(new Intent("ch.icare.smartpics.UploadProgress")
                .setDataAndType(sending, app.getContentResolver().getType(sending))
                .putExtra(ProgressField.ERROR.name(), true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.error), rowMessage(list, sending));

        // The send button is visible because at least one product is ready.
        View send = products.findViewById(R.id.fab_send);
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Sending all products needs confirmation in the dialog first, and the confirmation marks
        // the ready product done.
        RegistrationTest.clickDialog(products, "sendall_fragment", R.id.button_ok);
        Cursor c = app.getContentResolver().query(ready, new String[]{"done"}, null, null, null);
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        c.close();
        java.util.List<Uri> started = new java.util.ArrayList<>();
        // The loop drains every service start the activity recorded, so the assertions see each
        // product that was queued.
        for (Intent upload; (upload = shadowOf(products).getNextStartedService()) != null; ) {
            started.add(upload.getData());
        }
        assertTrue(started.contains(ready));
        // the product sent before is not sent a second time
        assertFalse(started.contains(sending));
        // The product below the minimum is neither sent nor removed.
        assertEquals(1, count(few));
    }
}
