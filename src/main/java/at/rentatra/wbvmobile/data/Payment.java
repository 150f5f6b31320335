/*
 * A single payment on an invoice: id, description and amount.
 */
package at.rentatra.wbvmobile.data;

public class Payment {

    public long Id;

    public String Description;

    public double Amount;
}
