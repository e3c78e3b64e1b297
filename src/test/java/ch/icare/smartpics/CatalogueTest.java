/*
 * Runs catalogue updates and offline lookups end to end: a test logs in through
 * ConnectionActivity, reaches UpdateActivity, runs UpdateService with the start intent the screen
 * recorded, and then reads the catalogue database nppcat.db and the update preferences. NppServer
 * fields such as lockedProducts, corruptDownloads, refuseUpdateStart and downloadGate steer each
 * case. installCatalogue seeds the state update 1 would leave, so the incremental and up-to-date
 * paths run without a first update. The offline tests read the same rows through
 * CodeLookupActivity while the server is stopped.
 */
package ch.icare.smartpics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

import java.util.concurrent.CountDownLatch;

import ch.icare.smartpics.activities.CodeLookupActivity;
import ch.icare.smartpics.activities.ConnectionActivity;
import ch.icare.smartpics.activities.DecoderActivity;
import ch.icare.smartpics.activities.ProductsActivity;
import ch.icare.smartpics.activities.UpdateActivity;
import ch.icare.smartpics.db.DatabaseHelper;
import ch.icare.smartpics.util.AppUtils.PrefKey;
import ch.icare.smartpics.util.AppUtils.ProgressField;
import ch.icare.smartpics.util.AppUtils.UpdateStage;

/** Catalogue updates, locked products and offline lookups. */
public class CatalogueTest extends AppTestBase {

    /** The catalogue of update 1 on the device, with its settings, as an earlier update left it. */
    static void installCatalogue(Context app, SharedPreferences prefs) {
        // Writes straight through DatabaseHelper, without the update service, and closes the
        // handle afterwards.
        SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
        // Each row is code, PhotoNeeded, Cause and UpdateStatus; 5012345678900 already has 0, 3,
        // 2, the row the tests expect for a locked product.
        for (Object[] row : new Object[][]{{"4006381333931", 1, 1, 1}, {"7613035974685", 0, 3, 1},
                {"0042100005264", 0, 2, 1}, {"2000123000015", 1, 1, 1}, {"5012345678900", 0, 3, 2}}) {
            db.execSQL("REPLACE INTO nppcatalog (ExternalCode, PhotoNeeded, Cause, UpdateStatus) VALUES (?, ?, ?, ?)", row);
        }
        db.close();
        // Update id 1, catalogue criteria 1, the allowed-barcodes string and UPC-E conversion are
        // the settings the offline lookups read; OFFLINEWCAT is the mode of an account with a
        // catalogue.
        prefs.edit().putLong(PrefKey.CURRENTUPDATEID.name(), 1).putInt(PrefKey.CATALOGCRITERIA.name(), 1)
                .putString(PrefKey.ALLOWEDBARCODES.name(), "1000").putBoolean(PrefKey.UPCECONVERSION.name(), true)
                .putString(PrefKey.CONNECTIONMODE.name(), "OFFLINEWCAT").apply();
    }

    private String[] catalogueRow(String code) {
        // Opens nppcat.db read-only at the app's database path and returns PhotoNeeded, Cause and
        // UpdateStatus as strings, or null when the code has no row.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("nppcat.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT PhotoNeeded, Cause, UpdateStatus FROM nppcatalog WHERE ExternalCode = ?", new String[]{code});
        String[] row = c.moveToFirst() ? new String[]{c.getString(0), c.getString(1), c.getString(2)} : null;
        c.close();
        db.close();
        return row;
    }

    /** Logs in an account that works offline with a catalogue, up to the update screen. */
    private UpdateActivity updateScreen(ServiceController<ch.icare.smartpics.UpdateService> service) {
        loggedIn("secret1");
        // With OFFLINEWCAT on the server account, this login leads to UpdateActivity, as next()
        // below asserts.
        account.connectionMode = "OFFLINEWCAT";
        // Reports free space on the cache dir, so storage checks before the download pass.
        ShadowStatFs.registerStats(app.getCacheDir(), 10000, 10000, 10000);
        // the system binds the screen to the service that runs the update
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ch.icare.smartpics.UpdateService.class),
                service.get().onBind(null));
        ConnectionActivity login = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        type(login, R.id.editText_password, "secret1");
        login.findViewById(R.id.button_login).performClick();
        return next(login, UpdateActivity.class);
    }

    private static void runUpdate(UpdateActivity update, ServiceController<ch.icare.smartpics.UpdateService> service, int button) {
        update.findViewById(button).performClick();
        // binding is recorded too: the update is the started service that carries its mode
        Intent start;
        do {
            start = shadowOf(update).getNextStartedService();
        } while (!start.hasExtra(ProgressField.UPDATEMODE.name()));
        // Robolectric records a started service without running it, so onStartCommand is called
        // here with the screen's own intent.
        service.withIntent(start).startCommand(0, 1);
    }

    private static String endDialog(UpdateActivity update, String tag) {
        // Returns the message of the dialog fragment with this tag, using RegistrationTest's
        // helper.
        return RegistrationTest.dialogMessage(update, tag);
    }

    @Test
    public void fullUpdateInstallsTheCatalogueThenTheLockedProducts() {
        // The service is created first, so updateScreen has an instance whose binder it registers
        // for the bind.
        ServiceController<ch.icare.smartpics.UpdateService> service = Robolectric.buildService(ch.icare.smartpics.UpdateService.class).create();
        UpdateActivity update = updateScreen(service);
        // With no catalogue installed, the incremental option is hidden.
        assertEquals(View.GONE, update.findViewById(R.id.layout_incupdate).getVisibility());
        // Added after login, so the locked product reaches the device only through the update.
        server.lockedProducts.add("4006381333931");

        runUpdate(update, service, R.id.button_fullupdate);
        assertEquals(app.getString(R.string.dialog_completed_title), endDialog(update, "update_success_fragment"));
        RegistrationTest.clickDialog(update, "update_success_fragment", R.id.button_ok);
        next(update, ProductsActivity.class);

        // The full update ends at update id 3; none of the rows that installCatalogue would add
        // are present, since it was not called here.
        assertEquals(3, prefs.getLong(PrefKey.CURRENTUPDATEID.name(), 0));
        assertEquals("0", catalogueRow("9780201379624")[0]);
        // The eight-digit code 96385074 is stored padded to 13 digits.
        assertEquals("1", catalogueRow("0000096385074")[0]);
        assertNull(catalogueRow("7613035974685"));
        // the locked product arrived after the update: photos exist, locked
        assertTrue(java.util.Arrays.equals(new String[]{"0", "3", "2"}, catalogueRow("4006381333931")));
    }

    @Test
    public void incrementalUpdateAppliesEachFileInTurn() {
        installCatalogue(app, prefs);
        ServiceController<ch.icare.smartpics.UpdateService> service = Robolectric.buildService(ch.icare.smartpics.UpdateService.class).create();
        UpdateActivity update = updateScreen(service);
        // With update 1 installed, the incremental option is shown.
        assertEquals(View.VISIBLE, update.findViewById(R.id.layout_incupdate).getVisibility());

        runUpdate(update, service, R.id.button_incupdate);
        endDialog(update, "update_success_fragment");

        // Applying the files after update 1 reaches id 3: Cause values change, 7613035974685 is
        // deleted, and 0042100005264 keeps Cause 2 from installCatalogue.
        assertEquals(3, prefs.getLong(PrefKey.CURRENTUPDATEID.name(), 0));
        assertEquals("4", catalogueRow("9780201379624")[1]);
        assertEquals("0", catalogueRow("0000096385074")[1]);
        assertNull(catalogueRow("7613035974685"));
        assertEquals("2", catalogueRow("0042100005264")[1]);
    }

    @Test
    public void failedUpdatesEndInTheirErrorDialogAndKeepTheCatalogue() throws Exception {
        ServiceController<ch.icare.smartpics.UpdateService> service = Robolectric.buildService(ch.icare.smartpics.UpdateService.class).create();
        UpdateActivity update = updateScreen(service);
        // Corrupt downloads end in the corrupted-data message, and the update id stays at 0.
        server.corruptDownloads = true;
        runUpdate(update, service, R.id.button_fullupdate);
        assertEquals(app.getString(R.string.update_failure_corrupted), endDialog(update, "update_error_fragment"));
        assertEquals(0, prefs.getLong(PrefKey.CURRENTUPDATEID.name(), 0));

        // The error dialog is removed, so the second run's dialog can be found under the same tag.
        update.getSupportFragmentManager().beginTransaction()
                .remove(update.getSupportFragmentManager().findFragmentByTag("update_error_fragment")).commitNow();
        server.corruptDownloads = false;
        // A refused start ends in the general error message, again without changing the update id.
        server.refuseUpdateStart = true;
        Thread.sleep(1100); // the button takes no second tap within a second
        runUpdate(update, service, R.id.button_fullupdate);
        assertEquals(app.getString(R.string.error), endDialog(update, "update_error_fragment"));
        assertEquals(0, prefs.getLong(PrefKey.CURRENTUPDATEID.name(), 0));
    }

    @Test
    public void abortedUpdateStopsWithoutADialog() {
        ServiceController<ch.icare.smartpics.UpdateService> service = Robolectric.buildService(ch.icare.smartpics.UpdateService.class).create();
        UpdateActivity update = updateScreen(service);
        // The gate holds the download until countDown, so the back press comes while the status is
        // DOWNLOADING.
        server.downloadGate = new CountDownLatch(1);
        Button full = update.findViewById(R.id.button_fullupdate);
        runUpdate(update, service, R.id.button_fullupdate);
        waitUntil(() -> service.get().status == UpdateStage.DOWNLOADING);
        // The full-update button is disabled while the update runs; the wait below needs it
        // enabled again.
        assertFalse(full.isEnabled());

        update.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The abort only takes effect once its dialog is confirmed, here while the download is
        // still held.
        RegistrationTest.clickDialog(update, "update_abort_fragment", R.id.button_ok);
        // the download is retried once its connection is closed; the abort then stops the extraction
        server.downloadGate.countDown();
        // Both must hold: the service has FINISHED and the screen has enabled the button again.
        waitUntil(() -> service.get().status == UpdateStage.FINISHED && full.isEnabled());

        // ABORTED ends with no dialog: neither the error tag nor the success tag is present, and
        // the update id stays at 0.
        assertEquals(ch.icare.smartpics.util.AppUtils.UpdateError.ABORTED, service.get().error);
        assertNull(update.getSupportFragmentManager().findFragmentByTag("update_error_fragment"));
        assertNull(update.getSupportFragmentManager().findFragmentByTag("update_success_fragment"));
        assertEquals(0, prefs.getLong(PrefKey.CURRENTUPDATEID.name(), 0));
    }

    @Test
    public void abortConfirmedBeforeTheServiceIsBackDoesNotCrash() throws Exception {
        UpdateActivity update = updateScreen(Robolectric.buildService(ch.icare.smartpics.UpdateService.class).create());
        // the screen is back before the system hands it the service again
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, ch.icare.smartpics.UpdateService.class));
        android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        // Pausing and resuming make the screen bind again, which the unbindable component keeps
        // from completing before the abort is confirmed.
        instrumentation.callActivityOnPause(update);
        instrumentation.callActivityOnResume(update);
        java.util.List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
        // A failure on any thread goes into the list and does not end the run.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            update.onDialogClick("update_abort_fragment", true, android.content.DialogInterface.BUTTON_POSITIVE);
            // 300 ms gives threads started by the abort time to fail before the handler is
            // restored.
            Thread.sleep(300);
        } finally {
            // Restored in finally, so later tests see the system handler even if the abort throws.
            Thread.setDefaultUncaughtExceptionHandler(system);
        }
        // Comparing the list's text prints any collected crash in the failure message.
        assertEquals("[]", crashes.toString());
    }

    @Test
    public void upToDateCatalogueGetsTheLockedProductsAndSettings() {
        installCatalogue(app, prefs);
        // Update id 3 marks the catalogue as current, and the settings are set apart from the
        // server's, so the assertions show that login refreshed them.
        prefs.edit().putLong(PrefKey.CURRENTUPDATEID.name(), 3).putInt(PrefKey.CATALOGCRITERIA.name(), 0)
                .putString(PrefKey.ALLOWEDBARCODES.name(), "").putBoolean(PrefKey.UPCECONVERSION.name(), false).apply();
        loggedIn("secret1");
        account.connectionMode = "OFFLINEWCAT";
        server.lockedProducts.add("0042100005264");
        ConnectionActivity login = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        type(login, R.id.editText_password, "secret1");
        login.findViewById(R.id.button_login).performClick();

        // With the catalogue current, login goes straight to the product list, skipping the update
        // screen.
        next(login, ProductsActivity.class);
        // Criteria, allowed barcodes and UPC-E conversion come back to the values installCatalogue
        // wrote.
        assertEquals(1, prefs.getInt(PrefKey.CATALOGCRITERIA.name(), 0));
        assertEquals("1000", prefs.getString(PrefKey.ALLOWEDBARCODES.name(), ""));
        assertTrue(prefs.getBoolean(PrefKey.UPCECONVERSION.name(), false));
        // The locked product's row becomes 0, 3, 2 without any update, as it does after a full
        // update.
        assertTrue(java.util.Arrays.equals(new String[]{"0", "3", "2"}, catalogueRow("0042100005264")));
    }

    private CodeLookupActivity offlineLookup(String code) {
        // Each call builds a new lookup screen, so a dialog from an earlier code cannot be
        // matched.
        CodeLookupActivity lookup = Robolectric.buildActivity(CodeLookupActivity.class).setup().get();
        type(lookup, R.id.editText_code, code);
        lookup.findViewById(R.id.button_lookup).performClick();
        return lookup;
    }

    @Test
    public void offlineSwitchIsConfirmedAndLookupsUseTheCatalogue() {
        loggedIn("secret1");
        installCatalogue(app, prefs);
        shadowOf(app).grantPermissions();
        DecoderActivity decoder = Robolectric.buildActivity(DecoderActivity.class).setup().get();
        Button offline = decoder.findViewById(R.id.btn_offline);
        // The bottom bar is visible, so the offline button can be clicked.
        assertEquals(View.VISIBLE, decoder.findViewById(R.id.ab_bottom).getVisibility());
        offline.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The switch happens only after the dialog is confirmed; ISOFFLINE is then set, and the
        // button offers switching back online.
        RegistrationTest.clickDialog(decoder, "switchoffline_fragment", R.id.button_ok);
        assertTrue(prefs.getBoolean(PrefKey.ISOFFLINE.name(), false));
        assertEquals(app.getString(R.string.menu_switchonline), offline.getText().toString());

        // With the server stopped, a lookup can only be answered from the local catalogue.
        server.stop();
        // UPC-E is expanded to the catalogue's UPC-A code, whose photos exist
        RegistrationTest.dialogMessage(offlineLookup("04252614"), "nophotosneeded_fragment");
    }

    @Test
    public void offlineLookupRules() {
        loggedIn("secret1");
        installCatalogue(app, prefs);
        // The offline flag is set directly, skipping the confirmation dialog.
        prefs.edit().putBoolean(PrefKey.ISOFFLINE.name(), true).apply();
        // From here every answer comes from the local catalogue and the saved settings.
        server.stop();
        // an allowed variable-weight code found in the catalogue needs photos
        RegistrationTest.dialogMessage(offlineLookup("2000123000015"), "photosneeded_fragment");
        // a Code 39 code is not among the allowed types
        RegistrationTest.dialogMessage(offlineLookup("ABC-123"), "nophotosneeded_fragment");
        // a code the catalogue lacks is a new product
        RegistrationTest.dialogMessage(offlineLookup("9780201379624"), "photosneeded_fragment");
        // with catalogue criteria 0, a catalogue product needs none
        prefs.edit().putInt(PrefKey.CATALOGCRITERIA.name(), 0).apply();
        RegistrationTest.dialogMessage(offlineLookup("4006381333931"), "nophotosneeded_fragment");
        // an account without catalogue gets the default answer: photos needed
        prefs.edit().putString(PrefKey.CONNECTIONMODE.name(), "OFFLINE").apply();
        RegistrationTest.dialogMessage(offlineLookup("7613035974685"), "photosneeded_fragment");
    }
}
