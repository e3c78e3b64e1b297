/*
 * Runs the barcode scanning screen. A decoder chosen at creation reports each code to
 * onProductSelected. lookupCode then checks local storage, builds an offline reply, or starts a
 * server lookup. onResult reads the JSON reply, plays a sound and shows a confirmation dialog.
 * onDialogClick, keyed by fragment tag, restarts or resumes the decoder, or inserts a product row
 * and opens the next screen. The offline flag is shared between the bottom-bar button, the lookup
 * and the stored ISOFFLINE preference. In try mode a code is only shown in a dialog, and settings
 * and session checks are skipped.
 */
package ch.icare.smartpics.activities;

import android.Manifest;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.LifecycleObserver;

import ch.icare.smartpics.R;
import ch.icare.smartpics.activities.elements.BluebirdDecoder;
import ch.icare.smartpics.activities.elements.ConfirmDialogFragment;
import ch.icare.smartpics.activities.elements.DebouncedClickListener;
import ch.icare.smartpics.activities.elements.Decoder;
import ch.icare.smartpics.activities.elements.IcareDecoder;
import ch.icare.smartpics.activities.elements.OnDialogClickListener;
import ch.icare.smartpics.activities.elements.ProgressFragment;
import ch.icare.smartpics.activities.elements.ResultCallback;
import ch.icare.smartpics.activities.elements.ScanListener;
import ch.icare.smartpics.activities.elements.SoundPlayer;
import ch.icare.smartpics.db.ProductsContract;
import ch.icare.smartpics.util.AppUtils;
import ch.icare.smartscan.CanvasDrawer;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.json.JSONObject;

public class DecoderActivity extends AppCompatActivity implements OnDialogClickListener, ResultCallback, ScanListener {

    /**
     * Read in onCreate from the STATE preference as an enum ordinal, defaulting to UNKNOWN. OUTAGE
     * forces offline mode and disables the offline toggle.
     */
    private AppUtils.AppState state;

    /**
     * codeType and code are set by onProductSelected, and cause by onResult. finishWithResult
     * writes all three into the product row.
     */
    private AppUtils.BarcodeType codeType;
    private String code;
    private String cause;

    private SharedPreferences preferences;
    private Decoder decoder;
    /**
     * The two confirmation flags and allowBypass are derived in loadSettings on every resume
     * outside try mode; they stay false in try mode.
     */
    private boolean confirmNeeded;
    private boolean confirmNotNeeded;
    private boolean soundEnabled;
    private boolean allowBypass;
    private boolean offline;
    /**
     * Filled by lookupCode when the code already exists locally, and read when the pending dialog
     * is accepted.
     */
    private boolean pendingGoToPrev = false;
    private String pendingCode;
    /**
     * Set when onResume finishes the screen for an inactive session, so onPause then skips
     * updating the last-activity time.
     */
    private boolean stopped;
    private long lastClickTime;
    /**
     * netErrorDialog is created once in onCreate and reused. The others are created anew for each
     * result.
     */
    private DialogFragment needPhotosDialog, noNeedDialog, netErrorDialog, bypassDialog, alreadyDialog;
    private ProgressFragment progressDialog;
    private SoundPlayer soundPlayer;
    private Button offlineButton;
    private RelativeLayout bottomBar;
    private boolean tryMode;

    /**
     * A Bluebird device with USELASER on and outside try mode gets the laser decoder. The same
     * device in try mode gets the camera decoder, which takes views from the layout, so this must
     * run after setContentView.
     */
    private Decoder createDecoder(boolean isBlueBird, boolean laserEnabled, boolean isTry) {
        if (isBlueBird && laserEnabled && !isTry) {
            return new BluebirdDecoder(this, this);
        } else {
            return new IcareDecoder(this, this, (CanvasDrawer) findViewById(R.id.canvasdrawer_view), (SurfaceView) findViewById(R.id.surfaceview));
        }
    }

    /**
     * Hands the current offline flag to manual code entry and finishes this screen.
     */
    private void openCodeLookup() {
        Intent intent = new Intent(this, CodeLookupActivity.class);
        intent.putExtra(AppUtils.ProgressField.OFFLINE.name(), offline);
        startActivity(intent);
        finish();
    }

    /**
     * Inserts the scanned product into the products provider and passes the returned row URI to
     * the next screen: the guidelines when SHOWGUIDELINES is set, otherwise the photo list with
     * GOTONEXT. codeType is dereferenced, so this only works after onProductSelected has stored a
     * code.
     */
    private void finishWithResult(boolean bypassed) {
        Intent intent;
        if (preferences.getBoolean(AppUtils.PrefKey.SHOWGUIDELINES.name(), false)) {
            intent = new Intent(this, GuidelinesActivity.class);
        } else {
            intent = new Intent(this, PhotoListActivity.class);
            intent.putExtra(AppUtils.ProgressField.GOTONEXT.name(), true);
        }

        ContentValues values = new ContentValues();
        values.put("code", code);
        values.put("type", codeType.name());
        values.put("reason", cause);
        // checkmode records the user's offline choice, not measured connectivity.
        if (offline) {
            values.put("checkmode", AppUtils.ConnectivityMode.OFFLINE.code);
        } else {
            values.put("checkmode", AppUtils.ConnectivityMode.ONLINE.code);
        }
        // bypassed is true only when the user pressed the bypass button in the not-needed dialog.
        if (bypassed) {
            values.put("bypass", AppUtils.YesNo.YES.code);
        } else {
            values.put("bypass", AppUtils.YesNo.NO.code);
        }
        Uri newUri = getContentResolver().insert(ProductsContract.CONTENT_URI, values);
        intent.setData(newUri);
        startActivity(intent);
        finish();
    }

    /**
     * With sound on, a new player is created and the three clips loaded, and the confirmation
     * flags come from preferences. With sound off, both flags are forced true whatever their
     * stored values.
     */
    private void loadSettings() {
        soundEnabled = preferences.getBoolean(AppUtils.PrefKey.SOUND.name(), true);
        if (soundEnabled) {
            soundPlayer = new SoundPlayer(this);
            soundPlayer.init();
            soundPlayer.load(R.raw.new_product);
            soundPlayer.load(R.raw.pic_missing);
            soundPlayer.load(R.raw.not_needed);
            confirmNeeded = preferences.getBoolean(AppUtils.PrefKey.CONFIRMNEEDED.name(), true);
            confirmNotNeeded = preferences.getBoolean(AppUtils.PrefKey.CONFIRMNOTNEEDED.name(), true);
        } else {
            confirmNeeded = true;
            confirmNotNeeded = true;
        }
        // Bypass needs BYPASSALLOWED (default true), confirmNotNeeded and ALLOWNOTNEEDED (default
        // false). For example, sound on with CONFIRMNOTNEEDED false gives no bypass even if
        // ALLOWNOTNEEDED is true.
        if (preferences.getBoolean(AppUtils.PrefKey.BYPASSALLOWED.name(), true) && confirmNotNeeded) {
            allowBypass = preferences.getBoolean(AppUtils.PrefKey.ALLOWNOTNEEDED.name(), false);
        } else {
            allowBypass = false;
        }
    }

    /**
     * Takes one of three paths. A product already stored locally opens the pending dialog. User
     * offline with no connection skips the network entirely. Otherwise a cancelable progress
     * fragment runs the LOOKUP endpoint with the code, its type and an offline marker.
     */
    private void lookupCode() {
        Pair<Long, Boolean> productState = AppUtils.lookupProductState(this, code);
        AppUtils.ConnectionMode connectionMode = AppUtils.getConnectionMode(this);
        if (productState != null) {
            // second chooses between returning to the product list and opening the photo list of
            // row first.
            pendingGoToPrev = productState.second;
            pendingCode = String.valueOf(productState.first);
            alreadyDialog = ConfirmDialogFragment.newStringTitleDialog(code, R.string.dialog_already_msg, R.string.button_ok, 0, true);
            alreadyDialog.show(getSupportFragmentManager(), "pending_fragment");
        } else if (offline && connectionMode == AppUtils.ConnectionMode.OFFLINE) {
            // Builds a reply in the server's shape with RESULT true and CAUSE UNKNOWN. onResult
            // then takes the photos-needed branch and, being offline, plays the missing-picture
            // clip.
            String jsonString = "{" + AppUtils.ServerField.RESULT.key + ":true," + AppUtils.ServerField.CAUSE.key + ":" + AppUtils.ErrorCode.UNKNOWN.name() + "}";
            onResult(new Pair<String, Exception>(jsonString, null));
        } else {
            progressDialog = ProgressFragment.newInstanceCancelable(AppUtils.Endpoint.LOOKUP, true, getString(R.string.dialog_wait_msg), code, codeType.name(), offline ? "OFFLINE" : "");
            progressDialog.show(getSupportFragmentManager(), "progress_fragment");
        }
    }

    /**
     * Offline shows a red bar and the switch-online label; online shows the normal background and
     * the switch-offline label.
     */
    private void updateOfflineButton(boolean isOffline) {
        bottomBar.setBackgroundColor(ContextCompat.getColor(this, isOffline ? R.color.nielsen_red : R.color.ab_background));
        offlineButton.setText(isOffline ? R.string.menu_switchonline : R.string.menu_switchoffline);
    }

    /**
     * Resumes decoding when the scan callback reports it is finished.
     */
    @Override
    public void onFinished() {
        decoder.resumeDecoding();
    }

    /**
     * A decoder failure ends the screen after a long toast.
     */
    @Override
    public void onDecoderError() {
        Toast.makeText(this, R.string.camera_bug_message, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * In try mode the code is only displayed, and its dialog resumes decoding. Otherwise the code
     * is stored and looked up only when it has 3 to 14 characters. A 13-digit code is looked up; a
     * 2- or 20-character read is dropped and decoding is not resumed here.
     */
    @Override
    public void onProductSelected(AppUtils.BarcodeType codeType, String code) {
        if (tryMode) {
            DialogFragment demoDialog = ConfirmDialogFragment.newStringMessageDialog(0, code, R.string.button_ok, 0, true);
            demoDialog.show(getSupportFragmentManager(), "demoresult_fragment");
        } else {
            this.codeType = codeType;
            this.code = code;
            if (this.code.length() >= 3 && this.code.length() <= 14) {
                lookupCode();
            }
        }
    }


    /**
     * Routes each dialog answer by fragment tag. onResult also calls it directly with
     * BUTTON_POSITIVE when a confirmation is turned off. Unknown tags are ignored.
     */
    @Override
    public void onDialogClick(String fragId, boolean cancel, int which) {
        // The decoder was stopped before this dialog was shown, so it is restarted whether or not
        // the switch was accepted. Only acceptance persists ISOFFLINE.
        if ("switchoffline_fragment".equals(fragId)) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                updateOfflineButton(true);
                offline = true;
                SharedPreferences.Editor pref = preferences.edit();
                pref.putBoolean(AppUtils.PrefKey.ISOFFLINE.name(), true);
                pref.apply();
            }
            // The restart delay is 0 when the not-needed confirmation is used and 50 when it is
            // skipped.
            decoder.restartDecoding(confirmNotNeeded ? 0 : 50);
        } else if ("nophotosneeded_fragment".equals(fragId)) {
            decoder.restartDecoding(confirmNotNeeded ? 0 : 50);
        } else if ("photosneeded_fragment".equals(fragId)) {
            // onResult stopped the decoder before this dialog, so cancelling restarts it.
            // Accepting records the product without bypass.
            if (which != DialogInterface.BUTTON_POSITIVE) {
                decoder.restartDecoding(0);
            } else {
                finishWithResult(false);
            }
        } else if ("nophotosneededbypass_fragment".equals(fragId)) {
            // The positive button here is the bypass button; accepting records the product as
            // bypassed.
            if (which != DialogInterface.BUTTON_POSITIVE) {
                decoder.resumeDecoding();
            } else {
                finishWithResult(true);
            }
        } else if ("pending_fragment".equals(fragId)) {
            if (which != DialogInterface.BUTTON_POSITIVE) {
                decoder.resumeDecoding();
            } else {
                Intent intent;
                // Accepting either returns to the previous product-list position or opens the
                // photo list of the stored row.
                if (pendingGoToPrev) {
                    intent = new Intent(this, ProductsActivity.class);
                    intent.putExtra(AppUtils.ProgressField.GOTOPREV.name(), pendingGoToPrev);
                } else {
                    intent = new Intent(this, PhotoListActivity.class);
                    intent.setData(Uri.withAppendedPath(ProductsContract.CONTENT_URI, pendingCode));
                }
                startActivity(intent);
                finish();
            }
        } else if ("demoresult_fragment".equals(fragId)) {
            decoder.resumeDecoding();
        } else if ("neterror_fragment".equals(fragId)) {
            decoder.resumeDecoding();
        }
    }

    /**
     * The camera decoder gets a transparent background and the scan hint, with the trigger hidden
     * and disabled. The laser decoder hides the hint and wires the trigger button to triggerScan.
     */
    @Override
    public void onDecoderReady() {
        LinearLayout baseLayout = (LinearLayout) findViewById(R.id.base_layout);
        TextView hint = (TextView) findViewById(R.id.textView_scanHint);
        Button btn = (Button) findViewById(R.id.button_trigger);
        if (decoder instanceof IcareDecoder) {
            baseLayout.setBackgroundResource(android.R.color.transparent);
            hint.setVisibility(View.VISIBLE);
            btn.setVisibility(View.GONE);
            btn.setEnabled(false);
        } else if (decoder instanceof BluebirdDecoder) {
            hint.setVisibility(View.GONE);
            btn.setVisibility(View.VISIBLE);
            btn.setEnabled(true);
            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((BluebirdDecoder) decoder).triggerScan();
                }
            });
        }
    }

    /**
     * Removes the progress fragment first. A reply that fails to parse, or lacks RESULT or CAUSE,
     * shows an error toast and resumes decoding. A null reply with an exception shows the
     * network-error dialog. If both are null, nothing happens.
     */
    @Override
    public void onResult(Pair<String, Exception> result) {
        AppUtils.removeFragment(this, "progress_fragment");
        if (result.first != null) {
            try {
                JSONObject jsonResult = new JSONObject(result.first);
                boolean uploadNeeded = jsonResult.getBoolean(AppUtils.ServerField.RESULT.key);
                cause = jsonResult.getString(AppUtils.ServerField.CAUSE.key);
                // Upload not needed. The decoder is not stopped on this path, and the chosen
                // dialog or direct call leads to restartDecoding.
                if (!uploadNeeded) {
                    if (soundPlayer != null && soundEnabled) {
                        soundPlayer.play(R.raw.not_needed);
                    }
                    if (confirmNotNeeded) {
                        if (allowBypass) {
                            bypassDialog = ConfirmDialogFragment.newStringTitleDialog(code, R.string.dialog_dontneed_msg,
                                    R.string.button_bypass, R.string.button_ok, true);
                            bypassDialog.show(getSupportFragmentManager(), "nophotosneededbypass_fragment");
                        } else {
                            noNeedDialog = ConfirmDialogFragment.newStringTitleDialog(code, R.string.dialog_dontneed_msg,
                                    R.string.button_ok, 0, true);
                            noNeedDialog.show(getSupportFragmentManager(), "nophotosneeded_fragment");
                        }
                    } else {
                        // Acts as if the user had accepted. Since confirmNotNeeded is false here,
                        // the restart uses the 50 delay.
                        onDialogClick("nophotosneeded_fragment", false, DialogInterface.BUTTON_POSITIVE);
                    }
                } else {
                    // The decoder is stopped before the dialog, and onDialogClick restarts it or
                    // finishes once the user answers.
                    decoder.stopDecoding();
                    if (soundPlayer != null && soundEnabled) {
                        // Forced offline always plays the missing-picture clip. Online, a
                        // NEW_PRODUCT cause plays the new-product clip, and any other cause plays
                        // the missing-picture one.
                        if (offline && AppUtils.getConnectionMode(this) == AppUtils.ConnectionMode.OFFLINE) {
                            soundPlayer.play(R.raw.pic_missing);
                        } else {
                            if (cause.equals(AppUtils.ErrorCode.NEW_PRODUCT.name())) {
                                soundPlayer.play(R.raw.new_product);
                            } else {
                                soundPlayer.play(R.raw.pic_missing);
                            }
                        }
                    }
                    if (confirmNeeded) {
                        needPhotosDialog = ConfirmDialogFragment.newStringTitleDialog(code, R.string.dialog_need_msg,
                                R.string.button_takephotos, R.string.button_cancel, true);
                        needPhotosDialog.show(getSupportFragmentManager(), "photosneeded_fragment");

                    } else {
                        // Without confirmation, a product needing photos is recorded at once
                        // through finishWithResult(false).
                        onDialogClick("photosneeded_fragment", false, DialogInterface.BUTTON_POSITIVE);
                    }
                }
            } catch (Exception e) {
                AppUtils.makeCenteredToast(this, getString(R.string.error)).show();
                decoder.resumeDecoding();
                e.printStackTrace();
            }
        } else if (result.second != null) {
            // Reuses the single network-error dialog built in onCreate.
            netErrorDialog.show(getSupportFragmentManager(), "neterror_fragment");
            result.second.printStackTrace();
        }
    }

    /**
     * Without camera permission the screen finishes at once; outside try mode it first returns to
     * the product list. Otherwise it loads preferences, builds the decoder and derives the offline
     * flag.
     */
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_scanner);
        tryMode = getIntent().getBooleanExtra(AppUtils.ProgressField.TRY.name(), false);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (!tryMode) {
                Intent intent = new Intent(this, ProductsActivity.class);
                intent.putExtra(AppUtils.ProgressField.GOTOPREV.name(), true);
                startActivity(intent);
            }
            finish();
            return;
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        state = AppUtils.AppState.values()[preferences.getInt(AppUtils.PrefKey.STATE.name(), AppUtils.AppState.UNKNOWN.ordinal())];
        netErrorDialog = ConfirmDialogFragment.newNetworkErrorDialog();
        bottomBar = (RelativeLayout) findViewById(R.id.ab_bottom);
        decoder = createDecoder(AppUtils.isBluebird(), preferences.getBoolean(AppUtils.PrefKey.USELASER.name(), false), tryMode);
        // The cast means every decoder createDecoder returns must also be a LifecycleObserver.
        this.getLifecycle().addObserver((LifecycleObserver) decoder);
        if (tryMode) {
            bottomBar.setVisibility(View.GONE);
            offline = false;
        } else {
            // Catalog not ready: the bar is hidden and offline is cleared and stored. Outage:
            // offline is forced on and stored. Otherwise: the stored ISOFFLINE value is used.
            if (AppUtils.isCatalogReady(this) == false) {
                bottomBar.setVisibility(View.GONE);
                SharedPreferences.Editor pref = preferences.edit();
                pref.putBoolean(AppUtils.PrefKey.ISOFFLINE.name(), false);
                pref.apply();
                offline = false;
            } else if (state == AppUtils.AppState.OUTAGE) {
                SharedPreferences.Editor pref = preferences.edit();
                pref.putBoolean(AppUtils.PrefKey.ISOFFLINE.name(), true);
                pref.apply();
                offline = true;
            } else {
                offline = preferences.getBoolean(AppUtils.PrefKey.ISOFFLINE.name(), false);
            }
        }
        offlineButton = (Button) findViewById(R.id.btn_offline);
        offlineButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Repeats the outage guard inside the listener.
                if (state == AppUtils.AppState.OUTAGE) {
                    return;
                }
                // Going online is immediate and stored. Going offline first asks for confirmation,
                // and onDialogClick applies it.
                if (offline) {
                    updateOfflineButton(false);
                    offline = false;
                    SharedPreferences.Editor pref = preferences.edit();
                    pref.putBoolean(AppUtils.PrefKey.ISOFFLINE.name(), false);
                    pref.apply();
                } else {
                    // The decoder is stopped before the confirmation, and onDialogClick restarts it
                    // for either answer.
                    decoder.stopDecoding();
                    DialogFragment switchOfflineDialog = ConfirmDialogFragment.newResourceDialog(R.string.dialog_switchoffline_title,
                            R.string.dialog_switchoffline_msg, R.string.button_ok, R.string.button_cancel, true);
                    switchOfflineDialog.show(getSupportFragmentManager(), "switchoffline_fragment");
                }
            }

        });
        // Offline mode cannot be toggled during an outage
        offlineButton.setEnabled(state != AppUtils.AppState.OUTAGE);
        updateOfflineButton(offline);

        // Manual code entry is hidden in try mode.
        FloatingActionButton manualBtn = (FloatingActionButton) findViewById(R.id.fab_manual);
        manualBtn.setVisibility(tryMode ? View.GONE : View.VISIBLE);
        manualBtn.setOnClickListener(new DebouncedClickListener() {

            @Override
            public void onSafeClick(View v) {
                openCodeLookup();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_scanner, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ignore clicks within a second of the previous one
        long currentTime = System.currentTimeMillis();
        // lastClickTime is also updated for ignored taps, so rapid tapping keeps extending the
        // window. Taps at 0, 800 and 1600 ms: only the first is handled.
        if (currentTime - lastClickTime < 1000) {
            lastClickTime = currentTime;
            return true;
        }
        lastClickTime = currentTime;
        if (item.getItemId() == R.id.settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            // Opening settings finishes the scanner.
            finish();
            return true;
        }
        return false;
    }

    /**
     * Outside try mode, back returns to the previous product-list position instead of the default
     * back behaviour.
     */
    @Override
    public void onBackPressed() {
        if (!tryMode) {
            Intent intent = new Intent(this, ProductsActivity.class);
            intent.putExtra(AppUtils.ProgressField.GOTOPREV.name(), true);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The sound player is released here, and the last-activity time is updated unless try mode or
     * a session finish applies.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // loadSettings makes a new player on the next resume.
        if (soundPlayer != null) {
            soundPlayer.release();
        }
        if (tryMode) {
            return;
        }
        if (!stopped) {
            AppUtils.updateLastActivity(this);
        }
    }

    /**
     * Settings are hidden in try mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.settings).setVisible(!tryMode);
        return true;
    }

    /**
     * Outside try mode, an inactive session finishes the screen; otherwise the activity time is
     * refreshed. Settings are reloaded on every resume, which also recreates the player released
     * in onPause. In try mode no player exists, hence the null checks in onResult.
     */
    @Override
    public void onResume() {
        super.onResume();
        stopped = false;
        if (tryMode) {
        } else if (!AppUtils.isSessionActive(this)) {
            stopped = true;
            finish();
        } else {
            AppUtils.updateLastActivity(this);
        }
        if (!tryMode) {
            loadSettings();
        }
    }

}
