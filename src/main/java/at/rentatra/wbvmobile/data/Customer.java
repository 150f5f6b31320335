package at.rentatra.wbvmobile.data;

/**
 * The customer of an invoice; Gson fills its fields by name from the server's JSON.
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
