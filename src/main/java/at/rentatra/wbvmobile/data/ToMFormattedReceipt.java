/*
 * Client and merchant receipt texts; both start null until filled.
 */
package at.rentatra.wbvmobile.data;

public class ToMFormattedReceipt {
    public String client;
    public String merchant;

    public ToMFormattedReceipt(){
        client = null;
        merchant = null;
    }
}
