/*
 * Reads a POSiT card terminal's result Intent into a few fields and builds a printable receipt
 * text from them. The constructor first logs every extra, then reads the known keys and calls
 * setReciept, which reads the fields already filled, so that call must stay after them. The
 * getters expose status, amount, remark, online id, receipt and signature need, and
 * CardPaymentResult reads them to build its record.
 */
package at.rentatra.wbvmobile.data;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;

public class POSiTTransactionResult {

    final String ERROR_DESC = "ERROR" ;
    final String SUCCESS_DESC = "SUCCESS" ;
    final String TAG = "POSiTTransactionResult";
    final String TERMINAL_ID_KEY = "terminailID" ;
    final String AUTHORIZATION_CODE_KEY = "authorizationCode" ;
    final String ONLINE_ID_KEY = "onlineID";
    final String APPLICATION_LABEL_KEY = "applicationLabel";
    final String MASKED_PAN_KEY = "maskedPan";
    final String AMOUNT_KEY = "amount";
    final String CURRENCY_KEY = "currency";
    final String RESULT_KEY="result";
    final String CVM_KEY = "cvmInfo";
    final String DESC_KEY = "desc";
    final String ERROR_CODE_KEY = "errorCode";
    final String DESC_ERROR_KEY = "descErrorCode";
    final String SIGNATURE_REQUIRED = "1";
    final String PRINT_LINE = "__________________________________________";

    String _desc = null;
    String _terminalId = null;
    String _errorCode = null;
    String _descErrorCode = null;
    String _result = null;
    double _amount = 0;
    String _receipt = null;
    String _onlineId = null;
    String _currency = "EUR";
    String _cvmInfo = "";

    public POSiTTransactionResult(Intent resultIntent) {
        if (resultIntent != null) {
            if (resultIntent.getExtras() != null) {
                Bundle extras = resultIntent.getExtras();
                for (String key : extras.keySet()) {
                    String logValue = null;
                    // Casting a non-String extra throws ClassCastException, leaving logValue null
                    // so the value is logged through toString instead.
                    try {
                        logValue = (String) extras.get(key);
                    } catch (ClassCastException cce) { }
                    // String values over 50000 characters are cut to their first 1000 plus "..."
                    // before logging.
                    if (logValue != null && logValue.length() > 50000) {
                        logValue = logValue.substring(0, 1000) + "...";
                        Log.d(TAG, "Intent result " + key + " : " + logValue);
                    }
                    else{
                        logValue = extras.get(key) != null ? extras.get(key).toString() : "NULL";
                        Log.d(TAG, "Intent result " + key + " : " + logValue);
                    }
                }
                // An exception here stops reading: fields set before it keep their values, the
                // rest keep their defaults, and the receipt may stay null.
                try {
                    _desc = resultIntent.getStringExtra(DESC_KEY);
                    _errorCode = resultIntent.getStringExtra(ERROR_CODE_KEY);
                    _descErrorCode = resultIntent.getStringExtra(DESC_ERROR_KEY);
                    _terminalId = resultIntent.getStringExtra(TERMINAL_ID_KEY);
                    _result = resultIntent.getStringExtra(RESULT_KEY);
                    _currency = extras.getString(CURRENCY_KEY, _currency);
                    _cvmInfo = extras.getString(CVM_KEY, _cvmInfo);
                    // The amount extra is read as a long and divided by 100, so 1250 becomes 12.5;
                    // a missing key gives 0.
                    _amount = resultIntent.getLongExtra(AMOUNT_KEY, 0) / 100.0d;
                    _onlineId = (String) extras.get(ONLINE_ID_KEY);
                    setReciept(extras);

                    // transaction details are read but not used further
                    String errorMessage;
                    Serializable transactionDetails = resultIntent.getSerializableExtra("transactionDetails");
                    if (transactionDetails != null)
                        errorMessage = transactionDetails.toString();
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }
    }

    public String getDesc() {
        return _desc;
    }

    /**
     * Only a desc of exactly "SUCCESS" counts as success; a null desc gives false.
     */
    public boolean getIsOK() {
        return SUCCESS_DESC.equals(_desc);
    }

    public double getAmount() {
        return _amount;
    }

    /**
     * A non-empty descErrorCode takes precedence over desc.
     */
    public String getRemark(){
        if(_descErrorCode != null && !TextUtils.isEmpty(_descErrorCode)){
            return _descErrorCode;
        }
        return _desc;
    }

    public String getOnlineId(){
        return _onlineId;
    }

    public String getReceipt() {
        return _receipt;
    }

    /**
     * A signature is needed only when cvmInfo is "1"; a missing cvmInfo extra keeps the empty
     * default, giving false.
     */
    public boolean getSignatureRequired(){
     return _cvmInfo.equals(SIGNATURE_REQUIRED);
    }

    /**
     * Builds the receipt between two rule lines: terminal id, online id, card label and masked
     * PAN, authorization code, remark, result kind with amount and currency, and a signature line
     * when needed. Missing extras print as "null".
     */
    private void setReciept(Bundle bundle){
        _receipt = PRINT_LINE;
        String receiptPart;

        receiptPart ="\nTerminalId:" + _terminalId;
        _receipt += receiptPart;

        receiptPart = "\nTransaktionId:" + _onlineId;
        _receipt += receiptPart;

        receiptPart = "\nKarte:" +
                (String)bundle.get(APPLICATION_LABEL_KEY) +
                ":" +
                bundle.get(MASKED_PAN_KEY);
        _receipt += receiptPart;

        receiptPart = "\nAuthorization:" +
                bundle.get(AUTHORIZATION_CODE_KEY);
        _receipt += receiptPart;

        receiptPart = "\nAntwort:" + getRemark();
        _receipt += receiptPart;

        // %.2f follows the device's default locale, so 12.5 prints as "12,50" in a German locale.
        receiptPart = "\nArt:" + _result + " Betrag:"  + String.format("%.2f", _amount) + " " + _currency;
        _receipt += receiptPart;

        if(getSignatureRequired()) {
            receiptPart = "\n\n\nUnterschrift:";
            _receipt += receiptPart;
        }
        _receipt += "\n" + PRINT_LINE;
    }
}
