package ch.icare.smartpics.activities;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import ch.icare.smartpics.R;

/**
 * The guidelines, read only, opened from the about screen; unlike GuidelinesActivity it needs no
 * product row.
 */
public class GuidelinesAboutActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guidelines);
        WebView guidelines = (WebView) findViewById(R.id.webView_guidelines);
        guidelines.loadDataWithBaseURL(null, getString(R.string.guidelines), "text/html", "utf-8", null);
    }
}
