/*
 * Starts an external payment app for a card purchase, a cancellation (reversal) or a query of the
 * last transaction, each through an intent with its own request code. Results come back to the
 * hosting MainActivity's activity-result handling, not to these methods. The methods share the
 * last payment reference, transaction id and amount: purchase and setLastCardPaymentResult write
 * them, and abort reads them. The context must be a MainActivity, because the stored session id
 * and payment references are read and written through its SettingUtils.
 */
package at.rentatra.wbvmobile.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import at.rentatra.wbvmobile.MainActivity;
import at.rentatra.wbvmobile.data.CardPaymentResult;
import at.rentatra.wbvmobile.data.ToMPurchase;
import at.rentatra.wbvmobile.data.ToMReversal;

import java.util.UUID;

public class ToMTerminalUtils {
    final String TAG = "ToMTerminalUtils";
    /**
     * Sent as WPI_VERSION on every request this class starts.
     */
    final String TOM_VERSION = "2.1";
    public static final String TERMINAL_TYPE = "ToM";
    /**
     * Distinct request codes let the activity's result callback tell purchase, last-transaction
     * and cancel replies apart.
     */
    public static final int TOM_PURCHASE_INTENT_NUMBER = 5679;
    public static final int TOM_LAST_TRAN_INTENT_NUMBER = 5680;
    public static final int TOM_CANCEL_INTENT_NUMBER = 5681;

    private double _paymentAmount = 0d;
    private String _paymentRefernce = "";
    private String _transactionId = "";
    private CardPaymentResult _lastCardPaymentResult = null;
    private Activity mainActivity;

    public ToMTerminalUtils(Context context) {
        mainActivity = (Activity) context;
    }

    /**
     * Returns null once the intent is started, because the real outcome arrives later as an
     * activity result; a non-null failed result is returned only when something here throws.
     */
    public CardPaymentResult purchase(String paymentReference, double amount) {
        Log.d(TAG, "purchase");
        try {
            _paymentAmount = amount;
            String transactionNumber = paymentReference;
            // The reference is cut to 30 characters (a 35-character reference keeps its first 30),
            // and that same short value is saved and used as the session id, so getLastTransaction
            // can ask about it later.
            if (transactionNumber.length() > 30) {
                transactionNumber = transactionNumber.substring(0, 30);
            }

            _paymentRefernce = paymentReference;
            ((MainActivity) mainActivity).getSettingUtils().setTerminalLastSessionId(transactionNumber);
            // The cast drops any fraction, so an amount of 1250.9 is sent as 1250.
            ToMPurchase transaction = new ToMPurchase((int) amount, transactionNumber);
            Intent in = new Intent("com.worldline.payment.action.PROCESS_TRANSACTION");
            in.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            in.putExtra("WPI_SERVICE_TYPE", "WPI_SVC_PAYMENT");
            in.putExtra("WPI_REQUEST", transaction.toJson());
            in.putExtra("WPI_VERSION", TOM_VERSION);
            in.putExtra("WPI_SESSION_ID", transactionNumber);
            mainActivity.startActivityForResult(in, TOM_PURCHASE_INTENT_NUMBER);
            Log.d(TAG, "purchase.startActivityForResult:" + transaction.toJson());
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            // The failure result carries the exception message as responseText, so the caller can
            // show why the purchase could not start.
            CardPaymentResult cardPaymentResult = new CardPaymentResult();
            cardPaymentResult.isOk = false;
            cardPaymentResult.paymentReference = paymentReference;
            cardPaymentResult.responseText = ex.getMessage();
            cardPaymentResult.encodeBase64();
            return cardPaymentResult;
        }
        return null;
    }

    /**
     * Always returns null: the outcome of a reversal arrives as an activity result. A null
     * paymentReference throws inside the try and is only logged.
     */
    public CardPaymentResult cancel(String transactionNumber, String paymentReference) {
        // without a given transaction number fall back to the last saved payment solution reference
        try {
            if (transactionNumber == null) {
                transactionNumber = ((MainActivity) mainActivity).getSettingUtils().getLastTerminalPaymentSolutionReference();
            }
            // With no usable transaction number, no reversal is possible, so the terminal is asked
            // for its last transaction instead.
            if (transactionNumber == null || transactionNumber.equals("")) {
                getLastTransaction();
                return null;
            } else {
                Log.d(TAG, "cancel");
                String transactionNumberShort = paymentReference;
                if (transactionNumberShort.length() > 30) {
                    transactionNumberShort = transactionNumberShort.substring(0, 30);
                }
                ToMReversal transaction = new ToMReversal(transactionNumber, transactionNumberShort);
                // Each cancel gets a fresh session id: a random UUID without dashes has 32 hex
                // characters, and the first 29 are kept.
                String transactionNumberSession = UUID.randomUUID().toString();
                transactionNumberSession = transactionNumberSession.replaceAll("-", "");
                transactionNumberSession = transactionNumberSession.substring(0, 29);
                Intent in = new Intent("com.worldline.payment.action.PROCESS_TRANSACTION");
                in.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                in.putExtra("WPI_SERVICE_TYPE", "WPI_SVC_CANCEL_PAYMENT");
                in.putExtra("WPI_REQUEST", transaction.toJson());
                in.putExtra("WPI_VERSION", TOM_VERSION);
                in.putExtra("WPI_SESSION_ID", transactionNumberSession);
                mainActivity.startActivityForResult(in, TOM_CANCEL_INTENT_NUMBER);
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
        return null;
    }

    /**
     * Does nothing when no session id is stored. A null stored id throws here, which cancel's
     * catch absorbs when cancel is the caller.
     */
    public void getLastTransaction() {
        Log.d(TAG, "getLastTransaction");
        String transactionNumber = ((MainActivity) mainActivity).getSettingUtils().getLastTerminalSessionId();
        String transactionNumberShort = transactionNumber;
        // Purchase already stored at most 30 characters, so this cut only matters for ids saved
        // some other way.
        if (transactionNumberShort.length() > 30) {
            transactionNumberShort = transactionNumberShort.substring(0, 30);
        }

        if (!transactionNumber.equals("")) {
            Intent in = new Intent("com.worldline.payment.action.PROCESS_INFORMATION");
            in.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            in.putExtra("WPI_SERVICE_TYPE", "WPI_SVC_LAST_TRANSACTION");
            in.putExtra("WPI_VERSION", TOM_VERSION);
            in.putExtra("WPI_SESSION_ID", transactionNumberShort);
            mainActivity.startActivityForResult(in, TOM_LAST_TRAN_INTENT_NUMBER);
        }
    }

    /**
     * Uses the id and reference from the last setLastCardPaymentResult. Before any result they are
     * "", so cancel skips the stored-reference fallback and falls through to the last-transaction
     * query.
     */
    public void abort(){
        try{
            Log.i(TAG,"abort:started");
            cancel(_transactionId,_paymentRefernce);
        }
        catch (Exception e)
        {
            Log.e("EvronixTerminalUtils", "abort: "+e.getMessage() );
        }
    }

    /**
     * The three fields are replaced together, so a later abort targets exactly this result's
     * transaction.
     */
    public void setLastCardPaymentResult(CardPaymentResult cardPaymentResult){
        _lastCardPaymentResult = cardPaymentResult;
        _paymentRefernce = cardPaymentResult.paymentReference;
        _transactionId = cardPaymentResult.transactionId;
    }

    public String getTransactionId()
    {
        return _transactionId;
    }
    public String getPaymentRefernce()
    {
        return _paymentRefernce;
    }
    public double getPaymentAmount()
    {
        return _paymentAmount;
    }
}
