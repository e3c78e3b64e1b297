/*
 * Downloads catalog settings and a product list from the server and stores them for offline
 * barcode lookups. doInBackground posts the update mode, parses the JSON reply, writes the catalog
 * criterion, allowed-barcode flags and UPC-E flag to default preferences, then writes each listed
 * product code into the nppcatalog table inside one transaction. The outcome, "success" or an
 * exception, is handed to the context through ResultCallback.
 */
package ch.icare.smartpics.activities.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Pair;

import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpResponseException;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import ch.icare.smartpics.activities.elements.ResultCallback;
import ch.icare.smartpics.db.DatabaseHelper;
import ch.icare.smartpics.util.AppUtils;
import ch.icare.smartpics.util.AppUtils.PrefKey;
import ch.icare.smartpics.util.AppUtils.RequestParam;
import ch.icare.smartpics.util.AppUtils.ServerField;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

public class CatalogSyncTask extends AsyncTask<String, Void, Pair<String, Exception>> {

    /**
     * Held weakly; the context is read several times on the worker thread for the request, the
     * preferences and the database helper.
     */
    private WeakReference<Context> contextRef;

    public CatalogSyncTask(Context context) {
        contextRef = new WeakReference<Context>(context);
    }

    @Override
    protected Pair<String, Exception> doInBackground(String... params) {
        try {
            ArrayList<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
            // params[0] is sent unchanged as the catalog update mode.
            nvps.add(new BasicNameValuePair(RequestParam.CAT_UPDATEMODE.key, params[0]));
            HttpClient httpClient = AppUtils.createHttpClient();
            HttpResponse resp = httpClient.execute(AppUtils.buildRequest(AppUtils.Endpoint.CATGETLOCKEDPRODUCTS.buildUrl(),
                    null, new UrlEncodedFormEntity(nvps, "UTF-8"), contextRef.get()), AppUtils.createAuthContext());
            // Statuses of 400 or above throw, and the outer catch turns that into an error pair.
            if (resp.getStatusLine().getStatusCode() >= 400) {
                httpClient.getConnectionManager().shutdown();
                throw new HttpResponseException(resp.getStatusLine().getStatusCode(),
                        "Http response error " + resp.getStatusLine().toString());
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(resp.getEntity().getContent()));
            StringBuilder respBuilder = new StringBuilder();
            String respLine;
            while ((respLine = in.readLine()) != null) {
                respBuilder.append(respLine);
            }

            in.close();
            httpClient.getConnectionManager().shutdown();

            JSONObject json = new JSONObject(respBuilder.toString());
            // Missing fields fall back to defaults: criterion 0, empty flag and product strings,
            // and no UPC-E conversion.
            int catalogCriteria = json.optInt(ServerField.CATALOGCRITERIA.key, 0);
            String allowedBarcodes = json.optString(ServerField.ALLOWEDBARCODES.key, "");
            int upceConversion = json.optInt(ServerField.UPCECONV.key, 0);
            String listOfProducts = json.optString(ServerField.LISTOFPRODUCTS.key, "");
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(contextRef.get());
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(PrefKey.CATALOGCRITERIA.name(), catalogCriteria);
            editor.putString(PrefKey.ALLOWEDBARCODES.name(), allowedBarcodes);
            // Any non-zero conversion value counts as enabled, e.g. 2 becomes true.
            editor.putBoolean(PrefKey.UPCECONVERSION.name(), (upceConversion == 0) ? false : true);
            // apply updates the in-memory preferences at once and writes them to disk in the
            // background.
            editor.apply();

            DatabaseHelper dbHelper = new DatabaseHelper(contextRef.get());
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // On a uniqueness conflict REPLACE INTO deletes the old row and inserts the new one,
            // so re-syncing a code already present does not fail.
            SQLiteStatement stmt = db.compileStatement("REPLACE INTO nppcatalog (ExternalCode, PhotoNeeded, Cause, UpdateStatus) VALUES (?, ?, ?, ?)");

            // All rows commit together; if any insert throws, endTransaction runs without
            // setTransactionSuccessful and every insert of this sync is rolled back.
            db.beginTransaction();
            try {
                // Codes are separated by semicolons and empty pieces are skipped, e.g. "a;;b"
                // inserts a and b, and an empty list inserts nothing.
                for (String item : listOfProducts.split(";")) {
                    if (item == null || item.equals("")) {
                        continue;
                    }
                    stmt.clearBindings();
                    stmt.bindString(1, item);
                    // Each listed code gets PhotoNeeded 0 and Cause 3, which BarcodeLookupTask
                    // reads as PIC_EXISTS with no photo requested.
                    stmt.bindLong(2, 0);
                    stmt.bindLong(3, 3);
                    stmt.bindLong(4, 2);
                    stmt.execute();
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                db.close();
            }

            return new Pair<String, Exception>("success", null);

        } catch (Exception e) {
            return new Pair<String, Exception>(null, e);
        }
    }

    @Override
    protected void onPostExecute(Pair<String, Exception> result) {
        Context context = contextRef.get();
        // The result is dropped if the context is gone or does not implement ResultCallback.
        if (context != null && context instanceof ResultCallback) {
            ((ResultCallback)context).onResult(result);
        }
    }
}
