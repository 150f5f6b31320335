/*
 * Reversal request whose toJson output contains only paymentSolutionReference, the class's sole
 * field.
 */
package at.rentatra.wbvmobile.data;

import com.google.gson.Gson;

public class ToMReversal {

    public String paymentSolutionReference;

    public ToMReversal(String paymentSolutionReference, String reference) {
        this.paymentSolutionReference = paymentSolutionReference;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

}
