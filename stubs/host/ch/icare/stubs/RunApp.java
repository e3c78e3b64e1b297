// The start command's host part: Robolectric stands in for the device. It starts the server
// stand-in, launches the app from its launcher activity, lets the splash run and prints what the
// screens show. Run: mvn -q test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false
package ch.icare.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

import ch.icare.smartpics.activities.SplashscreenActivity;

/**
 * Builds the splash activity, prints its shown text, advances the main looper two seconds so the
 * splash can start its next screen, then builds and prints that one screen while the catalogue
 * server runs.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        NppServer server = new NppServer(new File("stubs/catalogue.txt"));
        server.start();
        try {
            Activity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
            print(splash);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Intent next = shadowOf(splash).getNextStartedActivity();
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            print(Robolectric.buildActivity(screen, next).setup().get());
        } finally {
            server.stop();
        }
    }

    private static void print(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println(activity.getClass().getSimpleName() + ":" + texts);
    }

    private static void collect(View view, StringBuilder texts) {
        if (view instanceof TextView && view.isShown()) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
