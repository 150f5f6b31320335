/*
 * Holds one print layout element, filled either by Gson from the JSON keys named in the
 * SerializedName annotations or directly by the constructor. PrintFontSize maps its size to a
 * three-step scale, and the nested enums name print types and section codes.
 */
package at.rentatra.wbvmobile.PrinterControl;

import com.google.gson.annotations.SerializedName;

public class PrintSetting {
    @SerializedName("Type")
    public String Type;
    @SerializedName("Section")
    public int Section;
    @SerializedName("Line")
    public int Line;
    @SerializedName("Column")
    public int Column;
    @SerializedName("Content")
    public String Content;
    @SerializedName("FontSize")
    public float FontSize;
    @SerializedName("Width")
    public double Width;
    @SerializedName("ForeColor")
    public String ForeColor;
    @SerializedName("BackColor")
    public String BackColor;
    @SerializedName("FontFamily")
    public String FontFamily;
    @SerializedName("Align")
    public String Align;
    @SerializedName("Bold")
    public boolean Bold;

    /**
     * Sets every field except Width and FontFamily, which keep their defaults of 0.0 and null when
     * an object is built this way.
     */
    public PrintSetting(String type,
                 int section,
                 int line,
                 int column,
                 String content,
                 float fontSize,
                 String foreColor,
                 String backColor,
                 String align,
                 boolean bold) {
        this.Type = type;
        this.Section = section;
        this.Line = line;
        this.Column = column;
        this.Content = content;
        this.FontSize = fontSize;
        this.ForeColor = foreColor;
        this.BackColor = backColor;
        this.Align = align;
        this.Bold = bold;
    }

    /**
     * Buckets FontSize by upper bounds: 12 gives 1, 14.5 gives 2, 16 gives 2 and 16.5 gives 3,
     * while zero and negative sizes also give 1.
     */
    public int PrintFontSize() {
        if (FontSize <= 12) return 1;
        if (FontSize <= 16) return 2;

        return 3;
    }

    public enum PrintType {
        All(0),
        Invoice(1),
        Table(2),
        Production(3),
        Mote(4),
        Order(5),
        Transfer(6),
        Stock(7),
        Loss(8),
        DayClose(12),
        InvoicePdf(11),
        InvoiceCompact(13),
        MyTotals(14),
        DeliveryNote(15);

        PrintType(int value)
        {

        }
    }

    public enum PrintSection {
        Header(10),
        Customer(20),
        Grouping(22),
        DetailDescription(25),
        Details(30),
        Summary(40),
        Aggregation(45),
        Tax(50),
        Payments(60),
        Footer(70);

        /**
         * Section codes rise in declaration order from Header at 10 to Footer at 70, with gaps
         * between them such as 20, 22 and 25.
         */
        private final int value;

        PrintSection(int value)
        {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
