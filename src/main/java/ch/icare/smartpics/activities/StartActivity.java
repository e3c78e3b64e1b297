/*
 * Launcher screen that routes the user by a saved app state and tidies local data along the way.
 * onCreate does a one-time purge of cache files not listed in an older picsend.db, wires the
 * try-scan button and, unless the state is OUTAGE, starts UploadService once per finished product.
 * onResume re-reads the state, labels and wires the start button, and deletes unfinished products
 * that have no photos. Both buttons share camera request code 42, and startPending records which
 * one asked, so the permission result continues to routeByState or openDecoder. The UNKNOWN state
 * asks the server through a progress fragment, and onResult turns the reply into the next screen.
 */
package ch.icare.smartpics.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import ch.icare.smartpics.R;
import ch.icare.smartpics.UploadService;
import ch.icare.smartpics.activities.elements.ConfirmDialogFragment;
import ch.icare.smartpics.activities.elements.DebouncedClickListener;
import ch.icare.smartpics.activities.elements.OnDialogClickListener;
import ch.icare.smartpics.activities.elements.ProgressFragment;
import ch.icare.smartpics.activities.elements.ResultCallback;
import ch.icare.smartpics.db.PhotosContract;
import ch.icare.smartpics.db.ProductsContract;
import ch.icare.smartpics.util.AppUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Initial activity that will autodetect various appState of the app.
 * Actually shows a simple launcher screen.
 */
public class StartActivity extends AppCompatActivity implements OnDialogClickListener, ResultCallback {

    /**
     * Default shared preferences, holding the saved state ordinal and the cache-cleaned flag; it
     * is assigned before cleanCache runs because cleanCache reads that flag.
     */
    private SharedPreferences prefs;
    /**
     * Cached copy of the state, re-read from prefs in onCreate and onResume; routeByState switches
     * on this copy, not on prefs directly.
     */
    private AppUtils.AppState appState;
    private FirebaseCrashlytics crashlytics;
    /**
     * Set by either button click and cleared only in onResume or onResult, so further clicks are
     * ignored while a permission request, screen change or server check is under way.
     */
    private boolean actionPending;
    /**
     * True when the start button triggered the action, false for the try-scan button;
     * onRequestPermissionsResult uses it to decide where to continue once the camera is granted.
     */
    private boolean startPending;
    private Button startButton;

    /**
     * Columns read from the products provider; the code below only reads _id, while the queries
     * filter on done and sort on sent_at.
     */
    private static final String[] productProjection = new String[]{
            "_id",
            "code",
            "done",
            "sent_at"
    };

    /**
     * Columns for the photo lookup in onResume, where only whether any row exists matters.
     */
    private static final String[] fileProjection = new String[]{
            "_id",
            "filename"
    };

    @Override
    public void onCreate(Bundle savedInstanceState){
        crashlytics = FirebaseCrashlytics.getInstance();
        // Requesting the no-title feature has to happen before setContentView, so it comes ahead
        // of loading the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        this.startButton = (Button)findViewById(R.id.button_start);
        Button tryScanButton = (Button)findViewById(R.id.button_tryscan);

        // Clean the cache
        cleanCache();

        tryScanButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                // A click while another action is pending is dropped; startPending false marks
                // this as a try-scan, so a granted permission opens the decoder.
                if (actionPending) return;
                actionPending = true;
                startPending = false;
                if (ContextCompat.checkSelfPermission(StartActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // Request code 42 is shared with the start button; the result handler tells
                    // the two apart through startPending.
                    ActivityCompat.requestPermissions(StartActivity.this, new String[]{Manifest.permission.CAMERA}, 42);
                } else {
                    openDecoder();
                }
            }
        });

        // Check if the app is in outage
        this.appState = AppUtils.AppState.values()[prefs.getInt(AppUtils.PrefKey.STATE.name(), AppUtils.AppState.UNKNOWN.ordinal())];
        // The state is stored as an enum ordinal, with UNKNOWN's ordinal as the default when
        // nothing is saved; in OUTAGE no uploads are started.
        if (this.appState != AppUtils.AppState.OUTAGE) {
            Intent uploadIntent;
            // Upload the done products
            Cursor cursor = getContentResolver().query(ProductsContract.CONTENT_URI, productProjection, "done=?", new String[]{"1"}, "sent_at ASC");
            if (cursor != null) {
                // Every done product, oldest sent_at first, gets its own UploadService start whose
                // data URI is the products URI plus the row _id, e.g. CONTENT_URI/5 for _id 5.
                if (cursor.moveToFirst()) {
                    do {
                        uploadIntent = new Intent(StartActivity.this, UploadService.class);
                        uploadIntent.setData(Uri.withAppendedPath(ProductsContract.CONTENT_URI, cursor.getString(cursor.getColumnIndex("_id"))));
                        startService(uploadIntent);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }

        // Animations
        RelativeLayout buttonLayout = (RelativeLayout)findViewById(R.id.start_buttons);
        // Slides the button group in from the bottom once per creation, not on each resume.
        Animation viewAnimation = AnimationUtils.loadAnimation(this,R.anim.slide_fade_in_bottom);
        buttonLayout.startAnimation(viewAnimation);
    }

    /**
     * Handle permission results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 42 is handled; grantResults can be empty when the request is
        // interrupted, and that case is treated as a denial here.
        if (requestCode == 42) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // startPending chooses the branch: true continues the start-button flow using the
                // state cached at the last resume, false opens the try-scan decoder.
                if (startPending) {
                    routeByState();
                } else {
                    openDecoder();
                }
            } else {
                // On denial a dialog explains the need for the camera; OK opens this app's system
                // settings page built from a package: URI, and Cancel just closes it.
                // actionPending stays set until the next onResume.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.camera_permission);
                builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent permissionsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        permissionsIntent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(permissionsIntent);
                    }
                });
                builder.setNegativeButton(R.string.button_cancel, null);
                builder.create().show();
            }
        }
    }

    /**
     * Open decoder activity
     */
    private void openDecoder() {
        // Opens DecoderActivity with the TRY extra set to true, with no enter animation and a
        // fade-out of this screen.
        Intent tryDecoderIntent = new Intent(this, DecoderActivity.class);
        tryDecoderIntent.putExtra(AppUtils.ProgressField.TRY.name(), true);
        startActivity(tryDecoderIntent);
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Returning to this screen re-enables both buttons and picks up any state saved to prefs
        // since the last check.
        actionPending = false;

        this.appState = AppUtils.AppState.values()[prefs.getInt(AppUtils.PrefKey.STATE.name(), AppUtils.AppState.UNKNOWN.ordinal())];

        // Set start button
        startButton.setTextColor(Color.BLACK);
        // The label reads start only when a session is active and the state is PWDSET or OUTAGE,
        // which are exactly the cases in which routeByState goes straight to ProductsActivity;
        // every other case shows login.
        if (AppUtils.isSessionActive(this)) {
            if (this.appState == AppUtils.AppState.PWDSET || this.appState == AppUtils.AppState.OUTAGE) {
                startButton.setText(R.string.button_start);
            } else {
                startButton.setText(R.string.button_login);
            }
        } else {
            startButton.setText(R.string.button_login);
        }

        // The listener is replaced on each resume; any exception from the permission check or the
        // routing is logged to Crashlytics instead of propagating out of the click.
        startButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                if (actionPending) return;
                actionPending = true;
                startPending = true;
                try {
                    if (ContextCompat.checkSelfPermission(StartActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(StartActivity.this, new String[]{Manifest.permission.CAMERA}, 42);
                    } else {
                        routeByState();
                    }
                } catch (Exception e) {
                    crashlytics.log("E/TAG: " + e.toString());
                }
            }
        });

        // Check if the app is in outage
        if (this.appState == AppUtils.AppState.OUTAGE) return;

        // Collect unfinished products that have no photos
        Cursor cursor = getContentResolver().query(ProductsContract.CONTENT_URI, productProjection, "done=?", new String[]{"0"}, null);
        // Collects a comma-separated _id list of unfinished products (done=0) that have no photo
        // rows; one photo query runs per unfinished product.
        StringBuilder toRemove = new StringBuilder();
        String product;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    product = cursor.getString(cursor.getColumnIndex("_id"));
                    Cursor cursorDB = getContentResolver().query(PhotosContract.CONTENT_URI, fileProjection, "product_id=?", new String[]{product}, null);
                    if (cursorDB != null) {
                        // moveToFirst returning false means the photo query found no rows, so the
                        // product is queued for removal; a null photo cursor leaves the product
                        // alone.
                        if (!cursorDB.moveToFirst()) toRemove.append(product).append(",");
                        cursorDB.close();
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // Remove if have no photographs
        if (toRemove.length() > 0) {
            // Turns the list into an IN clause: "3,7," becomes " IN (3,7," after the insert, the
            // trailing comma is removed because length is read after the insert, and ")" closes
            // it, giving the selection _id IN (3,7).
            toRemove.insert(0, " IN (").deleteCharAt(toRemove.length() - 1).append(")");
            getContentResolver().delete(ProductsContract.CONTENT_URI, "_id" + toRemove.toString(), null);
        }
    }

    /**
     * Clean cached files that are not referenced in the old database, once
     */
    public void cleanCache() {
        // Check cleaned cache
        if (prefs.getBoolean(AppUtils.PrefKey.CACHECLEANED.name(), false)) return;
        // The flag is only written after a completed scan, so when picsend.db is missing or cannot
        // be opened, or the cache dir does not exist, the check runs again on the next onCreate.
        File autoDbFile = getDatabasePath("picsend.db");
        if (autoDbFile.exists()) {
            // Get database
            SQLiteDatabase db = null;
            try {
                // Opened read-only; an open failure is logged and leaves db null, which skips the
                // scan.
                db = SQLiteDatabase.openDatabase(autoDbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            } catch (SQLiteException sqlErr) {
                Log.e("StartActivity", "DB picsend.db don't exist");
            }
            if (db != null) {
                File externalFilesDir = getExternalCacheDir();
                if (externalFilesDir.exists()) {
                    File[] files = externalFilesDir.listFiles();

                    // Delete cached files, skipping thumbnails, that are not in the photos table
                    File file;
                    String filePath;
                    String image;
                    Cursor cursor;
                    // Each cache entry is compared by its full path against the filename column;
                    // .tmb thumbnails are skipped here and are removed together with their image
                    // instead.
                    for (int counter = 0; counter < files.length; counter++) {
                        file = files[counter];
                        filePath = file.getPath();
                        if (filePath.endsWith(".tmb")) continue;
                        image = null;
                        try {
                            cursor = db.rawQuery("SELECT * FROM photos WHERE filename = ?;", new String[]{filePath});
                            if (cursor.moveToFirst()) {
                                image = cursor.getString(cursor.getColumnIndex("filename"));
                            }
                            cursor.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (image == null) {
                            file.delete();
                            // The thumbnail path is the image path with .tmb appended, e.g. a.jpg
                            // pairs with a.jpg.tmb.
                            new File(file + ".tmb").delete(); // delete related thumbnail file
                        }
                    }

                    // Mark cache as cleaned
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(AppUtils.PrefKey.CACHECLEANED.name(), true);
                    // commit writes synchronously, so the flag is stored before the database is
                    // closed and the method returns.
                    editor.commit();
                }
                db.close();
            }
        }
    }


    @Override
    public void onResult(Pair<String,Exception> result) {
        // Remove the fragment
        AppUtils.removeFragment(StartActivity.this, "progress_fragment");
        // Clearing the pending flag lets the start button be used again whatever the outcome.
        actionPending = false;
        // Check the result
        if (result.first != null) {  // result is ok
            try {
                JSONObject jsonResult = new JSONObject(result.first);
                // A false RESULT field sends the user to registration; otherwise the STATE string
                // picks the screen: ACT opens ConnectionActivity, REG and RST both open
                // SetPasswordActivity, and any other value opens nothing.
                if (!jsonResult.getBoolean(AppUtils.ServerField.RESULT.key)) {
                    // Go to register activity
                    Intent registerIntent;
                    registerIntent = new Intent(this, RegisterActivity.class);
                    startActivity(registerIntent);
                } else {
                    // if we not go to register activity, then the state will be ok
                    String state = jsonResult.getString(AppUtils.ServerField.STATE.key);
                    if (state.equals(AppUtils.ErrorCode.ACT.name())) { // if ACT login
                        Intent actIntent;
                        actIntent = new Intent(this, ConnectionActivity.class);
                        startActivity(actIntent);
                    } else if (state.equals(AppUtils.ErrorCode.REG.name())) { // if REG, start set password
                        Intent registeredIntent;
                        registeredIntent = new Intent(this, SetPasswordActivity.class);
                        startActivity(registeredIntent);
                    } else if (state.equals(AppUtils.ErrorCode.RST.name())) { // if RST, start set password
                        Intent resetIntent;
                        resetIntent = new Intent(this, SetPasswordActivity.class);
                        startActivity(resetIntent);
                    }
                }
            } catch (JSONException e) {
                // Malformed JSON or a missing field shows a centered error toast instead of
                // navigating.
                AppUtils.makeCenteredToast(this, getString(R.string.error)).show();
                e.printStackTrace();
            }
        } else if (result.second != null) {  // handle network error
            // With no body but an exception present, a network error dialog is added; if both
            // parts are null, nothing happens beyond removing the progress fragment.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(ConfirmDialogFragment.newNetworkErrorDialog(), "neterror_fragment");
            transaction.commit();
            result.second.printStackTrace();
        }
    }

    @Override
    public void onDialogClick(String tag, boolean cancel, int which) {
    }

    @Override
    public void onFinished() {
        // Do nothing
    }

    /**
     * Maps the state cached at the last onCreate or onResume to the next screen; it is called from
     * the start button directly or after the camera permission is granted.
     */
    private void routeByState(){
        Intent intent;
        switch(this.appState){
            case UNKNOWN:
                // UNKNOWN starts a server REGCHECK in a progress fragment added without a
                // container view; its tag matches the one onResult removes.
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                ProgressFragment regCheckFragment = ProgressFragment.newInstance(AppUtils.Endpoint.REGCHECK, null);
                transaction.add(regCheckFragment, "progress_fragment");
                transaction.commit();
                break;
            case UPDATING:
                intent = new Intent(StartActivity.this, ConnectionActivity.class);
                startActivity(intent);
                break;
            // PWDRESET and REGISTERED both lead to SetPasswordActivity, matching the REG and RST
            // handling in onResult.
            case PWDRESET:
            case REGISTERED:
                intent = new Intent(StartActivity.this, SetPasswordActivity.class);
                startActivity(intent);
                break;
            case OUTAGE:
            case PWDSET:
                // With an active session, the last-activity time is updated before
                // ProductsActivity opens with GOTONEXT set; without one, ConnectionActivity opens
                // instead.
                if (AppUtils.isSessionActive(StartActivity.this)) {
                    AppUtils.updateLastActivity(StartActivity.this);
                    intent = new Intent(StartActivity.this, ProductsActivity.class);
                    intent.putExtra(AppUtils.ProgressField.GOTONEXT.name(), true);
                    startActivity(intent);
                    overridePendingTransition(0, android.R.anim.fade_out);
                } else {
                    intent = new Intent(StartActivity.this, ConnectionActivity.class);
                    startActivity(intent);
                }
                break;
            // Any other state only logs to Crashlytics; nothing opens, and actionPending stays set
            // until the next onResume.
            default:
                Log.w("StartActivity","Wrong app mState");
                final IllegalStateException e = new IllegalStateException();
                crashlytics.log("Wrong app mState: "+this.appState);
                crashlytics.log("E/TAG: "+e);
                break;
        }
    }
}
