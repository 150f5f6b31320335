/*
 * Sends card-terminal requests to an external payment app as Android intents launched from the
 * host activity. Purchase, last-receipt, refund and end-of-day requests all share one layout: the
 * same action, the reorder-to-front flag, protocol version 1, a byte transaction type and a
 * printer flag, each launched with its own request code. Purchase records the amount and reference
 * in fields and stores the shortened session id in the app settings. Cancel reads a last terminal
 * transaction id from those settings when it gets none, and asks for the last receipt instead when
 * no id is found.
 */
package at.rentatra.wbvmobile.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import at.rentatra.wbvmobile.MainActivity;
import at.rentatra.wbvmobile.data.CardPaymentResult;
import at.rentatra.wbvmobile.data.ToMPurchase;

/**
 * Builds transaction requests for the payment app behind INTENT_ACTION_TYPE_TRANSACTION. Every
 * request is sent with startActivityForResult, so the outcome comes back later to the host
 * activity's onActivityResult, told apart by the PAX_*_INTENT_NUMBER request codes. The
 * CardPaymentResult-returning methods therefore return null, except a purchase that could not be
 * started, which returns its failed result.
 */
public class PaxTerminalUtils{
    private final String TAG = "PaxTerminalUtils";
    private final String INTENT_ACTION_TYPE_TRANSACTION = "com.cardcomplete.paydroid.intent.action.MAKE_TRANSACTION";
    private final int REQUEST_CODE = 100;
    private final String BUNDLE_KEY_VERSION = "Version";
    private final String BUNDLE_KEY_USER_NAME = "UserId";
    private final String BUNDLE_KEY_PASSWORD = "Password";
    private final String BUNDLE_KEY_TRANSACTION_TYPE = "TransactionType";
    private final String BUNDLE_KEY_AMOUNT = "Amount";
    private final String BUNDLE_KEY_REFERENCE_RECEIPT_NUMBER = "ReferenceReceiptNumber";
    private final String BUNDLE_KEY_AUTHORIZATION_ATTRIBUTE = "AuthorizationAttribute";
    private final String BUNDLE_KEY_REFERENCE_NUMBER = "ReferenceNumber";
    private final String BUNDLE_KEY_LOYALTY_NUMBER = "LoyaltyNumber";
    private final String BUNDLE_KEY_CUSTOMER_EMAIL = "CustomerEMail";
    private final String BUNDLE_KEY_IS_TIP_ENABLED = "IsTipEnabled";
    private final String BUNDLE_KEY_CASHIER_EMAIL = "CashierEMail";
    private final String BUNDLE_KEY_IS_BANDWIDTH_AVAILABLE = "IsBandwidthAvailable";
    private final String BUNDLE_KEY_IS_BROWSER_FUNCTION_ENABLED = "IsBrowserFunctionEnabled";
    private final String BUNDLE_KEY_CHECK_DUPLICATE_TRANSACTION = "CheckDuplicateTransaction";
    private final String BUNDLE_KEY_REPEAT_RECEIPT = "RepeatReceipt";
    private final String BUNDLE_KEY_REPEAT_TERMINAL_RESULT_DATA = "RepeatTerminalResultData";
    private final String BUNDLE_KEY_IS_PRINTER_AVAILABE = "IsPrinterAvailable";
    private final String BUNDLE_KEY_ASK_TERMINAL_SELECTION = "ShouldAskForTerminalSelection";
    private final String BUNDLE_KEY_CASHBACK_AMOUNT = "CashbackAmount";
    private final String BUNDLE_KEY_TRANSACTION_RESULT_CODE = "TransactionResultCode";
    private final String BUNDLE_KEY_CUSTOMER_RECEIPT = "CustomerReceipt";
    private final String BUNDLE_KEY_MERCHANT_RECEIPT = "MerchantReceipt";
    private final String BUNDLE_KEY_END_OF_DAY_RECEIPT = "EndOfDayReceipt";
    private final String BUNDLE_KEY_SIGNATURE = "Signature";
    private final String BUNDLE_KEY_TERMINAL_RESULT_DATA = "TerminalResultData";
    private final String BUNDLE_KEY_TERMINAL_RESULT_CODE = "ResultCode";
    private final String BUNDLE_KEY_TERMINAL_RESULT_AMOUNT = "Amount";
    private final String BUNDLE_KEY_TERMINAL_CURRENCY_CODE = "CurrencyCode";
    private final String BUNDLE_KEY_TERMINAL_TRACE_NUMBER = "Trace";
    private final String BUNDLE_KEY_TERMINAL_TIME_STAMP = "TimeStamp";
    private final String BUNDLE_KEY_TERMINAL_PAN = "Pan";
    private final String BUNDLE_KEY_TERMINAL_EXPIRY_DATE = "ExpiryDate";
    private final String BUNDLE_KEY_TERMINAL_SEQUENCE_NUMBER = "SequenceNumber";
    private final String BUNDLE_KEY_TERMINAL_CARD_TYPE = "CardType";
    private final String BUNDLE_KEY_TERMINAL_CARD_NAME = "CardName";
    private final String BUNDLE_KEY_TERMINAL_PAYMENT_TYPE = "PaymentType";
    private final String BUNDLE_KEY_TERMINAL_CH_VERIFICATION_METHOD = "CardHolderVerificationMethod";
    private final String BUNDLE_KEY_TERMINAL_TERMINAL_ID = "TerminalId";
    private final String BUNDLE_KEY_TERMINAL_AID = "Aid";
    private final String BUNDLE_KEY_TERMINAL_APPLICATION_ID = "ApplicationId";
    private final String BUNDLE_KEY_TERMINAL_RECEIPT_NUMBER = "ReceiptNumber";
    private final String BUNDLE_KEY_TERMINAL_TURNOVER_NUMBER = "TurnoverNumber";
    private final String BUNDLE_KEY_TERMINAL_VU_NUMBER = "VuNumber";
    private final String BUNDLE_KEY_TERMINAL_ADDITIONAL_TEXT = "AdditionalText";
    private final String BUNDLE_KEY_TERMINAL_ADDITIONAL_DATA = "AdditionalData";
    private final String BUNDLE_KEY_TERMINAL_TOTAL_AMOUNT = "TotalAmount";
    private final String BUNDLE_KEY_TERMINAL_SINGLE_AMOUNTS = "SingleAmounts";
    private final String BUNDLE_KEY_TERMINAL_TRACK1 = "Track1";
    private final String BUNDLE_KEY_TERMINAL_TRACK2 = "Track2";
    private final String BUNDLE_KEY_TERMINAL_TRACK3 = "Track3";
    public static final String TERMINAL_TYPE = "Pax";
    /**
     * The value is boxed, so each putExtra casts it to short; without the cast Java would pick the
     * Serializable overload, and the extra would no longer be sent as a primitive short.
     */
    private final Short BUNDLE_KEY_VERSION_VALUE = 1;
    /**
     * The result code to compare in onActivityResult.
     */
    public static final int PAX_RESULT_OK = Activity.RESULT_OK;
    /**
     * Each request type has its own code so onActivityResult can tell which launch a result
     * belongs to. Note that cancel can end up launching under 5661 rather than 5662.
     */
    public static final int PAX_PURCHASE_INTENT_NUMBER = 5660;
    public static final int PAX_LAST_TRAN_INTENT_NUMBER = 5661;
    public static final int PAX_CANCEL_INTENT_NUMBER = 5662;
    public static final int PAX_DAYCLOSE_INTENT_NUMBER = 5663;
    /**
     * Each value is narrowed to a byte when put into the intent; all values from 1 to 10 fit, so
     * none are changed by the cast.
     */
    public enum TransactionType {
        Authorization(1),
        TelephonicAuthorization(2),
        Refund(3),
        EndOfDay(4),
        RepeatReceipt(5),
        Reservation(6),
        PurchaseAfterReservation(7),
        Reversal(8),
        ReadCard(9),
        BalanceReturn(10);

        private final int value;

        TransactionType(final int newValue) {
            value = newValue;
        }

        public int getValue() { return value; }
    }
    private Activity mainActivity;
    /**
     * Set only by purchase, before anything that can throw, so it holds the latest requested total
     * even when the launch failed.
     */
    private double _paymentAmount = 0;
    private String _paymentRefernce = "";
    private String _transactionId = "";
    /**
     * The context must be an Activity, or the cast throws ClassCastException here, outside any
     * try. purchase and cancel also cast it to MainActivity; there a failed cast is caught,
     * returned as a failed result by purchase and only logged by cancel.
     */
    public PaxTerminalUtils(Context context) {

        mainActivity =(Activity) context;
    }

    /**
     * Returns null right after launching the request. An exception, such as a null sessionid or
     * no app for the request, is logged and returned as a failed result.
     */
    public CardPaymentResult purchase(String sessionid, double total) {
        Log.d(TAG, "purchase");
        try {
            // A null sessionid gets past this line and throws on the length check below, which
            // makes purchase return a failed result.
            _paymentAmount =total;
            // shorten long session ids before using them as terminal reference
            String newRef = sessionid;
            // For example, a 30-character id keeps its first 25 characters, while an id of 25
            // characters or fewer is used unchanged.
            if(sessionid.length()>25)
                newRef = sessionid.substring(0,25);
            // Keeps the full, untruncated id, whereas the terminal and the settings get the
            // shortened newRef.
            _paymentRefernce = sessionid;
            ((MainActivity)mainActivity).getSettingUtils().setTerminalLastSessionId(newRef);
             // The int cast drops the fraction (1250.7 becomes 1250); this object is only used for
             // the log line after the launch.
             ToMPurchase purchase = new ToMPurchase((int)total,newRef);
            Intent myIntent = new Intent(INTENT_ACTION_TYPE_TRANSACTION);
            // Brings an already running instance of the target activity to the front instead of
            // stacking a new one.
            myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            myIntent.putExtra(BUNDLE_KEY_VERSION, (short) BUNDLE_KEY_VERSION_VALUE);
            // A purchase is sent as an Authorization, byte value 1.
            myIntent.putExtra(BUNDLE_KEY_TRANSACTION_TYPE, (byte)TransactionType.Authorization.getValue());
            // The long cast drops any fractional part, so 1250.7 is sent as 1250.
            myIntent.putExtra(BUNDLE_KEY_AMOUNT, (long)total);
            myIntent.putExtra(BUNDLE_KEY_REFERENCE_NUMBER,newRef);
            myIntent.putExtra(BUNDLE_KEY_IS_PRINTER_AVAILABE, true);
            // If no installed app handles the action, this throws ActivityNotFoundException, which
            // is turned into the failed result below.
            mainActivity.startActivityForResult(myIntent, PAX_PURCHASE_INTENT_NUMBER);
            Log.d(TAG, "purchase.startActivityForResult:" +purchase.toJson());
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            CardPaymentResult cardPaymentResult = new CardPaymentResult();
            cardPaymentResult.isOk = false;
            // Uses the original sessionid rather than the truncated one, so the failed result can
            // carry a null reference when sessionid was null.
            cardPaymentResult.paymentReference = sessionid;
            cardPaymentResult.responseText = ex.getMessage();
            cardPaymentResult.encodeBase64();
            return cardPaymentResult;
        }

        return null;
    }

    /**
     * Asks the terminal to repeat its last receipt and returns immediately; the answer arrives
     * under PAX_LAST_TRAN_INTENT_NUMBER, and failures are only logged.
     */
    public void getLastTransaction(){
        Log.d(TAG, "getLastTransaction");

        try {
            Intent myIntent = new Intent(INTENT_ACTION_TYPE_TRANSACTION);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            myIntent.putExtra(BUNDLE_KEY_VERSION, (short) BUNDLE_KEY_VERSION_VALUE);
            // RepeatReceipt (byte value 5) carries no amount or reference.
            myIntent.putExtra(BUNDLE_KEY_TRANSACTION_TYPE,(byte)TransactionType.RepeatReceipt.getValue());
            myIntent.putExtra(BUNDLE_KEY_IS_PRINTER_AVAILABE,true);

            mainActivity.startActivityForResult(myIntent, PAX_LAST_TRAN_INTENT_NUMBER);
            Log.d(TAG, "getLastTransaction.startActivityForResult");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }
    /**
     * Starts a Refund of the given receipt number and always returns null. The outcome comes later
     * under PAX_CANCEL_INTENT_NUMBER, or under PAX_LAST_TRAN_INTENT_NUMBER when no id is
     * available.
     */
    public CardPaymentResult cancel(String transkationId)
    {
        try
        {
            // Only null triggers the lookup in settings; an empty string skips it and goes
            // straight to the fallback below.
            if(transkationId ==null){
                transkationId = ((MainActivity)mainActivity).getSettingUtils().getLastTerminalTransactionId();
            }
            if(transkationId ==null || transkationId.equals("")) {
                // With no id anywhere, no refund is attempted and the last receipt is requested
                // instead, so the caller cannot tell from the null return which request was sent.
                getLastTransaction();
                return null;
            }
            Log.d(TAG, "cancel");
            Intent myIntent = new Intent(INTENT_ACTION_TYPE_TRANSACTION);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            myIntent.putExtra(BUNDLE_KEY_VERSION, (short) BUNDLE_KEY_VERSION_VALUE);
            // Refund, byte value 3, identifies the original transaction by the reference receipt
            // number rather than by an amount.
            myIntent.putExtra(BUNDLE_KEY_TRANSACTION_TYPE,(byte)TransactionType.Refund.getValue());
            myIntent.putExtra(BUNDLE_KEY_REFERENCE_RECEIPT_NUMBER,transkationId);
            // Printing is turned off for refunds, unlike purchases and receipt repeats.
            myIntent.putExtra(BUNDLE_KEY_IS_PRINTER_AVAILABE,false);
            Log.d(TAG, "cancel.startActivityForResult:" +transkationId);
            mainActivity.startActivityForResult(myIntent,PAX_CANCEL_INTENT_NUMBER);

        }catch (Exception ex){
            Log.e(TAG, ex.getMessage());
        }
        return null;
    }

    /**
     * Starts the terminal's end-of-day closing with printing off and always returns null; the
     * result arrives under PAX_DAYCLOSE_INTENT_NUMBER, and a failed launch is only logged.
     */
    public CardPaymentResult endOfDay(){
        Log.d(TAG, "end of day");
        try {
            Intent myIntent = new Intent(INTENT_ACTION_TYPE_TRANSACTION);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            myIntent.putExtra(BUNDLE_KEY_VERSION, (short) BUNDLE_KEY_VERSION_VALUE);
            myIntent.putExtra(BUNDLE_KEY_TRANSACTION_TYPE, (byte)TransactionType.EndOfDay.getValue());
            myIntent.putExtra(BUNDLE_KEY_IS_PRINTER_AVAILABE, false);
            mainActivity.startActivityForResult(myIntent,PAX_DAYCLOSE_INTENT_NUMBER);
            Log.d(TAG, "end of day started");
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
        return null;
    }
}
