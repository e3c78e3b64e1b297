package ch.icare.smartpics.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import ch.icare.smartpics.R;
import ch.icare.smartpics.activities.elements.ConfirmDialogFragment;
import ch.icare.smartpics.activities.elements.DebouncedClickListener;
import ch.icare.smartpics.activities.elements.OnDialogClickListener;
import ch.icare.smartpics.activities.elements.ProgressFragment;
import ch.icare.smartpics.activities.elements.ResultCallback;
import ch.icare.smartpics.util.AppUtils;
import ch.icare.smartpics.util.AppUtils.Endpoint;
import ch.icare.smartpics.util.AppUtils.ErrorCode;
import ch.icare.smartpics.util.AppUtils.ServerField;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple form to collect user info for registration.
 * Depending on the user state returned by the server, continues to SetPasswordActivity or ConnectionActivity.
 */
public class RegisterActivity extends AppCompatActivity implements TextWatcher, OnDialogClickListener, ResultCallback {
    private Button registerButton;
    private EditText usernameField, regKeyField;
    private boolean formValid;
    private CheckBox agreeBox;

    /**
     * Sends the typed username and registration key to the register endpoint. onResult removes the
     * fragment by the same "progress_fragment" tag, so the two tags must stay identical.
     */
    private void submitRegistration() {
        ProgressFragment progressFragment = ProgressFragment.newInstance(Endpoint.REGISTER, null,
                usernameField.getText().toString(), regKeyField.getText().toString());
        progressFragment.show(getSupportFragmentManager(), "progress_fragment");
    }

    /**
     * hide the soft keyboard of the given activity
     *
     * @param activity get the current activity
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        // With no view focused, no keyboard is open.
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Each field needs at least one character and the terms box must be checked. Whitespace-only
     * input counts as filled.
     */
    private boolean isFormValid() {
        return usernameField.length() > 0 && regKeyField.length() > 0 && agreeBox.isChecked();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The button state and formValid are set from the same check, so the Done key and the
        // button accept exactly the same input.
        registerButton.setEnabled(isFormValid());
        formValid = isFormValid();
    }

    // Everything needed for TextWatcher interface
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // do nothing
    }

    @Override
    public void afterTextChanged(Editable s) {
        // do nothing
    }

    @Override
    public void onDialogClick(String tag, boolean cancel, int which) {
        // do nothing
    }

    @Override
    public void onResult(Pair<String, Exception> result) {
        // back from the server with the registration result
        AppUtils.removeFragment(this, "progress_fragment");
        // result.first carries the response text and result.second the failure. If both are null,
        // nothing is shown and the progress fragment is already gone.
        if (result.first != null) {
            try {
                JSONObject jo = new JSONObject(result.first);
                if (!jo.getBoolean(ServerField.RESULT.key)) {
                    // show error dialog with the cause sent by the server
                    ConfirmDialogFragment f = ConfirmDialogFragment.newStringMessageDialog(0,
                            AppUtils.getErrorMessage(this,
                                    jo.getString(ServerField.CAUSE.key)), R.string.button_ok, 0, true);

                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.add(f, "regfail_fragment");
                    ft.commit();
                } else {
                    String state = jo.getString(ServerField.STATE.key);
                    // Only the REG and ACT states navigate. Any other state leaves the user on
                    // this form with no message.
                    if (state.equals(ErrorCode.REG.name())) {
                        // proceed to SetPasswordActivity for setting pwd
                        startActivity(new Intent(this, SetPasswordActivity.class));
                        // Finishing removes the form from the back stack, so back from the next
                        // screen does not return here.
                        finish();
                    } else if (state.equals(ErrorCode.ACT.name())) {
                        // proceed to ConnectionActivity for user to sign in
                        startActivity(new Intent(this, ConnectionActivity.class));
                        finish();
                    }
                }
            } catch (JSONException e) {
                // malformed server response
                AppUtils.makeCenteredToast(this, getString(R.string.error)).show();
                e.printStackTrace();
            }
        } else if (result.second != null) {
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

    @Override
    public void onBackPressed() {
        // Close keyboard
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // All views of the activity share one window token, so this hides the keyboard whichever
        // field has focus.
        imm.hideSoftInputFromWindow(regKeyField.getWindowToken(), 0);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        usernameField = (EditText) findViewById(R.id.editText_username);
        regKeyField = (EditText) findViewById(R.id.editText_reg);
        usernameField.addTextChangedListener(this);
        regKeyField.addTextChangedListener(this);

        // Submit on the keyboard's done action when the form is valid
        regKeyField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Returning false when the form is invalid leaves Done to the keyboard's
                    // default handling, and nothing is sent.
                    if (formValid) {
                        submitRegistration();
                        return true;
                    } else {
                        return false;
                    }
                }
                return false;
            }
        });

        registerButton = (Button) findViewById(R.id.button_register);
        // Starts disabled because no watcher fires for the initially empty form. The first valid
        // edit or tick enables it.
        registerButton.setEnabled(false);
        registerButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                submitRegistration();
            }
        });

        agreeBox = (CheckBox) findViewById(R.id.checkBox_agree);
        agreeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                registerButton.setEnabled(isFormValid());
                formValid = isFormValid();
                hideKeyboard(RegisterActivity.this);
            }
        });

        // The legal string takes the opening and closing anchor tags as format arguments, so the
        // link covers whatever text sits between them in the resource.
        TextView legalTextView = (TextView) findViewById(R.id.textView_legal);
        // add legal link
        legalTextView.setText(Html.fromHtml(getString(R.string.legal_agree,
                "<a href=\"npp" + getString(R.string.url_legal) + "\">", "</a>")));
        // change link color
        legalTextView.setLinkTextColor(ContextCompat.getColor(this, R.color.nielsen_hyperlink));
        legalTextView.setTextColor(ContextCompat.getColor(this, R.color.black));
        // make it clickable
        legalTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
