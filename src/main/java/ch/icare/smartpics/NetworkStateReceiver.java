/*
 * Retries pending uploads when this broadcast arrives. It does nothing in the OUTAGE state or
 * while AppUtils reports no network. Otherwise it starts UploadService once per product row with
 * done=1, ordered by sent_at ascending, passing the row's content URI as data. It then disables
 * its own receiver component, so it stays silent until something enables it again.
 */
package ch.icare.smartpics;

import androidx.core.content.ContextCompat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;

import ch.icare.smartpics.db.ProductsContract;
import ch.icare.smartpics.util.AppUtils;

public class NetworkStateReceiver extends BroadcastReceiver {
    private static final String[] projection = {BaseColumns._ID, "code", "done", "sent_at"};

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        int appStateInt = sp.getInt(AppUtils.PrefKey.STATE.name(), AppUtils.AppState.PWDSET.ordinal());
        AppUtils.AppState appState = AppUtils.AppState.values()[appStateInt];
        if (appState == AppUtils.AppState.OUTAGE) {
            return;
        }

        // Returning here leaves the receiver enabled, so a later broadcast tries again.
        if (!AppUtils.isNetworkConnected(context)) {
            return;
        }

        Cursor productsCursor = context.getContentResolver().query(ProductsContract.CONTENT_URI, projection, "done=?", new String[] {"1"}, "sent_at ASC");

        if (productsCursor.moveToFirst()) {
            do {
                Intent service = new Intent(context, UploadService.class);
                service.setData(Uri.withAppendedPath(ProductsContract.CONTENT_URI, productsCursor.getString(productsCursor.getColumnIndex(BaseColumns._ID)))); // 0 - id
                ContextCompat.startForegroundService(context, service);
            } while (productsCursor.moveToNext());
        }
        productsCursor.close();

        // The receiver is disabled even when the query returned no rows.
        AppUtils.setReceiverEnabled(context, NetworkStateReceiver.class, false);
    }
}
