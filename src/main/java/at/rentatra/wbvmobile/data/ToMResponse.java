/*
 * Terminal response read into public fields, including amount, references, remark, result and
 * optional formatted receipts, which CardPaymentResult turns into its record.
 */
package at.rentatra.wbvmobile.data;

public class ToMResponse {

    public static final String WPI_RESULT_SUCCESS = "WPI_RESULT_SUCCESS";

    public String applicationIdentifier;
    public String applicationLabel;
    public String brandName;

    public String currency;
    public int authorizedAmount;
    public String paymentSolutionReference;

    public String reference;
    public String remark;
    public String result;
    public String errorCondition;
    public String timestamp;
    public String customerLanguage;

    public ToMFormattedReceipt formattedReceipt;

    public ToMResponse(){
        formattedReceipt = null;
    }

    /**
     * Succeeds only when result equals WPI_RESULT_SUCCESS; a null result throws
     * NullPointerException.
     */
    public boolean getIsSuccess(){
        return result.equals(WPI_RESULT_SUCCESS);
    }
}
