/*
 * Queues pending uploads when this storage broadcast arrives. Outside the OUTAGE state it starts
 * UploadService in the foreground for each product row with done=1, oldest sent_at first, setting
 * the row's content URI as the intent data. It then disables this receiver component through
 * AppUtils. Unlike the network receiver, it queues without checking connectivity first.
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
import android.util.Log;

import ch.icare.smartpics.db.ProductsContract;
import ch.icare.smartpics.util.AppUtils;

public class StorageStateReceiver extends BroadcastReceiver {

    private static final String[] projection = {BaseColumns._ID, "done", "sent_at"};

    public StorageStateReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("StorageStateReceiver", "StorageStateReceiver called");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The app state is read back from its stored ordinal, with PWDSET as the default when none
        // was saved.
        int appStateInt = sp.getInt(AppUtils.PrefKey.STATE.name(), AppUtils.AppState.PWDSET.ordinal());
        AppUtils.AppState appState = AppUtils.AppState.values()[appStateInt];
        if (appState == AppUtils.AppState.OUTAGE) {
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

        // This runs after the cursor is closed, whether or not any row was queued, so later
        // broadcasts are ignored until the component is enabled again.
        AppUtils.setReceiverEnabled(context, StorageStateReceiver.class, false);
    }
}
