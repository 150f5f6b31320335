package at.rentatra.wbvmobile.data;

import com.google.gson.Gson;

public class ToMReversal {

    public String paymentSolutionReference;

    /**
     * The reference argument is ignored, so only paymentSolutionReference goes into the JSON.
     */
    public ToMReversal(String paymentSolutionReference, String reference) {
        this.paymentSolutionReference = paymentSolutionReference;
    }

    public String toJson() {
        Gson gson = new Gson();
        String json = gson.toJson(this);
        return json;
    }

}
