/*
 * Decides whether a scanned barcode should be photographed, answering either from a local
 * read-only SQLite catalog or from the server's lookup endpoint. doInBackground stores the barcode
 * and type in fields, picks the offline path only when asked and when AppUtils reports the catalog
 * ready, and otherwise posts the code online. Both paths yield a pair of response text and
 * exception, so failures travel as data and reach the activity through ResultCallback in
 * onPostExecute. The offline path reads the catalog criterion, allowed-type flags and UPC-E
 * setting that CatalogSyncTask stores in default preferences.
 */
package ch.icare.smartpics.activities.tasks;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.util.SparseArray;

import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpResponseException;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import ch.icare.smartpics.activities.elements.ResultCallback;
import ch.icare.smartpics.util.AppUtils;
import ch.icare.smartpics.util.AppUtils.BarcodeType;
import ch.icare.smartpics.util.AppUtils.Endpoint;
import ch.icare.smartpics.util.AppUtils.ErrorCode;
import ch.icare.smartpics.util.AppUtils.PrefKey;
import ch.icare.smartpics.util.AppUtils.RequestParam;
import ch.icare.smartpics.util.AppUtils.ServerField;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BarcodeLookupTask extends AsyncTask<String, Integer, Pair<String, Exception>> {

    /**
     * Held weakly so the task does not keep a destroyed activity alive; get() returns null once
     * the activity has been collected.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Set in doInBackground and read by both lookup paths; lookupOffline may replace it with the
     * expanded UPC-E form before querying.
     */
    private String barcode;
    private BarcodeType barcodeType;
    /**
     * Maps each optional barcode type to its position in the ALLOWEDBARCODES flag string; because
     * the keys run 0 to 3 in order, indexOfValue returns the same number as the key, e.g. COD39
     * gives 2.
     */
    private static final SparseArray<BarcodeType> barcodeTypes = new SparseArray<BarcodeType>(4);
    static {
        barcodeTypes.append(0, BarcodeType.EANVW);
        barcodeTypes.append(1, BarcodeType.UPCVW);
        barcodeTypes.append(2, BarcodeType.COD39);
        barcodeTypes.append(3, BarcodeType.OTHER);
    }

    public BarcodeLookupTask(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
    }

    @Override
    protected Pair<String, Exception> doInBackground(String... params) {
        // params[0] is the barcode and params[1] the BarcodeType constant name; if either is null
        // the task returns an error pair instead of looking anything up.
        if (params[0] == null || params[1] == null) {
            return new Pair<String, Exception>(null, new IllegalArgumentException());
        }
        barcode = params[0];
        barcodeType = BarcodeType.valueOf(params[1]);
        Activity activity = activityRef.get();
        // Without a live activity neither the preferences nor the database path can be reached, so
        // the task reports an error pair.
        if (activity == null) {
            return new Pair<String, Exception>(null, new NullPointerException());
        }
        try {
            // Offline needs both a third parameter equal to "OFFLINE" and a ready catalog; if the
            // catalog is not ready the request falls back to the server.
            if (params.length > 2 && params[2] != null && params[2].equals("OFFLINE") && AppUtils.isCatalogReady(activity)) {
                return lookupOffline(activity);
            } else {
                return lookupOnline();
            }
        } catch (Exception e) {
            return new Pair<String, Exception>(null, e);
        }
    }

    @Override
    protected void onPostExecute(Pair<String, Exception> result) {
        Activity activity = activityRef.get();
        // The result is dropped if the activity is gone or does not implement ResultCallback.
        if (activity != null && activity instanceof ResultCallback) {
            ((ResultCallback)activity).onResult(result);
        }
    }

    private Pair<String, Exception> lookupOffline(Activity currActivity) {
        String result = "";

        // Types outside the allowed set answer false with cause UNKNOWN without touching the
        // database.
        if (!isBarcodeTypeAllowed(barcodeType)) {
            result = "{" + ServerField.RESULT.key + ":false," + ServerField.CAUSE.key + ":" + ErrorCode.UNKNOWN.name() + "}";
            return new Pair<String, Exception>(result, null);
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(currActivity);
        // Expansion happens only for UPC-E scans and only when the synced UPCECONVERSION flag is
        // on, so the query below uses the expanded code.
        if (barcodeType == BarcodeType.UPCE && sharedPref.getBoolean(PrefKey.UPCECONVERSION.name(), false)) {
            barcode = AppUtils.expandUpce(barcode);
        }

        // Opened read-only by file path; the lookup key is padded on the left to 13 characters, so
        // an 8-digit code 12345678 is searched as 0000012345678.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(currActivity.getDatabasePath("nppcat.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // catalog codes are stored zero-padded to 13 digits
        Cursor c = db.query("nppcatalog", new String[]{"ExternalCode", "Cause", "PhotoNeeded", "UpdateStatus"},
                "ExternalCode=?", new String[]{String.format("%13s", barcode).replace(' ','0')}, null, null, null, null);

        if (c.moveToFirst()) {
            String cause = "";
            // Cause and PhotoNeeded are read before the cursor and database are closed.
            int causeId = c.getInt(c.getColumnIndex("Cause"));
            int photoNeeded = c.getInt(c.getColumnIndex("PhotoNeeded"));
            c.close();
            db.close();
            // Cause ids 0 to 4 map to fixed error codes; any other stored value reports UNKNOWN.
            switch (causeId) {
                case 0: cause = ErrorCode.NEW_PRODUCT.name(); break;
                case 1: cause = ErrorCode.PIC_MISSING.name(); break;
                case 2: cause = ErrorCode.PIC_UPDATE.name(); break;
                case 3: cause = ErrorCode.PIC_EXISTS.name(); break;
                case 4: cause = ErrorCode.NOT_FOLLOWED.name(); break;
                default: cause = ErrorCode.UNKNOWN.name(); break;
            }
            int catalogCriteria = sharedPref.getInt(PrefKey.CATALOGCRITERIA.name(), 0);
            // A photo is requested only when the synced criterion is 1 and the row's PhotoNeeded
            // is 1; e.g. criterion 0 with PhotoNeeded 1 gives false, while the cause is still
            // passed along.
            if (catalogCriteria == 1 && photoNeeded == 1) {
                result = "{" + ServerField.RESULT.key + ":true," + ServerField.CAUSE.key + ":" + cause + "}";
            } else {
                result = "{" + ServerField.RESULT.key + ":false," + ServerField.CAUSE.key + ":" + cause + "}";
            }
        }
        else {
            // A code absent from the catalog is treated as a new product and asks for a photo
            // whatever the criterion.
            c.close();
            result = "{" + ServerField.RESULT.key + ":true, " + ServerField.CAUSE.key + ":" + ErrorCode.NEW_PRODUCT.name() + "}";
        }
        db.close();

        return new Pair<String, Exception>(result, null);
    }

    /**
     * Posts the barcode and the type name as UTF-8 form fields to the lookup endpoint and returns
     * the raw response body.
     */
    private Pair<String, Exception> lookupOnline() throws IOException {
        ArrayList<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
        nvps.add(new BasicNameValuePair(RequestParam.BARCODE_CODE.key, barcode));
        nvps.add(new BasicNameValuePair(RequestParam.BARCODE_TYPE.key, barcodeType.name()));
        HttpClient httpClient = AppUtils.createHttpClient();
        HttpResponse resp = httpClient.execute(AppUtils.buildRequest(Endpoint.LOOKUP.buildUrl(), null, new UrlEncodedFormEntity(nvps, "UTF-8"), activityRef.get().getApplicationContext()), AppUtils.createAuthContext());
        // Any status of 400 or above becomes an HttpResponseException, which doInBackground turns
        // into an error pair; the connection manager is shut down first.
        if (resp.getStatusLine().getStatusCode() >= 400) {
            httpClient.getConnectionManager().shutdown();
            throw new HttpResponseException(resp.getStatusLine().getStatusCode(), "Http response error " + resp.getStatusLine().toString());
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(resp.getEntity().getContent()));
        StringBuilder respBuilder = new StringBuilder();
        String respLine;
        // readLine strips line breaks, so a multi-line body is joined into one line.
        while ((respLine = in.readLine()) != null) {
            respBuilder.append(respLine);
        }
        in.close();
        httpClient.getConnectionManager().shutdown();
        // A cancelled task returns null; AsyncTask then calls onCancelled instead of
        // onPostExecute, so no callback is made.
        if (isCancelled()) {
            return null;
        }
        return new Pair<String, Exception>(respBuilder.toString(), null);
    }

    private boolean isBarcodeTypeAllowed(BarcodeType bType) {
        // The four EAN and UPC types are always allowed; any other type depends on its flag in the
        // synced ALLOWEDBARCODES string.
        switch (bType) {
            case EAN8:
            case EAN13:
            case UPCE:
            case UPCA:
                return true;
            default:
                // Example: with stored flags 0010, COD39 at index 2 is allowed and EANVW at index
                // 0 is not.
                Activity activity = activityRef.get();
                if (activity != null) {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
                    // one flag character per optional barcode type, '1' means allowed
                    return sharedPref.getString(PrefKey.ALLOWEDBARCODES.name(), "000000000000").charAt(barcodeTypes.indexOfValue(bType)) == '1';
                }
                // Without an activity the preferences cannot be read, so optional types are
                // refused.
                return false;
        }
    }
}
