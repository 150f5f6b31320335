/*
 * Runs card payments on a terminal through the TecsClient ECR library: purchase, cancel, closing
 * the batch and aborting the last purchase. Amounts come in as cents and are divided by 100 before
 * each terminal call. purchase remembers the amount, the full reference and the terminal's last
 * transaction id, and abort uses these to cancel that purchase, so abort depends on an earlier
 * purchase. purchase and cancel return from a finally block, so every outcome, including an
 * exception, becomes a Base64-encoded CardPaymentResult.
 */
package at.rentatra.wbvmobile.Utils;

import android.util.Log;

import at.evronix.pos.ecr.ECRBase;
import at.evronix.pos.ecr.ECRCommunicationException;
import at.evronix.pos.ecr.ECRException;
import at.evronix.pos.ecr.Response;
import at.evronix.pos.ecr.tecs.TecsClient;
import at.rentatra.wbvmobile.data.CardPaymentResult;

public class EvronixTerminalUtils {

    public static final String TERMINAL_TYPE = "Evronix";

    /**
     * Three minutes in milliseconds: 3 * 60 * 1000 = 180000.
     */
    final int timeout = 3 * 60 * 1000;
    final String currency = "EUR";
    boolean ssl = false;
    String language = "DE";

    /**
     * Created once in the constructor and shared by all calls; response holds the reply to the
     * most recent call.
     */
    ECRBase terminal = null;
    Response response = null;

    private double _paymentAmount = 0;
    private String _paymentRefernce = "";
    private String _transactionId = "";
    private CardPaymentResult _lastCardPaymentResult = null;
    private TerminalUtils.TerminalAction _terminalAction = TerminalUtils.TerminalAction.PURCHASE;

    public EvronixTerminalUtils(String tid, String host, int port, String password, String[] terminalHeaders, boolean ssl)
    {
        // The connection settings go straight into the client, together with the fixed DE language
        // and EUR currency fields.
        terminal = new TecsClient(tid, password, host, port, timeout, ssl, language, currency, terminalHeaders);
    }


    public CardPaymentResult purchase(String paymentReference, double amount) {

        CardPaymentResult cardPaymentResult = new CardPaymentResult();

        String reference = paymentReference;
        // The reference sent to the terminal is cut to 20 characters, while the result keeps the
        // full paymentReference.
        if(paymentReference.length() > 20)
            reference = paymentReference.substring(0, 20);

        try {
            _paymentAmount = amount;
            _paymentRefernce = paymentReference;
            // The amount is in cents, so 1250 reaches the terminal as 12.5.
            response = terminal.purchase(amount / 100, reference);
            // Stored right after the call, whatever the response says, so abort can cancel this
            // purchase later.
            _transactionId = terminal.getLastTransactionId();

            // On success, the receipts, card data and amount come from the terminal's response. On
            // a decline, the result gets - placeholders and amount 0 but keeps the terminal's
            // response text.
            if (response.isOk()) {
                Log.i("TU.purchase", "success");

                cardPaymentResult.merchantReceipt = response.getMerchantReceipt();
                cardPaymentResult.cardNumber = response.getCardNumber();
                cardPaymentResult.customerReceipt = response.getCustomerReceipt();
                cardPaymentResult.pan = response.getPAN();
                cardPaymentResult.transactionId = response.getTransactionId();
                cardPaymentResult.receiptNumber = response.getReceiptNo();
                cardPaymentResult.isOk = true;
                cardPaymentResult.isSignature = response.isSignature();
                cardPaymentResult.paymentReference = paymentReference;
                cardPaymentResult.amount = response.getAmount();
                cardPaymentResult.responseText = response.getResponseText();

            } else {
                Log.w("TU.purchase", "failed");
                cardPaymentResult.isOk = false;
                cardPaymentResult.amount = 0;
                cardPaymentResult.paymentReference = _paymentRefernce;
                cardPaymentResult.transactionId = "-";
                cardPaymentResult.customerReceipt = "-";
                cardPaymentResult.merchantReceipt = "-";
                cardPaymentResult.responseText = response.getResponseText();
            }

        } catch (ECRCommunicationException ce){
            // Each exception path fills in the same failure shape as a decline, with the exception
            // message as the response text.
            Log.e("TU.purchase ECRCommunicationException:", ce.getMessage());
            String responseText = ce.getMessage();

            cardPaymentResult.isOk = false;
            cardPaymentResult.amount = 0;
            cardPaymentResult.paymentReference = _paymentRefernce;
            cardPaymentResult.transactionId = "-";
            cardPaymentResult.customerReceipt = "-";
            cardPaymentResult.merchantReceipt = "-";
            cardPaymentResult.responseText = responseText;

        } catch (ECRException ee){
            Log.e("TU.purchase ECRException:", ee.getMessage());
            String responseText = ee.getMessage();

            cardPaymentResult.isOk = false;
            cardPaymentResult.amount = 0;
            cardPaymentResult.paymentReference = _paymentRefernce;
            cardPaymentResult.transactionId = "-";
            cardPaymentResult.responseText = responseText;
            cardPaymentResult.customerReceipt = "-";
            cardPaymentResult.merchantReceipt = "-";

        } catch (Exception e){
            Log.e("TU.purchase Exception:", e.getMessage());
            String responseText = e.getMessage();

            cardPaymentResult.isOk = false;
            cardPaymentResult.amount = 0;
            cardPaymentResult.paymentReference = _paymentRefernce;
            cardPaymentResult.transactionId = "-";
            cardPaymentResult.responseText = responseText;
            cardPaymentResult.customerReceipt = "-";
            cardPaymentResult.merchantReceipt = "-";

        } finally {
            // Returning from finally makes every path end with the encoded result, including a
            // catch block that itself throws.
            cardPaymentResult.encodeBase64();
            return  cardPaymentResult;
        }
    }

    public CardPaymentResult cancel(String uuId, String paymentReference, double amount){

        CardPaymentResult cardPaymentResult = new CardPaymentResult();

        try {
            // uuId names the transaction to cancel; amount is in cents and is divided as in
            // purchase.
            response = terminal.cancel(amount / 100 , uuId);

            if(response.isOk()) {
                cardPaymentResult.merchantReceipt = response.getMerchantReceipt();
                cardPaymentResult.cardNumber = response.getCardNumber();
                cardPaymentResult.customerReceipt = response.getCustomerReceipt();
                cardPaymentResult.pan = response.getPAN();
                cardPaymentResult.transactionId = response.getTransactionId();
                cardPaymentResult.receiptNumber = response.getReceiptNo();
                cardPaymentResult.isOk = true;
                cardPaymentResult.isSignature = response.isSignature();
                cardPaymentResult.paymentReference = paymentReference;
                cardPaymentResult.amount = response.getAmount();
                cardPaymentResult.responseText = response.getResponseText();

            } else {
                cardPaymentResult.isOk = false;
                cardPaymentResult.amount = 0;
                cardPaymentResult.paymentReference = _paymentRefernce;
                cardPaymentResult.transactionId = "-";
                cardPaymentResult.responseText = response.getResponseText();

            }
        } catch (ECRException ee){
            String responseText = ee.getMessage();

            cardPaymentResult.isOk = false;
            cardPaymentResult.amount = 0;
            cardPaymentResult.paymentReference = _paymentRefernce;
            cardPaymentResult.transactionId = "-";
            cardPaymentResult.responseText = responseText;
            // On cancel's exception paths the receipts are empty strings, not the - that purchase
            // uses.
            cardPaymentResult.customerReceipt = "";
            cardPaymentResult.merchantReceipt = "";

        } catch (Exception e){
            String responseText = e.getMessage();

            cardPaymentResult.isOk = false;
            cardPaymentResult.amount = 0;
            cardPaymentResult.paymentReference = _paymentRefernce;
            cardPaymentResult.transactionId = "-";
            cardPaymentResult.responseText = responseText;
            cardPaymentResult.customerReceipt = "";
            cardPaymentResult.merchantReceipt = "";

        } finally {
            cardPaymentResult.encodeBase64();
            return cardPaymentResult;
        }
    }

    public String getTransactionId()
    {
        // Id stored by the last purchase call; empty before any purchase.
        return _transactionId;
    }

    /**
     * Closes the terminal's batch (end of day); true when the terminal confirms it.
     */
    public boolean closeBatch()
    {
        try {
            // Any exception counts as the terminal not confirming.
            return terminal.closeBatch(0).isOk();
        } catch (Exception e) {
            Log.e("EvronixTerminalUtils", "closeBatch: " + e.getMessage());
            return false;
        }
    }

    public void abort()
    {
        try {
            // Cancels the last purchase using the amount and id that purchase stored; before any
            // purchase, these are 0 and an empty id. The outcome is only logged and never reaches
            // the caller.
            Log.i("EvronixTerminalUtils", "abort:started");
            // _paymentAmount is kept in cents, the terminal expects the amount in euros
            Response abortResponse =  terminal.cancel(_paymentAmount / 100, _transactionId);

            if(!abortResponse.isOk())
                Log.e("EvronixTerminalUtils", "abort:failed");
            else
                Log.i("EvronixTerminalUtils", "abort:success");

        } catch (ECRException e) {
            Log.e("EvronixTerminalUtils", "abort: " + e.getMessage());

        } catch (ECRCommunicationException ce){
            Log.e("EvronixTerminalUtils", "abort: " + ce.getMessage());

        } catch (Exception ce){
            Log.e("EvronixTerminalUtils", "abort: " + ce.getMessage());
        }

    }
}
