/*
 * Purchase request with an integer amount, a reference and currency fixed to "EUR"; toJson writes
 * all three fields with Gson under their field names.
 */
package at.rentatra.wbvmobile.data;

import com.google.gson.Gson;

public class ToMPurchase {

    public String reference;
    public int requestedAmount;
    public String currency;

    public ToMPurchase(int requestedAmount, String reference) {
        this.reference = reference;
        this.requestedAmount = requestedAmount;
        this.currency = "EUR";
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

}
