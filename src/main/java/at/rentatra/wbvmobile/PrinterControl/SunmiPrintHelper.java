package at.rentatra.wbvmobile.PrinterControl;

import android.content.Context;
import android.widget.Toast;

import at.rentatra.wbvmobile.R;

// Built-in printer of Sunmi devices, paired as Bluetooth device "InnerPrinter"; ESC/POS via EscPosPort.
public class SunmiPrintHelper {
    /**
     * One shared instance, so every caller goes through the same port, and the synchronized
     * methods below never send at the same time.
     */
    private static final SunmiPrintHelper instance = new SunmiPrintHelper();
    private final EscPosPort port = new EscPosPort();

    public static SunmiPrintHelper getInstance() {
        return instance;
    }

    // Connects in the background: MainActivity calls this on the UI thread.
    public void initSunmiPrinterService(Context context) {
        // Opening the Bluetooth port can take a while; the thread keeps that wait off the UI
        // thread, and the context is not needed for it.
        new Thread(this::connect).start();
    }

    /**
     * Synchronized on the instance: the background connect and a connect from initPrinter never
     * open the port twice at once.
     */
    private synchronized void connect() {
        // Opens only when not connected, so a repeated call on a working connection costs just the
        // status check.
        if (port.status() != EscPosPort.OK) port.open(null, "InnerPrinter");
    }

    // 1 when connected, otherwise the reason (EscPosPort status).
    public synchronized int getPrinterStatus(Context context) {
        return port.status();
    }

    public void showPrinterStatus(Context context) {
        String msg;
        // The status getter holds the same lock as connect, so this waits while a connect is
        // running.
        switch (getPrinterStatus(context)) {
            case EscPosPort.OK: msg = "Drucker ist bereit"; break;
            case EscPosPort.NO_BLUETOOTH: msg = context.getString(R.string.error_no_bluetooth); break;
            case EscPosPort.NOT_PAIRED: msg = context.getString(R.string.error_no_device_found); break;
            case EscPosPort.NO_PERMISSION: msg = "Keine Berechtigung für Bluetooth"; break;
            default: msg = "Keine Verbindung zum Drucker";
        }
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    // Reconnects if needed and resets the printer (ESC @); throws when there is no connection.
    public synchronized void initPrinter() {
        connect();
        // Nothing is sent once the reconnect has failed.
        if (port.status() != EscPosPort.OK) throw new IllegalStateException("Drucker ist nicht verbunden");
        port.init().send();
    }

    // Point sizes (24 normal): double height from 32, double width from 48.
    public synchronized void printText(String text, int size, boolean bold, boolean underline) {
        // Worked numbers: size 24 gives 1 and 1, size 32 gives 1 and 2, and size 48 gives 2 and 2.
        port.style(size / 24, (size + 16) / 24, bold, underline).text(text).send();
    }

    public synchronized void printQr(String data, int moduleSize, int errorLevel) {
        // Left alignment is set again after the code, so text printed later is not centered.
        port.align(1).qr(data, moduleSize, errorLevel).align(0).send();
    }

    public synchronized void feedPaper() {
        port.feed(3).send();
    }

    public synchronized void cutpaper() {
        port.cut().send();
    }
}
