/*
 * One invoice line: product identity, pieces or weight, list prices, tax, rebate and totals, plus
 * side-dish fields.
 */
package at.rentatra.wbvmobile.data;

import java.util.Date;

public class Item {

    public int ItemId;

    public long SaleNumber;

    public String BookedByUser;

    public Date OrderDate;

    public String Code;

    public int Plu;

    public String Description;

    public int Pieces;

    /**
     * Weight and Tare are boxed, so they are null when not set.
     */
    public Double Weight;

    public String SoldCategory;

    public boolean IsSideDish;

    public long SideDishFrom;

    public double NetListPrice ;

    public double GrossListPrice ;

    public double Tax;

    public double GivenRebatePercentage;

    public String TextEntered;

    public String ProductionInfo;

    public double NetTotal;

    public double GrossTotal;

    public String ProductJson;

    public String Unit;

    public Double Tare;

    /**
     * Only the rebate, sold category and unit get defaults; other strings start null and numbers
     * at zero.
     */
    public Item(){
        GivenRebatePercentage = 0d;
        SoldCategory = "Verkauf";
        Unit = "Stk";
    }
}
