/*
 * Sends card-terminal operations to one of four back-ends, chosen by TerminalType when the object
 * is built; only that back-end's helper is created. purchase first checks the open-transaction
 * state kept by the MainActivity's SettingUtils. It refuses while a payment is open; otherwise it
 * records a new open transaction and then calls the terminal. cancel, abort, endOfDay,
 * checkLastTransaction and getTransactionId switch on the same type, and for some back-ends they
 * have no case and do nothing or return null. The last accepted payment result, reference and
 * amount are kept in fields for later reads.
 */
package at.rentatra.wbvmobile.Utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import at.evronix.pos.ecr.ECRBase;
import at.evronix.pos.ecr.Response;
import at.rentatra.wbvmobile.MainActivity;
import at.rentatra.wbvmobile.R;
import at.rentatra.wbvmobile.data.CardPaymentResult;

import org.apache.log4j.Level;

public class TerminalUtils {

    TerminalUtilListener _listener;
    final int timeout = 1000 * 60 * 3;
    final String currency = "EUR";
    boolean ssl = false;
    String language = "DE";

    ECRBase terminal = null;
    Response response = null;
    private double _paymentAmount = 0.0;
    private String _paymentRefernce;
    private CardPaymentResult _lastCardPaymentResult;
    private TerminalAction _terminalAction;
    private Context currentContext;
    private TerminalType terminalType;
    private EvronixTerminalUtils evronixTerminalUtils;
    private POSiTTerminalUtils positTerminalUtils;
    private ToMTerminalUtils toMTerminalUtils;
    private PaxTerminalUtils paxTerminalUtils;

    /**
     * Leaves the context and every back-end null, so the dispatching methods need an instance
     * built by the other constructor.
     */
    public TerminalUtils()
    {
        _paymentRefernce = "";
        _lastCardPaymentResult = null;
        _terminalAction = TerminalAction.PURCHASE;
        terminalType = TerminalType.Evronix;
        evronixTerminalUtils = null;
        positTerminalUtils = null;
        toMTerminalUtils = null;
        paxTerminalUtils = null;
    }

    /**
     * currentContext must be a MainActivity; purchase and the other calls cast it. port, password,
     * host, terminalHeaders and ssl are used only by Evronix.
     */
    public TerminalUtils(Context context, TerminalType _terminalType, String tid, String host, int port, String password, String[] terminalHeaders, boolean ssl)
    {
        _paymentRefernce = "";
        _lastCardPaymentResult = null;
        _terminalAction = TerminalAction.PURCHASE;
        terminalType = TerminalType.Evronix;
        evronixTerminalUtils = null;
        positTerminalUtils = null;
        toMTerminalUtils = null;
        paxTerminalUtils = null;

        // Replaces the Evronix default set above. The if-chain then builds only the matching
        // helper, and each switch below depends on that helper being non-null.
        terminalType = _terminalType;

        currentContext = context;

        if (terminalType == TerminalType.Evronix)
        {
            evronixTerminalUtils = new EvronixTerminalUtils(tid, host, port, password, terminalHeaders, ssl);
        }
        else if (terminalType == TerminalType.POSit)
        {
            positTerminalUtils = new POSiTTerminalUtils(context, tid);
        }
        else if (terminalType == TerminalType.ToM)
        {
            toMTerminalUtils = new ToMTerminalUtils(context);

        }
        else if (terminalType == TerminalType.Pax)
        {
            paxTerminalUtils = new PaxTerminalUtils(context);

        }
    }

    /**
     * Evronix cannot look up its last transaction; checkLastTransaction has no Evronix case either.
     */
    public Boolean getLastTransactionIsSupported ()
    {
        if (terminalType == TerminalType.Evronix)
            return false;
        else
            return true;
    }

    public TerminalType getTerminalType ()
    {
        return terminalType;
    }

    public CardPaymentResult purchase(String reference, double amount) {


        ((MainActivity)currentContext).logTransactionInfo("purchase requested:" + reference + ";amount:" + Double.toString(amount), Level.INFO);


        // A payment still marked open blocks a new one. The method returns a failed result with
        // amount 0, receipts "-" and a message from resources, without contacting the terminal or
        // changing stored state.
        if (((MainActivity) currentContext).getSettingUtils().getLastTerminalTransactionStateIsOpen())
        {
            CardPaymentResult outcome = new CardPaymentResult();

            outcome.finished = true;
            outcome.amount = 0;
            outcome.isOk = false;
            outcome.responseText = currentContext.getResources().getString(R.string.error_last_terminaltranscation_isopen);
            outcome.merchantReceipt = "-";
            outcome.customerReceipt = "-";
            outcome.encodeBase64();

            return outcome;

        }

        CardPaymentResult result = null;
       // The state is recorded before the terminal is called, with transaction id "-" and the
       // amount cast to int, so 1250.75 is stored as 1250. The reference also becomes the session
       // id, and the payment-solution reference is cleared. This method itself never marks the
       // transaction closed.
       _paymentRefernce = reference;

       ((MainActivity)currentContext).getSettingUtils().openTerminalTransaction(_paymentRefernce, "-", (int) amount);
       ((MainActivity)currentContext).getSettingUtils().setTerminalLastSessionId(_paymentRefernce);
       ((MainActivity)currentContext).getSettingUtils().setTerminalLastPaymentSolutionReference("");

        try
        {
        switch (terminalType) {

            case Evronix :
                result =  evronixTerminalUtils.purchase(_paymentRefernce, amount);
                break;

            case POSit :
                // POSit receives the amount divided by 100, so 1250 becomes 12.5. The other
                // back-ends receive the amount unchanged.
                result = positTerminalUtils.purchase(_paymentRefernce, amount / 100);
                break;

            case ToM :
                result = toMTerminalUtils.purchase(_paymentRefernce, amount);
                break;

            case Pax :
                result = paxTerminalUtils.purchase(_paymentRefernce, amount);
                break;

            default:
                return null;
        }
            // Saved only when the back-end returns without throwing, even if it returned null. On
            // an exception the method returns null and the previous result stays.
            _lastCardPaymentResult = result;
        }
        catch (Exception ex)
        {
            Log.e("TerminalUtils.purchase", ex.getMessage());
            ((MainActivity)currentContext).logTransactionInfo("purchase requested failed:" + reference + ";amount:" + Double.toString(amount), Level.ERROR);
        }

        return result;
  }

    public CardPaymentResult cancel(String transactionId, String reference, double amount) {


        ((MainActivity)currentContext).logTransactionInfo("cancel requested:" + reference + ";amount:" + Double.toString(amount) + ";transactionId:" + transactionId , Level.INFO);


        CardPaymentResult result = null;

        try {
            // Each back-end takes different arguments: POSit gets the transactionId and
            // amount/100, ToM gets null and the reference, and Pax gets only null. Only Evronix
            // receives all three values.
            switch (terminalType) {

                case Evronix:
                    result = evronixTerminalUtils.cancel(transactionId, reference, amount);
                    break;

                case POSit:
                    result = positTerminalUtils.cancel(transactionId, amount / 100);
                    break;

                case ToM:
                    result = toMTerminalUtils.cancel(null, reference);
                    break;

                case Pax:
                    result = paxTerminalUtils.cancel(null);
                    break;

                default:
                    return null;
            }
        }
        catch (Exception ex)
        {
            Log.e("TerminalUtils.cancel", ex.getMessage());
            ((MainActivity)currentContext).logTransactionInfo("cancel requested:" + reference + ";amount:" + Double.toString(amount) + ";transactionId:" + transactionId , Level.ERROR);

        }
        return result;
    }

    public void abort ()
    {
        // Pax has no case and falls to default, so abort does nothing for it.
        switch (terminalType) {

            case Evronix :
                evronixTerminalUtils.abort();
                break;

            case POSit :
                positTerminalUtils.abort();
                break;


            case ToM :
                toMTerminalUtils.abort();
                break;

            default:
                return;
        }
    }

    /**
     * Evronix closes its batch and Pax runs its end-of-day; POSit and ToM have no end-of-day
     * operation here and do nothing.
     */
    public void endOfDay ()
    {
        switch (terminalType) {

            case Evronix :
                // closeBatch runs on the calling thread. Only the Toast is posted to the UI
                // thread, because toasts must be shown there.
                final boolean closed = evronixTerminalUtils.closeBatch();
                ((MainActivity) currentContext).runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(currentContext, closed ? R.string.msg_terminal_endofday_succeed : R.string.msg_terminal_endofday_failed, Toast.LENGTH_LONG).show();
                    }
                });
                break;

            case Pax:
                paxTerminalUtils.endOfDay();

            default:
                return;
        }
    }

    public void setLastCardPaymentResult(CardPaymentResult cardPaymentResult)
    {
        // Results with isOk false are ignored, which keeps the previous result, amount and
        // reference. For ToM, an accepted result is also passed to its helper.
        if (cardPaymentResult.isOk) {
            _lastCardPaymentResult = cardPaymentResult;
            _paymentAmount = cardPaymentResult.amount;
            _paymentRefernce = cardPaymentResult.paymentReference;

            if (terminalType == TerminalType.ToM)
            {
                toMTerminalUtils.setLastCardPaymentResult(_lastCardPaymentResult);
            }

        }
    }

    /**
     * Asks the terminal for its last transaction only while a payment is marked open; Evronix does
     * nothing here.
     */
    public void checkLastTransaction ()
    {
        if (((MainActivity)currentContext).getSettingUtils().getLastTerminalTransactionStateIsOpen())
        {

            switch (terminalType) {

                case POSit:
                  positTerminalUtils.getLastTransaction();
                    break;

                case ToM:
                    toMTerminalUtils.getLastTransaction();
                    break;

                case Pax:
                    paxTerminalUtils.getLastTransaction();
                    break;


                default:
                    return;
            }
        }

    }

    public String getTransactionId() {

        // Pax has no case here, so the id is null for Pax terminals.
        switch (terminalType) {

            case Evronix :
                return  evronixTerminalUtils.getTransactionId();

            case POSit :
                return positTerminalUtils.getTransactionId();

            case ToM :
                return toMTerminalUtils.getTransactionId();

            default:
                return null;
        }
    }

    public String getPaymentReference() {
        return  _paymentRefernce;
    }

    public void setPaymentAmount(int amount) {
        // Converts hundredths to units, so 1250 becomes 12.5. Dividing by 100.0 keeps the
        // fraction, where integer division would give 12.
        _paymentAmount = amount / 100.0;
    }

    public void setPaymentReference(String reference) {
        _paymentRefernce = reference;
    }

    public CardPaymentResult getLastCardPaymentResult() {
        return _lastCardPaymentResult;
    }

    public void setTerminalAction(TerminalAction action) {
        _terminalAction = action;
    }

    public enum TerminalAction {
        PURCHASE, CANCEL, REFUND
    }

    public enum TerminalType {
        Evronix, POSit, ToM, Pax
    }

    public interface TerminalUtilListener {
        void onPurchaseFinshed();
    }



}
