package at.rentatra.wbvmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import at.rentatra.wbvmobile.Utils.SettingUtils;
import standin.PortalStandIn;

/**
 * The app's start: does the part of the device's launcher (Robolectric is the host here). Not a
 * test; the README's start command runs it. It starts the portal stand-in (port from -Dportal.port,
 * else a free one) and stores each -Dsetting.<key>=<value> as the settings screen would, before the
 * launch, as on a provisioned device.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // Sends the app's log to the console.
        ShadowLog.stream = System.out;
        ShadowEnvironment.addExternalDir("emulated/0");   // the device's shared storage
        // Port 0 unless -Dportal.port is given.
        PortalStandIn portal = new PortalStandIn(Integer.getInteger("portal.port", 0));
        System.out.println("== Portal-Stand-in: " + portal.mobileUrl());
        SettingUtils settings = new SettingUtils(RuntimeEnvironment.getApplication());
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("setting.")) {
                settings.setSetting(name.substring("setting.".length()), System.getProperty(name));
                // Marked saved after each value, as the settings screen does, so the app starts as
                // configured.
                settings.setSettingsSaved();
            }
        }
        // setup runs the activity through create, start and resume; idle then runs what it posted
        // to the main looper.
        Activity front = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        WebView webView = front.findViewById(R.id.webMobileView);
        // The URL is read before a possible switch to another activity.
        String url = webView == null ? null : shadowOf(webView).getLastLoadedUrl();
        Intent next = shadowOf(front).getNextStartedActivity();
        // Intents without a component cannot be built as activities here; they are printed and
        // skipped.
        while (next != null && next.getComponent() == null) {
            System.out.println("== Angefragt: " + next.getAction());
            next = shadowOf(front).getNextStartedActivity();
        }
        if (next != null) {
            // Only the first explicit intent is followed, one step deep.
            Class<? extends Activity> started = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            front = Robolectric.buildActivity(started, next).setup().get();
            idle();
        }
        System.out.println("== Im Vordergrund: " + front.getClass().getSimpleName());
        System.out.println("== WebView hat geladen: " + (url == null ? "-" : url));
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // The toast text is read by reflection from the shadow's "text" field.
            System.out.println("== Toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
        portal.close();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
