package at.rentatra.wbvmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.BatteryManager;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import at.evronix.stub.TecsTerminalStandIn;
import at.rentatra.wbvmobile.Utils.SettingUtils;
import at.rentatra.wbvmobile.Utils.WebAppInterface;
import standin.PortalStandIn;

/** Card payments on the Evronix terminal type, through TecsClient to the terminal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EvronixPaymentTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SettingUtils settings = new SettingUtils(app);
    private PortalStandIn portal;
    private TecsTerminalStandIn terminal;
    private MainActivity activity;
    private WebAppInterface bridge;

    @Before
    public void provision() throws Exception {
        portal = new PortalStandIn(0);
        settings.setMobileUrl(portal.mobileUrl());
        settings.setPrinterDeviceName("-");
        settings.setTerminalType("Evronix");
        settings.setTerminalId("88091234");
        settings.setTerminalPassword("ab12cd34");
        settings.setTerminalHost("127.0.0.1");
        settings.setSetting("logger", "LOGCAT");
        settings.setSetting(settings.PREF_SETTINGS_SAVED, "1");
        // Robolectric's battery reads 80 percent. PaymentAppsTest shows that at 3 percent a
        // purchase is refused with msg_battery_low before any terminal call.
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
    }

    @After
    public void stop() throws Exception {
        // portal is always created in provision, so it is closed unconditionally. terminal is set
        // only by start, and this may close it a second time after a test has already closed it.
        portal.close();
        if (terminal != null) {
            terminal.close();
        }
    }

    private void start(TecsTerminalStandIn standIn) {
        terminal = standIn;
        settings.setTerminalPort(String.valueOf(terminal.getPort()));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (WebAppInterface) shadowOf((WebView) activity.findViewById(R.id.webMobileView)).getJavascriptInterface("Android");
    }

    private String lastUrl() {
        return shadowOf((WebView) activity.findViewById(R.id.webMobileView)).getLastLoadedUrl();
    }

    /**
     * Reuses PaymentAppsTest's parsing of the javascript:cardPaymentOnMobileFinished call, so both
     * payment paths are checked against the same page format.
     */
    private JSONObject pageResult() throws Exception {
        return PaymentAppsTest.pageResult(lastUrl());
    }

    private static String decoded(JSONObject result, String field) throws Exception {
        return PaymentAppsTest.decoded(result, field);
    }

    @Test
    public void paymentCheckCancelAndEndOfDay() throws Exception {
        // The terminal is given the same id and password as the settings, so it accepts. The 1250
        // cents are expected on both receipts as 12,50, with a decimal comma.
        start(new TecsTerminalStandIn(0, "88091234", "ab12cd34"));
        assertEquals("started", bridge.startPurchaseOnTerminal("R-500", 1250));
        JSONObject result = pageResult();
        assertTrue(result.getBoolean("isOk"));
        String transactionId = result.getString("transactionId");
        assertFalse(transactionId.isEmpty());
        assertTrue(decoded(result, "customerReceipt"), decoded(result, "customerReceipt").contains("12,50"));
        assertTrue(decoded(result, "merchantReceipt"), decoded(result, "merchantReceipt").contains("12,50"));
        // A successful purchase leaves the record open until it is committed or cancelled.
        assertEquals("open", settings.getLastTerminalTransactionState());

        bridge.checkLastTerminalPaymentState();
        // The open record reaches the page's check function with its stored transaction id, its
        // reference and its amount in cents.
        assertEquals("javascript:checkNotCommmittedPayment('" + settings.getLastTerminalTransactionId() + "','R-500',1250);", lastUrl());

        bridge.cancelPurchaseOnTerminal(transactionId, "R-500", 1250);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.msg_terminal_cancel_succeed)));
        // A successful cancel turns the open record into failed.
        assertEquals("failed", settings.getLastTerminalTransactionState());

        bridge.endOfDay();
        assertEquals(app.getString(R.string.msg_terminal_endofday_succeed), ShadowToast.getTextOfLatestToast());
        // The wrong password only takes effect once reloadSettings has run, so the second end of
        // day is refused and shows the failure toast.
        settings.setTerminalPassword("falsch00");
        bridge.reloadSettings();
        bridge.endOfDay();
        assertEquals(app.getString(R.string.msg_terminal_endofday_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void declinedAndUnreachableTerminalFailThePayment() throws Exception {
        // The terminal expects a password different from the stored one, so it declines. The page
        // still gets the reference back, and the record ends as failed.
        start(new TecsTerminalStandIn(0, "88091234", "anders00"));
        bridge.startPurchaseOnTerminal("R-501", 1250);
        JSONObject result = pageResult();
        assertFalse(result.getBoolean("isOk"));
        assertEquals("WRONG TERMINAL ID OR PASSWORD", decoded(result, "responseText"));
        assertEquals("R-501", result.getString("paymentReference"));
        assertEquals("failed", settings.getLastTerminalTransactionState());

        // Once the terminal is closed the connection cannot be made, yet the page still receives
        // isOk false with a non-empty response text.
        terminal.close();
        bridge.startPurchaseOnTerminal("R-502", 1250);
        result = pageResult();
        assertFalse(result.getBoolean("isOk"));
        assertFalse(decoded(result, "responseText").isEmpty());
    }

    @Test
    public void terminalSslConnectsWithTls() throws Exception {
        // The JDK keytool creates a self-signed key pair whose common name is the host the app
        // connects to. The same PKCS12 file serves as the terminal's key store and as the JVM-wide
        // trust store, so the app's TLS handshake accepts the terminal's certificate.
        File keyStore = new File(Files.createTempDirectory("terminal").toFile(), "terminal.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "terminal", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", "geheim12").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "geheim12");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        settings.setTerminalSSL(true);

        start(new TecsTerminalStandIn(0, "88091234", "ab12cd34", keyStore, "geheim12".toCharArray()));
        bridge.startPurchaseOnTerminal("R-503", 1250);
        assertTrue(pageResult().getBoolean("isOk"));
    }
}
