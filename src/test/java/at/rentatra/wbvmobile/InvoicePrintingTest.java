package at.rentatra.wbvmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import at.rentatra.wbvmobile.Utils.FileUtils;
import at.rentatra.wbvmobile.Utils.SettingUtils;
import at.rentatra.wbvmobile.Utils.WebAppInterface;
import standin.PortalStandIn;

/** Receipts asked for through the bridge: InvoicePrinting, UtilPrinting and the paired printer. */
@RunWith(RobolectricTestRunner.class)
public class InvoicePrintingTest {
    private static final String A = "2100000001", B = "2100000002";
    private static final String RKSV = "_R1-AT1_KASSE-01_2100000001_2026-03-02T12:30:00_0,00_16,10_0,00_0,00_0,00_U2Vy_ATU99_Y2hh_c2ln";

    private final Context app = RuntimeEnvironment.getApplication();
    private final SettingUtils settings = new SettingUtils(app);
    private ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private Thread reader;
    private PortalStandIn portal;

    @Before
    public void provision() throws Exception {
        ShadowEnvironment.addExternalDir("emulated/0");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        portal = new PortalStandIn(0);
        settings.setMobileUrl(portal.mobileUrl());
        settings.setDeviceId("07");
        settings.setTerminalType("Pax");
        settings.setSetting("logger", "LOGCAT");
        settings.setSetting(settings.PREF_SETTINGS_SAVED, "1");
    }

    @After
    public void stopPortal() {
        portal.close();
    }

    // The layout as the app keeps it for a day after its first download: the start fetches nothing.
    private void layoutDownloadedBefore() throws IOException {
        try (InputStream in = new URL(portal.mobileUrl() + "api/PrintSetting").openStream()) {
            settings.setPrintSettings(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    // Pairs a printer of that name and collects on a thread the bytes that reach it. Robolectric
    // hands out one socket, which stays closed once the app closes it: each pairing makes a new one.
    private void pair(String name) throws IOException {
        ShadowBluetoothDevice.reset();
        ByteArrayOutputStream out = printed = new ByteArrayOutputStream();
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        PipedInputStream sink = shadowOf(device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"))).getOutputStreamSink();
        reader = new Thread(() -> {
            try {
                for (int b; (b = sink.read()) >= 0; ) out.write(b);
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    private WebAppInterface start(String printer) {
        settings.setPrinterDeviceName(printer);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return (WebAppInterface) shadowOf((WebView) activity.findViewById(R.id.webMobileView)).getJavascriptInterface("Android");
    }

    // Lets the main looper deliver the portal's answers until the condition holds.
    private static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("Zeit abgelaufen", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private boolean marked(String device, String number) {
        return portal.apiRequests().contains("Invoice/SetInvoicePrinted/" + device + "/" + number);
    }

    private boolean toastShown(int message) {
        return ShadowToast.showedToast(app.getString(message).replace("{InvoiceNr}", A));
    }

    // The text that reached the printer once the reader waits on an empty socket, without the
    // ESC/POS commands for alignment, size, style, code page, reset and feed. The main looper is
    // left alone meanwhile, so the app goes no further.
    private String receipt() throws Exception {
        for (int i = 0; reader.getState() != Thread.State.TIMED_WAITING; i++) {
            assertTrue("Drucker liest nicht", i < 500);
            Thread.sleep(10);
        }
        return new String(printed.toByteArray(), Charset.forName("CP858"))
                .replaceAll("(?s)\u001b[aE\\-td].|\u001d!.|\u001b@", "");
    }

    private static void assertPrinted(String receipt, String... parts) {
        for (String part : parts) {
            assertTrue(part + " fehlt in:\n" + receipt.substring(Math.max(0, receipt.indexOf("Rechnung"))), receipt.contains(part));
        }
    }

    @Test
    public void invoiceByNumberPrintsOnTheBixolonAndIsMarkedPrinted() throws Exception {
        settings.setDeviceId("08");
        pair("SPP-R310");
        WebAppInterface bridge = start("SPP-R310");
        // The first start fetches the layout and its logo, then finds nothing queued for 08.
        await(() -> portal.apiRequests().contains("Invoice/InvoicesQueued/08") && new File(app.getFilesDir(), "images/logo.png").exists());

        bridge.requestInvoicePrint(A);
        await(() -> marked("08", A));
        assertPrinted(receipt(), "\u001dv0\u0000H\u0000", "Rechnung 2100000001", "02.03.2026 12:30", "Tisch 5",
                "Kunde: Muster GmbH", "UID: ATU12345678", "Artikel" + " ".repeat(37) + "EUR",
                "1 x Apfelstrudel mit Vanilleeis u         12,50\r\nnd Schlagobers" + " ".repeat(33)
                        + "\r\nRabatt 10,00 %" + " ".repeat(28) + "-1,25", "2 x Melange" + " ".repeat(32) + "3,60",
                "Summe" + " ".repeat(34) + "EUR 16,10", "10 %" + " ".repeat(15) + "14,64" + " ".repeat(8) + "1,46" + " ".repeat(7) + "16,10",
                "Karte" + " ".repeat(37) + "16,10", "_".repeat(48), "Vielen Dank f\u00fcr Ihren Besuch!",
                "Es bediente Sie Anna", "\u001d(k" + (char) (RKSV.length() + 3) + "\u00001P0" + RKSV,
                "KASSE-01 2100000001", "Kartenzahlung\nEUR 16,10\nGENEHMIGT");
        assertEquals(1, portal.apiRequests().stream().filter(p -> p.startsWith("Invoice/SetInvoicePrinted")).count());
    }

    @Test
    public void emptyNumberWorksThroughTheQueueOncePerInvoice() throws Exception {
        layoutDownloadedBefore();
        settings.setPrintSettings(settings.getPrintSettings().replace("Es bediente Sie <User/>", "Es bediente Sie <User/> - Danke! Wir freuen uns auf Ihren n\u00e4chsten Besuch!"));
        pair("SPP-R310");
        WebAppInterface bridge = start("SPP-R310");
        long dispatchers = MainActivityTest.volleyThreads();
        bridge.requestInvoicePrint("");
        await(() -> marked("07", A));
        String first = receipt();
        pair("SPP-R310");
        await(() -> marked("07", B));
        String second = receipt();
        // Each pass and each mark reuses the printing's request queues.
        assertEquals(dispatchers, MainActivityTest.volleyThreads());
        assertEquals(first.indexOf("Rechnung"), first.lastIndexOf("Rechnung"));
        assertEquals(second.indexOf("Rechnung"), second.lastIndexOf("Rechnung"));
        String footer = "uns auf\r\n Ihren n\u00e4chsten Besuch!";
        assertPrinted(first, "Rechnung 2100000001", footer);
        assertPrinted(second, footer);
        assertPrinted(second, "Rechnung 2100000002", "1 x Wiener Schnitzel", "Bar", app.getString(R.string.rksv_failed));
        assertFalse(second, second.contains("Tisch") || second.contains("Kunde") || second.contains("Rabatt") || second.contains("\u001d(k"));
        assertTrue(portal.queue("07").isEmpty());
        assertEquals(2, portal.apiRequests().stream().filter(p -> p.startsWith("Invoice/SetInvoicePrinted")).count());
    }

    @Test
    public void sunmiReportsAMissingInnerPrinterThenPrintsTheNarrowerLine() throws Exception {
        layoutDownloadedBefore();
        WebAppInterface bridge = start("INNERPRINTER");
        bridge.requestInvoicePrint(A);
        await(() -> toastShown(R.string.msg_invoice_printing));
        assertEquals(app.getString(R.string.error_no_device_found), ShadowToast.getTextOfLatestToast());
        assertFalse(marked("07", A));

        pair("InnerPrinter");
        bridge.requestInvoicePrint(A);
        await(() -> marked("07", A));
        assertPrinted(receipt(), "1 x Apfelstrudel mit V    12,50", "Rabatt 10,00 %" + " ".repeat(12) + "-1,25",
                "\n" + "_".repeat(32) + "\n", "Summe" + " ".repeat(18) + "EUR 16,10", "Kartenzahlung\nEUR 16,10\nGENEHMIGT",
                "\u001d(k" + (char) (RKSV.length() + 3) + "\u00001P0" + RKSV, "\u001dVB\u0000");
    }

    @Test
    public void printerNoneNeitherPrintsNorMarks() throws Exception {
        pair("SPP-R310");
        WebAppInterface bridge = start("none");
        // The downloaded layout would start the queue, but not with printing turned off.
        await(() -> settings.getPrintSettings() != null);
        bridge.requestInvoicePrint(A);
        await(() -> toastShown(R.string.msg_invoice_printing));
        assertEquals(app.getString(R.string.msg_invoice_printing).replace("{InvoiceNr}", A), ShadowToast.getTextOfLatestToast());
        assertEquals(0, printed.size());
        assertFalse(portal.apiRequests().stream().anyMatch(p -> p.startsWith("Invoice/InvoicesToPrint") || p.startsWith("Invoice/SetInvoicePrinted")));
        assertEquals(2, portal.queue("07").size());
    }

    @Test
    public void layoutAnsweredWithAPageIsReported() throws Exception {
        // The stand-in answers every path under login.aspx with its login page, the layout too.
        settings.setMobileUrl(portal.mobileUrl() + "login.aspx/");
        start("SPP-R310");
        await(() -> settings.getLastMessage().equals(app.getString(R.string.error_download_settings)));
    }

    @Test
    public void imageCutShortIsNotKeptNorLeftOpen() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket s = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    while (!request.readLine().isEmpty()) { }
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n4\r\nlogo\r\n".getBytes(StandardCharsets.US_ASCII));
                } catch (IOException ignored) {
                }
            }).start();
            String url = "http://127.0.0.1:" + server.getLocalPort() + "/mobil/images/logo.png";
            FileUtils files = new FileUtils(app);
            assertFalse(files.downloadFile(url));
            assertFalse(files.imageExists(url));
            // No descriptor of this process still points at the file (ls lists them from /proc).
            Process ls = new ProcessBuilder("ls", "-l", "/proc/" + ProcessHandle.current().pid() + "/fd").start();
            assertFalse(new String(ls.getInputStream().readAllBytes()).contains(files.imageFilePathFromUrl(url)));
        }
    }

    @Test
    public void unreachablePortalAndUnpairedPrinterAreReported() throws Exception {
        layoutDownloadedBefore();
        WebAppInterface bridge = start("SPP-R310");
        bridge.requestInvoicePrint(A);
        await(() -> toastShown(R.string.msg_invoice_printing));
        assertEquals(app.getString(R.string.error_no_device_found), ShadowToast.getTextOfLatestToast());
        assertFalse(marked("07", A));

        portal.close();
        bridge.requestInvoicePrint("");
        await(() -> settings.getLastMessage().equals(app.getString(R.string.error_get_invoice_to_print)));
    }
}
