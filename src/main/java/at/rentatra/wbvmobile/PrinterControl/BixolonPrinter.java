package at.rentatra.wbvmobile.PrinterControl;

import android.content.Context;

// Bixolon SPP-R310 / SPP-R200III over Bluetooth, ESC/POS via EscPosPort.
public class BixolonPrinter {
    public static final int ALIGNMENT_LEFT = 1;
    public static final int ALIGNMENT_CENTER = 2;
    public static final int BARCODE_TYPE_QRCODE = 202;
    public static final int BARCODE_HRI_NONE = 0;

    // One connection for all instances: UtilPrinting replaces its printer object per receipt, and a
    // socket left open after a failed print would block the next connect.
    private static final EscPosPort port = new EscPosPort();
    private boolean transaction;

    public BixolonPrinter(Context context) {
    }

    // Connects to the paired device at address; portType, logicalName and isAsyncMode are not needed.
    public boolean printerOpen(int portType, String logicalName, String address, boolean isAsyncMode) {
        transaction = false;
        return address != null && port.open(address, null) == EscPosPort.OK;
    }

    public boolean getDeviveEnabled() {
        return port.status() == EscPosPort.OK;
    }

    public void printerClose() {
        transaction = false;
        port.close();
    }

    public void startTransactionPrint() {
        transaction = true;
    }

    public void endTransactionPrint() {
        transaction = false;
        port.send();
    }

    // size 1..3 magnifies both directions; attribute bit 0 bold, bit 1 underline.
    public void printText(String data, int alignment, int attribute, int size) {
        port.align(escAlign(alignment)).style(size, size, (attribute & 1) != 0, (attribute & 2) != 0).text(data);
        flush();
    }

    // A QR code (the only symbology UtilPrinting uses): width is the module size in dots, error correction M.
    public void printBarcode(String data, int symbology, int width, int height, int alignment, int hri) {
        port.align(escAlign(alignment)).qr(data, width, 1);
        flush();
    }

    // Plain threshold: brightness, dither and compress are not used. False if the file is unreadable.
    public boolean printImage(String path, int width, int alignment, int brightness, int dither, int compress) {
        boolean ok = port.align(escAlign(alignment)).image(path, Math.min(width, getPrinterMaxWidth()));
        flush();
        return ok;
    }

    // The 48-character line that UtilPrinting lays out: 576 dots.
    public int getPrinterMaxWidth() {
        return 576;
    }

    // ALIGNMENT_LEFT 1, CENTER 2, right 3 to ESC a 0..2.
    private static int escAlign(int alignment) {
        return Math.max(0, Math.min(2, alignment - 1));
    }

    private void flush() {
        if (!transaction) port.send();
    }
}
