/*
 * Drives the registration, password and login screens through Robolectric and checks what each
 * step leaves behind: the activity started next, the device state in server.devices, the account's
 * fields and the values in prefs. Fields such as server, account, prefs, app and DEVICE, and
 * helpers such as next, type, waitUntil and loggedIn, are inherited from AppTestBase. Each test
 * either builds the screen it needs or walks to it from StartActivity, fills fields with type,
 * clicks, then asserts. ScanTest reuses the package-private statics dialogMessage and clickDialog.
 */
package ch.icare.smartpics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import ch.icare.smartpics.activities.ConnectionActivity;
import ch.icare.smartpics.activities.ProductsActivity;
import ch.icare.smartpics.activities.RegisterActivity;
import ch.icare.smartpics.activities.SetPasswordActivity;
import ch.icare.smartpics.activities.StartActivity;
import ch.icare.smartpics.util.AppUtils;
import ch.icare.smartpics.util.AppUtils.AppState;
import ch.icare.smartpics.util.AppUtils.PrefKey;

/** Registration, password and login against the server stand-in. */
public class RegistrationTest extends AppTestBase {

    /**
     * Reaches the registration screen through the start screen's button rather than building
     * RegisterActivity directly, so the navigation is covered too; next returns the activity that
     * start launched.
     */
    private RegisterActivity registerForm() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.button_start).performClick();
        return next(start, RegisterActivity.class);
    }

    /**
     * Checks that the register button stays disabled with both fields filled until the agreement
     * box is ticked. The box must be unticked on entry, or the first assertion fails.
     */
    private static void submitRegistration(RegisterActivity register, String login, String key) {
        Button button = register.findViewById(R.id.button_register);
        type(register, R.id.editText_username, login);
        type(register, R.id.editText_reg, key);
        assertFalse(button.isEnabled());
        ((CheckBox) register.findViewById(R.id.checkBox_agree)).setChecked(true);
        assertTrue(button.isEnabled());
        button.performClick();
    }

    /**
     * The dialog is added only after the server's reply is handled, so this polls
     * findFragmentByTag until it is non-null before reading the text of its textView_message view.
     */
    static String dialogMessage(FragmentActivity activity, String tag) {
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return ((android.widget.TextView) dialog.getDialog().findViewById(R.id.textView_message)).getText().toString();
    }

    /**
     * Does not wait, so the dialog must already be added; callers such as ScanTest call
     * dialogMessage first. Idling the main looper after the click runs the work the click posted,
     * such as dismissing the dialog and starting the next activity, before the caller asserts.
     */
    static void clickDialog(FragmentActivity activity, String tag, int button) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        dialog.getDialog().findViewById(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void unknownDeviceRegistersAndGoesOnToSetItsPassword() {
        RegisterActivity register = registerForm();
        submitRegistration(register, "alice", "KEY-1");

        next(register, SetPasswordActivity.class);
        assertEquals("REG", server.devices.get(DEVICE).state);
        // Prefs keep the app state as an AppState ordinal, and the default of -1 matches no
        // ordinal, so a missing key fails the check.
        assertEquals(AppState.REGISTERED.ordinal(), prefs.getInt(PrefKey.STATE.name(), -1));
        assertEquals("alice", prefs.getString(PrefKey.LOGIN.name(), null));
    }

    @Test
    public void refusedRegistrationShowsTheServersCause() {
        RegisterActivity register = registerForm();
        // the box is ticked and unticked before any field has the focus
        ((CheckBox) register.findViewById(R.id.checkBox_agree)).setChecked(true);
        ((CheckBox) register.findViewById(R.id.checkBox_agree)).setChecked(false);
        // Because the box was ticked and then unticked, the disabled check in submitRegistration
        // also covers the button turning off again.
        submitRegistration(register, "alice", "WRONG");

        assertEquals(app.getString(R.string.error_wrong_reg), dialogMessage(register, "regfail_fragment"));
        assertNull(server.devices.get(DEVICE));
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    @Test
    public void unreachableServerShowsTheNetworkDialog() {
        // The server is stopped before the start screen exists, so the start button's request
        // fails and is reported through neterror_fragment.
        server.stop();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.button_start).performClick();
        assertEquals(app.getString(R.string.dialog_network_error_msg), dialogMessage(start, "neterror_fragment"));
    }

    @Test
    public void newPasswordIsSetThenLogsIn() {
        // Sets up what a successful registration leaves behind (device in state REG, app state
        // REGISTERED, login alice), so the password screen can start on its own.
        server.devices.put(DEVICE, new ch.icare.stubs.NppServer.Device(account, "REG"));
        prefs.edit().putInt(PrefKey.STATE.name(), AppState.REGISTERED.ordinal()).putString(PrefKey.LOGIN.name(), "alice").apply();
        SetPasswordActivity setPassword = Robolectric.buildActivity(SetPasswordActivity.class).setup().get();
        Button button = setPassword.findViewById(R.id.button_setpwd);

        type(setPassword, R.id.editText_pwd1, "secret1");
        type(setPassword, R.id.editText_pwd2, "secret2");
        // With different entries the button stays disabled; retyping the second entry to match
        // enables it.
        assertFalse(button.isEnabled());
        type(setPassword, R.id.editText_pwd2, "secret1");
        button.performClick();

        // an online account goes on to the products, which start the scanner when there are none
        next(setPassword, ProductsActivity.class);
        // Setting the password moves the device from REG to ACT, records PWDSET and opens a
        // session.
        assertEquals("secret1", account.password);
        assertEquals("ACT", server.devices.get(DEVICE).state);
        assertEquals(AppState.PWDSET.ordinal(), prefs.getInt(PrefKey.STATE.name(), -1));
        assertTrue(AppUtils.isSessionActive(app));
    }

    @Test
    public void tooShortPasswordIsRefusedBeforeAnyRequest() {
        server.devices.put(DEVICE, new ch.icare.stubs.NppServer.Device(account, "REG"));
        SetPasswordActivity setPassword = Robolectric.buildActivity(SetPasswordActivity.class).setup().get();
        type(setPassword, R.id.editText_pwd1, "abc");
        type(setPassword, R.id.editText_pwd2, "abc");
        // A three-character password is refused locally: the warning dialog appears and
        // account.password stays null, so no request reached the server.
        setPassword.findViewById(R.id.button_setpwd).performClick();

        assertEquals(app.getString(R.string.dialog_pwd_msg), dialogMessage(setPassword, "F_PWDWARN"));
        assertNull(account.password);

        // the keyboard's Done key checks the length as the button does
        SetPasswordActivity viaKeyboard = Robolectric.buildActivity(SetPasswordActivity.class).setup().get();
        // A fresh activity keeps the first one's dialog out of the way, so a dialog found under
        // F_PWDWARN can only come from the Done action.
        type(viaKeyboard, R.id.editText_pwd1, "abc");
        type(viaKeyboard, R.id.editText_pwd2, "abc");
        ((EditText) viaKeyboard.findViewById(R.id.editText_pwd2)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(app.getString(R.string.dialog_pwd_msg), dialogMessage(viaKeyboard, "F_PWDWARN"));
        assertNull(account.password);
    }

    @Test
    public void loginStoresTheSettingsAndOpensTheProducts() throws Exception {
        loggedIn("secret1");
        // Values set on the account after loggedIn are what the server returns at login, and the
        // test checks that they reach prefs.
        account.minPhoto = 3;
        account.country = "FR";
        ConnectionActivity login = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        type(login, R.id.editText_password, "secret1");
        login.findViewById(R.id.button_login).performClick();

        next(login, ProductsActivity.class);
        assertEquals(3, prefs.getInt(PrefKey.MINPHOTO.name(), 0));
        assertEquals("FR", prefs.getString(PrefKey.COUNTRY.name(), null));
        // PWD and FILENAMEHASH are both stored encrypted under the key from getOrCreateKey, and
        // each decrypts to the typed password.
        assertEquals("secret1", AppUtils.decryptAes(prefs.getString(PrefKey.PWD.name(), ""), AppUtils.getOrCreateKey(app)));
        assertEquals("secret1", AppUtils.decryptAes(prefs.getString(PrefKey.FILENAMEHASH.name(), ""), AppUtils.getOrCreateKey(app)));
    }

    @Test
    public void wrongPasswordShowsTheCauseAndShakesTheField() {
        loggedIn("secret1");
        ConnectionActivity login = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        type(login, R.id.editText_password, "nope");
        login.findViewById(R.id.button_login).performClick();

        assertEquals(app.getString(R.string.error_wrong_pwd), dialogMessage(login, "loginerror_fragment"));
        DialogFragment error = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("loginerror_fragment");
        // The field's animation is checked after the dialog's OK is clicked; a non-null animation
        // is how the shake is detected here.
        error.getDialog().findViewById(R.id.button_ok).performClick();
        View field = login.findViewById(R.id.editText_password);
        assertNotNull(field.getAnimation());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void readyCatalogueLetsTheStoredPasswordLogInWithoutTheServer() throws Exception {
        loggedIn("secret1");
        // The password is kept locally through saveSettings with an empty JSON object, and
        // CatalogueTest.installCatalogue sets up the catalogue. After server.stop, the login can
        // only succeed against what is stored, and the app records OUTAGE.
        AppUtils.saveSettings(app, new org.json.JSONObject(), "secret1");
        CatalogueTest.installCatalogue(app, prefs);
        server.stop();
        ConnectionActivity login = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        type(login, R.id.editText_password, "secret1");
        login.findViewById(R.id.button_login).performClick();

        next(login, ProductsActivity.class);
        assertEquals(AppState.OUTAGE.ordinal(), prefs.getInt(PrefKey.STATE.name(), -1));
    }

    @Test
    public void forgottenPasswordIsResetAndSetWithTheTemporaryOne() {
        loggedIn("secret1");
        ConnectionActivity login = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        login.findViewById(R.id.textView_forgotPwd).performClick();
        // Idling lets the reset dialog be added before clickDialog looks it up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        clickDialog(login, "resetpwd_fragment", R.id.button_ok);

        SetPasswordActivity setPassword = next(login, SetPasswordActivity.class);
        // The reset moves the device to RST, and the password screen shows the temporary-password
        // field. The test fills that field with account.tmpPassword before entering the new
        // password.
        assertEquals("RST", server.devices.get(DEVICE).state);
        assertEquals(View.VISIBLE, setPassword.findViewById(R.id.editText_pwdTmp).getVisibility());
        type(setPassword, R.id.editText_pwdTmp, account.tmpPassword);
        type(setPassword, R.id.editText_pwd1, "secret2");
        type(setPassword, R.id.editText_pwd2, "secret2");
        setPassword.findViewById(R.id.button_setpwd).performClick();

        next(setPassword, ProductsActivity.class);
        // The new password replaces secret1 and the device is back in state ACT.
        assertEquals("secret2", account.password);
        assertEquals("ACT", server.devices.get(DEVICE).state);
    }
}
