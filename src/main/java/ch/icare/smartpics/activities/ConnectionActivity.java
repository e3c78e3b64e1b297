/*
 * Runs the login screen. Login is enabled only while the password field has text. The typed
 * password is checked against an AES-encrypted copy in the default shared preferences; if the
 * catalog is ready and it matches, the products screen opens with no request. Otherwise a
 * ProgressFragment tagged "progress_fragment" runs a server request and reports back through
 * onResult. onResult reads that fragment's route to interpret the reply and may chain further
 * requests (update info, locked products) before opening ProductsActivity, UpdateActivity or
 * SetPasswordActivity. Dialog answers come back through onDialogClick and are told apart by their
 * fragment tag.
 */
package ch.icare.smartpics.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen. Handles password entry, password reset requests and shows the app's version.
 */
public class ConnectionActivity extends AppCompatActivity implements TextWatcher, OnDialogClickListener, ResultCallback {
    /**
     * Starts disabled in onCreate and is switched on or off in afterTextChanged depending on
     * whether the password field is empty.
     */
    private Button loginButton;
    private TextView forgotPasswordView;
    private EditText passwordField;
    /**
     * Mirrors the button's enabled state so the keyboard's Done action in onCreate can use the
     * same rule without reading the button.
     */
    private boolean loginEnabled;
    /**
     * Time in milliseconds of the last options-menu click; onOptionsItemSelected uses it to drop
     * clicks that come less than 1000 ms apart.
     */
    private long lastClickTime;
    /**
     * Built once in onCreate and added again each time a request fails with an exception in
     * onResult.
     */
    private ConfirmDialogFragment netErrorFragment;

    /**
     * Checks the entered password against the stored one and either continues directly to the products screen
     * or starts a login request while showing a progress fragment.
     */
    private void attemptLogin()  {
        // Stays null when nothing is stored or decryption throws, which makes the local check
        // below fail and sends the password to the server instead.
        String decodedPwd = null;
        SharedPreferences spref =  PreferenceManager.getDefaultSharedPreferences(this);
        // An empty default means no encrypted password has been stored under FILENAMEHASH.
        String encodedPwd = spref.getString(AppUtils.PrefKey.FILENAMEHASH.name(), "");
        // Read old credentials from storage if they exist
        if (!encodedPwd.equals("")) {
            try {
                // A decryption failure is only printed, so login falls back to the network
                // request.
                decodedPwd = AppUtils.decryptAes(encodedPwd, AppUtils.getOrCreateKey(this));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Check client credentials locally to try to avoid unnecessary network requests
        if (AppUtils.isCatalogReady(this) && decodedPwd != null && passwordField.getText().toString().equals(decodedPwd)) {
            // The local shortcut needs all three conditions: a ready catalog, a decrypted stored
            // password and an exact string match with the typed text. PWDTIMEOUT is reset to 0
            // before leaving.
            SharedPreferences.Editor editor = spref.edit();
            editor.putInt(AppUtils.PrefKey.PWDTIMEOUT.name(), 0);
            // Mark the app state as outage
            editor.putInt(AppUtils.PrefKey.STATE.name(), AppUtils.AppState.OUTAGE.ordinal());
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the next screen already sees the new STATE.
            editor.apply();
            AppUtils.updateLastActivity(this);
            final Intent intent = new Intent(this, ProductsActivity.class);
            // Same extra as every route into ProductsActivity from onResult.
            intent.putExtra(AppUtils.ProgressField.GOTONEXT.name(), true);
            startActivity(intent);
            overridePendingTransition(0, android.R.anim.fade_out);
            // Finishing removes the login screen from the back stack, so Back from the products
            // screen does not return here.
            finish();
        } else {
            // Block input and show progress fragment
            ProgressFragment frag = ProgressFragment.newInstance(AppUtils.Endpoint.LOGIN, null, passwordField.getText().toString());
            // Sends the typed password with the LOGIN route. onResult later finds this fragment by
            // its tag to learn which request the reply belongs to.
            frag.show(getSupportFragmentManager(), "progress_fragment");
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Runs after every edit. For example, deleting the last character gives length 0 and
        // disables both the button and the Done action.
        if (passwordField.length() > 0) {
            loginEnabled = true;
            loginButton.setEnabled(true);
        } else {
            loginEnabled = false;
            loginButton.setEnabled(false);
        }
    }

    @Override
    public void onDialogClick(String dialogTag, boolean cancel, int which) {
        // Any click on a login or reset error dialog shakes the password field, whichever button
        // was pressed.
        if (dialogTag.equals("loginerror_fragment")) {
            passwordField.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
        } else if (dialogTag.equals("resetpwd_fragment") && which == DialogInterface.BUTTON_POSITIVE) {
            // Only the positive button of the reset confirmation starts RESETPWD, and it sends
            // whatever is in the password field, which may be empty.
            ProgressFragment frag = ProgressFragment.newInstance(AppUtils.Endpoint.RESETPWD, null, passwordField.getText().toString());
            frag.show(getSupportFragmentManager(), "progress_fragment");
        }
    }

    @Override
    public void onResult(Pair<String, Exception> result) {

    try {
        // The route comes from the fragment currently shown under "progress_fragment". Each branch
        // that starts another step either reuses that fragment or replaces it under the same tag,
        // so the lookup works on the next call. The outer catch covers IllegalStateException,
        // which fragment commits throw once the activity's state has been saved.
        final AppUtils.Endpoint route = ((ProgressFragment) getSupportFragmentManager().findFragmentByTag("progress_fragment")).route;

        // A non-null body means the server replied; a null body with an exception means the
        // request failed. If both are null nothing happens and the progress fragment stays on
        // screen.
        if (result.first != null) {
            try {
                // Process the server response for the request that was running
                switch (route) {
                    case LOGIN:
                        final JSONObject logBody = new JSONObject(result.first);
                        // A missing RESULT field counts as failure.
                        if (logBody.optBoolean(AppUtils.ServerField.RESULT.key, false)) {
                            // Both ids default to 0. For example, server id 42 and local id 40
                            // differ, so in OFFLINEWCAT mode the update information is requested
                            // next.
                            final long upd = logBody.optLong(AppUtils.ServerField.CATLASTUPD.key, 0);
                            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                            final long curr = pref.getLong(AppUtils.PrefKey.CURRENTUPDATEID.name(), 0);
                            final AppUtils.ConnectionMode cmode = AppUtils.getConnectionMode(this);

                            // Only OFFLINEWCAT mode leads to the catalog steps; every other mode
                            // goes straight to the products screen.
                            if (upd != curr && cmode == AppUtils.ConnectionMode.OFFLINEWCAT) {
                                // The local catalog differs from the server's one: request the update information
                                final ProgressFragment progFrag = (ProgressFragment) getSupportFragmentManager().findFragmentByTag("progress_fragment");
                                // The same progress dialog stays on screen while the
                                // update-information request runs.
                                progFrag.startTask(AppUtils.Endpoint.CATINITUPDATE, "");
                            } else if (cmode == AppUtils.ConnectionMode.OFFLINEWCAT) {
                                // The local catalog is up to date: fetch recent locked products and show progress
                                // until data is received
                                AppUtils.removeFragment(this, "progress_fragment");
                                // The old fragment is removed first so the tag lookup in the next
                                // onResult finds this new one with the CATGETLOCKEDPRODUCTS route.
                                ProgressFragment.newInstanceWithTitle(AppUtils.Endpoint.CATGETLOCKEDPRODUCTS, getString(R.string.dialog_recent_products_title),
                                        false,
                                        getString(R.string.dialog_wait_msg), "0").show(getSupportFragmentManager(), "progress_fragment");
                            } else {
                                // Not working offline with a catalog: continue to next screen
                                AppUtils.removeFragment(this, "progress_fragment");
                                final Intent intent = new Intent(this, ProductsActivity.class);
                                intent.putExtra(AppUtils.ProgressField.GOTONEXT.name(), true);
                                startActivity(intent);
                                overridePendingTransition(0, android.R.anim.fade_out);
                                finish();
                            }
                        } else {
                            // An error occurred. Show the message for the server's cause code
                            AppUtils.removeFragment(this, "progress_fragment");
                            // getString throws JSONException if CAUSE is missing, which the catch
                            // below turns into a generic error toast.
                            ConfirmDialogFragment dialog = ConfirmDialogFragment.newStringMessageDialog(0, AppUtils.getErrorMessage(this,
                                    logBody.getString(AppUtils.ServerField.CAUSE.key)), R.string.button_ok, 0, true);
                            final FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                            // This tag makes onDialogClick shake the password field when the
                            // dialog is answered.
                            trans.add(dialog, "loginerror_fragment");
                            trans.commit();
                        }
                        break;

                    case RESETPWD:
                        // The progress dialog is removed before parsing, whatever the outcome.
                        AppUtils.removeFragment(this, "progress_fragment");
                        final JSONObject resetBody = new JSONObject(result.first);
                        if (resetBody.optBoolean(AppUtils.ServerField.RESULT.key, false)) {
                            // Password reset request was successful. Go to change password activity
                            final Intent intent = new Intent(this, SetPasswordActivity.class);
                            // SetPasswordActivity is started without any extras.
                            startActivity(intent);
                            finish();
                        } else {
                            // An error occurred. Show the message for the server's cause code
                            ConfirmDialogFragment dialog = ConfirmDialogFragment.newStringMessageDialog(0, AppUtils.getErrorMessage(this,
                                    resetBody.getString(AppUtils.ServerField.CAUSE.key)), R.string.button_ok, 0, true);
                            final FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                            // Reset errors reuse the login error tag, so they shake the password
                            // field too.
                            trans.add(dialog, "loginerror_fragment");
                            trans.commit();
                        }
                        break;

                    case CATINITUPDATE:
                        // Receive the server's update information
                        final JSONObject updateBody = new JSONObject(result.first);
                        if (updateBody.optBoolean(AppUtils.ServerField.RESULT.key, false)) {
                            // Server responded ok. Continue to update process
                            AppUtils.removeFragment(this, "progress_fragment");
                            final Intent intent = new Intent(this, UpdateActivity.class);
                            // Extras are keyed by the enum constant's name() while values are read
                            // by its key. UPDATESTATUS defaults to the FULL code and
                            // UPDATECELLMAXSIZE to 2048; the fields read with getLong or getInt
                            // are required and throw JSONException if absent.
                            intent.putExtra(AppUtils.ServerField.UPDATESTATUS.name(), updateBody.optInt(AppUtils.ServerField.UPDATESTATUS.key, AppUtils.UpdateType.FULL.code));
                            intent.putExtra(AppUtils.ServerField.LASTUPDATEID.name(), updateBody.getLong(AppUtils.ServerField.LASTUPDATEID.key));
                            intent.putExtra(AppUtils.ServerField.NEXTINCUPDATEID.name(), updateBody.getLong(AppUtils.ServerField.NEXTINCUPDATEID.key));
                            intent.putExtra(AppUtils.ServerField.FULLUPDATESIZE.name(), updateBody.getInt(AppUtils.ServerField.FULLUPDATESIZE.key));
                            intent.putExtra(AppUtils.ServerField.TOTALINCSIZE.name(), updateBody.getInt(AppUtils.ServerField.TOTALINCSIZE.key));
                            intent.putExtra(AppUtils.ServerField.NEXTINCUPDATESIZE.name(), updateBody.getInt(AppUtils.ServerField.NEXTINCUPDATESIZE.key));
                            intent.putExtra(AppUtils.ServerField.FILESAMOUNT.name(), updateBody.getInt(AppUtils.ServerField.FILESAMOUNT.key));
                            intent.putExtra(AppUtils.ServerField.UPDATECELLMAXSIZE.name(), updateBody.optLong(AppUtils.ServerField.UPDATECELLMAXSIZE.key, 2048L));
                            startActivity(intent);
                            finish();
                        } else {
                            // Update cannot start: fetch recent locked products and show progress until data is received
                            AppUtils.removeFragment(this, "progress_fragment");
                            // Even when the update cannot start, the locked-products step still
                            // runs, so the user still reaches the products screen.
                            final ProgressFragment fragment = ProgressFragment.newInstanceWithTitle(AppUtils.Endpoint.CATGETLOCKEDPRODUCTS,
                                    getString(R.string.dialog_recent_products_title), false,
                                    getString(R.string.dialog_wait_msg), "0");
                            // Added through a transaction under the same tag, which shows it like
                            // show() does.
                            final FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                            trans.add(fragment, "progress_fragment");
                            trans.commit();
                        }
                        break;

                    case CATGETLOCKEDPRODUCTS:
                        // Recent locked products have been received from the server. Continue to next screen
                        AppUtils.removeFragment(this, "progress_fragment");
                        // Last step of the chain. The reply body is not parsed; any non-null body
                        // moves on.
                        final Intent intent = new Intent(this, ProductsActivity.class);
                        intent.putExtra(AppUtils.ProgressField.GOTONEXT.name(), true);
                        startActivity(intent);
                        overridePendingTransition(0, android.R.anim.fade_out);
                        finish();
                        break;
                }
            } catch (JSONException e) {
                // Malformed JSON or a missing required field: the progress dialog goes, a generic
                // toast appears, and the user stays on the login screen.
                AppUtils.removeFragment(this, "progress_fragment");
                AppUtils.makeCenteredToast(this, getString(R.string.error)).show();
                e.printStackTrace();
            }

            // The request failed with an exception, show the network error dialog
        } else if (result.second != null) {
            // The cached network error dialog is added under its own tag, which onDialogClick does
            // not act on.
            AppUtils.removeFragment(this, "progress_fragment");
            final FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.add(netErrorFragment, "neterror_fragment");
            trans.commit();

            result.second.printStackTrace();
        }
    } catch (IllegalStateException ise) {
        ise.printStackTrace();
    }
    }

    @Override
    public void onBackPressed() {
        // Hide the keyboard before leaving
        final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // The token comes from the password field, the only text input on this screen.
        imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection);

        final TextView version = findViewById(R.id.textView_version);
        // The label shows the app name followed by " v." and the version string.
        version.setText(getString(R.string.app_name) + " v." + AppUtils.getAppVersion(this));

        // Cache network error dialog
        netErrorFragment = ConfirmDialogFragment.newNetworkErrorDialog();

        passwordField = findViewById(R.id.editText_password);
        // Makes afterTextChanged drive the button's enabled state.
        passwordField.addTextChangedListener(this);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The Done key only logs in while loginEnabled is set. Otherwise it returns false
                // and the default editor action runs.
                if (id == EditorInfo.IME_ACTION_DONE && loginEnabled) {
                    attemptLogin();
                    return true;
                }
                return false;
            }

        });

        loginButton = findViewById(R.id.button_login);
        // Starts disabled. If a stored password is filled in further down, setText triggers
        // afterTextChanged, which enables it.
        loginButton.setEnabled(false);
        loginButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                // Checks the length again, so a click on an empty field does nothing.
                if (passwordField.length() > 0) {
                    attemptLogin();
                }
            }
        });

        forgotPasswordView = findViewById(R.id.textView_forgotPwd);
        final SpannableString content = new SpannableString(getString(R.string.button_pwd_lost));
        // The underline covers the whole label text.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        forgotPasswordView.setText(content);
        forgotPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ask the user to confirm that a temporary password should be generated
                ConfirmDialogFragment dialog = ConfirmDialogFragment.newResourceDialog(0, R.string.dialog_tmppwd_msg, R.string.button_continue, R.string.button_cancel, true);
                // The "resetpwd_fragment" tag sends the answer to onDialogClick's reset branch.
                dialog.show(getSupportFragmentManager(), "resetpwd_fragment");
            }
        });

        // Get user's stored password
        if (AppUtils.isSessionValid(this)) {
            // Only runs when the session is valid. It reads PWD, a different preference key from
            // the FILENAMEHASH value that attemptLogin compares against.
            final SharedPreferences spref =  PreferenceManager.getDefaultSharedPreferences(this);
            final String encodedPwd = spref.getString(AppUtils.PrefKey.PWD.name(), "");
            if (!encodedPwd.equals("")) {
                try {
                    // If decryption throws, the field stays empty and the login button stays
                    // disabled.
                    passwordField.setText(AppUtils.decryptAes(encodedPwd, AppUtils.getOrCreateKey(this)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_connection, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // For example, clicks at 5000 and 5600 ms are 600 ms apart, so the second is dropped.
        // lastClickTime still moves to 5600, so a steady run of fast clicks keeps being dropped.
        final long clickTime = System.currentTimeMillis();
        // Ignore clicks closer than one second to the previous one
        if ((clickTime - lastClickTime) < 1000L) {
            lastClickTime = clickTime;
            return true;
        } else {
            lastClickTime = clickTime;
        }

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.about) {
            // Go to about activity
            final Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
            return true;
        }

        // Items other than About are not handled here.
        return false;
    }

    /**
     * Removes the progress fragment.
     */
    @Override
    public void onFinished() {
        // Only removes the progress dialog; it does not open another screen.
        AppUtils.removeFragment(this, "progress_fragment");
    }
}
