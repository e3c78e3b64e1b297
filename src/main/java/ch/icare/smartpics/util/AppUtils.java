package ch.icare.smartpics.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Pair;
import android.view.Gravity;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.conn.scheme.PlainSocketFactory;
import cz.msebera.android.httpclient.conn.scheme.Scheme;
import cz.msebera.android.httpclient.conn.scheme.SchemeRegistry;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.impl.conn.tsccm.ThreadSafeClientConnManager;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

import ch.icare.smartpics.R;
import ch.icare.smartpics.db.ProductsContract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Constants and helpers shared by the screens, tasks and services: preference keys, the server's
 * fields and endpoints, the session, the stored password, barcodes and bitmaps.
 */
public final class AppUtils {

    /** The secure screens close themselves after this long without activity (ms). */
    private static final long SESSION_TIMEOUT = 10 * 60 * 1000L;
    /** Connection and read timeouts of the server calls (ms). */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int SOCKET_TIMEOUT = 30000;

    /** The server's base address; NPPApplication sets it from the server_url setting. */
    private static String baseUrl;

    private AppUtils() {
    }

    /** Stored preferences. STATE holds an AppState ordinal. */
    public enum PrefKey {
        STATE, LOGIN, PWD, FILENAMEHASH, PWDTIMEOUT, CURRENTUPDATEID, SHOWGUIDELINES, SOUND, CONFIRMNEEDED,
        CONFIRMNOTNEEDED, ALLOWNOTNEEDED, BYPASSALLOWED, USELASER, ISOFFLINE, CACHECLEANED, COUNTRY, MINPHOTO,
        CATALOGCRITERIA, ALLOWEDBARCODES, UPCECONVERSION, CONNECTIONMODE, LASTACTIVITY, LOGINTIME, AESKEY, DEVICEID
    }

    /** The app's registration and login state; stored as its ordinal, so the order must stay. */
    public enum AppState {
        UNKNOWN, REGISTERED, PWDRESET, PWDSET, UPDATING, OUTAGE
    }

    /** Names of intent extras. */
    public enum ProgressField {
        TRY, OFFLINE, GOTONEXT, GOTOPREV, ERROR, COUNT, TOTAL, UPDATEMODE, STORAGEPATH, CURRENTFILE, UPDATESTATE
    }

    /** Fields of the server's answers. */
    public enum ServerField {
        RESULT, CAUSE, STATE, LOGIN, CATLASTUPD, UPDATESTATUS, LASTUPDATEID, NEXTINCUPDATEID, FULLUPDATESIZE,
        TOTALINCSIZE, NEXTINCUPDATESIZE, FILESAMOUNT, UPDATECELLMAXSIZE, UPDATEFOLLOWUPID, FILENAME, NEXTUPDATEID,
        NEXTUPDATEFILESIZE, FLOW_ID, CATALOGCRITERIA, ALLOWEDBARCODES, UPCECONV, LISTOFPRODUCTS,
        CONNECTIONMODE, MINPHOTO, COUNTRY, BYPASSALLOWED, SHOWGUIDELINES, PWDTIMEOUT;

        public final String key = name().toLowerCase(Locale.ROOT);
    }

    /** Form parameters of the requests. */
    public enum RequestParam {
        PWD, PWD_TMP, REG, BARCODE_CODE, BARCODE_TYPE, CAT_CURRENTUPDATEID, CAT_UPDATEMODE, CAT_CURRENTUPDID,
        CAT_REQUPDID, CAT_UPDSTARTDATE, CAT_FILESIZE, CAT_FILENUMBER, CAT_FILESAMOUNT, CAT_UPDFOLLOWUPID,
        CAT_LOADSTARTDATE, CAT_LOADENDDATE, CAT_UPDFAILCAUSE, PIC_TN, PIC_BC, PIC_CODETYPE, PIC_R, PIC_A,
        PIC_CHECKMODE, PIC_BYPASS;

        public final String key = name().toLowerCase(Locale.ROOT);
    }

    /** Request headers: the login, and the device that buildRequest adds. */
    public enum HeaderName {
        LOGIN, DEVICE;

        public final String key = name().toLowerCase(Locale.ROOT);
    }

    /** The server's calls; each path is joined to the base address. */
    public enum Endpoint {
        REGCHECK, REGISTER, LOGIN, RESETPWD, SETPWD, LOOKUP, CATINITUPDATE, CATGETLOCKEDPRODUCTS, CATUPDATESTART,
        CATUPDATEEND, UPDATESDOWNLOAD, STARTFLOW, UPLOAD, UNREGISTER;

        public String buildUrl() {
            return baseUrl + "/" + name().toLowerCase(Locale.ROOT);
        }
    }

    /** Registration states, lookup causes and the server's failure causes. */
    public enum ErrorCode {
        ACT, REG, RST, UNKNOWN, NEW_PRODUCT, PIC_MISSING, PIC_UPDATE, PIC_EXISTS, NOT_FOLLOWED,
        WRONG_PWD, WRONG_REG, WRONG_TMPPWD, UNKNOWN_DEVICE
    }

    public enum BarcodeType {
        EAN8, EAN13, UPCE, UPCA, EANVW, UPCVW, COD39, OTHER
    }

    /** Stored in product rows as code; code equals the ordinal. */
    public enum ConnectivityMode {
        ONLINE, OFFLINE;

        public final int code = ordinal();
    }

    /** Stored in product rows as code; code equals the ordinal. */
    public enum YesNo {
        NO, YES;

        public final int code = ordinal();
    }

    /** How the account works, from the login answer; OFFLINEWCAT works offline with a catalogue. */
    public enum ConnectionMode {
        ONLINE, OFFLINE, OFFLINEWCAT
    }

    public enum FileKind {
        FULL, INC;

        public final int code = ordinal();
    }

    public enum UpdateType {
        FULL, FULLORINC;

        public final int code = ordinal();
    }

    public enum UpdateStage {
        WAITING, STARTING, DOWNLOADING, EXTRACTING, PROCESSING, ENDING, FINISHED
    }

    public enum UpdateError {
        NONE, NETWORK, REMOTE, CORRUPTED, SPACE, DB, UPDATEEND, ABORTED, UNKNOWN;

        public final int code = ordinal();
    }

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /* Device state */

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static void setReceiverEnabled(Context context, Class<?> receiver, boolean enabled) {
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, receiver),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    public static boolean isBluebird() {
        return "bluebird".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /* Server calls */

    public static DefaultHttpClient createHttpClient() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", new TrustAllSocketFactory(), 443));
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
        return new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
    }

    public static HttpContext createAuthContext() {
        return new BasicHttpContext();
    }

    /**
     * A POST to url with the caller's headers, the headers that name this device and its login,
     * and the body (none when entity is null).
     */
    public static HttpPost buildRequest(String url, List<? extends Header> headers, HttpEntity entity, Context context) {
        HttpPost post = new HttpPost(url);
        if (headers != null) {
            for (Header header : headers) {
                post.addHeader(header);
            }
        }
        SharedPreferences prefs = prefs(context);
        String deviceId = prefs.getString(PrefKey.DEVICEID.name(), null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString(PrefKey.DEVICEID.name(), deviceId).apply();
        }
        post.addHeader(HeaderName.DEVICE.key, deviceId);
        if (!post.containsHeader(HeaderName.LOGIN.key)) {
            post.addHeader(HeaderName.LOGIN.key, prefs.getString(PrefKey.LOGIN.name(), ""));
        }
        if (entity != null) {
            post.setEntity(entity);
        }
        return post;
    }

    /* Session and login */

    public static void updateLastActivity(Context context) {
        prefs(context).edit().putLong(PrefKey.LASTACTIVITY.name(), System.currentTimeMillis()).apply();
    }

    /** True while the last activity is less than SESSION_TIMEOUT ago. */
    public static boolean isSessionActive(Context context) {
        long last = prefs(context).getLong(PrefKey.LASTACTIVITY.name(), 0);
        long now = System.currentTimeMillis();
        return last > 0 && now >= last && now - last < SESSION_TIMEOUT;
    }

    /** True while the stored password may be offered again: PWDTIMEOUT minutes from the last login. */
    public static boolean isSessionValid(Context context) {
        SharedPreferences prefs = prefs(context);
        long timeout = prefs.getInt(PrefKey.PWDTIMEOUT.name(), 0) * 60 * 1000L;
        long elapsed = System.currentTimeMillis() - prefs.getLong(PrefKey.LOGINTIME.name(), 0);
        return timeout > 0 && elapsed >= 0 && elapsed < timeout;
    }

    /** Stores the login answer's settings and the password, encrypted, after a successful login. */
    public static void saveSettings(Context context, JSONObject login, String password) {
        String encrypted;
        try {
            encrypted = encryptAes(password, getOrCreateKey(context));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        SharedPreferences.Editor editor = prefs(context).edit();
        editor.putString(PrefKey.CONNECTIONMODE.name(), login.optString(ServerField.CONNECTIONMODE.key, ConnectionMode.ONLINE.name()));
        editor.putInt(PrefKey.MINPHOTO.name(), login.optInt(ServerField.MINPHOTO.key, 5));
        editor.putString(PrefKey.COUNTRY.name(), login.optString(ServerField.COUNTRY.key, "ZZ"));
        editor.putBoolean(PrefKey.BYPASSALLOWED.name(), login.optBoolean(ServerField.BYPASSALLOWED.key, false));
        editor.putBoolean(PrefKey.SHOWGUIDELINES.name(), login.optBoolean(ServerField.SHOWGUIDELINES.key, false));
        editor.putInt(PrefKey.PWDTIMEOUT.name(), login.optInt(ServerField.PWDTIMEOUT.key, 0));
        editor.putLong(PrefKey.LOGINTIME.name(), System.currentTimeMillis());
        editor.putString(PrefKey.PWD.name(), encrypted);
        editor.putString(PrefKey.FILENAMEHASH.name(), encrypted);
        editor.putInt(PrefKey.STATE.name(), AppState.PWDSET.ordinal());
        editor.apply();
    }

    /** The AES key of the stored password, made on first use and kept in the preferences. */
    public static SecretKey getOrCreateKey(Context context) throws GeneralSecurityException {
        SharedPreferences prefs = prefs(context);
        String stored = prefs.getString(PrefKey.AESKEY.name(), null);
        if (stored == null) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128);
            stored = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
            prefs.edit().putString(PrefKey.AESKEY.name(), stored).apply();
        }
        return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
    }

    private static String encryptAes(String plain, SecretKey key) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decryptAes(String encoded, SecretKey key) throws GeneralSecurityException {
        byte[] in = Base64.decode(encoded, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, 16));
        return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
    }

    public static ConnectionMode getConnectionMode(Context context) {
        return ConnectionMode.valueOf(prefs(context).getString(PrefKey.CONNECTIONMODE.name(), ConnectionMode.ONLINE.name()));
    }

    /** True when the account works offline, with or without a catalogue. */
    public static boolean isOffline(Context context) {
        return getConnectionMode(context) != ConnectionMode.ONLINE;
    }

    /** True when the catalogue file exists and an update has been installed into it. */
    public static boolean isCatalogReady(Context context) {
        return context.getDatabasePath("nppcat.db").exists()
                && prefs(context).getLong(PrefKey.CURRENTUPDATEID.name(), 0) > 0;
    }

    /**
     * Null when no product row has the code; else the row id and whether the product is done,
     * in which case the user goes back to the product list.
     */
    public static Pair<Long, Boolean> lookupProductState(Context context, String code) {
        Cursor cursor = context.getContentResolver().query(ProductsContract.CONTENT_URI,
                new String[]{"_id", "done"}, "code=?", new String[]{code}, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new Pair<>(cursor.getLong(0), cursor.getInt(1) != 0);
        } finally {
            cursor.close();
        }
    }

    /* Barcodes */

    public static BarcodeType detectBarcodeType(String code) {
        if (code == null || code.isEmpty()) {
            return BarcodeType.OTHER;
        }
        if (!code.matches("\\d+")) {
            return code.matches("[0-9A-Z \\-.$/+%]+") ? BarcodeType.COD39 : BarcodeType.OTHER;
        }
        switch (code.length()) {
            case 6:
            case 7:
                return BarcodeType.UPCE;
            case 8:
                // an 8-digit code of number system 0 or 1 whose UPC-E check digit holds is UPC-E
                if ((code.charAt(0) == '0' || code.charAt(0) == '1') && !hasValidCheckDigit(code)
                        && hasValidCheckDigit(expandUpce(code))) {
                    return BarcodeType.UPCE;
                }
                return BarcodeType.EAN8;
            case 12:
                return code.charAt(0) == '2' ? BarcodeType.UPCVW : BarcodeType.UPCA;
            case 13:
                return code.charAt(0) == '2' ? BarcodeType.EANVW : BarcodeType.EAN13;
            default:
                return BarcodeType.OTHER;
        }
    }

    /** True when the code's last digit is its GTIN check digit (UPC-E: that of its UPC-A form). */
    public static boolean isValidBarcode(String code) {
        if (code == null || !code.matches("\\d{7,14}")) {
            return false;
        }
        if (detectBarcodeType(code) == BarcodeType.UPCE) {
            return code.length() == 8 && hasValidCheckDigit(expandUpce(code));
        }
        return hasValidCheckDigit(code);
    }

    private static boolean hasValidCheckDigit(String digits) {
        int sum = 0;
        for (int i = digits.length() - 2, weight = 3; i >= 0; i--, weight = 4 - weight) {
            sum += (digits.charAt(i) - '0') * weight;
        }
        return (10 - sum % 10) % 10 == digits.charAt(digits.length() - 1) - '0';
    }

    /**
     * UPC-E to UPC-A. Takes 8 digits (number system, 6 digits, check digit), 7 (without the
     * check digit) or 6 (number system 0); the check digit is kept or computed.
     */
    public static String expandUpce(String upce) {
        String system = upce.length() == 6 ? "0" : upce.substring(0, 1);
        String d = upce.length() == 6 ? upce : upce.substring(1, 7);
        String body;
        switch (d.charAt(5)) {
            case '0':
            case '1':
            case '2':
                body = d.substring(0, 2) + d.charAt(5) + "0000" + d.substring(2, 5);
                break;
            case '3':
                body = d.substring(0, 3) + "00000" + d.substring(3, 5);
                break;
            case '4':
                body = d.substring(0, 4) + "00000" + d.charAt(4);
                break;
            default:
                body = d.substring(0, 5) + "0000" + d.charAt(5);
                break;
        }
        String upca = system + body;
        if (upce.length() == 8) {
            return upca + upce.charAt(7);
        }
        for (char check = '0'; ; check++) {
            if (hasValidCheckDigit(upca + check)) {
                return upca + check;
            }
        }
    }

    /* Screens */

    /** The text for a cause the server sent. */
    public static String getErrorMessage(Context context, String cause) {
        ErrorCode code;
        try {
            code = ErrorCode.valueOf(cause);
        } catch (IllegalArgumentException | NullPointerException e) {
            code = ErrorCode.UNKNOWN;
        }
        switch (code) {
            case WRONG_PWD:
                return context.getString(R.string.error_wrong_pwd);
            case WRONG_REG:
                return context.getString(R.string.error_wrong_reg);
            case WRONG_TMPPWD:
                return context.getString(R.string.error_wrong_tmppwd);
            case UNKNOWN_DEVICE:
                return context.getString(R.string.error_unknown_device);
            default:
                return context.getString(R.string.unknown);
        }
    }

    public static Toast makeCenteredToast(Context context, String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        return toast;
    }

    /** Dismisses or removes the fragment with the tag, if there is one. */
    public static void removeFragment(FragmentActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        } else if (fragment != null) {
            activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    /* Bitmaps */

    private static int sampleSize(BitmapFactory.Options bounds, int size) {
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= size) {
            sample *= 2;
        }
        return sample;
    }

    /** Decodes a JPEG sampled down to no less than size pixels on its longer side. */
    public static Bitmap decodeSampledBytes(byte[] data, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = sampleSize(options, size);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /** Decodes an image file sampled down to no less than size pixels on its longer side. */
    public static Bitmap decodeSampledFile(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options, size);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /** Turns the bitmap upright by its EXIF orientation and scales its longer side to size. */
    public static Bitmap orientBitmap(Bitmap bitmap, int exifOrientation, int size) {
        Matrix matrix = new Matrix();
        float scale = (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight());
        matrix.postScale(scale, scale);
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
            default:
                break;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap rotate90(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static void saveJpeg(Bitmap bitmap, File file, int quality) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } finally {
            out.close();
        }
    }
}
