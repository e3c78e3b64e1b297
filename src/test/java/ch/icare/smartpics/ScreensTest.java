/*
 * Tests the settings switches and their dependencies, the about screen's links and unregistering,
 * the registration form's terms link and the session expiry check. Each test builds one activity
 * with Robolectric, acts on its views, idles the main looper where needed, then checks prefs, the
 * server's devices or the intent started next. webView takes the WebView out of WebViewActivity's
 * content, so the loaded URL can be compared with R.string.url_legal.
 */
package ch.icare.smartpics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import ch.icare.smartpics.activities.AboutActivity;
import ch.icare.smartpics.activities.GuidelinesAboutActivity;
import ch.icare.smartpics.activities.ProductsActivity;
import ch.icare.smartpics.activities.RegisterActivity;
import ch.icare.smartpics.activities.SettingsActivity;
import ch.icare.smartpics.activities.WebViewActivity;
import ch.icare.smartpics.util.AppUtils.AppState;
import ch.icare.smartpics.util.AppUtils.PrefKey;

/** Settings, about, terms of service and the session. */
public class ScreensTest extends AppTestBase {

    private static WebView webView(android.app.Activity activity) {
        // Expects the WebView to be the first child of the content root; otherwise the cast fails.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void switchesSaveTheSettingsWithTheirDependencies() {
        loggedIn("secret1");
        // With the manufacturer set to Bluebird, the laser switch is expected to be visible.
        // OFFLINE mode and BYPASSALLOWED are stored before the screen reads them.
        ShadowBuild.setManufacturer("Bluebird");
        prefs.edit().putString(PrefKey.CONNECTIONMODE.name(), "OFFLINE").putBoolean(PrefKey.BYPASSALLOWED.name(), true).apply();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SwitchCompat sound = settings.findViewById(R.id.switch_sound);
        SwitchCompat needed = settings.findViewById(R.id.switch_needed_confirm);
        SwitchCompat notNeeded = settings.findViewById(R.id.switch_notneeded_confirm);
        SwitchCompat allow = settings.findViewById(R.id.switch_notneeded_allow);
        SwitchCompat laser = settings.findViewById(R.id.switch_scanner_device_specific);
        assertEquals(View.VISIBLE, laser.getVisibility());

        // Each click flips a switch from its stored state. CONFIRMNEEDED is read with default
        // true, so a false result shows it was written.
        allow.performClick();
        laser.performClick();
        needed.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean(PrefKey.ALLOWNOTNEEDED.name(), false));
        assertTrue(prefs.getBoolean(PrefKey.USELASER.name(), false));
        assertFalse(prefs.getBoolean(PrefKey.CONFIRMNEEDED.name(), true));

        // without sound both confirmations are forced on and locked
        sound.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean(PrefKey.SOUND.name(), true));
        // Turning sound off forces the needed confirmation on and saves it, and disables both
        // confirmation switches.
        assertTrue(needed.isChecked() && !needed.isEnabled() && !notNeeded.isEnabled());
        assertTrue(prefs.getBoolean(PrefKey.CONFIRMNEEDED.name(), false));

        // without the not-needed confirmation there is no bypass
        sound.performClick();
        // Sound is switched back on first, so the not-needed switch is enabled again and its click
        // takes effect. Turning it off unchecks and disables the bypass switch and clears
        // ALLOWNOTNEEDED.
        notNeeded.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(allow.isChecked() || allow.isEnabled());
        assertFalse(prefs.getBoolean(PrefKey.ALLOWNOTNEEDED.name(), true));
    }

    @Test
    public void aboutShowsTheVersionAndOpensTermsGuidelinesAndUnregisters() {
        loggedIn("secret1");
        ActivityController<AboutActivity> controller = Robolectric.buildActivity(AboutActivity.class).setup();
        AboutActivity about = controller.get();
        assertEquals("SmartPics v.1.0", ((TextView) about.findViewById(R.id.textView_appversion)).getText().toString());

        about.findViewById(R.id.button_terms_service).performClick();
        WebViewActivity terms = next(about, WebViewActivity.class);
        assertEquals(app.getString(R.string.url_legal), shadowOf(webView(terms)).getLastLoadedUrl());
        // Pausing and resuming returns the about screen to the foreground after the terms screen,
        // before its next button is clicked.
        controller.pause().resume();

        about.findViewById(R.id.button_guidelines).performClick();
        GuidelinesAboutActivity guidelines = next(about, GuidelinesAboutActivity.class);
        WebView text = guidelines.findViewById(R.id.webView_guidelines);
        // The guidelines are loaded as data from the guidelines string through
        // loadDataWithBaseURL, not from a URL.
        assertEquals(app.getString(R.string.guidelines), shadowOf(text).getLastLoadDataWithBaseURL().data);

        about.findViewById(R.id.button_unregister).performClick();
        // Unregistering is asynchronous: the wait ends once the server has no devices and the
        // state is UNKNOWN. The login is then the empty string rather than removed, since a
        // removed key would return the null default.
        waitUntil(() -> server.devices.isEmpty() && prefs.getInt(PrefKey.STATE.name(), -1) == AppState.UNKNOWN.ordinal());
        assertEquals("", prefs.getString(PrefKey.LOGIN.name(), null));
    }

    @Test
    public void registrationFormLinksTheTermsThroughTheAppsOwnScheme() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        TextView legal = register.findViewById(R.id.textView_legal);
        URLSpan[] links = ((Spanned) legal.getText()).getSpans(0, legal.length(), URLSpan.class);
        // Clicking the first link starts an intent that the package manager resolves to
        // WebViewActivity, so the app itself handles the link's scheme.
        links[0].onClick(legal);

        Intent view = shadowOf(register).getNextStartedActivity();
        ResolveInfo handler = app.getPackageManager().resolveActivity(view, 0);
        assertEquals(WebViewActivity.class.getName(), handler.activityInfo.name);
        WebViewActivity terms = Robolectric.buildActivity(WebViewActivity.class, view).setup().get();
        assertEquals(app.getString(R.string.url_legal), shadowOf(webView(terms)).getLastLoadedUrl());
    }

    @Test
    public void secureScreenClosesOnceTheSessionExpiredWhileActivityKeepsItAlive() {
        loggedIn("secret1");
        // A recorded product keeps the list non-empty. With none, the products screen starts the
        // scanner, which would leave a started activity for the final check.
        product("4006381333931", 0);
        // Five minutes after the last activity the screen stays open and refreshes LASTACTIVITY.
        // At eleven minutes it finishes without starting anything, so the limit lies between the
        // two.
        long fiveMinutesAgo = System.currentTimeMillis() - 5 * 60 * 1000;
        prefs.edit().putLong(PrefKey.LASTACTIVITY.name(), fiveMinutesAgo).apply();
        ProductsActivity active = Robolectric.buildActivity(ProductsActivity.class).setup().get();
        assertFalse(active.isFinishing());
        assertTrue(prefs.getLong(PrefKey.LASTACTIVITY.name(), 0) > fiveMinutesAgo);

        prefs.edit().putLong(PrefKey.LASTACTIVITY.name(), System.currentTimeMillis() - 11 * 60 * 1000).apply();
        ProductsActivity expired = Robolectric.buildActivity(ProductsActivity.class).setup().get();
        assertTrue(expired.isFinishing());
        assertNull(shadowOf(expired).getNextStartedActivity());
    }
}
