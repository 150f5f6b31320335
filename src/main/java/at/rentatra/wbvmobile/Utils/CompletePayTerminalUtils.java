/*
 * Starts a card purchase in an external payment app through an intent; the outcome comes back
 * later through the activity result. purchase stores the session id in the app settings, launches
 * the app with the amount and reference, and returns null once the launch has gone out. Only a
 * failed launch returns a result at once. The constructor's context has to be an Activity, and
 * purchase also casts it to MainActivity; a failed cast lands in the catch and becomes a failure
 * result.
 */
package at.rentatra.wbvmobile.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import at.rentatra.wbvmobile.MainActivity;
import at.rentatra.wbvmobile.data.CardPaymentResult;

public class CompletePayTerminalUtils {

    private Activity mainActivity;
    final String TAG = "CompletePayTerminalUtils";

    public CompletePayTerminalUtils(Context mainContext) {

        mainActivity = (Activity) mainContext;
    }

    public static final String TERMINAL_TYPE = "CompletePay";
    /**
     * Distinct request codes let the activity tell which terminal call a result in
     * onActivityResult belongs to.
     */
    public static final int COMPLETE_PURCHASE_INTENT_NUMBER = 5689;
    public static final int COMPLETE_LAST_TRAN_INTENT_NUMBER = 5690;
    public static final int COMPLETE_CANCEL_INTENT_NUMBER = 5691;

    private double _paymentAmount = 0;
    private String _paymentRefernce = "";
    private String _transactionId = "";
    private CardPaymentResult _lastCardPaymentResult = null;


    public CardPaymentResult purchase(String paRef, double amount) {

        Log.d(TAG, "purchase");

        try {

            _paymentAmount = amount;

            String sessionId = paRef;
            // The reference sent to the payment app is cut to its first 30 characters, while the
            // full paRef is kept in _paymentRefernce.
            if(paRef.length() > 30)
                sessionId = paRef.substring(0, 30);

            _paymentRefernce = paRef;

            ((MainActivity)mainActivity).getSettingUtils().setTerminalLastSessionId(sessionId);

            Intent intent = new Intent("com.cardcomplete.paydroid.intent.action.MAKE_TRANSACTION");

            // Brings an already running instance of the payment app to the front instead of
            // stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("Version", (short) 1);
            intent.putExtra("TransactionType", (byte) PaxTerminalUtils.TransactionType.Authorization.getValue());
            // Casting the double to long drops any fraction: 1250.0 is sent as 1250, and 12.99 as
            // 12.
            intent.putExtra("Amount", (long) amount);
            intent.putExtra("ReferenceNumber", sessionId);
            // The outcome arrives later in the activity's onActivityResult with this request code,
            // which is why this path returns null.
            mainActivity.startActivityForResult(intent, COMPLETE_PURCHASE_INTENT_NUMBER);

            Log.d(TAG, "purchase.startActivityForResult: JSON");

        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));

            // the payment app could not be started: the caller gets the failure at once
            CardPaymentResult cardPaymentResult = new CardPaymentResult();
            cardPaymentResult.isOk = false;
            cardPaymentResult.paymentReference = paRef;
            cardPaymentResult.responseText = e.getMessage();
            cardPaymentResult.encodeBase64();
            return cardPaymentResult;
        }

        return null;
    }
}
