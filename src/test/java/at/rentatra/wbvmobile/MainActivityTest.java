/*
 * Checks MainActivity's own behaviour under Robolectric against a local PortalStandIn. It covers
 * the login URL the WebView loads, the switch to SettingsActivity when the portal cannot be
 * reached, reloading after settings are saved, link and page-finished handling, the "Android"
 * bridge, console errors posted as bug reports, and the choice between file and logcat logging.
 * provision writes a complete set of settings before each test, and every test builds a fresh
 * activity that reads them on creation. volleyThreads is package-visible so InvoicePrintingTest
 * can also check that request queues are reused.
 */
package at.rentatra.wbvmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.Vibrator;
import android.provider.Settings;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.android.volley.NetworkDispatcher;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import at.evronix.pos.logger.LogManager;
import at.rentatra.wbvmobile.Utils.FileLogger;
import at.rentatra.wbvmobile.Utils.LogCatLogger;
import at.rentatra.wbvmobile.Utils.SettingUtils;
import at.rentatra.wbvmobile.Utils.WebAppInterface;
import standin.PortalStandIn;

/** The app's own flows: start, resume, WebView, bridge, bug reports and logging. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SettingUtils settings = new SettingUtils(app);
    private PortalStandIn portal;

    @Before
    public void provision() throws Exception {
        // Gives Robolectric an external storage directory; the file-logging tests write their logs
        // and check for files there.
        ShadowEnvironment.addExternalDir("emulated/0");
        portal = new PortalStandIn(0);
        settings.setMobileUrl(portal.mobileUrl());
        settings.setDeviceId("07");
        settings.setPrinterDeviceName("SPP-R310");
        settings.setTerminalType("Pax");
        settings.setSetting("logger", "LOGCAT");
        settings.setSetting(settings.PREF_LAST_SETTING_UPDATED, "2026-01-01 00:00:00");
        settings.setSetting(settings.PREF_SETTINGS_SAVED, "1");
    }

    @After
    public void stopPortal() {
        // portal can be null here because the first test closes it and clears the field itself.
        if (portal != null) {
            portal.close();
        }
    }

    private ActivityController<MainActivity> start() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webMobileView);
    }

    /**
     * Builds the URL the app is expected to load from provision's settings; only the device id
     * differs between tests.
     */
    private String loginUrl(String device) {
        return portal.mobileUrl() + "login/?app=1&device=" + device + "&printByApp=1&printer=SPP-R310&termType=Pax";
    }

    @Test
    public void startLoadsTheLoginPageOrOpensSettingsWhenThePortalIsDown() throws IOException {
        MainActivity activity = start().get();
        WebView webView = webView(activity);
        // With a printer name set, the URL carries printByApp and printer. With "none" both are
        // left out, as the next assertion expects.
        assertEquals(loginUrl("07"), shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") instanceof WebAppInterface);
        settings.setPrinterDeviceName("none");
        assertEquals(portal.mobileUrl() + "login/?app=1&device=07&termType=Pax", shadowOf(webView(start().get())).getLastLoadedUrl());

        settings.setPrinterDeviceName("-");
        String url = portal.mobileUrl();
        // The portal's URL is kept but the portal is closed, so the start cannot reach it. The
        // start then shows a toast with the URL and the error code and opens SettingsActivity.
        portal.close();
        MainActivity down = start().get();
        assertTrue(ShadowToast.showedToast("Url: " + url + "\nError:601"));
        assertEquals(SettingsActivity.class.getName(), shadowOf(down).getNextStartedActivity().getComponent().getClassName());

        // Cleared so that stopPortal does not close the already closed portal again.
        portal = null;
        // A portal that takes the connection but never answers: the start gives up on it well
        // before the port is shut after 15 seconds.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            settings.setMobileUrl("http://127.0.0.1:" + silent.getLocalPort() + "/mobil/");
            // The delayed close runs on a common-pool thread after 15 seconds. If start waited for
            // an answer that long, the socket would already be closed when the assertion runs.
            CompletableFuture.runAsync(() -> {
                try { silent.close(); } catch (IOException ignored) { }
            }, CompletableFuture.delayedExecutor(15, TimeUnit.SECONDS));
            start();
            assertFalse(silent.isClosed());
        }
    }

    @Test
    public void resumeAfterSettingsWereSavedReloads() {
        ActivityController<MainActivity> controller = start();
        // A separate SettingsActivity saves device 08 into the same shared settings; the running
        // activity only learns of it on resume.
        SettingsActivity settingsScreen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditText) settingsScreen.findViewById(R.id.etDeviceId)).setText("08");
        settingsScreen.findViewById(R.id.btnSaveSettings).performClick();

        // The pause and resume trigger the reload, which shows msg_settings_reloaded and loads the
        // login URL with the new device.
        controller.pause().resume();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.msg_settings_reloaded)));
        assertEquals(loginUrl("08"), shadowOf(webView(controller.get())).getLastLoadedUrl());
    }

    @Test
    public void foreignLinksOpenOutsideAndLogoutReloadsTheLogin() {
        MainActivity activity = start().get();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        Uri foreign = Uri.parse("https://www.example.org/agb");
        // A host other than the portal's is handed to the system as ACTION_VIEW and true is
        // returned, so the WebView stays on the login page.
        assertTrue(client.shouldOverrideUrlLoading(webView, request(foreign)));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(foreign, view.getData());
        assertEquals(loginUrl("07"), shadowOf(webView).getLastLoadedUrl());

        // The apostrophe in the finished URL comes back escaped with a backslash, which keeps
        // writeToMobileLog's single-quoted argument intact.
        client.onPageFinished(webView, portal.mobileUrl() + "kunden/liste.aspx?name=O'Brien");
        assertEquals("javascript:writeToMobileLog('url:" + portal.mobileUrl() + "kunden/liste.aspx?name=O\\'Brien finished');", shadowOf(webView).getLastLoadedUrl());
        // A finished logout page makes the activity load the login URL again.
        client.onPageFinished(webView, portal.mobileUrl() + "account/logout");
        assertEquals(loginUrl("07"), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void bridgeShowsToastsOpensSettingsStoresSettingsAndVibrates() {
        MainActivity activity = start().get();
        WebAppInterface bridge = (WebAppInterface) shadowOf(webView(activity)).getJavascriptInterface("Android");

        bridge.showToast("Hallo");
        assertEquals("Hallo", ShadowToast.getTextOfLatestToast());
        bridge.openAppSettings();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // updateSetting writes straight into the shared settings that the test reads back through
        // SettingUtils.
        bridge.updateSetting("logLevel", "WARN");
        assertEquals("WARN", settings.getSetting("logLevel"));
        bridge.vibrate(300);
        // The requested length reaches the Vibrator shadow unchanged, in milliseconds.
        assertEquals(300, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void consoleErrorsArePostedAsBugReports() throws Exception {
        // LocationId is stored as a string, but the report is expected to carry it as the number
        // 4.
        settings.setSetting("LocationId", "4");
        MainActivity activity = start().get();
        WebView webView = webView(activity);
        ((WebAppInterface) shadowOf(webView).getJavascriptInterface("Android")).updateSetting("BugReportUrl", portal.bugReportUrl());

        // The LOG-level message must not produce a report; only the ERROR one does, as the count
        // of one below proves.
        shadowOf(webView).getWebChromeClient().onConsoleMessage(new ConsoleMessage("geladen", "app.js", 3, ConsoleMessage.MessageLevel.LOG));
        shadowOf(webView).getWebChromeClient().onConsoleMessage(new ConsoleMessage("x is undefined", "app.js", 12, ConsoleMessage.MessageLevel.ERROR));

        // Polls up to 100 times at 50 ms, about five seconds, for the asynchronous post. The extra
        // 200 ms give a second, unwanted report time to arrive before the count is checked.
        for (int i = 0; i < 100 && portal.bugReports().isEmpty(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        assertEquals(1, portal.bugReports().size());
        JSONObject report = new JSONObject(portal.bugReports().get(0));
        assertEquals(4, report.getInt("locationId"));
        // The message joins the console text, the line number and the source file in that order.
        assertEquals("x is undefined -- From line 12 of app.js", report.getString("message"));
        assertEquals("07", report.getString("deviceId"));

        // The next report goes through the same request queue: no new dispatcher threads.
        long dispatchers = volleyThreads();
        shadowOf(webView).getWebChromeClient().onConsoleMessage(new ConsoleMessage("y is undefined", "app.js", 14, ConsoleMessage.MessageLevel.ERROR));
        for (int i = 0; i < 100 && portal.bugReports().size() < 2; i++) {
            Thread.sleep(50);
        }
        assertEquals(2, portal.bugReports().size());
        assertEquals(dispatchers, volleyThreads());
    }

    /**
     * Counts live threads that are Volley NetworkDispatcher instances. Each started request queue
     * brings its own dispatchers, so an unchanged count means an existing queue was reused.
     */
    static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void fileLoggingWithStorageAccessElseLogcatAndAskForAccess() throws Exception {
        // With FILE_LOGGER and storage access granted, the logger becomes a FileLogger writing
        // logs/wbvmobile.log under external storage.
        settings.setSetting("logger", "FILE_LOGGER");
        start();
        assertTrue(LogManager.getLogger() instanceof FileLogger);
        LogManager.getLogger().info("Testzeile");
        String log = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "logs/wbvmobile.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("Log enabled") && log.contains("Testzeile"));

        // This terminal type makes the start also write a non-empty terminal log file in external
        // storage.
        settings.setTerminalType("Evronix");
        start();
        assertTrue(new File(Environment.getExternalStorageDirectory(), "evronix_tc.log").length() > 0);

        // Denying the all-files-access app op makes the start fall back to LogCatLogger and open
        // the system screen that grants that access.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        MainActivity withoutAccess = start().get();
        assertTrue(LogManager.getLogger() instanceof LogCatLogger);
        Intent ask = shadowOf(withoutAccess).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, ask.getAction());
    }

    @Test
    public void fileLoggerWithoutItsFolderStillTakesLines() throws Exception {
        settings.setSetting("logger", "FILE_LOGGER");
        // A plain file named logs takes the folder's place, so the directory cannot be created.
        // The test passes as long as logging a line throws nothing.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "logs").createNewFile());
        ReflectionHelpers.setStaticField(FileLogger.class, "log", null);   // as in a fresh process
        start();
        LogManager.getLogger().info("Testzeile");
    }

    /**
     * A main-frame GET request with a user gesture that only carries the URI under test into
     * shouldOverrideUrlLoading.
     */
    private static WebResourceRequest request(Uri uri) {
        return new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }
}
