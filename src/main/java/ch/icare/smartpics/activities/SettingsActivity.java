/*
 * Shows preference switches and writes each toggle straight to the default SharedPreferences, then
 * reacts to the stored change by updating cached flags and dependent switches. Each switch's tag
 * holds its preference key, so one checked-change listener serves all five. The preference
 * listener, registered in onCreate and unregistered in onDestroy, enforces the dependencies:
 * turning sound off disables and checks both confirmation switches, and turning the not-needed
 * confirmation off disables and unchecks the allow switch. Visibility of the scanner, confirmation
 * and allow rows depends on the device and stored flags.
 */
package ch.icare.smartpics.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import ch.icare.smartpics.R;
import ch.icare.smartpics.util.AppUtils;
import ch.icare.smartpics.util.AppUtils.PrefKey;

/**
 * Allow user to check/uncheck settings (sound, scanner, etc) and save them in SharedPreferences
 */
public class SettingsActivity extends SecureActivity {
    private SharedPreferences prefs;
    private SwitchCompat soundSwitch, neededSwitch, notNeededSwitch, allowSwitch;
    /**
     * Cached copies of the stored flags, refreshed by prefListener after every write.
     */
    private boolean soundOn, confirmNeeded, confirmNotNeeded, allowNotNeeded;

    /**
     * The tag assigned in onCreate is the preference key; every tag is set before its switch gets
     * this listener, so each write has a key.
     */
    private CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(buttonView.getTag().toString(), isChecked);
            editor.apply();
        }
    };

    /**
     * Runs after each preference write, including those from checkListener, so setChecked calls
     * made here cascade: unchecking sound checks both confirmation switches, which writes them
     * back through checkListener.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // We must read the preference again; the key only tells us which one changed but not to what value
            boolean prefValue = false;
            // A non-boolean value under the changed key, such as a long id, throws here and the
            // change is ignored.
            try {
                prefValue = sharedPreferences.getBoolean(key, false);
            } catch (ClassCastException e) {
                // The expected preference is not a boolean, return
                return;
            }

            if (PrefKey.SOUND.name().equals(key)) {
                soundOn = prefValue;
                // Enable or disable sub-options depending on sound settings
                neededSwitch.setEnabled(soundOn);
                notNeededSwitch.setEnabled(soundOn);
                if (!soundOn){
                    neededSwitch.setChecked(true);
                    notNeededSwitch.setChecked(true);
                }
            } else if (PrefKey.CONFIRMNEEDED.name().equals(key)) {
                confirmNeeded = prefValue;
            } else if (PrefKey.CONFIRMNOTNEEDED.name().equals(key)) {
                confirmNotNeeded = prefValue;
                // Allow bypass depends on the not-needed confirmation: it is enabled only while
                // that is on and is forced off when it goes off.
                allowSwitch.setEnabled(confirmNotNeeded);
                if (!confirmNotNeeded) allowSwitch.setChecked(confirmNotNeeded);
            } else if (PrefKey.ALLOWNOTNEEDED.name().equals(key)) {
                allowNotNeeded = prefValue;
            }
        }
    };

    /**
     * Back opens DecoderActivity and finishes this screen instead of returning to the previous
     * one.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, DecoderActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate so the listener stops touching this screen's
        // views once it is destroyed.
        prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.updateLastActivity(this);
        setContentView(R.layout.activity_settings);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(prefListener);

        // Defaults when nothing is stored: sound and both confirmations on, allow bypass and laser
        // off.
        soundOn = prefs.getBoolean(PrefKey.SOUND.name(), true);
        confirmNeeded = prefs.getBoolean(PrefKey.CONFIRMNEEDED.name(), true);
        confirmNotNeeded = prefs.getBoolean(PrefKey.CONFIRMNOTNEEDED.name(), true);
        allowNotNeeded = prefs.getBoolean(PrefKey.ALLOWNOTNEEDED.name(), false);
        boolean useLaser = prefs.getBoolean(PrefKey.USELASER.name(), false);

        // Find switches on activity layout
        soundSwitch = (SwitchCompat) findViewById(R.id.switch_sound);
        neededSwitch = (SwitchCompat) findViewById(R.id.switch_needed_confirm);
        notNeededSwitch = (SwitchCompat) findViewById(R.id.switch_notneeded_confirm);
        allowSwitch = (SwitchCompat) findViewById(R.id.switch_notneeded_allow);
        SwitchCompat laserSwitch = (SwitchCompat) findViewById(R.id.switch_scanner_device_specific);

        // The laser switch is preset before its listener is attached, so presetting it writes
        // nothing.
        if(AppUtils.isBluebird()){
            findViewById(R.id.textview_scanner).setVisibility(View.VISIBLE);
            laserSwitch.setVisibility(View.VISIBLE);
            laserSwitch.setChecked(useLaser);
            laserSwitch.setText(AppUtils.getDeviceModel());
        }

        // Set unique identifiers for later reference in listener
        soundSwitch.setTag(PrefKey.SOUND.name());
        neededSwitch.setTag(PrefKey.CONFIRMNEEDED.name());
        notNeededSwitch.setTag(PrefKey.CONFIRMNOTNEEDED.name());
        allowSwitch.setTag(PrefKey.ALLOWNOTNEEDED.name());
        laserSwitch.setTag(PrefKey.USELASER.name());

        // Set listeners for the change on switches
        soundSwitch.setOnCheckedChangeListener(checkListener);
        neededSwitch.setOnCheckedChangeListener(checkListener);
        notNeededSwitch.setOnCheckedChangeListener(checkListener);
        allowSwitch.setOnCheckedChangeListener(checkListener);
        laserSwitch.setOnCheckedChangeListener(checkListener);

        // Set switch on/off at launch depending on user preferences
        neededSwitch.setChecked(confirmNeeded);
        notNeededSwitch.setChecked(confirmNotNeeded);
        allowSwitch.setChecked(allowNotNeeded);
        soundSwitch.setChecked(soundOn);
        // Applies the same dependency rules as prefListener to the initial state.
        if (!soundOn) {
            neededSwitch.setEnabled(false);
            notNeededSwitch.setEnabled(false);
        }
        if (!confirmNotNeeded) allowSwitch.setEnabled(false);

        // Hide alert popup settings if not offline
        if (!AppUtils.isOffline(this)) {
            findViewById(R.id.textview_needed_title).setVisibility(View.GONE);
            neededSwitch.setVisibility(View.GONE);
            findViewById(R.id.textview_notneeded_title).setVisibility(View.GONE);
            notNeededSwitch.setVisibility(View.GONE);
        }

        // Hide "allow bypass" unless this activation's bypass is allowed
        boolean bypassEnabled = prefs.getBoolean(PrefKey.BYPASSALLOWED.name(), false);
        // Allow bypass is hidden unless BYPASSALLOWED is true; its enabled state still follows the
        // rules above.
        if (!bypassEnabled) allowSwitch.setVisibility(View.GONE);
    }
}
