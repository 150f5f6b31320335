/*
 * Adds contactless card reading to the TECS client through the SmartPOS controller.
 * startCTLSCardRead opens the RF interface with a timeout and a callback. When a card is detected,
 * each registered CTLSCardListener gets the card ID as uppercase hex plus the raw bytes, and then
 * the interface is closed; on error, the read is stopped and listeners get the return code's
 * numeric value and name. stopCTLSCardRead closes the interface on a separate thread, and only if
 * the controller reports it connected. The listener list is shared between the caller's thread and
 * the controller's callback thread.
 */
package at.evronix.pos.ecr.smartpos;

import at.evronix.pos.ecr.tecs.TecsClient;
import at.tecs.smartpos.CardControl;
import at.tecs.smartpos.SmartPOSController;
import at.tecs.smartpos.data.RFReturnCode;
import at.tecs.smartpos.utils.ByteUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SmartPOSClient extends TecsClient {
    /**
     * Duplicates are allowed here, so a listener added twice is called twice per event, and one
     * remove call drops only one of those entries.
     */
    private List<CTLSCardListener> ctlsListeners = new CopyOnWriteArrayList<>();
    /**
     * Created once in every constructor and used for opening, checking and closing the RF
     * interface.
     */
    private final SmartPOSController smartPOSController;

    public SmartPOSClient() {
        super();
        log.debug("Initializing SmartPOSClient");
        smartPOSController = new SmartPOSController();
    }

    public SmartPOSClient(String sErgonomyID, String sManufacturer, String sModelName, int iComPort, int iBaudrate, boolean bEnableLogging, String sLogPath, String sLogFilePrefix) {
        super(sErgonomyID, sManufacturer, sModelName, iComPort, iBaudrate, bEnableLogging, sLogPath, sLogFilePrefix);
        log.debug("Initializing SmartPOSClient");
        smartPOSController = new SmartPOSController();
    }

    public SmartPOSClient(String sErgonomyID, String sManufacturer, String sModelName, int iComPort, int iBaudrate, boolean bEnableLogging, String sLogPath, String sLogFilePrefix, String[] sServerLogin) {
        super(sErgonomyID, sManufacturer, sModelName, iComPort, iBaudrate, bEnableLogging, sLogPath, sLogFilePrefix, sServerLogin);
        log.debug("Initializing SmartPOSClient");
        smartPOSController = new SmartPOSController();
    }

    public void addCTLSListener(CTLSCardListener listener) {
        ctlsListeners.add(listener);
    }

    public void removeCTLSListener(CTLSCardListener listener) {
        ctlsListeners.remove(listener);
    }

    @Override
    public void startCTLSCardRead(int timoutMilliseconds) {
        log.debug("Entering startCTLSCardRead with timeout " + timoutMilliseconds + " ms");

        // RFOpen does not wait for a card: results arrive only through the callbacks below, so the
        // leaving log does not mean a card was read.
        smartPOSController.RFOpen(timoutMilliseconds, (byte) 1, new SmartPOSController.OpenListener() {
            @Override
            public void onDetected(CardControl cardControl, int cardType, byte[] CID) {
                // CID is the card identifier, passed on to the listeners as hex string
                String cardId = ByteUtil.bytes2HexStr_2(CID);

                // Listeners are called on the controller's callback thread. The list is copied on
                // write, so adding or removing a listener during this loop is safe.
                for (CTLSCardListener listener : ctlsListeners) {
                    listener.onCardRead(cardId.toUpperCase(), CID);
                }

                // Closes directly on the callback thread after every listener has returned, so a
                // slow listener delays the close.
                smartPOSController.RFClose();
            }

            @Override
            public void onError(RFReturnCode rfReturnCode) {
                // The close runs on its own thread, so the listeners below may be notified before
                // the interface is actually closed.
                stopCTLSCardRead();

                for (CTLSCardListener listener : ctlsListeners) {
                    listener.onError(rfReturnCode.value + "", rfReturnCode.toString());
                }
            }
        });

        log.debug("Leaving startCTLSCardRead");
    }

    @Override
    public void stopCTLSCardRead() {
        log.debug("Entering stopCTLSCardRead");

        // The method returns before RFIsConnected or RFClose run, and any exception is only
        // printed, not reported to listeners.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A stop after a read has already closed the interface only logs, without
                    // calling RFClose again.
                    boolean open = smartPOSController.RFIsConnected();
                    if (open) {
                        RFReturnCode ret = smartPOSController.RFClose();
                        log.debug("RFClose Return code: " + ret.name());
                    } else {
                        log.debug("Interface already closed!");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        log.debug("Leaving stopCTLSCardRead");
    }

    /**
     * Takes two hex characters per byte and ignores an odd trailing character: "0aF" gives one
     * byte 0x0A, while "FF" parses to 255 and is cast to the byte -1. Non-hex characters make
     * parseInt throw NumberFormatException.
     */
    private static byte[] hexStringToByteArray(String s) {
        int len = s.length() / 2;
        byte[] data = new byte[len];
        for (int i = 0; i < len; i++) {
            int index = i * 2;
            @SuppressWarnings("NumericCastThatLosesPrecision")
            byte value = (byte) (Integer.parseInt(s.substring(index, index + 2), 16) & 0xff);
            data[i] = value;
        }
        return data;
    }
}
