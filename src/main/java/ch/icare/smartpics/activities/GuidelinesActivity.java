/*
 * Shows guideline HTML from a string resource for the product row URI passed in the intent.
 * Opening it with a URI clears SHOWGUIDELINES, so DecoderActivity goes straight to the photo list
 * next time. Agreeing passes the URI on to the photo list, while back deletes that row and returns
 * to the product list.
 */
package ch.icare.smartpics.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import ch.icare.smartpics.R;
import ch.icare.smartpics.util.AppUtils;

public class GuidelinesActivity extends SecureActivity {

    private long lastClickTime;

    @Override
    public void onBackPressed() {
        // Back discards the product row DecoderActivity just inserted before returning to the
        // previous product-list position.
        getContentResolver().delete(getIntent().getData(), null, null);
        Intent prevIntent = new Intent(this, ProductsActivity.class);
        prevIntent.putExtra(AppUtils.ProgressField.GOTOPREV.name(), true);
        startActivity(prevIntent);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_guidelines);
        WebView guidelines = (WebView) findViewById(R.id.webView_guidelines);
        guidelines.loadDataWithBaseURL(null, getString(R.string.guidelines), "text/html", "utf-8", null);
        if (getIntent().getData() != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor pref = preferences.edit();
            pref.putBoolean(AppUtils.PrefKey.SHOWGUIDELINES.name(), false);
            pref.apply();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_guidelines, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ignore clicks within a second of the previous one
        long currentTime = System.currentTimeMillis();
        // Same one-second debounce as the scanner: an ignored tap still moves lastClickTime.
        if (currentTime - lastClickTime < 1000) {
            lastClickTime = currentTime;
            return true;
        }
        lastClickTime = currentTime;
        if (item.getItemId() == R.id.agree_next) {
            Intent intent = new Intent(this, PhotoListActivity.class);
            intent.setData(getIntent().getData());
            intent.putExtra(AppUtils.ProgressField.GOTONEXT.name(), true);
            startActivity(intent);
            finish();
        }
        // Returns true for every item, including ones it does not handle.
        return true;
    }

}
