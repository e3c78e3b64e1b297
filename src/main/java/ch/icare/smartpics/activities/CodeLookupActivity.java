/*
 * Lets the user type a product code, checks it, and routes to the next screen. A text watcher
 * shows a valid or invalid icon and enables lookup for lengths 3 to 14. performLookup takes one of
 * three paths. If the product is already stored, it offers to reopen it. If the app is offline
 * with no connection, it builds a result itself. Otherwise it shows a ProgressFragment. onResult
 * parses the JSON reply, plays a sound, and either shows a confirmation dialog or calls
 * onDialogClick directly. onDialogClick inserts a product row and moves on, or returns to the
 * decoder. onResume reads settings and builds the sound player, and onPause releases it.
 */
package ch.icare.smartpics.activities;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import ch.icare.smartpics.R;
import ch.icare.smartpics.util.AppUtils;
import ch.icare.smartpics.db.ProductsContract;
import ch.icare.smartpics.activities.elements.ConfirmDialogFragment;
import ch.icare.smartpics.activities.elements.OnDialogClickListener;
import ch.icare.smartpics.activities.elements.ResultCallback;
import ch.icare.smartpics.activities.elements.DebouncedClickListener;
import ch.icare.smartpics.activities.elements.ProgressFragment;
import ch.icare.smartpics.activities.elements.SoundPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CodeLookupActivity extends SecureActivity
        implements OnDialogClickListener,
        ResultCallback {
    /**
     * Only these lengths get a valid or invalid icon. Other lengths from 3 to 14 can still be
     * looked up, but show no icon.
     */
    private static final List<Integer> validLengths = new ArrayList<Integer>() {{
        add(7);
        add(8);
        add(12);
        add(13);
    }};
    private SharedPreferences prefs;
    /**
     * Set by performLookup and written into the inserted row by finishWithRecord.
     */
    private AppUtils.BarcodeType codeType;
    private boolean soundEnabled;
    private SoundPlayer soundPlayer;
    /**
     * These three flags are recomputed from preferences in each onResume call.
     */
    private boolean bypassAllowed;
    private boolean confirmNotNeeded;
    private boolean confirmNeeded;
    private boolean offlineMode;
    /**
     * pendingFromProducts and pendingId are filled only when performLookup finds the code already
     * stored. The pending_fragment branch of onDialogClick reads them.
     */
    private boolean pendingFromProducts = false;
    private EditText codeInput;
    private Button lookupButton;
    private String pendingId;
    private String code;
    /**
     * The CAUSE value from the last parsed result, stored with the product row.
     */
    private String reason;
    /**
     * Tracks whether the lookup button is enabled, so the keyboard search action follows the same
     * 3 to 14 length rule.
     */
    private boolean codeLengthOk = false;

    /**
     * Needs code, codeType and reason from the current lookup, and prefs from onCreate. It inserts
     * a product row and passes the returned row URI as the next screen's data. That screen is
     * GuidelinesActivity when SHOWGUIDELINES is set, otherwise PhotoListActivity with GOTONEXT.
     * Finishing afterwards keeps this screen out of the back stack.
     */
    private void finishWithRecord(boolean bypass) {
        Intent intent;
        if (prefs.getBoolean(AppUtils.PrefKey.SHOWGUIDELINES.name(), false)) {
            intent = new Intent(this, GuidelinesActivity.class);
        } else {
            intent = new Intent(this, PhotoListActivity.class);
            intent.putExtra(AppUtils.ProgressField.GOTONEXT.name(), true);
        }

        ContentValues values = new ContentValues();
        values.put("code", code);
        values.put("type", codeType.name());
        values.put("reason", reason);
        if (offlineMode) {
            values.put("checkmode", AppUtils.ConnectivityMode.OFFLINE.code);
        } else {
            values.put("checkmode", AppUtils.ConnectivityMode.ONLINE.code);
        }
        if (bypass) {
            values.put("bypass", AppUtils.YesNo.YES.code);
        } else {
            values.put("bypass", AppUtils.YesNo.NO.code);
        }
        intent.setData(getContentResolver().insert(ProductsContract.CONTENT_URI, values));

        startActivity(intent);
        finish();
    }

    /**
     * onBackPressed passes false because super.onBackPressed finishes the activity itself. The
     * dialog paths pass true.
     */
    private void openDecoder(boolean finish) {
        Intent intent = new Intent(this, DecoderActivity.class);
        intent.putExtra(AppUtils.ProgressField.OFFLINE.name(), offlineMode);
        startActivity(intent);
        if (finish) {
            finish();
        }
    }

    private void performLookup() {
        // The code is read from the field when the lookup runs, not when the text last changed.
        this.code = codeInput.getText().toString();
        this.codeType = AppUtils.detectBarcodeType(code);
        Pair<Long, Boolean> productState = AppUtils.lookupProductState(this, code);
        AppUtils.ConnectionMode connectionMode = AppUtils.getConnectionMode(this);
        // A non-null pair means the code is already stored. Its first value becomes pendingId and
        // its second becomes pendingFromProducts.
        if (productState != null) {
            // Process code if it is already pending
            pendingFromProducts = productState.second;
            pendingId = String.valueOf(productState.first);
            // The 0 second-button argument gives a dialog with a single OK button.
            ConfirmDialogFragment.newStringTitleDialog(code, R.string.dialog_already_msg, R.string.button_ok, 0, true)
                    .show(getSupportFragmentManager(), "pending_fragment");
        } else if (offlineMode && connectionMode == AppUtils.ConnectionMode.OFFLINE) {
            // If we're in offline mode, we need to return default result
            StringBuilder result = new StringBuilder();
            // Builds {K:true,C:UNKNOWN}, where K and C are the two field keys. org.json accepts
            // the unquoted tokens. Because RESULT is true, every code entered offline with no
            // connection takes the photos-needed path with reason UNKNOWN.
            result.append("{");
            result.append(AppUtils.ServerField.RESULT.key).append(":true,");
            result.append(AppUtils.ServerField.CAUSE.key).append(":").append(AppUtils.ErrorCode.UNKNOWN.name());
            result.append("}");
            // The exception is null, so onResult parses this string directly with no network call.
            onResult(new Pair<>(result.toString(), null));
        } else {
            // The fragment carries the endpoint, code, type and an "OFFLINE" marker when offline
            // mode is set. It is tagged progress_fragment, which onResult removes.
            ProgressFragment.newInstanceCancelable(
                    AppUtils.Endpoint.LOOKUP,
                    true,
                    getString(R.string.dialog_wait_msg),
                    code,
                    codeType.name(),
                    offlineMode ? "OFFLINE" : "")
                    .show(getSupportFragmentManager(), "progress_fragment");
        }
    }

    /**
     * Routes by dialog tag. photosneeded and nophotosneededbypass record the product on
     * BUTTON_POSITIVE and otherwise return to the decoder. nophotosneeded always returns to the
     * decoder. pending reopens the stored product on BUTTON_POSITIVE. Any other tag, such as
     * neterror_fragment, does nothing.
     */
    @Override
    public void onDialogClick(String returnTag, boolean cancel, int which) {
        // onResult passes BUTTON_POSITIVE when a confirmation is skipped, taking the same branch as
        // the dialog's positive button.
        if ("photosneeded_fragment".equals(returnTag)) {
            if (which != DialogInterface.BUTTON_POSITIVE) {
                openDecoder(true);
            } else {
                finishWithRecord(false);
            }
        } else if ("nophotosneeded_fragment".equals(returnTag)) {
            openDecoder(true);
        } else if ("nophotosneededbypass_fragment".equals(returnTag)) {
            if (which != DialogInterface.BUTTON_POSITIVE) {
                openDecoder(true);
            } else {
                // Only this path stores bypass as YES.
                finishWithRecord(true);
            }
        } else if ("pending_fragment".equals(returnTag)) {
            Intent intent;
            if (which != DialogInterface.BUTTON_POSITIVE) {
                openDecoder(true);
            } else {
                // A pending code stored from the products flow goes back to ProductsActivity with
                // GOTOPREV. Otherwise the existing row opens in the photo list.
                if (pendingFromProducts) {
                    intent = new Intent(this, ProductsActivity.class);
                    intent.putExtra(AppUtils.ProgressField.GOTOPREV.name(), true);
                } else {
                    intent = new Intent(this, PhotoListActivity.class);
                    // For example, pendingId "42" yields CONTENT_URI/42, the row found in
                    // performLookup.
                    intent.setData(Uri.withAppendedPath(ProductsContract.CONTENT_URI, pendingId));
                }
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * The progress fragment is removed first on every call. A non-null first value is parsed as
     * JSON, and any parse or missing-key exception ends in an error toast. When first is null and
     * second is not, a network error dialog is shown. When both are null, nothing happens.
     */
    @Override
    public void onResult(Pair<String, Exception> result) {
        AppUtils.removeFragment(this, "progress_fragment");
        if (result.first != null) {
            try {
                JSONObject jsonResult = new JSONObject(result.first);
                // true means photos are missing for this code, false means none are needed.
                boolean missing = jsonResult.getBoolean(AppUtils.ServerField.RESULT.key);
                reason = jsonResult.getString(AppUtils.ServerField.CAUSE.key);
                if (!missing) {
                    if (soundPlayer != null && soundEnabled) {
                        soundPlayer.play(R.raw.not_needed);
                    }
                    // With confirmNotNeeded off, no dialog appears and the code goes straight back
                    // to the decoder.
                    if (confirmNotNeeded) {
                        if (bypassAllowed) {
                            ConfirmDialogFragment.newStringTitleDialog(code, R.string.dialog_dontneed_msg, R.string.button_bypass, R.string.button_ok, true)
                                    .show(getSupportFragmentManager(), "nophotosneededbypass_fragment");
                        } else {
                            ConfirmDialogFragment.newStringTitleDialog(code, R.string.dialog_dontneed_msg, R.string.button_ok, 0, true)
                                    .show(getSupportFragmentManager(), "nophotosneeded_fragment");
                        }
                    } else {
                        onDialogClick("nophotosneeded_fragment", false, DialogInterface.BUTTON_POSITIVE);
                    }
                } else {
                    if (soundPlayer != null && soundEnabled) {
                        // When offline with no connection, pic_missing plays whatever the reason
                        // is.
                        if (offlineMode && AppUtils.getConnectionMode(this) == AppUtils.ConnectionMode.OFFLINE) {
                            soundPlayer.play(R.raw.pic_missing);
                        } else {
                            if (reason.equals(AppUtils.ErrorCode.NEW_PRODUCT.name())) {
                                soundPlayer.play(R.raw.new_product);
                            } else {
                                soundPlayer.play(R.raw.pic_missing);
                            }
                        }
                    }
                    // With confirmNeeded off, the product is recorded without asking.
                    if (confirmNeeded) {
                        ConfirmDialogFragment.newStringTitleDialog(code, R.string.dialog_need_msg, R.string.button_takephotos, R.string.button_cancel, true)
                                .show(getSupportFragmentManager(), "photosneeded_fragment");
                    } else {
                        onDialogClick("photosneeded_fragment", false, DialogInterface.BUTTON_POSITIVE);
                    }
                }
            } catch (Exception e) {
                AppUtils.makeCenteredToast(this, getString(R.string.error)).show();
                e.printStackTrace();
            }
        } else if (result.second != null) {
            ConfirmDialogFragment.newNetworkErrorDialog().show(getSupportFragmentManager(), "neterror_fragment");
            result.second.printStackTrace();
        }
    }

    @Override
    public void onFinished() {
    }

    /**
     * Hides the keyboard and starts the decoder without finishing here. super.onBackPressed then
     * closes this activity, so back leads to the decoder.
     */
    @Override
    public void onBackPressed() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);
        openDecoder(false);
        super.onBackPressed();
    }

    /**
     * prefs is assigned here, and onResume and finishWithRecord rely on it. offlineMode is read
     * once for each creation of the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_codelookup);

        lookupButton = (Button) findViewById(R.id.button_lookup);
        // The button stays disabled until the text watcher sees at least 3 characters.
        lookupButton.setEnabled(false);

        codeInput = (EditText) findViewById(R.id.editText_code);
        codeInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                // For example, 13 characters get a valid or invalid icon based on isValidBarcode.
                // 10 characters get no icon.
                if (validLengths.contains(editable.length())) {
                    if (AppUtils.isValidBarcode(editable.toString())) {
                        codeInput.setCompoundDrawablesWithIntrinsicBounds(null, null, ResourcesCompat.getDrawable(getResources(), R.drawable.code_valid, null), null);
                    } else {
                        codeInput.setCompoundDrawablesWithIntrinsicBounds(null, null, ResourcesCompat.getDrawable(getResources(), R.drawable.code_invalid, null), null);
                    }
                } else {
                    codeInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }

                // Enable or disable the lookup button accordingly
                if (editable.length() < 3 || editable.length() > 14) {
                    lookupButton.setEnabled(false);
                    codeLengthOk = false;
                } else {
                    // Lengths 3 to 14 inclusive enable lookup. 2 and 15 characters both disable
                    // it.
                    codeLengthOk = true;
                    lookupButton.setEnabled(true);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false when the length is out of range leaves the action to default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (codeLengthOk) {
                        performLookup();
                        return true;
                    }
                }
                return false;
            }
        });
        lookupButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                performLookup();
            }
        });

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        offlineMode = prefs.getBoolean(AppUtils.PrefKey.ISOFFLINE.name(), false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A new player is built on each onResume when sound is on.
        if (soundPlayer != null) {
            soundPlayer.release();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sound defaults to on.
        soundEnabled = prefs.getBoolean(AppUtils.PrefKey.SOUND.name(), true);
        if (soundEnabled) {
            soundPlayer = new SoundPlayer(this);
            soundPlayer.init();
            soundPlayer.load(R.raw.new_product);
            soundPlayer.load(R.raw.pic_missing);
            soundPlayer.load(R.raw.not_needed);
            // The two confirmation settings are read only when sound is on. With sound off, both
            // confirmations are forced on.
            confirmNeeded = prefs.getBoolean(AppUtils.PrefKey.CONFIRMNEEDED.name(), true);
            confirmNotNeeded = prefs.getBoolean(AppUtils.PrefKey.CONFIRMNOTNEEDED.name(), true);
        } else {
            confirmNeeded = true;
            confirmNotNeeded = true;
        }
        // Bypass requires BYPASSALLOWED (default true), confirmNotNeeded, and ALLOWNOTNEEDED
        // (default false). The bypass button appears only in the not-needed confirmation dialog.
        bypassAllowed = prefs.getBoolean(AppUtils.PrefKey.BYPASSALLOWED.name(), true)
                && confirmNotNeeded
                && prefs.getBoolean(AppUtils.PrefKey.ALLOWNOTNEEDED.name(), false);
    }
}
