/*
 * Shows an about screen with an animated image, the app name and version, and three buttons: one
 * opens the legal page in a web view, one opens the guidelines screen, and one unregisters through
 * a background HTTP request. The two navigation buttons share the navigationPending flag, so after
 * one of them launches a screen, further taps on either are ignored until onResume clears the
 * flag. The unregister task reports its outcome with a toast on the UI thread.
 */
package ch.icare.smartpics.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.HttpResponse;

import ch.icare.smartpics.R;
import ch.icare.smartpics.util.AppUtils;
import ch.icare.smartpics.activities.elements.DebouncedClickListener;

public class AboutActivity extends AppCompatActivity {
    /**
     * Set by the legal and guidelines handlers just before startActivity and cleared in onResume.
     * This blocks a second launch while the first is still under way. The unregister button does
     * not read it.
     */
    private boolean navigationPending;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ImageView imageView = (ImageView) findViewById(R.id.imageView_nielsen);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.zoom_fade_in);
        imageView.startAnimation(animation);

        TextView view_appversion = (TextView) findViewById(R.id.textView_appversion);
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // For example, an app name "A" and a versionName of "1.2" give "A v.1.2".
            view_appversion.setText(getString(R.string.app_name) + " v." + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the text view keeps whatever text the layout gave it.
            e.printStackTrace();
        }

        Button button = (Button) findViewById(R.id.button_terms_service);
        button.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                if (navigationPending) {
                    return;
                }
                navigationPending = true;
                Intent intent = new Intent(AboutActivity.this, WebViewActivity.class);
                intent.setData(Uri.parse(getString(R.string.url_legal)));
                startActivity(intent);
            }
        });

        button = (Button) findViewById(R.id.button_guidelines);
        button.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                if (navigationPending) {
                    return;
                }
                navigationPending = true;
                Intent intent = new Intent(AboutActivity.this, GuidelinesAboutActivity.class);
                startActivity(intent);
            }
        });
        button = (Button) findViewById(R.id.button_unregister);
        button.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                // Each tap creates and starts a new task, passing this activity as its Context.
                new UnregisterTask(AboutActivity.this).execute();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        navigationPending = false;
    }

    /**
     * Runs the unregister request off the UI thread. If the request returns without throwing, it
     * clears the stored login and resets the stored app state. It then reports success or failure
     * in onPostExecute.
     */
    private static final class UnregisterTask extends AsyncTask<Void, Void, Boolean> {
        private Context context;

        UnregisterTask(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HttpClient httpClient = AppUtils.createHttpClient();
            HttpResponse resp = null;
            try {
                resp = httpClient.execute(AppUtils.buildRequest(AppUtils.Endpoint.UNREGISTER.buildUrl(), null, null, context),
                        AppUtils.createAuthContext());
                // These preference writes run whenever execute returns, whatever the status code.
                // A thrown exception skips them.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(AppUtils.PrefKey.LOGIN.name(), "");
                // The state is stored as an enum ordinal, so a reader must map it back by ordinal
                // position.
                editor.putInt(AppUtils.PrefKey.STATE.name(), AppUtils.AppState.UNKNOWN.ordinal());
                editor.apply();

                // True only when resp.getStatusLine().getStatusCode() is 200. An exception here, after the preferences are
                // cleared, still yields false.
                return (resp.getStatusLine().getStatusCode() == 200);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Every path in doInBackground returns a non-null Boolean, so unboxing here cannot
            // fail.
            if (result) {
                Toast.makeText(context, "Unregister ok. Restart app.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "Unregister error.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
