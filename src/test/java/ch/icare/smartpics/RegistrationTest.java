package ch.icare.smartpics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import ch.icare.smartpics.activities.RegisterActivity;
import ch.icare.smartpics.activities.SetPasswordActivity;
import ch.icare.smartpics.activities.StartActivity;
import ch.icare.smartpics.util.AppUtils.AppState;
import ch.icare.smartpics.util.AppUtils.PrefKey;

public class RegistrationTest extends AppTestBase {

    @Test
    public void unknownDeviceRegistersAndGoesOnToSetItsPassword() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.button_start).performClick();
        RegisterActivity register = next(start, RegisterActivity.class);

        Button button = register.findViewById(R.id.button_register);
        type(register, R.id.editText_username, "alice");
        type(register, R.id.editText_reg, "KEY-1");
        assertFalse(button.isEnabled());
        ((CheckBox) register.findViewById(R.id.checkBox_agree)).setChecked(true);
        assertTrue(button.isEnabled());
        button.performClick();

        next(register, SetPasswordActivity.class);
        assertEquals("REG", server.devices.get(DEVICE).state);
        assertEquals(AppState.REGISTERED.ordinal(), prefs.getInt(PrefKey.STATE.name(), -1));
        assertEquals("alice", prefs.getString(PrefKey.LOGIN.name(), null));
    }
}
