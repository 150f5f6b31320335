/*
 * Refund request holding a paymentSolutionReference, a reference, an integer amount and currency
 * fixed to "EUR"; unlike ToMPurchase it has no toJson method.
 */
package at.rentatra.wbvmobile.data;

public class ToMRefund {

    public String paymentSolutionReference;
    public String reference;
    public int requestedAmount;
    public String currency;

    public ToMRefund(int requestedAmount, String paymentSolutionReference, String reference) {
        this.currency = "EUR";
        this.paymentSolutionReference = paymentSolutionReference;
        this.reference = reference;
        this.requestedAmount = requestedAmount;
    }

}
