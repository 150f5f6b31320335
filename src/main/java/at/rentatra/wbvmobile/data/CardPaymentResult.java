/*
 * Normalizes the outcome of a card payment from one of three terminal result types into one record
 * of receipts, amount, status and references. Each result constructor copies its source's fields,
 * puts empty strings in place of missing receipts and response text, stamps the finish time, and
 * ends by calling encodeBase64, so receipts and responseText leave the constructor Base64-encoded.
 * The no-argument constructor leaves every text field null and the record unfinished.
 */
package at.rentatra.wbvmobile.data;

import android.text.TextUtils;
import android.util.Base64;

import java.util.Date;

public class CardPaymentResult {

    public boolean isOk = false;
    public boolean isBase64Encoded = false;
    public double amount = 0d;
    public String responseText;
    public String paymentReference;
    public String receiptNumber;
    public String transactionId;
    public String customerReceipt;
    public String merchantReceipt;
    public boolean finished = false;
    /**
     * Far-future value marking a result that has not finished yet; each result constructor
     * overwrites it with the current time.
     */
    public Date finishedAt = new Date(Long.MAX_VALUE);
    public String pan;
    public boolean isSignature;
    public String cardNumber;

    public CardPaymentResult(){

    }

    public CardPaymentResult(POSiTTransactionResult positResult, String paymentReference){
        amount = positResult.getAmount();
        // POSiT supplies a single receipt, so the same text serves as both the customer and the
        // merchant copy.
        if(positResult.getReceipt() != null) {
            customerReceipt = positResult.getReceipt();
            merchantReceipt = positResult.getReceipt();
        } else {
            customerReceipt = "";
            merchantReceipt = "";
        }
        finished = true;
        finishedAt = new Date();
        this.paymentReference = paymentReference;
        isOk = positResult.getIsOK();
        this.receiptNumber = receiptNumber;
        responseText = positResult.getRemark();
        transactionId = positResult.getOnlineId();
        if(responseText == null) {
            responseText = "";
        }

        this.encodeBase64();
    }

    public CardPaymentResult(PaxTransactionResult paxResult, String paymentReference){
        // The amount is the terminal's raw long, without the division by 100 that
        // POSiTTransactionResult applies to its own amount.
        amount = paxResult.getAmount();
        if(paxResult.getCustomerReceipt() != null) {
            customerReceipt = paxResult.getCustomerReceipt();
        } else {
            customerReceipt = "";
        }
        if(paxResult.getMerchantReceipt() != null) {
            merchantReceipt = paxResult.getMerchantReceipt();
        } else {
            merchantReceipt = "";
        }
        finished = true;
        finishedAt = new Date();
        this.paymentReference = paymentReference;
        isOk = paxResult.getIsOk();
        receiptNumber = paxResult.getReceiptNumber();
        responseText = paxResult.getRemark();
        // The receipt number doubles as transactionId, and the card sequence number is stored as
        // text in cardNumber.
        transactionId = paxResult.getReceiptNumber();
        pan = paxResult.getPan();
        isSignature = false;
        amount = paxResult.getAmount();
        cardNumber = Integer.toString(paxResult.getSequenceNumber());
        if(responseText == null) {
            responseText = "";
        }

        this.encodeBase64();
    }

    public CardPaymentResult(ToMResponse tomResponse, String paymentReference){
        // authorizedAmount is copied unscaled.
        amount = tomResponse.authorizedAmount;
        if(tomResponse.formattedReceipt != null && tomResponse.formattedReceipt.client != null) {
            customerReceipt = tomResponse.formattedReceipt.client;
        } else {
            customerReceipt = "";
        }
        if(tomResponse.formattedReceipt != null && tomResponse.formattedReceipt.merchant != null) {
            merchantReceipt = tomResponse.formattedReceipt.merchant;
        } else {
            merchantReceipt = "";
        }
        finished = true;
        finishedAt = new Date();
        this.paymentReference = paymentReference;
        // getIsSuccess compares against result, so a response without a result throws here.
        isOk = tomResponse.getIsSuccess();
        receiptNumber = tomResponse.reference;
        responseText = tomResponse.remark;
        transactionId = tomResponse.paymentSolutionReference;
        if(responseText == null) {
            responseText = "";
        }

        this.encodeBase64();
    }

    /**
     * Encodes receipts and responseText as UTF-8 bytes in Base64 with Android's DEFAULT flags,
     * which wrap long output and end it with a newline; empty or null fields are left as they are.
     * If anything throws, the exception is swallowed and isBase64Encoded stays false, though
     * fields encoded before the failure stay encoded. Nothing checks isBase64Encoded first, so a
     * second call encodes the text again.
     */
    public void encodeBase64(){
        try {
            if (!TextUtils.isEmpty(merchantReceipt)) {
                merchantReceipt = Base64.encodeToString(merchantReceipt.getBytes("UTF-8"), Base64.DEFAULT);
            }
            if (!TextUtils.isEmpty(customerReceipt)) {
                customerReceipt = Base64.encodeToString(customerReceipt.getBytes("UTF-8"), Base64.DEFAULT);
            }
            if (!TextUtils.isEmpty(responseText)) {
                responseText = Base64.encodeToString(responseText.getBytes("UTF-8"), Base64.DEFAULT);
            }
            isBase64Encoded = true;
        }catch (Exception ex){
            String errorMessage = ex.getMessage();
        }
    }

    /**
     * Throws if responseText is null, which is possible after the no-argument constructor. After
     * encoding, the text logged is Base64 with its line breaks removed.
     */
    public String ToLogString(){
        return "paymentReference:" + paymentReference +
                ";transactionId:" + transactionId +
                ";amount:" + Double.toString(amount) +
                ";ok:" + Boolean.toString(isOk) +
                ";responseText:" + responseText.replaceAll("\n", "");
    }
}
