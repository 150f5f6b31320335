/*
 * Exposes native features to the page's JavaScript: toasts, invoice printing, vibration, opening
 * settings, editing settings and card-terminal payments. The constructor and init read the
 * terminal settings and install a new TerminalUtils on the hosting MainActivity, and the payment
 * methods call init first if that has not happened. Terminal outcomes are passed back through
 * MainActivity callbacks posted with runOnUiThread, because JavaScript-bridge methods run on a
 * background thread. The state of an open terminal transaction is kept in SettingUtils:
 * commitPurchaseOnTerminal closes it, and checkLastTerminalPaymentState resumes it after a
 * restart.
 */
package at.rentatra.wbvmobile.Utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import at.rentatra.wbvmobile.MainActivity;
import at.rentatra.wbvmobile.R;
import at.rentatra.wbvmobile.SettingsActivity;
import at.rentatra.wbvmobile.data.CardPaymentResult;

import org.apache.log4j.Level;

/**
 * Javascript Bridge between  Mobile App and Webapp
 */
public class WebAppInterface {
    /**
     * Cast to MainActivity by every terminal method, so the interface must be created with that
     * activity.
     */
    Context appContext;
    InvoicePrinting invoicePrinting;
    SettingUtils settingUtils;
    String terminalId = null;
    String terminalHost = null;
    String terminalPassword = null;
    Integer terminalPort = 0;
    String[] terminalHeaders;
    /**
     * Kept when the stored type string matches none of the known type constants.
     */
    TerminalUtils.TerminalType terminalType = TerminalUtils.TerminalType.Evronix;
    final String TERMINAL_HEADERS = "terminalHeaders";
    final String TAG="WebAppInterface";
    /**
     * Set only by init. The payment methods check it so that settings are reloaded at least once
     * from the page side before the terminal is used.
     */
    private boolean isInitialized=false;

    /**
     * Instantiate the interface and set the context
     */
    public WebAppInterface(Context c) {
        appContext = c;
        invoicePrinting = new InvoicePrinting(appContext);
        settingUtils = new SettingUtils(appContext);
        reloadSettings();
    }

    /**
     * Show a toast from the web page
     */
    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(appContext, toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * Trigger a print request
     */
    @JavascriptInterface
    public void requestInvoicePrint(String id) {
        try{
            Log.d("requestInvoicePrint","started:"+id);
            // A null or empty id prints the queue after resetting the run counter. A numeric id
            // prints that single invoice. A non-numeric id such as "abc" also falls back to the
            // queue.
            if (id == null || id.equals("")) {
                // check queue
                int runCounter = invoicePrinting.getRunCount();
                invoicePrinting.resetRunCount();
                Log.d("requestInvoicePrint","starte queue counter:"+String.valueOf(runCounter));
                invoicePrinting.getInvoicesQueued(true);
            } else {
                try {
                    int checkValue = Integer.parseInt(id);
                    invoicePrinting.getInvoice(checkValue);
                } catch (NumberFormatException ex){
                    invoicePrinting.resetRunCount();
                    Log.d("requestInvoicePrint","starte queue"+id);
                    invoicePrinting.getInvoicesQueued(true);
                }
            }
        }
        catch (Exception ex) {
            Log.e("requestInvoicePrint", ex.getMessage());
        }
    }

    @JavascriptInterface
    public void openAppSettings() {
        try     {
            Intent openAppSettingsIntent = new Intent(appContext, SettingsActivity.class);
            appContext.startActivity(openAppSettingsIntent);
        } catch (Exception ex) {
            Log.e("WebAppInterface.openAppSettings", ex.getMessage());
        }
    }

    /**
     * Vibrate the device
     */
    @JavascriptInterface
    public void vibrate(int milliseconds) {
        try {
            Vibrator v = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
            // API 26 added VibrationEffect; older devices use the long-based overload.
            if (Build.VERSION.SDK_INT >= 26) {
                v.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(milliseconds);
            }
        } catch (Exception ex) {
            Log.e("WebAppInterface.vibrate", ex.getMessage());
        }
    }

    /**
     * Action on web init
     */
    @JavascriptInterface
    public void init(){
        try {
            // The flag is set before the reload, and reloadSettings logs its own failures, so a
            // bad setting still counts as initialized.
            isInitialized = true;
            reloadSettings();
        }
        catch (Exception ex){
            Log.e("WebAppInterface.vibrate", ex.getMessage());
        }
    }

    /**
     * send purchase-call to terminal
     * @param paymentReference
     * @param amountInCent
     * @return String
     */
    @JavascriptInterface
    public String startPurchaseOnTerminal(final String paymentReference, final int amountInCent){
        // Returns "started" once the request is handed to the terminal or the low-battery result
        // is dispatched. It returns "failed" when no terminal id is set or something throws.
        try {
            if (!isInitialized)
                init();

            Log.d("startPurchaseOnTerminal",paymentReference +"," + Integer.toString(amountInCent));
            // Uses the id from the last reload; a null or empty id refuses the payment without
            // touching the terminal.
            if (terminalId != null && !terminalId.equals("")){
                // check for Battery-State
                if (((MainActivity)appContext).checkBatteryState()) {
                    Log.d("startPurchaseOnTerminal","purchase+" + paymentReference +"," + Integer.toString(amountInCent));
                    // a purchase refused for the open transaction leaves that transaction's record
                    final boolean refused = settingUtils.getLastTerminalTransactionStateIsOpen();
                    final CardPaymentResult _cardPaymentResult = ((MainActivity) appContext).getTerminalUtil().purchase(paymentReference, amountInCent);
                    // A non-null result means the terminal layer finished at once (for example, it
                    // failed to start). Null means the outcome will arrive later through the
                    // activity.
                    if (_cardPaymentResult != null) {
                        Log.d("startPurchaseOnTerminal","set  payment state open+" + paymentReference +"," + Integer.toString(amountInCent));
                        ((MainActivity) appContext).runOnUiThread(new Runnable() {
                            public void run() {
                                // inform user of result
                                Toast.makeText(appContext, "Zahlung beendet\nwarte auf Ergebnis...", Toast.LENGTH_SHORT).show();
                                // show result in webapp
                                ((MainActivity) appContext).onCardPaymentFinished(_cardPaymentResult, !refused);
                            }
                        });
                    }
                } else {
                    // not good at low battery
                    final CardPaymentResult _cardPaymentResult = new CardPaymentResult();
                    // The low-battery refusal reports amount 0 and the localized battery message,
                    // and passes false so no open transaction is kept.
                    _cardPaymentResult.isOk=false;
                    _cardPaymentResult.paymentReference=paymentReference;
                    _cardPaymentResult.amount=0;
                    _cardPaymentResult.responseText=appContext.getResources().getString(R.string.msg_battery_low);
                    _cardPaymentResult.encodeBase64();
                    ((MainActivity) appContext).runOnUiThread(new Runnable() {
                        public void run() {
                            ((MainActivity) appContext).onCardPaymentFinished(_cardPaymentResult, false);
                        }
                    });
                }
                return "started";
            } else {
                return "failed";
            }
        } catch (Exception ex) {
            // On an unexpected error, any running terminal operation is aborted, and the page
            // receives a failed result carrying the exception message through the one-argument
            // callback.
            Log.e("WebAppInterface.purchase", ex.getMessage());

            // cancel payment
            try{
                ((MainActivity) appContext).getTerminalUtil().abort();
            } catch (Exception e) {
                Log.e("WebAppInterface.purchase",e.getMessage());
            }

            // Copied into a final local so the UI-thread Runnable can use it.
            final String exception = ex.getMessage();
            // inform webapp about problem
            ((MainActivity) appContext).runOnUiThread(new Runnable() {
                public void run() {
                    // inform user of result
                    Toast.makeText(appContext, "Zahlung beendet\nwarte auf Ergebnis...", Toast.LENGTH_SHORT).show();
                    // show result in webapp
                    CardPaymentResult _cardPaymentResult = new CardPaymentResult();
                    _cardPaymentResult.isOk = false;
                    _cardPaymentResult.transactionId = "";
                    _cardPaymentResult.amount = 0;
                    _cardPaymentResult.paymentReference = paymentReference;
                    _cardPaymentResult.isSignature = false;
                    _cardPaymentResult.responseText = exception;
                    _cardPaymentResult.encodeBase64();
                    ((MainActivity) appContext).onCardPaymentFinished(_cardPaymentResult);
                }
            });

            return "failed";
        }
    }

    /**
     * send reversal-call to terminal
     * @param transactionNumber
     * @param paymentReference
     * @param amountInCent
     */
    @JavascriptInterface
    public String cancelPurchaseOnTerminal(String transactionNumber, String paymentReference, int amountInCent){
        // Same outcomes as startPurchaseOnTerminal. When cancel returns a result at once, the
        // stored transaction is closed with false before the page is told.
        try {
            if (!isInitialized)
                init();
            Log.d("cancelPurchaseOnTerminal",paymentReference +"," + Integer.toString(amountInCent));
            if (terminalId != null && !terminalId.equals("")){
                Log.d("cancelPurchaseOnTerminal", "set  payment state open+" + paymentReference + "," + Integer.toString(amountInCent));
                final CardPaymentResult _cardPaymentResult = ((MainActivity) appContext).getTerminalUtil().cancel(transactionNumber, paymentReference, amountInCent);
                if (_cardPaymentResult!=null) {
                    settingUtils.closeTerminalTransaction(paymentReference,false);
                    ((MainActivity) appContext).runOnUiThread(new Runnable() {
                        public void run() {
                            // inform user of result
                            Toast.makeText(appContext, "Zahlung storniert\nwarte auf Ergebnis...", Toast.LENGTH_SHORT).show();
                            ((MainActivity) appContext).onPaymentCanceled(_cardPaymentResult);
                        }
                    });
                }
                return "started";
            } else {
                return "failed";
            }
        } catch (Exception ex) {
            Log.e("WebAppInterface.cancel", ex.getMessage());
            try{
                ((MainActivity) appContext).getTerminalUtil().abort();
            } catch (Exception e) {
                Log.e("WebAppInterface.cancel",e.getMessage());
            }
            ((MainActivity) appContext).runOnUiThread(new Runnable() {
                public void run() {
                    // inform user of result
                    Toast.makeText(appContext, "Zahlung beendet\nwarte auf Ergebnis...", Toast.LENGTH_SHORT).show();
                    // show result in webapp
                    CardPaymentResult _cardPaymentResult = new CardPaymentResult();
                    // This failure result carries no responseText and is passed on without
                    // encodeBase64, unlike the purchase failure path.
                    _cardPaymentResult.isOk=false;
                    _cardPaymentResult.transactionId="";
                    _cardPaymentResult.amount=0;
                    _cardPaymentResult.paymentReference= paymentReference;
                    _cardPaymentResult.isSignature=false;
                    ((MainActivity) appContext).onPaymentCanceled(_cardPaymentResult);
                }
            });
            return "failed";
        }
    }

    /**
     * commit an open payment state
     * @param paymentSolutionReference
     */
    @JavascriptInterface
    public void commitPurchaseOnTerminal(String paymentSolutionReference){
        // committing the payment is currently done locally only
        if (!isInitialized)
            init();
        // Logs first; then the stored open transaction is closed with true, the opposite flag from
        // the cancel path, and the terminal is not contacted.
        Log.i("WebAppInterface.commit","committed:"+paymentSolutionReference);

        // close / commit terminal state
        settingUtils.closeTerminalTransaction(paymentSolutionReference,true);
    }

    /**
     * check if the last terminal-state exits
     */
    @JavascriptInterface
    public void checkLastTerminalPaymentState(){
        try {
            if (!isInitialized)
                init();
            // Here a terminal id of "0" also means no terminal, while the payment methods only
            // reject null or empty ids.
            String _terminalId = settingUtils.getTerminalId();
            if (_terminalId != null && !"0".equals(_terminalId)) {
                // check if the transaction has an result
                Log.i("MA.checkLastTerminalPaymentState","check if there are open payment states");
                String state = settingUtils.getLastTerminalTransactionState();
                // only check states that are committed as "Open"
                if (state.equals(appContext.getResources().getString(R.string.terminalStateOpen))) {
                    Log.w("MA.checkLastTerminalPaymentState", "open terminal session exists, checking them");
                    ((MainActivity)appContext).logTransactionInfo("open terminal session exists, checking them", Level.WARN);

                    String transactionId = settingUtils.getLastTerminalTransactionId();
                    // check if the terminal version handles anything but locally saved transaction_id's
                    if (((MainActivity)appContext).getTerminalUtil().getLastTransactionIsSupported() && (transactionId.equalsIgnoreCase("") || transactionId.equalsIgnoreCase("-"))){
                        ((MainActivity)appContext).getTerminalUtil().checkLastTransaction();
                    } else {
                        // the terminal allows to handle the last transaction locally so pass the least info to the webapp and let it call cancelPurchaseOnTerminal
                        final String _javaScript="javascript:checkNotCommmittedPayment('"+escapeJavaScript(transactionId)  + "','" + escapeJavaScript(settingUtils.getLastTerminalTransactionReference())+"'," + String.valueOf(settingUtils.getLastTerminalTransactionAmount()) + ");";
                        Log.w("MA.checkLastTerminalPaymentState",_javaScript);
                        ((MainActivity)appContext).runOnUiThread(new Runnable() {
                            public void run() {
                                ((MainActivity)appContext).runJavaScript(_javaScript);
                            }
                        });
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("MA.checkLastTerminalPaymentState", ex.getMessage());
        }
    }

    // escape a value for use inside a single-quoted javascript string
    public static String escapeJavaScript(String value) {
        if (value == null)
            return "null";
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    @JavascriptInterface
    public void endOfDay(){
        // Runs init first, then hands the end-of-day request to the installed TerminalUtils.
        if (!isInitialized)
            init();
        Log.i("WebAppInterface","end of day");
        ((MainActivity) appContext).getTerminalUtil().endOfDay();
    }
    /**
     * update setting values
     * @param propertyName
     * @param propertyValue
     */
    @JavascriptInterface
    public void updateSetting(String propertyName, String propertyValue){
        // Only stores the value; the installed TerminalUtils keeps its old settings until
        // reloadSettings or init runs again.
        settingUtils.setSetting(propertyName,propertyValue);
    }

    @JavascriptInterface
    public void reloadSettings(){

        try {
            // Any exception, such as a non-numeric port, stops the remaining steps. The fields
            // read before it keep their new values, and the previous TerminalUtils stays
            // installed.
            terminalId = settingUtils.getTerminalId();
            terminalHost = settingUtils.getTerminalHost();
            terminalPassword = settingUtils.getTerminalPassword();
            // Headers are split on ';', so "a;b" gives two entries, and an empty setting gives one
            // empty entry.
            terminalHeaders = settingUtils.getSetting(TERMINAL_HEADERS, "").split(";");
            terminalPort  = Integer.parseInt(settingUtils.getTerminalPort());
            String tmpTerminalType = settingUtils.getTerminalType();
            // The stored type string selects the terminal type. A new TerminalUtils built from all
            // the values just read then replaces the one held by MainActivity.
            if (tmpTerminalType.equals(EvronixTerminalUtils.TERMINAL_TYPE)){
                terminalType = TerminalUtils.TerminalType.Evronix;
            } else if (tmpTerminalType.equals(POSiTTerminalUtils.TERMINAL_TYPE)){
                terminalType = TerminalUtils.TerminalType.POSit;
            } else if (tmpTerminalType.equals(ToMTerminalUtils.TERMINAL_TYPE)){
                terminalType = TerminalUtils.TerminalType.ToM;
            } else if (tmpTerminalType.equals(PaxTerminalUtils.TERMINAL_TYPE)){
                terminalType = TerminalUtils.TerminalType.Pax;
            }
            ((MainActivity) appContext).setTerminalUtil( new TerminalUtils(appContext,terminalType, terminalId, terminalHost, terminalPort, terminalPassword,terminalHeaders, settingUtils.getTerminalSSL()));
        } catch (Exception ex) {
            Log.e("WebAppInterface", ex.getMessage());
        }
    }

}
