/*
 * Tax summary per percentage: net, gross and tax amounts.
 */
package at.rentatra.wbvmobile.data;

public class Tax {

    public double Percentage;

    public double NetAmount;

    public double GrossAmount;

    public double TaxAmount;


}
