/*
 * Collects a new password, either alone or with a temporary one, then runs a chain of server
 * requests that ends by opening the products or update screen. onCreate reads the stored app state
 * once to decide whether the temporary-password field is used. From then on, whether
 * tmpPasswordField is null steers both validation and submission. afterTextChanged keeps formValid
 * and the button's enabled state in step, and the button applies the length check before calling
 * submitPassword. onResult dispatches on the route of the shared progressFragment, either
 * restarting it on the next endpoint or replacing it, so each answer moves the chain one step.
 */
package ch.icare.smartpics.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import ch.icare.smartpics.R;
import ch.icare.smartpics.activities.elements.ConfirmDialogFragment;
import ch.icare.smartpics.activities.elements.DebouncedClickListener;
import ch.icare.smartpics.activities.elements.OnDialogClickListener;
import ch.icare.smartpics.activities.elements.ProgressFragment;
import ch.icare.smartpics.activities.elements.ResultCallback;
import ch.icare.smartpics.util.AppUtils;
import ch.icare.smartpics.util.AppUtils.AppState;
import ch.icare.smartpics.util.AppUtils.ConnectionMode;
import ch.icare.smartpics.util.AppUtils.Endpoint;
import ch.icare.smartpics.util.AppUtils.PrefKey;
import ch.icare.smartpics.util.AppUtils.ProgressField;
import ch.icare.smartpics.util.AppUtils.ServerField;
import ch.icare.smartpics.util.AppUtils.UpdateType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for setting the password on the server, then logging in
 * needs to start async task to wait for server results
 */
public class SetPasswordActivity extends AppCompatActivity implements TextWatcher, OnDialogClickListener, ResultCallback {
    /**
     * Stays disabled until afterTextChanged finds the form complete; the Done key goes through it
     * too.
     */
    private Button setPasswordButton;
    /**
     * Null unless the stored state is PWDRESET; every null check on it picks between the reset
     * flow and the plain set-password flow.
     */
    private EditText tmpPasswordField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;
    /**
     * Mirrors the button's enabled state so the Done key handler can test it without reading the
     * view.
     */
    private boolean formValid;
    /**
     * The progress dialog whose task last ran; onResult reads its route to know which request
     * answered, so it must be reassigned whenever a new fragment takes over the chain.
     */
    private ProgressFragment progressFragment;

    /**
     * Validation runs in afterTextChanged instead, once the edit has been applied.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // do nothing
    }

    // Everything needed for TextWatcher interface
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // do nothing
    }

    /**
     * Re-evaluated after each edit to any watched field, starting from false so that any failing
     * condition leaves the button disabled. Example in reset mode: new "abc123", confirm "abc123"
     * and an empty temporary field gives disabled; typing one temporary character enables it. The
     * comparison is exact, so a trailing space in only one field keeps the two unequal.
     */
    @Override
    public void afterTextChanged(Editable s) {
        // enable the button only when both password fields are filled and match
        formValid = false;
        setPasswordButton.setEnabled(false);
        if (newPasswordField.length() > 0 && confirmPasswordField.length() > 0) {
            // With a temporary field present, it must also be non-empty; without one, matching
            // non-empty new and confirm values are enough.
            if (tmpPasswordField != null) {
                if (newPasswordField.getText().toString().equals(confirmPasswordField.getText().toString())
                        && tmpPasswordField.length() > 0) {
                    setPasswordButton.setEnabled(true);
                    formValid = true;
                }
            } else {
                if (newPasswordField.getText().toString().equals(confirmPasswordField.getText().toString())) {
                    setPasswordButton.setEnabled(true);
                    formValid = true;
                }
            }
        }
    }

    @Override
    public void onDialogClick(String tag, boolean cancel, int which) {
        // do nothing
    }

    /**
     * Called once per finished request. The route is read up front, and each branch decides
     * whether the dialog stays for the next step or is removed.
     */
    @Override
    public void onResult(Pair<String, Exception> result) {
        // back from the server indicating OK or fail or new state
        Endpoint route = progressFragment.route;

        // A non-null body is parsed; otherwise a non-null exception means the request failed. A
        // JSONException from a bad body or a missing required field goes to the catch.
        if (result.first != null) {
            try {
                switch (route) {
                    case SETPWD:
                        // On a true RESULT the same fragment is restarted on LOGIN with the
                        // untrimmed new password, so the dialog stays open and the next onResult
                        // arrives with route LOGIN.
                        JSONObject jo = new JSONObject(result.first);
                        // A false RESULT carries a cause code that getErrorMessage turns into
                        // text; the progress dialog is removed before the error dialog is added.
                        if (!jo.getBoolean(ServerField.RESULT.key)) {
                            AppUtils.removeFragment(this, "progress_fragment");
                            // show error dialog
                            ConfirmDialogFragment f = ConfirmDialogFragment.newStringMessageDialog(0,
                                    AppUtils.getErrorMessage(this,
                                            jo.getString(ServerField.CAUSE.key)), R.string.button_ok, 0, true);

                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            ft.add(f, "loginerror_fragment");
                            ft.commit();
                        } else {
                            // PWD has been updated, now log in
                            progressFragment.startTask(Endpoint.LOGIN, newPasswordField.getText().toString());
                        }
                        break;
                    // Reached only after SETPWD succeeded, since nothing else in this screen
                    // starts LOGIN.
                    case LOGIN:
                        // back from the server indicating OK or fail or new state
                        jo = new JSONObject(result.first);
                        if (!jo.getBoolean(ServerField.RESULT.key)) {
                            AppUtils.removeFragment(this, "progress_fragment");
                            // show error dialog
                            ConfirmDialogFragment f = ConfirmDialogFragment.newStringMessageDialog(0,
                                    AppUtils.getErrorMessage(this,
                                            jo.getString(ServerField.CAUSE.key)), R.string.button_ok, 0, true);

                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            ft.add(f, "loginerror_fragment");
                            ft.commit();
                        } else {
                            // Both ids default to 0, so a response without CATLASTUPD and no
                            // stored id count as equal. Example: server 42 and stored 41 in
                            // OFFLINEWCAT mode start CATINITUPDATE; equal ids in that mode load
                            // recent products; any other mode goes straight to ProductsActivity.
                            long catUpdateId = jo.optLong(ServerField.CATLASTUPD.key, 0);
                            long currUpdateId = PreferenceManager.getDefaultSharedPreferences(SetPasswordActivity.this)
                                    .getLong(PrefKey.CURRENTUPDATEID.name(), 0);
                            ConnectionMode connectionMode = AppUtils.getConnectionMode(this);
                            if (catUpdateId != currUpdateId && connectionMode == ConnectionMode.OFFLINEWCAT) {
                                // Catalog needs update
                                progressFragment.startTask(Endpoint.CATINITUPDATE, "");
                            } else {
                                if (connectionMode == ConnectionMode.OFFLINEWCAT) {
                                    // Show Recent Products
                                    AppUtils.removeFragment(this, "progress_fragment");
                                    // Replaces the shared fragment, so the next onResult reads
                                    // route CATGETLOCKEDPRODUCTS; the old one is removed by the
                                    // same tag just before.
                                    progressFragment = ProgressFragment.newInstanceWithTitle(Endpoint.CATGETLOCKEDPRODUCTS,
                                            getString(R.string.dialog_recent_products_title), false, getString(R.string.dialog_wait_msg),
                                            "0");
                                    progressFragment.show(getSupportFragmentManager(), "progress_fragment");
                                } else {
                                    // Done
                                    AppUtils.removeFragment(this, "progress_fragment");
                                    // Proceed to ProductsActivity...
                                    Intent intent = new Intent(SetPasswordActivity.this, ProductsActivity.class);
                                    // Same extra and transition as the CATGETLOCKEDPRODUCTS branch
                                    // below, so both paths into ProductsActivity look alike.
                                    intent.putExtra(ProgressField.GOTONEXT.name(), true);
                                    startActivity(intent);
                                    overridePendingTransition(0, android.R.anim.fade_out);
                                    // Finishing keeps Back from returning to the password form.
                                    SetPasswordActivity.this.finish();
                                }
                            }
                        }
                        break;
                    // Reached only from LOGIN in OFFLINEWCAT mode when the update ids differ.
                    case CATINITUPDATE:
                        jo = new JSONObject(result.first);
                        // A false result falls back to the recent-products step, the same as LOGIN
                        // does when no update is needed.
                        if (!jo.getBoolean(ServerField.RESULT.key)) {    // Acknowledgement
                            // No update started, show Recent Products
                            AppUtils.removeFragment(this, "progress_fragment");
                            progressFragment = ProgressFragment.newInstanceWithTitle(Endpoint.CATGETLOCKEDPRODUCTS,
                                    getString(R.string.dialog_recent_products_title), false, getString(R.string.dialog_wait_msg),
                                    "0");
                            progressFragment.show(getSupportFragmentManager(), "progress_fragment");
                        } else {
                            // server agreed to start update, launch UpdateActivity
                            AppUtils.removeFragment(this, "progress_fragment");
                            Intent up = new Intent(this, UpdateActivity.class);
                            // Extras are keyed by the enum constant's name, while JSON fields are
                            // read by its key. UPDATESTATUS and UPDATECELLMAXSIZE have fallbacks
                            // (FULL.code and 2048); the other five use getLong or getInt, so one
                            // missing field throws into the catch and UpdateActivity is not
                            // started.
                            up.putExtra(ServerField.UPDATESTATUS.name(),
                                    jo.optInt(ServerField.UPDATESTATUS.key, UpdateType.FULL.code));
                            up.putExtra(ServerField.LASTUPDATEID.name(), jo.getLong(ServerField.LASTUPDATEID.key));
                            up.putExtra(ServerField.NEXTINCUPDATEID.name(), jo.getLong(ServerField.NEXTINCUPDATEID.key));
                            up.putExtra(ServerField.FULLUPDATESIZE.name(), jo.getInt(ServerField.FULLUPDATESIZE.key));
                            up.putExtra(ServerField.TOTALINCSIZE.name(), jo.getInt(ServerField.TOTALINCSIZE.key));
                            up.putExtra(ServerField.NEXTINCUPDATESIZE.name(), jo.getInt(ServerField.NEXTINCUPDATESIZE.key));
                            up.putExtra(ServerField.FILESAMOUNT.name(), jo.getInt(ServerField.FILESAMOUNT.key));
                            up.putExtra(ServerField.UPDATECELLMAXSIZE.name(), jo.optLong(ServerField.UPDATECELLMAXSIZE.key, 2048));
                            startActivity(up);
                            finish();
                        }
                        break;
                    // The body is not parsed here; any non-null body counts as done.
                    case CATGETLOCKEDPRODUCTS:
                        // Recent Products loaded, proceed to ProductsActivity
                        AppUtils.removeFragment(this, "progress_fragment");
                        Intent intent = new Intent(SetPasswordActivity.this, ProductsActivity.class);
                        intent.putExtra(ProgressField.GOTONEXT.name(), true);
                        startActivity(intent);
                        overridePendingTransition(0, android.R.anim.fade_out);
                        SetPasswordActivity.this.finish();
                        break;
                    // Any other route only clears the dialog.
                    default:
                        AppUtils.removeFragment(this, "progress_fragment");
                        break;
                }
            } catch (JSONException e) {
                // Removed here too, since the throw can come before the branch's own removal.
                AppUtils.removeFragment(this, "progress_fragment");
                // malformed server response
                AppUtils.makeCenteredToast(this, getString(R.string.error)).show();
                e.printStackTrace();
            }
        } else if (result.second != null) {
            // A transport failure at any step ends the chain the same way: the dialog is removed
            // and a network error is shown.
            AppUtils.removeFragment(this, "progress_fragment");
            ConfirmDialogFragment f = ConfirmDialogFragment.newNetworkErrorDialog();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(f, "neterror_fragment");
            ft.commit();
            result.second.printStackTrace();
        }
    }

    @Override
    public void onFinished() {
        // do nothing
    }

    /**
     * The new password goes first, then the temporary one in reset mode; both are sent untrimmed.
     */
    private void submitPassword() {
        if (tmpPasswordField != null) {
            progressFragment = ProgressFragment.newInstance(Endpoint.SETPWD, null,
                    newPasswordField.getText().toString(), tmpPasswordField.getText().toString());
        } else {
            progressFragment = ProgressFragment.newInstance(Endpoint.SETPWD, null, newPasswordField.getText().toString());
        }
        progressFragment.show(getSupportFragmentManager(), "progress_fragment");
    }

    @Override
    public void onBackPressed() {
        // Close keyboard
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any field's token names the same window, so this closes the keyboard whichever field has
        // focus.
        imm.hideSoftInputFromWindow(newPasswordField.getWindowToken(), 0);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setpassword);

        newPasswordField = (EditText) findViewById(R.id.editText_pwd1);
        confirmPasswordField = (EditText) findViewById(R.id.editText_pwd2);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored int is used as an index into AppState.values(), so it must be a valid
        // ordinal; with nothing stored the UNKNOWN ordinal is used and the plain flow follows.
        AppState currState = AppState.values()[prefs.getInt(PrefKey.STATE.name(), AppState.UNKNOWN.ordinal())];
        if (currState == AppState.PWDRESET) {
            setTitle(R.string.title_activity_setnewpassword);
            // Only in reset mode is the temporary field looked up, shown, focused and watched;
            // otherwise tmpPasswordField stays null.
            tmpPasswordField = (EditText) findViewById(R.id.editText_pwdTmp);
            tmpPasswordField.setVisibility(View.VISIBLE);
            tmpPasswordField.requestFocus();
            tmpPasswordField.addTextChangedListener(this);
            // change hints describing new password fields
            newPasswordField.setHint(R.string.new_password);
            confirmPasswordField.setHint(R.string.new_password_confirm);
        }

        // Add Listeners
        newPasswordField.addTextChangedListener(this);
        confirmPasswordField.addTextChangedListener(this);


        confirmPasswordField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false for other actions, or for an invalid form, leaves the key to the
                // keyboard's default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (formValid) {
                        // Through the button, so the Done key gets its length check too.
                        setPasswordButton.performClick();
                        return true;
                    } else {
                        return false;
                    }
                }
                return false;
            }
        });

        setPasswordButton = (Button) findViewById(R.id.button_setpwd);

        // Disabled at start since all fields begin empty and no text change has run yet.
        setPasswordButton.setEnabled(false);
        setPasswordButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The button, which the Done key also presses, applies the 6-character minimum.
                // It counts after trimming, e.g. "  abc  " counts as 3 and is rejected. The
                // untrimmed text is what gets sent.
                if (newPasswordField.getText().toString().trim().length() < 6) {
                    // show warning: password too short
                    ConfirmDialogFragment f = ConfirmDialogFragment.newResourceDialog(0,
                            R.string.dialog_pwd_msg, R.string.button_ok, 0, true);
                    f.show(SetPasswordActivity.this.getSupportFragmentManager(), "F_PWDWARN");
                } else {
                    submitPassword();
                }
            }
        });


    }

}
