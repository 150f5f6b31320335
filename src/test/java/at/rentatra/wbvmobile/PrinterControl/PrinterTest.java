package at.rentatra.wbvmobile.PrinterControl;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    private BluetoothDevice pair(String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(device).setName(name);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        return device;
    }

    private PipedInputStream sink(BluetoothDevice device) throws Exception {
        return shadowOf(device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"))).getOutputStreamSink();
    }

    // Reads the socket's bytes on another thread until they end with the given tail.
    private Future<String> readUntil(PipedInputStream sink, String tail) {
        FutureTask<String> task = new FutureTask<>(() -> {
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            while (!got.toString(ISO_8859_1).endsWith(tail)) got.write(sink.read());
            return got.toString(ISO_8859_1);
        });
        Thread reader = new Thread(task);
        reader.setDaemon(true);
        reader.start();
        return task;
    }

    @Test
    public void bixolonTransactionGoesOutInOneWrite() throws Exception {
        BluetoothDevice device = pair("SPP-R310");
        BixolonPrinter printer = new BixolonPrinter(app);
        assertTrue(printer.printerOpen(0, "SPP-R310", ADDRESS, true));
        printer.startTransactionPrint();
        printer.printText("5 € für", BixolonPrinter.ALIGNMENT_LEFT, 0, 2);
        printer.printBarcode("R1_AT0", BixolonPrinter.BARCODE_TYPE_QRCODE, 4, 4,
                BixolonPrinter.ALIGNMENT_CENTER, BixolonPrinter.BARCODE_HRI_NONE);
        String qrPrint = "\u001d(k\u0003\u00001Q0";
        PipedInputStream sink = sink(device);
        assertEquals(0, sink.available());
        Future<String> sent = readUntil(sink, qrPrint);
        printer.endTransactionPrint();
        assertEquals("\u001ba\u0000\u001d!\u0011\u001bE\u0000\u001b-\u0000\u001bt\u0013"
                + "5 \u00d5 f\u0081r\u001ba\u0001"
                + "\u001d(k\u0004\u00001A2\u0000\u001d(k\u0003\u00001C\u0004\u001d(k\u0003\u00001E1"
                + "\u001d(k\t\u00001P0R1_AT0" + qrPrint, sent.get(5, TimeUnit.SECONDS));
        printer.printerClose();
        assertFalse(printer.getDeviveEnabled());
    }

    @Test
    public void bixolonOpenFailsWithoutPairedAddress() {
        pair("SPP-R310");
        BixolonPrinter printer = new BixolonPrinter(app);
        assertFalse(printer.printerOpen(0, "", null, true));
        assertFalse(printer.printerOpen(0, "", "AA:BB:CC:DD:EE:FF", true));
        assertFalse(printer.getDeviveEnabled());
    }

    @Test
    public void sunmiInitFailsWithoutInnerPrinter() {
        pair("SPP-R310");
        SunmiPrintHelper sunmi = new SunmiPrintHelper();
        assertThrows(IllegalStateException.class, sunmi::initPrinter);
        assertNotEquals(1, sunmi.getPrinterStatus(app));
    }

    @Test
    public void sunmiPrintsPointSizes() throws Exception {
        BluetoothDevice device = pair("InnerPrinter");
        SunmiPrintHelper sunmi = new SunmiPrintHelper();
        Future<String> sent = readUntil(sink(device), "\u0081");
        sunmi.initPrinter();
        assertEquals(1, sunmi.getPrinterStatus(app));
        sunmi.printText("\u00fc", 32, true, false);
        assertEquals("\u001b@\u001d!\u0001\u001bE\u0001\u001b-\u0000\u001bt\u0013\u0081", sent.get(5, TimeUnit.SECONDS));
    }
}
