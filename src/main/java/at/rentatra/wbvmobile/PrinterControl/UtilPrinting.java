/*
 * Prints an invoice receipt on either a Bixolon printer over Bluetooth or a Sunmi built-in
 * printer; the constructor picks one from the configured device name. setPrintSettings splits a
 * list of layout settings by section, and printInvoice walks those sections in a fixed order. It
 * expands the tags in each setting's content through ReplacePrintTags and ReplaceValue against
 * invoice and the item, tax or payment currently being printed. setTextWidth fits each piece to a
 * column and queues overflow for the next printed line. invoice and setPrintSettings must be set
 * before printInvoice, and getImages should run first so image settings can print.
 */
package at.rentatra.wbvmobile.PrinterControl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import at.rentatra.wbvmobile.R;
import at.rentatra.wbvmobile.Utils.FileUtils;
import at.rentatra.wbvmobile.Utils.SettingUtils;
import at.rentatra.wbvmobile.Utils.StringUtils;
import at.rentatra.wbvmobile.data.Invoice;
import at.rentatra.wbvmobile.data.Item;
import at.rentatra.wbvmobile.data.Payment;
import at.rentatra.wbvmobile.data.Tax;

import com.bixolon.commonlib.BXLCommonConst;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.stream.Collectors;

public class UtilPrinting {
    /**
     * At most one of these two printers is non-null, chosen in the constructor; every output step
     * branches on which one is set, and with neither set nothing is printed.
     */
    private SunmiPrintHelper smnPrinter=null;
    private BixolonPrinter bxlPrinter;
    private int portType = BXLCommonConst._PORT_BLUETOOTH;
    private String logicalName = "";
    private String address = null;
    /**
     * The full, unsplit setting list; getImages reads it, and the per-section lists below are only
     * filled by setPrintSettings.
     */
    public List<PrintSetting> printSettings;
    private List<PrintSetting> headerPrintSettings;
    private List<PrintSetting> customerPrintSettings;
    private List<PrintSetting> footerPrintSettings;
    private List<PrintSetting> detailsPrintSettings;
    private List<PrintSetting> detailDesciptionPrintSettings;
    private List<PrintSetting> taxPrintSettings;
    private List<PrintSetting> aggregationPrintSettings;
    private List<PrintSetting> groupingPrintSettings;
    private List<PrintSetting> summaryPrintSettings;
    private List<PrintSetting> paymentsPrintSettings;
    /**
     * Line number of the last setting printed; -1 means the next printed setting always opens a
     * new printed line, whatever its Line value.
     */
    private int currentLine=-1;
    private int currentColumn=-1;
    /**
     * The record that item, payment and tax tags resolve against; each is set only inside its loop
     * in printInvoice and set back to null after it.
     */
    private Item currentItem=null;
    private Payment currentPayment = null;
    private Tax currentTax=null;
    private String currentLineContent= "";
    /**
     * Entries of the form "name (address)" for the paired devices looked at by
     * findBlueToothPrinter, up to and including the match.
     */
    private final List<CharSequence> bondedDevices = new ArrayList<>();
    private final int REQUEST_PERMISSION = 0;
    private final String DEVICE_ADDRESS_START = " (";
    private final String DEVICE_ADDRESS_END = ")";
    public String deviceName = "";
    private Context context = null;
    private SettingUtils settingUtils =null;
    public boolean printerConnected=false;
    public Invoice invoice;

    DateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy");
    DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");
    /**
     * German locale formats, so 1234.5 prints as "1.234,50" with the pattern set in the
     * constructor.
     */
    DecimalFormat DECIMAL_FORMAT = (DecimalFormat) NumberFormat.getNumberInstance(Locale.GERMAN);
    DecimalFormat WEIGHT_FORMAT = (DecimalFormat) NumberFormat.getNumberInstance(Locale.GERMAN);
    DecimalFormat ZERO_FORMAT = (DecimalFormat) NumberFormat.getNumberInstance(Locale.GERMAN);
    /**
     * Characters per printed line for font sizes 1, 2 and 3; these values suit the Bixolon path,
     * and connectToPrinter overwrites them for the Sunmi path.
     */
    int CHAR_COUNT_SIZE_1 =48;
    int CHAR_COUNT_SIZE_2 =24;
    int CHAR_COUNT_SIZE_3 =16;
    String EMPTY_LINE = "                                                   "; //Weit größer als bei Zeile 48 Zeichen wird nicht vorkommen
    /**
     * Overflow text and column padding queued by setTextWidth, printed beneath the current line by
     * printNextLineContent.
     */
    String nextLineContent = "";       //wird aufgefüllt mit S-Feldern
    /**
     * Font size passed when the queued overflow is printed; it is set back to 1 at each new line.
     */
    private int currentFontSize =1;
    /**
     * Taken once when the object is built, so Date and Time tags show that moment rather than when
     * a receipt prints.
     */
    Calendar calendar = Calendar.getInstance();

    /**
     * Each section list keeps the order of the full list, and that order is the print order within
     * the section. The lists are replaced on every call, so a later call fully replaces the
     * layout.
     */
    public void setPrintSettings(List<PrintSetting> printSettings)
    {
        this.printSettings = printSettings;
        headerPrintSettings = printSettings.stream().filter(ps -> ps.Section== PrintSetting.PrintSection.Header.getValue()).collect(Collectors.toList());
        customerPrintSettings = printSettings.stream().filter(ps -> ps.Section== PrintSetting.PrintSection.Customer.getValue()).collect(Collectors.toList());
        detailDesciptionPrintSettings = printSettings.stream().filter(ps -> ps.Section== PrintSetting.PrintSection.DetailDescription.getValue()).collect(Collectors.toList());
        detailsPrintSettings = printSettings.stream().filter(ps -> ps.Section== PrintSetting.PrintSection.Details.getValue()).collect(Collectors.toList());
        groupingPrintSettings = printSettings.stream().filter(ps -> ps.Section== PrintSetting.PrintSection.Grouping.getValue()).collect(Collectors.toList());
        summaryPrintSettings = printSettings.stream().filter(ps -> ps.Section== PrintSetting.PrintSection.Summary.getValue()).collect(Collectors.toList());
        aggregationPrintSettings = printSettings.stream().filter(ps -> ps.Section== PrintSetting.PrintSection.Aggregation.getValue()).collect(Collectors.toList());
        taxPrintSettings = printSettings.stream().filter(ps -> ps.Section== PrintSetting.PrintSection.Tax.getValue()).collect(Collectors.toList());
        paymentsPrintSettings = printSettings.stream().filter(ps -> ps.Section== PrintSetting.PrintSection.Payments.getValue()).collect(Collectors.toList());
        footerPrintSettings = printSettings.stream().filter(ps -> ps.Section== PrintSetting.PrintSection.Footer.getValue()).collect(Collectors.toList());
    }

    /**
     * Sets the number patterns: DECIMAL_FORMAT gives 1234.5 → "1.234,50", WEIGHT_FORMAT gives 1.2
     * → "1,200", and ZERO_FORMAT gives 20.0 → "20".
     */
    public UtilPrinting(Context context) {
        this.context = context;
        DECIMAL_FORMAT.applyPattern("#,##0.00");
        WEIGHT_FORMAT.applyPattern("#,##0.000");
        ZERO_FORMAT.applyPattern("0");
        settingUtils = new SettingUtils(this.context);
        deviceName =settingUtils.getPrinterDeviceName();

        // The name is compared in upper case, so "spp-r310" also selects the Bixolon printer; any
        // other name leaves both printers null.
        if (deviceName.toUpperCase().equals("SPP-R310") || deviceName.toUpperCase().equals("SPP-R200III")) {
            bxlPrinter = new BixolonPrinter(this.context);
        }
        else if (deviceName.toUpperCase().equals("INNERPRINTER"))
        {
            smnPrinter = new SunmiPrintHelper();
        }

        //Platzhalter-Liste, bis setPrintSettings aufgerufen wird
        printSettings= new List<PrintSetting>() {
            @Override
            public void add(int location, PrintSetting object) {

            }

            @Override
            public boolean add(PrintSetting object) {
                return false;
            }

            @Override
            public boolean addAll(int location, Collection<? extends PrintSetting> collection) {
                return false;
            }

            @Override
            public boolean addAll(Collection<? extends PrintSetting> collection) {
                return false;
            }

            @Override
            public void clear() {

            }

            @Override
            public boolean contains(Object object) {
                return false;
            }

            @Override
            public boolean containsAll(Collection<?> collection) {
                return false;
            }

            @Override
            public PrintSetting get(int location) {
                return null;
            }

            @Override
            public int indexOf(Object object) {
                return 0;
            }

            @Override
            public boolean isEmpty() {
                return false;
            }

            @Override
            public Iterator<PrintSetting> iterator() {
                return null;
            }

            @Override
            public int lastIndexOf(Object object) {
                return 0;
            }

            @Override
            public ListIterator<PrintSetting> listIterator() {
                return null;
            }

            @Override
            public ListIterator<PrintSetting> listIterator(int location) {
                return null;
            }

            @Override
            public PrintSetting remove(int location) {
                return null;
            }

            @Override
            public boolean remove(Object object) {
                return false;
            }

            @Override
            public boolean removeAll(Collection<?> collection) {
                return false;
            }

            @Override
            public boolean retainAll(Collection<?> collection) {
                return false;
            }

            @Override
            public PrintSetting set(int location, PrintSetting object) {
                return null;
            }

            @Override
            public int size() {
                return 0;
            }

            @Override
            public List<PrintSetting> subList(int start, int end) {
                return null;
            }

            @Override
            public <T> T[] toArray(T[] array) {
                return null;
            }

            @Override
            public Object[] toArray() {
                return new Object[0];
            }
        };

        // Looks up the paired device at construction, so the Bluetooth address is normally known
        // before the first print; it does nothing unless the Bixolon printer was chosen.
        findBlueToothPrinter();
    }

    /**
     * Returns true only when every step ran without an exception. A failed connection or a Sunmi
     * status other than OK returns false before anything is printed. Sections print in this order:
     * header, customer, detail description, one details block per item, summary, aggregation, one
     * tax block per tax, one payment block per payment, and footer. After them come the RKSV QR
     * code or failure text, the customer receipt and the paper end.
     */
    public boolean printInvoice(){
        try {
            if (connectToPrinter()) {
                if(bxlPrinter != null) {
                    bxlPrinter.printText("\r\n", BixolonPrinter.ALIGNMENT_LEFT, 0, 1);
                }
                else if(smnPrinter != null){
                    // Replaces the field with the shared Sunmi helper instance and checks that the
                    // printer reports OK before printing.
                    if((smnPrinter = SunmiPrintHelper.getInstance()).getPrinterStatus(context) != EscPosPort.OK){
                        smnPrinter.showPrinterStatus(context);
                        return false;
                    }
                    smnPrinter.feedPaper();
                }

                for (PrintSetting PS : headerPrintSettings) { printContent(PS); }
                // Forces the next section's first setting onto a new printed line, even when its
                // Line number equals that of the previous section's last setting.
                resetLine();
                // The customer section is skipped completely when the invoice has no customer.
                if (invoice.Customer != null) {
                    for (PrintSetting PS : customerPrintSettings) { printContent(PS); }
                }
                resetLine();
                for (PrintSetting PS : detailDesciptionPrintSettings) { printContent(PS); }
                for (Item itm : invoice.Items) {
                    // currentItem must be set before the details settings print so that item tags
                    // resolve, and resetLine starts every item on a fresh line.
                    currentItem = itm;
                    resetLine();
                    for (PrintSetting PS : detailsPrintSettings) { printContent(PS); }
                }
                // Cleared so that tags in later sections no longer see the last item; <Tax/> then
                // falls back to currentTax only.
                currentItem = null;
                resetLine();
                for (PrintSetting PS : summaryPrintSettings) { printContent(PS); }
                resetLine();
                for (PrintSetting PS : aggregationPrintSettings) { printContent(PS); }
                for (Tax t : invoice.Taxes) {
                    currentTax = t;
                    resetLine();
                    for (PrintSetting PS : taxPrintSettings) { printContent(PS); }
                }
                currentTax = null;
                for (Payment pym : invoice.Payments) {
                    currentPayment = pym;
                    resetLine();
                    for (PrintSetting PS : paymentsPrintSettings) { printContent(PS); }
                }
                currentPayment = null;
                resetLine();
                for (PrintSetting PS : footerPrintSettings) { printContent(PS); }
                // Flushes any overflow still queued from the footer's last line, because no
                // further line change will trigger it.
                printNextLineContent();
                if(bxlPrinter != null) {
                    bxlPrinter.printText("\r\n", BixolonPrinter.ALIGNMENT_LEFT, 0, 1);
                }
                resetLine();
                // With a non-empty RKSV string a QR code of it prints, followed by two of its
                // underscore-separated fields from RKSVFooter; otherwise the rksv_failed string
                // resource prints in its place.
                if(TextUtils.isEmpty(invoice.RKSV) == false) {
                    if (bxlPrinter != null) {
                        bxlPrinter.printBarcode(invoice.RKSV, BixolonPrinter.BARCODE_TYPE_QRCODE, 4, 4, BixolonPrinter.ALIGNMENT_CENTER, BixolonPrinter.BARCODE_HRI_NONE);
                        bxlPrinter.printText(RKSVFooter(), BixolonPrinter.ALIGNMENT_CENTER, 0, 1);
                        bxlPrinter.printText("\n", BixolonPrinter.ALIGNMENT_CENTER, 0, 1);
                        bxlPrinter.printText("\n", BixolonPrinter.ALIGNMENT_CENTER, 0, 1);
                    }
                    else if(smnPrinter != null) {
                        smnPrinter.printQr(invoice.RKSV, 4, 0);
                        smnPrinter.printText(RKSVFooter(),24,false,false);
                        smnPrinter.feedPaper();
                    }
                }
                else {
                    if (bxlPrinter != null) {
                        bxlPrinter.printText(context.getResources().getString(R.string.rksv_failed), BixolonPrinter.ALIGNMENT_CENTER, 0, 1);
                        bxlPrinter.printText(RKSVFooter(), BixolonPrinter.ALIGNMENT_CENTER, 0, 1);
                        bxlPrinter.printText("\n", BixolonPrinter.ALIGNMENT_CENTER, 0, 1);
                        bxlPrinter.printText("\n", BixolonPrinter.ALIGNMENT_CENTER, 0, 1);

                    }
                    else if(smnPrinter != null) {
                        smnPrinter.printText(context.getResources().getString(R.string.rksv_failed),24,true,false);
                        smnPrinter.printText(RKSVFooter(),24,true,false);
                        smnPrinter.feedPaper();
                    }
                }
                // Free text appended after the RKSV block when the invoice carries a customer
                // receipt.
                if (!TextUtils.isEmpty(invoice.CustomerReceipt)) {
                    if (bxlPrinter != null) {
                        bxlPrinter.printText("\n", BixolonPrinter.ALIGNMENT_CENTER, 0, 1);
                        bxlPrinter.printText(invoice.CustomerReceipt, BixolonPrinter.ALIGNMENT_LEFT, 0, 1);
                    }
                    else if(smnPrinter != null){
                        smnPrinter.printText(invoice.CustomerReceipt,18,true,false);
                        smnPrinter.feedPaper();
                    }
                }
                if(bxlPrinter != null) {
                    // Three blank lines feed the paper before the transaction ends.
                    for(int index = 0;index<3;index++) bxlPrinter.printText("\r\n", BixolonPrinter.ALIGNMENT_LEFT, 0, 1);
                    bxlPrinter.endTransactionPrint();
                }
                else if(smnPrinter != null) {
                    // The Sunmi path has no transaction to end and instead cuts the paper.
                    smnPrinter.cutpaper();
                }
                closePrinterConnection();
                return true;
            }
            return false;
        }
        catch (Exception ex) {
            // Any exception aborts the print with a toast and returns false. Part of the receipt
            // may already have been printed by then; the connection is closed for the next print.
            closePrinterConnection();
            Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
            Log.e("UtilPrinting",ex.getMessage());
        }
        return false;

    }

    /**
     * Computes the column width as floor(charsPerLine × Width / 100) and returns text of that
     * width. For example, font size 1 (48 characters) and Width 25 give 12; "Mineralwasser 0,5l"
     * (18 characters) returns "Mineralwasse" and queues "r 0,5l" padded to 12. Text that fits
     * queues 12 spaces instead, so overflow from later columns lines up under its own column. Font
     * sizes other than 2 and 3 use the size-1 count.
     */
    private String setTextWidth(String lineContent, PrintSetting PS)
    {
        int fontSizeWidth = CHAR_COUNT_SIZE_1;
        if(PS.PrintFontSize()==2)fontSizeWidth=CHAR_COUNT_SIZE_2;
        else if(PS.PrintFontSize()==3)fontSizeWidth=CHAR_COUNT_SIZE_3;
        int colWidth= (int)Math.floor((fontSizeWidth * PS.Width) / 100.0);
        if(lineContent.length()>colWidth)
        {
            // Overflow is queued into nextLineContent and printed under this line when the next
            // line starts or the footer ends.
            nextLineContent += StringUtils.padRight(lineContent.substring(colWidth),colWidth);
            return lineContent.substring(0,colWidth);
        }
        nextLineContent += StringUtils.padRight(" ",colWidth);
        // Align values other than "left", "right" and "center" leave fitting text unpadded, so
        // later columns shift left by the missing width.
        if(PS.Align.equals("left"))lineContent = StringUtils.padRight(lineContent,colWidth);
        else if(PS.Align.equals("right"))lineContent = StringUtils.padLeft(lineContent,colWidth);
        else if(PS.Align.equals("center"))lineContent = StringUtils.padCenter(lineContent,colWidth);
        return lineContent;
    }

    /**
     * Prints one setting at the current position. Settings that share a Line value are printed
     * side by side as columns; a different Line value starts a new printed line first.
     */
    private void printContent(PrintSetting PS)
    {
        String Content = PS.Content;
        // Conditional content: the first character is skipped, the text up to "?>" is the
        // condition, and its tags are replaced before StringUtils.evaluateExpression checks it.
        // When the check is false the setting prints nothing and leaves currentLine untouched, so
        // it does not start a new line either. A "?>" at position 0 is not treated as a condition.
        if(Content.indexOf("?>") > 0){
            String ValueCondition = Content.substring(1,Content.indexOf("?>"));
            ValueCondition = ReplacePrintTags(ValueCondition);
            if(StringUtils.evaluateExpression(ValueCondition))
            {
                Content = Content.substring(Content.indexOf("?>")+2);
            }
            else{
                return;
            }

        }
        // A new Line value closes the current printed line. On the Bixolon path the queued
        // overflow text is printed first on a line of its own, in the font size of the line that
        // produced it, and then the column state is reset.
        if((PS.Line != currentLine))
        {
            printNextLineContent();
            currentLine=PS.Line;
            currentFontSize = 1;
            currentColumn= -1;
            if(bxlPrinter != null) {
                bxlPrinter.printText("\r\n", BixolonPrinter.ALIGNMENT_LEFT, 0, 1);
            }
            else if(smnPrinter != null){
                smnPrinter.printText("\n", 20, false, false);
            }
        }
        // Tags are replaced only after the line change, so the condition and the content are
        // expanded separately against the same current records.
        Content = ReplacePrintTags(Content);

        // Column text is fitted by setTextWidth before printing, which also adds this column's
        // share to the overflow queue.
        if(PS.Type.equals("<content/>") || PS.Type.equals("<td/>"))
        {
            Content = setTextWidth(Content,PS);
            currentFontSize=PS.PrintFontSize();
            if(bxlPrinter != null) {
                bxlPrinter.printText(Content, BixolonPrinter.ALIGNMENT_LEFT, 0, currentFontSize);
            }
            else if(smnPrinter != null){

                // The Sunmi text size is 8 × font size + 16, e.g. size 1 → 24 and size 3 → 40;
                // that value is also stored in currentFontSize.
                smnPrinter.printText(Content, currentFontSize=8 * PS.PrintFontSize()+16,PS.Bold,false);
            }
        }
        else if(PS.Type.equals("<hr/>"))
        {
            // A rule is one full size-1 line of underscores: 48 on the Bixolon path, 32 once the
            // Sunmi path has set the counts. It adds nothing to the overflow queue.
            Content = StringUtils.repeat("_",CHAR_COUNT_SIZE_1);
            if(bxlPrinter != null) {
                bxlPrinter.printText(Content, BixolonPrinter.ALIGNMENT_CENTER, 0, PS.PrintFontSize());
            }
            else if(smnPrinter != null){
                smnPrinter.printText(Content, 24,true,false);
            }
        }
        else if(PS.Type.equals("<img/>"))
        {
            FileUtils FU = new FileUtils(context);
            // Only an image already stored on the device is printed, and only on the Bixolon
            // printer; a missing image is skipped without notice, so getImages must have
            // downloaded it.
            if(FU.imageExists(Content)) {
                if(bxlPrinter != null) {
                    bxlPrinter.printImage(FU.imageFilePathFromUrl(Content), bxlPrinter.getPrinterMaxWidth(), BixolonPrinter.ALIGNMENT_CENTER, 20, 0, 1);
                }
            }
        }
    }

    /**
     * Finds each '<' and the next "/>" after it, and replaces every occurrence of that tag text
     * with ReplaceValue's result, using "" for null. The search resumes after the inserted text.
     * Example: "Summe <GrossTotal/> EUR" finds the tag at 6, replaces it with "1.234,50" and
     * searches again from 14, finding none. Any exception empties the whole content, so the
     * setting prints blank.
     */
    public String ReplacePrintTags(String Content)
    {
        try {
            int n = Content.indexOf('<', 0);
            String ResultFormat ="";
            while (n >= 0) {
                int m = Content.indexOf("/>", n + 1);
                if (m > n) {
                    String Expression = Content.substring(n, m+2);
                    ResultFormat = ReplaceValue(Expression);
                    if(ResultFormat == null)ResultFormat="";
                    Content = Content.replace(Expression, ResultFormat);
                } else {
                    n++;
                }
                n = Content.indexOf('<', n + ResultFormat.length());
            }
            return Content;
        }
        catch (Exception ex)
        {
            return "";
        }
    }

    /**
     * Maps one tag such as "<Date/>" to its text; unknown tags give "". Tags that read
     * currentItem, currentTax or currentPayment without a null check throw when used outside their
     * loop, and the catch turns that into "".
     */
    public String ReplaceValue(String Content)
    {
        try {
            // Tags starting with "<ProductProperty:" always resolve to an empty string by the
            // final return below.
            if(Content.indexOf("<ProductProperty:") == 0){

                if(currentItem != null && TextUtils.isEmpty(currentItem.ProductJson) == false){
                    String productJson = currentItem.ProductJson;
                }
            }
            else {
                switch (Content) {
                    case "<Date/>":
                        return DATE_FORMAT.format(calendar.getTime());
                    case "<Time/>":
                        return TIME_FORMAT.format(calendar.getTime());
                    case "<User/>":
                        return invoice.User;
                    case "<Creator/>":
                        return invoice.User;
                    case "<PosNr/>": {
                        // Keeps the digits of the invoice number up to the first '0', e.g. 1230045
                        // → "123" and 1005 → "1"; a number starting with 0 gives "".
                        String s = Long.toString(invoice.Number);
                        String PosNumber = "";
                        int pos = 0;
                        while (pos < s.length() && !s.substring(pos, pos + 1).equals("0")) {
                            PosNumber += s.substring(pos, pos + 1);
                            pos++;
                        }
                        return PosNumber;
                    }
                    case "<ContactCode/>":
                        if (invoice.Customer == null) return "";
                        return invoice.Customer.Code;
                    case "<City/>":
                        if (invoice.Customer == null) return "";
                        return invoice.Customer.City;
                    case "<Street/>":
                        if (invoice.Customer == null) return "";
                        return invoice.Customer.Street;
                    case "<PostalCode/>":
                        if (invoice.Customer == null) return "";
                        return invoice.Customer.PostalCode;
                    case "<Country/>":
                        if (invoice.Customer == null) return "";
                        return invoice.Customer.Country;
                    case "<Telefon/>":
                        if (invoice.Customer == null) return "";
                        return invoice.Customer.Phone;
                    case "<Mobile/>":
                        if (invoice.Customer == null) return "";
                        return invoice.Customer.Mobile;
                    case "<Email/>":
                        if (invoice.Customer == null) return "";
                        return invoice.Customer.Email;
                    case "<Customer/>":
                        if (invoice.Customer == null) return "";
                        return invoice.Customer.Code;
                    case "<FirstName/>":
                        if (invoice.Customer == null) return "";
                        return invoice.Customer.FirstName;
                    case "<LastName/>":
                        if (invoice.Customer == null) return "";
                        return invoice.Customer.LastName;
                    case "<CompanyName/>":
                        if (invoice.Customer == null) return "";
                        return invoice.Customer.CompanyName;
                    case "<VATId/>":
                        if (invoice.Customer == null) return "";
                        return invoice.Customer.Vat;
                    case "<ContactNote/>":
                        if (invoice.Customer == null) return "";
                        return invoice.Customer.Note;
                    case "<IdentityNr/>":
                        if (invoice.Customer == null) return "";
                        return invoice.Customer.IdentityNumber;
                    case "<PersonalNr/>":
                        if (invoice.Customer == null) return "";
                        return invoice.Customer.Number;
                    case "<InvoiceDate/>":
                        return DATE_FORMAT.format(invoice.Date);
                    case "<InvoiceTime/>":
                        return TIME_FORMAT.format(invoice.Date);
                    case "<InvoiceNr/>":
                        return Long.toString(invoice.Number);
                    case "<FT_InvoiceNr/>":
                        // Takes the fourth underscore-separated field of the RKSV string, turns
                        // 'T' into a space and keeps 16 characters. A shorter or empty string
                        // throws, which returns "".
                        return invoice.RKSV.split("_", 10)[3].replace("T", " ").substring(0, 16);
                    case "<FT_RecieptMoment/>":
                        // Same as above with the fifth field, but an empty RKSV string returns ""
                        // directly.
                        if(!TextUtils.isEmpty(invoice.RKSV))return invoice.RKSV.split("_", 10)[4].replace("T", " ").substring(0, 16);
                        return "";
                    case "<RKSVSignature/>":
                        return invoice.RKSV;
                    case "<InvoiceUrl/>":
                        return "InvoiceUrl";
                    case "<RequestNr/>":
                        return invoice.RequestNumber;
                    case "<RequestNote/>":
                        return invoice.RequestNote;
                    case "<RequestDate/>":
                        return DATE_FORMAT.format(invoice.RequestDate);
                    case "<Pieces/>":
                        if (currentItem != null) return Integer.toString(currentItem.Pieces);
                        return "";
                    case "<Weight/>":
                        if (currentItem != null && currentItem.Weight != null) {
                            return WEIGHT_FORMAT.format(currentItem.Weight);
                        }
                        return "";
                    case "<Tare/>":
                        if (currentItem != null && currentItem.Tare != null) {
                            return WEIGHT_FORMAT.format(currentItem.Tare);
                        }
                        // Without a tare the text "0,000" is printed, matching WEIGHT_FORMAT's
                        // output for zero.
                        return "0,000";
                    case "<Unit/>":
                        if (currentItem != null && currentItem.Unit != null) {
                            return currentItem.Unit;
                        }
                        return "Stk";
                    case "<Product/>":
                        return currentItem.Description;
                    case "<Price/>":
                        return DECIMAL_FORMAT.format(currentItem.GrossTotal);
                    case "<NetPrice/>":
                        return DECIMAL_FORMAT.format(currentItem.NetTotal);
                    case "<ProductTax/>":
                        return ZERO_FORMAT.format(currentItem.Tax);
                    case "<PriceOfOne/>":
                        return DECIMAL_FORMAT.format(currentItem.GrossListPrice);
                    case "<NetPriceOfOne/>":
                        return DECIMAL_FORMAT.format(currentItem.NetListPrice);
                    case "<NetListPrice/>":
                        return DECIMAL_FORMAT.format(currentItem.NetListPrice);
                    case "<GivenRebatePercentage/>":
                        if(currentItem.GivenRebatePercentage == 0)return "";
                        return DECIMAL_FORMAT.format(currentItem.GivenRebatePercentage);
                    case "<GivenRebate/>":
                        if (currentItem.GivenRebatePercentage != 0) {
                            // The rebate amount is that percentage of the item's gross total; a
                            // zero percentage prints nothing.
                            return DECIMAL_FORMAT.format(currentItem.GivenRebatePercentage / 100 * currentItem.GrossTotal);
                        }
                        else return "";
                    case "<ListPrice/>":
                        return DECIMAL_FORMAT.format(currentItem.GrossListPrice);
                    case "<GrossTotal/>":
                        return DECIMAL_FORMAT.format(invoice.GrossTotal);
                    case "<NetTotal/>":
                        return DECIMAL_FORMAT.format(invoice.NetTotal);
                    case "<Tax/>":
                        // In the tax section the tax rate is shown, and in the details section the
                        // item's tax is shown; ZERO_FORMAT prints it without decimals, e.g. 20.0 →
                        // "20".
                        if (currentTax != null) {
                            return ZERO_FORMAT.format(currentTax.Percentage);
                        }
                        if (currentItem != null) {
                            return ZERO_FORMAT.format(currentItem.Tax);
                        }
                        return "";
                    case "<TaxAmount/>":
                        return DECIMAL_FORMAT.format(currentTax.TaxAmount);
                    case "<NetAmount/>":
                        return DECIMAL_FORMAT.format(currentTax.NetAmount);
                    case "<GrossAmount/>":
                        return DECIMAL_FORMAT.format(currentTax.GrossAmount);
                    case "<PaymentAmount/>":
                        return DECIMAL_FORMAT.format(currentPayment.Amount);
                    case "<PaymentCategoryDesc/>":
                        return currentPayment.Description;
                    case "<Table/>":
                        return invoice.Table;
                    case "<Area/>":
                        return invoice.Area;
                    case "<ProductionInfo/>":
                        return currentItem.ProductionInfo;
                    case "<Message/>":
                        return "";
                    case "<BonNr/>":
                        return "";
                    case "<Copy/>":
                        // Any earlier print of the invoice marks the receipt with "Kopie".
                        if (invoice.PrintCounter > 0)
                            return "Kopie";
                        else return "";
                    default:return "";
                }
            }
        }
        catch (Exception ex)
        {
            return "";
        }
        return "";
    }

    /**
     * Joins the third and fourth underscore-separated RKSV fields with a space, e.g. "a_b_c_d_e" →
     * "c d". It returns "" when there is no RKSV string or it has fewer than four fields.
     */
    private String RKSVFooter(){
        if(invoice != null && invoice.RKSV != null && invoice.RKSV.length() > 0){
          String[] RKSVSplit = invoice.RKSV.split("_");
          if(RKSVSplit.length >= 4){
            return RKSVSplit[2] + " " + RKSVSplit[3];
          }
        }
        return "";
    }

    /**
     * Downloads each image named by an "<img/>" setting that is not stored yet. It returns false
     * on the first exception, and images downloaded before that stay stored.
     */
    public boolean getImages()
    {
        try {
            List<PrintSetting> imgPrintSettings = printSettings.stream().filter(ps -> ps.Type.equals("<img/>")).collect(Collectors.toList());
            for (PrintSetting PS : imgPrintSettings) {
                FileUtils FU = new FileUtils(context);
                if(!FU.imageExists(PS.Content))FU.downloadFile(PS.Content);
            }
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * Chooses the Bluetooth printer for the Bixolon path. With no Bluetooth adapter the Bixolon
     * printer is dropped, so connectToPrinter later takes its unsupported-device branch.
     * Exceptions are only logged.
     */
    private void findBlueToothPrinter() {
        try {
            if (bxlPrinter != null) {
                bondedDevices.clear();
                // The first paired device whose name starts with the configured device name, in
                // any case, is chosen. Its name and address are used by printerOpen.
                final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter == null) {
                    bxlPrinter = null;
                    Toast.makeText(context, context.getResources().getString(R.string.error_no_bluetooth), Toast.LENGTH_LONG).show();
                } else {
                    for (BluetoothDevice pairedDevice : bluetoothAdapter.getBondedDevices()) {
                        bondedDevices.add(pairedDevice.getName() + DEVICE_ADDRESS_START + pairedDevice.getAddress() + DEVICE_ADDRESS_END);
                        if (pairedDevice.getName().toUpperCase().startsWith(deviceName.toUpperCase())) {
                            logicalName = pairedDevice.getName();
                            address = pairedDevice.getAddress();
                            break;
                        }
                    }
                    // An empty address means no paired device matched, and printerOpen is then
                    // called without one.
                    if (TextUtils.isEmpty(address)) {
                        Toast.makeText(context, context.getResources().getString(R.string.error_no_device_found), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        catch (Exception ex){
            Log.e("UtilPrinting.findBlueToothPrinter",ex.getMessage());
        }
    }

    /**
     * Opens the chosen printer and returns whether printing can start. On the Bixolon path the
     * address is looked up again if it is missing, and a print transaction starts on success. The
     * Sunmi path sets narrower per-line character counts, which stay in force for this object.
     * With no printer chosen, a toast appears unless the configured name is "none" in any case.
     */
    private boolean connectToPrinter(){
        printerConnected=false;
        if(bxlPrinter != null){
            if (address == null) {
                findBlueToothPrinter();
            }
            printerConnected = bxlPrinter.printerOpen(portType, logicalName, address, true);
            if(printerConnected == false) {
                Toast.makeText(context,context.getResources().getString(R.string.error_no_device_found), Toast.LENGTH_LONG).show();
            }else{
                // When the device reports itself not enabled, the paired-device search runs again,
                // but the transaction still starts.
                if(bxlPrinter.getDeviveEnabled()==false){
                    findBlueToothPrinter();
                }
                bxlPrinter.startTransactionPrint();
            }
        }
        else if(smnPrinter != null){
            try {
                SunmiPrintHelper.getInstance().initPrinter();
                CHAR_COUNT_SIZE_1 =32;
                CHAR_COUNT_SIZE_2 =24;
                CHAR_COUNT_SIZE_3 =19;
                printerConnected = true;
            }
            catch (Exception ex){
                printerConnected = false;
                SunmiPrintHelper.getInstance().showPrinterStatus(context);
            }
        }
        else if(settingUtils.getPrinterDeviceName().equalsIgnoreCase("none")== false){
            Toast.makeText(context,deviceName + " " + context.getResources().getString(R.string.error_no_supported_device_found), Toast.LENGTH_LONG).show();
            printerConnected = false;
        }
        return printerConnected;
    }

    /**
     * Only the Bixolon printer holds a connection to close; on the Sunmi path this does nothing.
     */
    private void closePrinterConnection(){
        if(bxlPrinter != null) {
            bxlPrinter.printerClose();
        }
    }

    // The queued overflow text goes out on a line of its own (Bixolon only) and is then dropped,
    // so none of it is left for a later line or receipt.
    private void printNextLineContent(){
        // A queue holding only spaces, from columns that all fitted, is not printed.
        if(bxlPrinter != null && nextLineContent.trim().length() > 0) {
            bxlPrinter.printText("\r\n", BixolonPrinter.ALIGNMENT_LEFT, 0, 1);
            bxlPrinter.printText(nextLineContent,BixolonPrinter.ALIGNMENT_LEFT,0,currentFontSize);
        }
        nextLineContent="";
    }

    /**
     * Does not flush the overflow queue itself; the next printContent call does that when it sees
     * the changed line.
     */
    private void resetLine(){
        currentLine = -1;
    }

    /**
     * Stretches the bitmap horizontally to the next multiple of 8 above its width, keeping the
     * height. For example, a width of 100 gives 13 × 8 = 104, a scale of 1.04; a width of 96 also
     * becomes 104.
     */
    private Bitmap scaleImage(Bitmap bitmap){
        int originWidth = bitmap.getWidth();
        int originHeight = bitmap.getHeight();
        int width8 = originWidth / 8 + 1;
        float scale = (float) (width8*8) / originWidth;
        Matrix m = new Matrix();
        m.postScale(scale,1f);
        return Bitmap.createBitmap(bitmap,0,0,originWidth,originHeight,m,true);
    }
}
