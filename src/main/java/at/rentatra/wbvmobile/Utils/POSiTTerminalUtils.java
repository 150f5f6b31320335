/*
 * Starts card payments, reversals and last-transaction queries in an external payment app by
 * opening softpos URIs with startActivityForResult. Each call only launches that app and returns;
 * the outcome reaches the hosting activity's onActivityResult under one of the three request codes
 * defined here. The terminal id given at construction goes into every URI, and the context must be
 * an Activity, and MainActivity when cancel is called without an id.
 */
package at.rentatra.wbvmobile.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import at.rentatra.wbvmobile.MainActivity;
import at.rentatra.wbvmobile.data.CardPaymentResult;

public class POSiTTerminalUtils extends TerminalUtils {
    final String TAG = "POSiTTerminalUtils";

    /**
     * URI scheme the payment app handles; the authority "payment" or "service" picks the kind of
     * operation.
     */
    final String POS_SCHEME = "softpos";
    final String callerPackage = "at.rentatra.wbvmobile";
    final String gtID = "SOFT";
    final String currency = "EUR";
    final String RECEIPT_TYPE = "%5B%22JSON%22%5D";
    final Boolean showResult = false;
    final String [] receiptType = {"JSON"};
    public static final String  POSIT_SUCCESS = "SUCCESS";
    public static final String TERMINAL_TYPE = "POSiT";

    public static final int POSIT_RESULT_OK = 0;
    public static final int POSIT_RESULT_CANCELED = -1;

    /**
     * Request codes that tell the three launches apart in onActivityResult: payment,
     * last-transaction query and reversal.
     */
    public static final int POSIT_INTENT_NUMBER = 5670;
    public static final int POSIT_LAST_TRAN_INTENT_NUMBER = 5671;
    public static final int POSIT_CANCEL_INTENT_NUMBER = 5672;

    final String PAYMENT_TYPE_PAYMENT = "PAYMENT";
    final String PAYMENT_TYPE_REVERSAL = "REVERSAL";
    final String SERVICE_LAST_PAYMENT_RESULT = "LAST_PAYMENT_RESULT";

    final Boolean shareAndroid = true;

    /**
     * Copies shareAndroid, so every payment is sent with isRefundable set to true.
     */
    final Boolean isRefundable = shareAndroid;

    String terminalId;
    String transactionId = null;
    String amount;
    String onlineID;

    Activity mainActivity;

    /**
     * The cast throws ClassCastException unless context is an Activity, which
     * startActivityForResult needs.
     */
    public POSiTTerminalUtils(Context context, String terminalId){
        this.terminalId = terminalId;
        this.mainActivity = (Activity) context;
    }

    @Override
    public void abort(){

    }
    /**
     * Sends a payment for amount in EUR; invoiceNr is not passed on. Returns null, since the
     * result comes back later as an activity result under POSIT_INTENT_NUMBER.
     */
    @Override
    public CardPaymentResult purchase(String invoiceNr, double amount ) {
        // prepare transaction data
        Uri.Builder posIntentBuilder = new Uri.Builder();
        posIntentBuilder.scheme(POS_SCHEME)
                .authority("payment")
                .appendQueryParameter("callerPackage",  callerPackage)
                .appendQueryParameter("gtID", gtID)
                .appendQueryParameter("paymentType", PAYMENT_TYPE_PAYMENT)
                .appendQueryParameter("terminalId",terminalId)
                .appendQueryParameter("currency", currency)
                .appendQueryParameter("amount",String.valueOf(amount) )
                .appendQueryParameter("showResult",  String.valueOf(showResult))
                .appendQueryParameter("receiptType", RECEIPT_TYPE)
                .appendQueryParameter("isRefundable",String.valueOf(isRefundable));

        Uri posLinkUri = posIntentBuilder.build();
        // start POSiT app
        Intent shareScanIntent = new Intent(Intent.ACTION_VIEW, posLinkUri);
        // setFlags(0) replaces any flags, so the payment app starts with none, while the
        // last-transaction query reorders an existing instance to the front.
        shareScanIntent.setFlags(0);
        mainActivity.startActivityForResult(shareScanIntent, POSIT_INTENT_NUMBER);
        return null;
    }

    /**
     * Asks the payment app for the result of the last payment, with confirmation and without its
     * result screen; the answer comes back under POSIT_LAST_TRAN_INTENT_NUMBER. cancel falls back
     * to this when no transaction id is known.
     */
    public void getLastTransaction(){
        Log.d(TAG, "getLastTransaction");
        Uri.Builder posIntentBuilder = new Uri.Builder();
        posIntentBuilder.scheme(POS_SCHEME)
                .authority("service")
                .appendQueryParameter("callerPackage",  callerPackage)
                .appendQueryParameter("gtID", gtID)
                .appendQueryParameter("terminalId",terminalId)
                .appendQueryParameter("serviceOperation",  SERVICE_LAST_PAYMENT_RESULT)
                .appendQueryParameter("shareAndroid", "False")
                .appendQueryParameter("confirmOperation", "True")
                .appendQueryParameter("showResult",  "False")
                .appendQueryParameter("receiptType", RECEIPT_TYPE);

        Uri posLinkUri = posIntentBuilder.build();
        // start POSiT app
        Intent shareScanIntent = new Intent(Intent.ACTION_VIEW, posLinkUri);
        shareScanIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        mainActivity.startActivityForResult(shareScanIntent, POSIT_LAST_TRAN_INTENT_NUMBER);
    }


    /**
     * Starts a reversal of onlineID. When onlineID is null it is read from the stored last
     * transaction id, which needs the activity to be MainActivity; always returns null.
     */
    public CardPaymentResult cancel(String onlineID, double amount ) {
        try {
            if ( onlineID == null) {
                onlineID = ((MainActivity) mainActivity).getSettingUtils().getLastTerminalTransactionId();
            }
            // no transaction id available: request the last transaction instead
            if ( onlineID == null || onlineID.equals("") ) {
                getLastTransaction();
                return null;
            }

            Log.d(TAG, "cancel");
            // Ids longer than 30 characters are cut to their first 30, so a 35-character id loses
            // its last 5.
            if ( onlineID.length() > 30)
                onlineID = onlineID.substring(0,30);
            Uri posLinkUri = new Uri.Builder().scheme(POS_SCHEME)
                    .authority("payment")
                    .appendQueryParameter("callerPackage",  callerPackage)
                    .appendQueryParameter("gtID", gtID)
                    .appendQueryParameter("paymentType", PAYMENT_TYPE_REVERSAL)
                    .appendQueryParameter("terminalId",terminalId)
                    .appendQueryParameter("currency", currency)
                    .appendQueryParameter("amount",String.valueOf(amount) )
                    .appendQueryParameter("onlineID", onlineID)
                    .appendQueryParameter("showResult",  String.valueOf(showResult))
                    .appendQueryParameter("receiptType", RECEIPT_TYPE)
                    .build();
            // The answer returns under POSIT_CANCEL_INTENT_NUMBER.
            mainActivity.startActivityForResult(new Intent(Intent.ACTION_VIEW, posLinkUri), POSIT_CANCEL_INTENT_NUMBER);
        }catch (Exception ex){
            Log.e(TAG,ex.getMessage());
        }
        return null;
    }

    @Override
    public String getTransactionId(){
        return this.transactionId;
    }
}
