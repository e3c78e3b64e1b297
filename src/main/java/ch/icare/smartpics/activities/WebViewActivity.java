package ch.icare.smartpics.activities;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the page of the intent data. The registration form's link comes as "npp" + the page's
 * address, so that prefix is dropped.
 */
public class WebViewActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        String url = getIntent().getDataString();
        if (url.startsWith("npp")) {
            url = url.substring(3);
        }
        webView.loadUrl(url);
    }
}
