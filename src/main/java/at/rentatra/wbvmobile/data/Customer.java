package at.rentatra.wbvmobile.data;

/**
 * Plain customer record; its field names are kept as they stand for mapping.
 */
public class Customer {
    public int Id;
    public String Number;
    public String Vat;
    public String CompanyName;
    public String FirstName;
    public String LastName;
    public String Note;
    public String IdentityNumber;
    public String Street;
    public String City;
    public String PostalCode;
    public String Code;
    public String Country;
    public String Phone;
    public String Email;
    public String Mobile;
}
