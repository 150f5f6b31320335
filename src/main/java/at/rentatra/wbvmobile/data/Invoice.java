/*
 * Invoice as exchanged with the server: header fields, payment, item and tax lists, net, tax and
 * gross totals, and an optional customer.
 */
package at.rentatra.wbvmobile.data;

import java.util.ArrayList;
import java.util.Date;

public class Invoice {

    public long Id;

    public long Number;

    public Date Date;

    public String Table;

    public String Chair;

    public String Area;

    public String User;

    public boolean IsValid;

    public double Tip;

    public String RKSV;

    public String Guid;

    public Date RequestDate;

    public String  RequestNumber;

    public String  RequestNote;

    public String CustomerReceipt;

    public String MerchantReceipt;

    public int PrintCounter;

    public ArrayList<Payment> Payments;

    public ArrayList<Item> Items;

    public ArrayList<Tax> Taxes;

    public double NetTotal;

    public double TaxTotal;

    public double GrossTotal;

    public Customer Customer;

    /**
     * Customer starts null and Tip at zero; the three lists stay null until assigned.
     */
    public Invoice(){
        Customer = null;
        Tip = 0d;
    }
}
