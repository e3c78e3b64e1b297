/*
 * Checks AppUtils' rules against fixed inputs: barcode type detection, check digits, UPC-E
 * expansion, the activity-based session window, saving login settings with an encrypted password,
 * and looking up a product's state by its code. AppTestBase supplies the application and the
 * default preferences, and its product helper inserts the rows the lookup reads.
 */
package ch.icare.smartpics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;
import android.util.Pair;

import org.json.JSONObject;
import org.junit.Test;

import ch.icare.smartpics.util.AppUtils;
import ch.icare.smartpics.util.AppUtils.BarcodeType;
import ch.icare.smartpics.util.AppUtils.ConnectionMode;
import ch.icare.smartpics.util.AppUtils.PrefKey;

/** The rules the scan, login and session rest on. */
public class AppUtilsTest extends AppTestBase {

    @Test
    public void barcodeTypes() {
        // Codes of the same length can get different types: two 13-digit codes give EAN13 and
        // EANVW, and two 12-digit codes give UPCA and UPCVW.
        assertEquals(BarcodeType.EAN13, AppUtils.detectBarcodeType("4006381333931"));
        assertEquals(BarcodeType.EANVW, AppUtils.detectBarcodeType("2000123000015"));
        assertEquals(BarcodeType.UPCA, AppUtils.detectBarcodeType("012345000065"));
        assertEquals(BarcodeType.UPCVW, AppUtils.detectBarcodeType("212345678904"));
        assertEquals(BarcodeType.EAN8, AppUtils.detectBarcodeType("96385074"));
        assertEquals(BarcodeType.UPCE, AppUtils.detectBarcodeType("04252614"));
        // valid both ways: EAN-8 wins
        assertEquals(BarcodeType.EAN8, AppUtils.detectBarcodeType("01234565"));
        // Six digits are read as UPC-E; five digits and lowercase letters fall to OTHER, while
        // uppercase letters with a dash give COD39.
        assertEquals(BarcodeType.UPCE, AppUtils.detectBarcodeType("123456"));
        assertEquals(BarcodeType.COD39, AppUtils.detectBarcodeType("ABC-123"));
        assertEquals(BarcodeType.OTHER, AppUtils.detectBarcodeType("abc"));
        assertEquals(BarcodeType.OTHER, AppUtils.detectBarcodeType("12345"));
    }

    @Test
    public void checkDigits() {
        // With weights 1 and 3 over the first twelve digits of 4006381333931 the sum is 89, so the
        // check digit is 1; the same code ending in 2 fails.
        assertTrue(AppUtils.isValidBarcode("4006381333931"));
        assertFalse(AppUtils.isValidBarcode("4006381333932"));
        assertTrue(AppUtils.isValidBarcode("96385074"));
        assertTrue(AppUtils.isValidBarcode("012345000065"));
        assertTrue(AppUtils.isValidBarcode("04252614"));
        // These two codes differ only in the last digit, so UPC-E codes are checked against their
        // check digit too.
        assertFalse(AppUtils.isValidBarcode("04252613"));
        // A letter among the digits fails even though the length fits EAN-13.
        assertFalse(AppUtils.isValidBarcode("40063813339A1"));
    }

    @Test
    public void upceExpansion() {
        // Eight, seven and six digits are all accepted; 01234565 expands to 012345000065, which
        // checkDigits also accepts, with the check digit 5 carried over.
        assertEquals("012345000065", AppUtils.expandUpce("01234565"));
        // This expansion is the code CatalogueTest stores as 0042100005264 and finds in an offline
        // lookup of 04252614.
        assertEquals("042100005264", AppUtils.expandUpce("04252614"));
        assertEquals("012300000642", AppUtils.expandUpce("0123643"));
        assertEquals("012340000053", AppUtils.expandUpce("123454"));
        assertEquals("012200003450", AppUtils.expandUpce("01234520"));
    }

    @Test
    public void sessionWindow() {
        // No LASTACTIVITY has been saved yet, so no session is active.
        assertFalse(AppUtils.isSessionActive(app));
        AppUtils.updateLastActivity(app);
        assertTrue(AppUtils.isSessionActive(app));
        // A last activity 11 minutes ago counts as outside the session window.
        prefs.edit().putLong(PrefKey.LASTACTIVITY.name(), System.currentTimeMillis() - 11 * 60 * 1000).apply();
        assertFalse(AppUtils.isSessionActive(app));
    }

    @Test
    public void loginSettingsKeepTheEncryptedPasswordForItsTimeout() throws Exception {
        // The settings JSON sets the connection mode, the password timeout and the minimum photo
        // count; the password is passed separately.
        AppUtils.saveSettings(app, new JSONObject("{connectionmode:OFFLINEWCAT,pwdtimeout:30,minphoto:4}"), "secret1");
        // Decrypting with the key from getOrCreateKey gives the password back, and the next
        // assertion checks that the stored text does not hold it in clear.
        assertEquals("secret1", AppUtils.decryptAes(prefs.getString(PrefKey.PWD.name(), ""), AppUtils.getOrCreateKey(app)));
        assertFalse(prefs.getString(PrefKey.PWD.name(), "").contains("secret1"));
        assertEquals(ConnectionMode.OFFLINEWCAT, AppUtils.getConnectionMode(app));
        assertEquals(4, prefs.getInt(PrefKey.MINPHOTO.name(), 0));
        // Valid right after saving; moving LOGINTIME 31 minutes back goes past the pwdtimeout of
        // 30, so the session ends.
        assertTrue(AppUtils.isSessionValid(app));
        prefs.edit().putLong(PrefKey.LOGINTIME.name(), System.currentTimeMillis() - 31 * 60 * 1000).apply();
        assertFalse(AppUtils.isSessionValid(app));
    }

    @Test
    public void productStateOfACode() {
        // A code without a product row gives null, not a pair.
        assertNull(AppUtils.lookupProductState(app, "4006381333931"));
        Uri product = product("4006381333931", 0);
        ContentValues values = new ContentValues();
        // The pair holds the product's row id and whether it is done, and it is read again on each
        // call, so the update below shows.
        Pair<Long, Boolean> open = AppUtils.lookupProductState(app, "4006381333931");
        assertEquals(Long.valueOf(product.getLastPathSegment()), open.first);
        assertFalse(open.second);
        values.put("done", 1);
        app.getContentResolver().update(product, values, null, null);
        assertTrue(AppUtils.lookupProductState(app, "4006381333931").second);
    }
}
