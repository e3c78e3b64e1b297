/*
 * Reacts to an alarm broadcast by queuing pending uploads. Unless the stored app state is OUTAGE,
 * it queries the products provider for rows with done=1, oldest sent_at first. For each row it
 * starts UploadService as a foreground service, with that row's content URI as the intent data,
 * and then closes the cursor.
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

public class AlarmReceiver extends BroadcastReceiver {
    private static final String[] projection = {BaseColumns._ID, "code", "done", "sent_at"};

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The state is stored as the enum ordinal and defaults to PWDSET when nothing is saved;
        // the stored int must index a real AppState or values() throws.
        int appStateInt = sp.getInt(AppUtils.PrefKey.STATE.name(), AppUtils.AppState.PWDSET.ordinal());
        AppUtils.AppState appState = AppUtils.AppState.values()[appStateInt];
        if (appState == AppUtils.AppState.OUTAGE) {
            return;
        }

        Cursor productsCursor = context.getContentResolver().query(ProductsContract.CONTENT_URI, projection, "done=?", new String[] {"1"}, "sent_at ASC");

        // An empty result skips the do-while, so no service is started.
        if (productsCursor.moveToFirst()) {
            do {
                Intent service = new Intent(context, UploadService.class);
                service.setData(Uri.withAppendedPath(ProductsContract.CONTENT_URI, productsCursor.getString(productsCursor.getColumnIndex(BaseColumns._ID)))); // 0 - id
                ContextCompat.startForegroundService(context, service);
            } while (productsCursor.moveToNext());
        }
        productsCursor.close();
    }
}
