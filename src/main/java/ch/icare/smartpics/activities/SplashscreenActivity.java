/*
 * Shows a splash layout, removes a BYPASSALLOWED preference stored with the wrong type, and after
 * two seconds in the foreground opens StartActivity and closes itself. The delayed launch is
 * posted in onResume and cancelled in onPause, so leaving before the delay ends stops the launch,
 * and returning restarts the full wait.
 */
package ch.icare.smartpics.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import ch.icare.smartpics.R;
import ch.icare.smartpics.util.AppUtils.PrefKey;

public class SplashscreenActivity extends AppCompatActivity {
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE); // no title bar on the splash screen

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        try{
            // Read only to test the stored type; getBoolean throws ClassCastException when another
            // type is stored under the key.
            prefs.getBoolean(PrefKey.BYPASSALLOWED.name(), false);
        } catch (ClassCastException e){
            // The stored flag has the wrong type, it must be cleared
            Log.w("SplashscreenActivity", "bypass_allowed is not a boolean, removing it");
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(PrefKey.BYPASSALLOWED.name());
            editor.apply();
        }
    }

    @Override
    protected void onPause() {
        // Null if the activity is paused before its first resume.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Launch next activity after a short delay
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                Intent intent = new Intent(SplashscreenActivity.this, StartActivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }, 2000);
    }
}
