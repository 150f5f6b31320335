/*
 * Reads a PAX terminal's result Intent: after logging every extra, it takes the transaction result
 * code and both receipts from the top level and the remaining details from the nested
 * TerminalResultData bundle. Success comes from the top-level transaction code, while getRemark
 * describes the nested result code, so the two can disagree. CardPaymentResult reads the getters
 * to build its record.
 */
package at.rentatra.wbvmobile.data;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class PaxTransactionResult {

    final String TAG = "PaxTransactionResult";

    final String TRANSACTION_RESULTCODE_KEY = "TransactionResultCode";
    final String TERMINAL_RESULT_DATA = "TerminalResultData";
    final String RESULTCODE_KEY = "ResultCode";
    final String AMOUNT_KEY = "Amount";
    final String CURRENCYCODE_KEY = "CurrencyCode";
    final String RECEIPTNUMBER_KEY = "ReceiptNumber";
    final String TIMESTAMP_KEY = "TimeStamp";
    final String PAN_KEY = "Pan";
    final String EXPIRYDATE_KEY = "ExpiryDate";
    final String SEQUENCENUMBER_KEY = "SequenceNumber";
    final String CARDTYPE_KEY = "CardType";
    final String CARDNAME_KEY = "CardName";
    final String PAYMENTTYPE_KEY = "PaymentType";
    final String CARDHOLDERVERIFICATIONMETHOD_KEY = "CardHolderVerificationMethod";
    final String TERMINALID_KEY = "TerminalId";
    final String AID_KEY = "Aid";
    final String TRACENUMBER_KEY = "TraceNumber";
    final String VUNUMBER_KEY = "VuNumber";
    final String ADDITIONALTEXT_KEY = "AdditionalText";
    final String ADDITIONALDATA_KEY = "AdditionalData";
    final String APPLICATIONID_KEY = "ApplicationId";
    final String CUSTOMER_RECEIPT_KEY = "CustomerReceipt";
    final String MERCHANT_RECEIPT_KEY = "MerchantReceipt";

    /**
     * Success value used for both the transaction result code and the terminal result code.
     */
    final int TRAN_SUCCEEDED = 0; /* Success */

    /**
     * With the -1 default, a missing TransactionResultCode makes getIsOk false.
     */
    private int _transactionResultCode = -1;
    /**
     * Stays -1 when TerminalResultData is absent, which getRemark then looks up as 255.
     */
    private byte _resultCode = -1;
    /**
     * Raw amount from the terminal, kept and returned without scaling.
     */
    private long _amount = 0;
    private int _currencyCode = 978;  //ISO 4217 currency code, 978 is euro
    private long _timeStamp = 0;
    private int _sequenceNumber= 0;
    private int _cardType = 0;
    private byte _paymentType= 0;
    private String _customerReceipt;
    private String _merchantReceipt;
    private String _terminalId;
    private String _receiptNumber;
    private String _pan;
    private String _expiryDate;
    private String _cardName;
    private String _aid;
    private String _traceNumber;
    private String _vuNumber;
    private String _additionalText;
    private String _additionalData;
    private String _applicationId;

    public PaxTransactionResult(Intent resultIntent){
        if (resultIntent != null) {
            if (resultIntent.getExtras() != null) {
                Bundle extras = resultIntent.getExtras();
                for (String key : extras.keySet()) {
                    String logValue = null;
                    // A non-String extra throws ClassCastException here, so it is logged through
                    // toString instead; String values above 50000 characters are logged as their
                    // first 1000 plus "...".
                    try {
                        logValue = (String) extras.get(key);
                    } catch (ClassCastException cce) { }
                    if (logValue != null && logValue.length() > 50000) {
                        logValue = logValue.substring(0, 1000) + "...";
                        Log.d(TAG, "Intent result " + key + " : " + logValue);
                    }
                    else{
                        logValue = extras.get(key) != null ? extras.get(key).toString() : "NULL";
                        Log.d(TAG, "Intent result " + key + " : " + logValue);
                    }
                }
                // An exception stops reading at that key; earlier fields keep their values and the
                // rest keep their defaults.
                try {
                    // Read with getIntExtra, so a value stored under another type yields the -1
                    // default.
                    _transactionResultCode = resultIntent.getIntExtra(TRANSACTION_RESULTCODE_KEY, -1);
                    _customerReceipt = resultIntent.getStringExtra(CUSTOMER_RECEIPT_KEY);
                    _merchantReceipt = resultIntent.getStringExtra(MERCHANT_RECEIPT_KEY);

                    Bundle terminalResultData = resultIntent.getBundleExtra(TERMINAL_RESULT_DATA);
                    // Without this bundle only the transaction code and receipts are known; the
                    // amount stays 0 and pan and receipt number stay null.
                    if (terminalResultData != null) {
                        // start decode values
                        _resultCode = terminalResultData.getByte(RESULTCODE_KEY, (byte)-1);
                        _amount = terminalResultData.getLong(AMOUNT_KEY, 0);
                        // The default repeats the field initializer, so a missing key still means
                        // 978.
                        _currencyCode = terminalResultData.getInt(CURRENCYCODE_KEY, 978);
                        _terminalId = terminalResultData.getString(TERMINALID_KEY);
                        _receiptNumber = terminalResultData.getString(RECEIPTNUMBER_KEY);
                        _timeStamp = terminalResultData.getLong(TIMESTAMP_KEY, 0);
                        _pan = terminalResultData.getString(PAN_KEY);
                        _expiryDate = terminalResultData.getString(EXPIRYDATE_KEY);
                        _sequenceNumber = terminalResultData.getInt(SEQUENCENUMBER_KEY, 0);
                        _cardType = terminalResultData.getInt(CARDTYPE_KEY, 0);
                        _cardName = terminalResultData.getString(CARDNAME_KEY);
                        // PaymentType falls back to -1 when missing, unlike the field's 0
                        // initializer.
                        _paymentType = terminalResultData.getByte(PAYMENTTYPE_KEY, (byte)-1);
                        _aid = terminalResultData.getString(AID_KEY);
                        _traceNumber = terminalResultData.getString(TRACENUMBER_KEY);
                        _vuNumber = terminalResultData.getString(VUNUMBER_KEY);
                        _additionalText = terminalResultData.getString(ADDITIONALTEXT_KEY);
                        _additionalData = terminalResultData.getString(ADDITIONALDATA_KEY);
                        _applicationId = terminalResultData.getString(APPLICATIONID_KEY);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * Boxed Boolean, unboxed where CardPaymentResult assigns it to isOk.
     */
    public Boolean getIsOk(){
        return _transactionResultCode == TRAN_SUCCEEDED;
    }

    public String getTraceNumber() {
        return _traceNumber;
    }

    public String getReceiptNumber() {
        return _receiptNumber;
    }

    public String getCustomerReceipt() {
        return _customerReceipt;
    }

    public String getMerchantReceipt() {
        return _merchantReceipt;
    }

    public String getPan(){
        return _pan;
    }

    public int getSequenceNumber(){
        return _sequenceNumber;
    }

    public int getCurrrencyCode(){
        return _currencyCode;
    }

    /**
     * Remark from the terminal's result code: 0 gives "OK", 1 to 99 are network codes with no
     * detail, and anything else is looked up as a ZVT error; a code missing from ZVTErrorCodes
     * gives its "unknown error".
     */
    public String getRemark(){
        if(_resultCode == TRAN_SUCCEEDED) {
            return "OK";
        }
        else if(_resultCode >= 1 && _resultCode <= 99) {
            return "errorcodes from network-operator system/authorisation-system";
        } else {
            try {
                // Masking with 0xFF turns the signed byte back into 0 to 255 before lookup, so
                // -100 is looked up as 156 and the -1 default as 255.
                return ZVTErrorCodes.castIntToEnum(_resultCode & 0xFF).getDescription();
            } catch(Exception ex) {
                // Any lookup failure is logged and falls through to the generic text below.
                Log.e(TAG, ex.getMessage());
            }
        }
        // Reached only after a failed lookup.
        return "unknown error/failed";
    }

    /**
     * Returned as a double but holds the unscaled long from the terminal.
     */
    public double getAmount() {
        return _amount;
    }
}
