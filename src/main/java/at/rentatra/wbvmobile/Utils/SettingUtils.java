/*
 * Stores app settings and the state of the last card-terminal transaction in one private
 * SharedPreferences file, with typed getters and setters over string keys. Most values, numbers
 * and booleans included, are stored as strings and parsed on read, but the last terminal amount is
 * stored as an int. Every setter commits synchronously, and updates that touch several values
 * commit one key at a time. Print settings act as a one-day cache: setPrintSettings stamps the
 * time, getPrintSettings returns null once that stamp is more than a day old, and
 * clearPrintSettings back-dates the stamp to force that null. A terminal transaction moves from
 * open to success or failed through openTerminalTransaction and closeTerminalTransaction.
 */
package at.rentatra.wbvmobile.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import at.rentatra.wbvmobile.R;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SettingUtils {
   private Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
  
   /**
    * Preference keys. setSetting and getSetting take the same strings, so changing a key here
    * leaves any value already saved under the old key unread.
    */
   public final String PREF_PRINTER_DEVICE_NAME = "PrinterDeviceName";
   public final String PREF_DEVICE_ID = "DeviceId";
   public final String PREF_LOCATION_ID = "LocationId";
   public final String PREF_MOBILE_URL = "MobileUrl";
   public final String PREF_PRINT_SETTINGS = "Printsetting";
   public final String PREF_PRINTSETTING_LAST_UPDATE = "PrintSettingUpdated";
   public final String PREF_SERVICE_STATUS = "ServiceStatus";
   public final String PREF_PRINQUEUE_DELAY = "PrintQueueDelay";
   public final String PREF_LAST_MESSAGE = "LastMessage";
   public final String PREF_PRINT_COUNT = "PrintCount";
   public final String PREF_LAST_INVOICE_INFO = "LastInvoiceInfo";
   public final String PREF_PRINTER_STATUS = "PrinterStatus";
   public final String PREF_SETTINGS_SAVED = "SettingSaved";
   public final String PREF_LAST_SETTING_UPDATED = "LastSettingUpdated";
   public final String SERVICE_STARTED = "started";
   /**
    * The stored value is "stoped"; getServiceStatus falls back to it when nothing is stored.
    */
   public final String SERVICE_STOPPED = "stoped";
   public final String PREF_TERMINAL_TYPE = "TerminalType";
   public final String PREF_TERMINAL_ID = "TerminalId";
   public final String PREF_TERMINAL_PASSWORD = "TerminalPassword";
   public final String PREF_TERMINAL_HOST = "TerminalHost";
   public final String PREF_TERMINAL_PORT = "TerminalPort";
   public final String PREF_TERMINAL_SSL = "TerminalSSL";
   public final String PREF_SETTING_ACTIVITY_IS_OPEN = "SettionActivityIsOpen";
   
   public final String TERMINAL_LAST_REFERENCE = "TerminalLastReference";
   public final String TERMINAL_LAST_TRANSACTION_ID = "TerminalLastTransactionId";
   public final String TERMINAL_LAST_TRANSACTION_STATE = "TerminalLastTransactionState";
   public final String TERMINAL_LAST_AMOUNT = "TerminalLastAmount";
   public final String TERMINAL_LAST_PAYMENT_SOLUTION_REFERENCE = "TerminalLastPaymentSolutionReference";
   public final String TERMINAL_LAST_SESSION_ID = "TerminalLastSessionId";
  
   /**
    * Values stored under TERMINAL_LAST_TRANSACTION_STATE. Only "open" makes
    * getLastTerminalTransactionStateIsOpen true, and TerminalUtils.purchase then refuses a new
    * payment.
    */
   public final String TERMINAL_STATE_OPEN = "open";
   public final String TERMINAL_STATE_SUCCESS = "success";
   public final String TERMINAL_STATE_FAILED = "failed";
   
   private SharedPreferences app_preferences;
   private Context context;
   /**
    * The context is kept so getMobileUrl can read its default from resources.
    */
   public SettingUtils(Context context) {
      try {
         this.context = context;
         

              
         // Changing this file name makes every stored setting fall back to its default.
         app_preferences = context.getSharedPreferences("at.rentatra.wbvprintservice.preferences", Context.MODE_PRIVATE);

      } catch (Exception ex) {
         Log.e("SetttingUtils.Create", ex.getMessage());
      }
   }
   
  
   public String getPrinterDeviceName() {      
      return app_preferences.getString(PREF_PRINTER_DEVICE_NAME, "SPP-R310") ;
   }
   
   public void setPrinterDeviceName(String printerDeviceName) {
      
      app_preferences.edit().putString(PREF_PRINTER_DEVICE_NAME, printerDeviceName).commit();
      
   }
     
   public String getDeviceId() {
      return app_preferences.getString(PREF_DEVICE_ID, "01") ;
   }
   
   public int getLocationId() {
      try {
         // The location id is stored as a string. A missing, non-numeric or out-of-int-range
         // value, for example "12a", is logged and returns 0.
         return Integer.parseInt(app_preferences.getString(PREF_LOCATION_ID, "0"));
      } catch (Exception ex) {
         Log.e("SetUtils.getLocationId",ex.getMessage());
         return 0;
      }
   }
   
   public void setDeviceId(String deviceId) {
      app_preferences.edit().putString(PREF_DEVICE_ID, deviceId).commit();
   }
   
   public String getMobileUrl() {
      // A stored value without a trailing slash gets one. The result must then parse both as a URL
      // and as a URI. If either check fails, the resource default is returned exactly as it is,
      // with no slash added.
      String value = app_preferences.getString(PREF_MOBILE_URL, context.getResources().getString(R.string.defaultMobileUrl)) ;
      if (!value.endsWith("/")) {
         value = value + "/";
      }
      
      //Check if URL is valid
      try {
         URL url = new URL(value);
         url.toURI();
      }
      catch (MalformedURLException  ex1) {
         return context.getResources().getString(R.string.defaultMobileUrl);
      }
      catch (URISyntaxException ex2)
      {
         return context.getResources().getString(R.string.defaultMobileUrl);
      }
      
      return value;
      
   }
   
   public String getApiUrl() {
      // Reads the same key as getMobileUrl but falls back to a fixed string instead of the
      // resource, and does no validation. It then appends "api/", so a stored base ending in
      // "mobil" gives "mobil/api/".
      String value = app_preferences.getString(PREF_MOBILE_URL, "https://portal.example/mobil/") ;
      if (!value.endsWith("/")) {
         value = value + "/";
      }
      
      return value + "api/";
      
   }
   
   public void setMobileUrl(String mobileUrl) {
     
      // The whole URL, path included, is lower-cased before it is stored, and a trailing slash is
      // added. For example, "X/Mobil" is stored as "x/mobil/".
      String newUrl = mobileUrl.toLowerCase();
      if (!newUrl.endsWith("/")) {
         newUrl  =  newUrl + "/";
      }
      app_preferences.edit().putString(PREF_MOBILE_URL, newUrl).commit();

   }
   
   public String getPrintSettings() {
        
         //check if last update of print setting is more than 1 day ago then fore refresh to download printsetttings
         Date now = new Date(System.currentTimeMillis());
         // 1000*60*60*24 = 86,400,000 ms. A stamp from 10:00 yesterday read at 10:01 today differs
         // by 86,460,000 ms and gives null, which tells the caller to reload. With no stamp
         // stored, the year-2000 default also gives null. The "[]" fallback applies only when the
         // stamp is fresh but no settings are stored.
         if (now.getTime() - getPrintSettingLastUpdate().getTime() > 1000 * 60 * 60 *24)
            return null;
         
         //return chached vales from app
        return app_preferences.getString(PREF_PRINT_SETTINGS, "[]");
   }
   
 

   public void setPrintSettings(String printSettings) {
      
     
      
      // The stamp uses the same pattern that getPrintSettingLastUpdate parses, with the device's
      // default time zone on both sides. The settings are committed before the stamp.
      Date now = new Date(System.currentTimeMillis());
      DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      String nowStr = dateFormat.format(now);
      
      app_preferences.edit().putString(PREF_PRINT_SETTINGS, printSettings).commit();
      app_preferences.edit().putString(PREF_PRINTSETTING_LAST_UPDATE, nowStr).commit();
   }
   
   public String getTerminalType() {
      return app_preferences.getString(PREF_TERMINAL_TYPE, "");
   }
   public void setTerminalType(String terminalType) {
      app_preferences.edit().putString(PREF_TERMINAL_TYPE, terminalType).commit();
   }
   
   public String getTerminalId() {
      return app_preferences.getString(PREF_TERMINAL_ID, "00000000");
   }
   
   public String getTerminalPassword() {
      return app_preferences.getString(PREF_TERMINAL_PASSWORD, "12345678");
   }
   
   public String getTerminalHost() {
      return app_preferences.getString(PREF_TERMINAL_HOST, "localhost");
   }
   
   public String getTerminalPort() {
      return app_preferences.getString(PREF_TERMINAL_PORT, "9990");
   }
   
   public boolean getTerminalSSL() {
      // Only the exact string "true" counts. setTerminalSSL writes Boolean.toString, so the stored
      // value is "true" or "false".
      return app_preferences.getString(PREF_TERMINAL_SSL, "false").equals("true");
   }
   
   public boolean getSettingActivityIsOpen() {
      return app_preferences.getString(PREF_SETTING_ACTIVITY_IS_OPEN, "false").equals("true");
   }
   
   public void setTerminalId(String terminalId) {
      app_preferences.edit().putString(PREF_TERMINAL_ID, terminalId).commit();
   }
   
   public void setTerminalPassword(String terminalPassword) {
      app_preferences.edit().putString(PREF_TERMINAL_PASSWORD, terminalPassword).commit();
   }
   
   public void setTerminalHost(String terminalHost) {
      app_preferences.edit().putString(PREF_TERMINAL_HOST, terminalHost).commit();
   }
   
   public void setTerminalPort(String terminalPort) {
      app_preferences.edit().putString(PREF_TERMINAL_PORT, terminalPort).commit();
   }
   
   public void setTerminalSSL(Boolean terminalSsl) {
      app_preferences.edit().putString(PREF_TERMINAL_SSL, terminalSsl.toString()).commit();
   }
   
  /**
   * Records a payment as started before the terminal is asked. Reference, id, the state "open" and
   * the amount are written as four separate commits. The state stays "open" until
   * closeTerminalTransaction or another write replaces it.
   */
  public void openTerminalTransaction(String reference, String transactionId, int amount) {
   
     app_preferences.edit().putString(TERMINAL_LAST_REFERENCE, reference).commit();
     app_preferences.edit().putString(TERMINAL_LAST_TRANSACTION_ID, transactionId).commit();
     app_preferences.edit().putString(TERMINAL_LAST_TRANSACTION_STATE, TERMINAL_STATE_OPEN).commit();
     app_preferences.edit().putInt(TERMINAL_LAST_AMOUNT, amount).commit();
     
     
  }
  
  /**
   * Updates only the reference and the state. The transaction id and amount written by
   * openTerminalTransaction are left unchanged.
   */
  public void closeTerminalTransaction(String reference, Boolean success) {
     
     app_preferences.edit().putString(TERMINAL_LAST_REFERENCE, reference).commit();
     
     app_preferences.edit().putString(TERMINAL_LAST_TRANSACTION_STATE, (success)? TERMINAL_STATE_SUCCESS: TERMINAL_STATE_FAILED).commit();
    
     
     
  }
  
  public void setTerminalLastSessionId(String sessionId) {
     app_preferences.edit().putString(TERMINAL_LAST_SESSION_ID, sessionId).commit();
  }
  
  public void setTerminalLastPaymentSolutionReference(String paymentSolutionReference) {
     app_preferences.edit().putString(TERMINAL_LAST_PAYMENT_SOLUTION_REFERENCE, paymentSolutionReference).commit();
  }
  
  public String getLastTerminalTransactionState() {
     
     // A missing state defaults to success, so with nothing stored no transaction counts as open.
     return app_preferences.getString(TERMINAL_LAST_TRANSACTION_STATE, TERMINAL_STATE_SUCCESS);
  }
  
  public Boolean getLastTerminalTransactionStateIsOpen() {
     
     return (getLastTerminalTransactionState().equals( TERMINAL_STATE_OPEN ));
  }
  
  public String getLastTerminalTransactionReference() {
     return app_preferences.getString(TERMINAL_LAST_REFERENCE, "");
  }
  
  
  public int getLastTerminalTransactionAmount() {
     return app_preferences.getInt(TERMINAL_LAST_AMOUNT, 0);
  }
  public String getLastTerminalTransactionId() {
     return app_preferences.getString(TERMINAL_LAST_TRANSACTION_ID, "");
  }
  
  public String getLastTerminalSessionId() {
     return app_preferences.getString(TERMINAL_LAST_SESSION_ID, "");
  }
  
  public String getLastTerminalPaymentSolutionReference() {
     return app_preferences.getString(TERMINAL_LAST_PAYMENT_SOLUTION_REFERENCE, "");
  }
   
  public void setSettingsActivityIsOpen(Boolean isOpen) {
     
     app_preferences.edit().putString(PREF_SETTING_ACTIVITY_IS_OPEN, isOpen.toString()).commit();
     
  }
  
  
  public Date getPrintSettingLastUpdate() {
      // Parses the stamp written by setPrintSettings or clearPrintSettings. When no stamp exists,
      // the default date makes the print settings look stale.
      String lastUpdate = app_preferences.getString(PREF_PRINTSETTING_LAST_UPDATE, "2000-01-01 00:00:00");
      DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      Date result = null;
      try {
         result = dateFormat.parse(lastUpdate);
      } catch (ParseException e) {
         //set date to 01.01.2000 if parse of lastupdate setting fails
         Calendar calendar = Calendar.getInstance();
         // Only year, month and day are set; the time of day stays at the current clock time.
         calendar.set(2000, Calendar.JANUARY, 1);
         result = calendar.getTime();
      }
      return result;
       
   }
  
  public void setServiceStatus(String status) {
     app_preferences.edit().putString(PREF_SERVICE_STATUS, status).commit();
  }
  
  public String getServiceStatus() {
     return app_preferences.getString(PREF_SERVICE_STATUS, SERVICE_STOPPED); 
  }
  
  public void setPrintQueueDelay(int delay) {
     app_preferences.edit().putString(PREF_PRINQUEUE_DELAY, Integer.toString(delay)).commit();
  }
  
  public int getPrintQueueDelay() {
     // The delay is stored as a decimal string, and a missing value gives 5000. A non-numeric
     // stored value throws NumberFormatException to the caller.
     return Integer.parseInt(app_preferences.getString(PREF_PRINQUEUE_DELAY, "5000")); 
  }
  
  public void clearPrintSettings() {
     // Calendar.set changes only the date, so the stamp keeps the current clock time, for example
     // "2000-01-01 14:32:10". Such a stamp is always more than a day old, so the next
     // getPrintSettings returns null. The settings are reset to "[]" before the stamp is written.
     Calendar calendar = Calendar.getInstance();
     calendar.set(2000, Calendar.JANUARY, 1);
     Date time = calendar.getTime();     
     
     DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
     String lastUpdate = dateFormat.format(time);
     
     app_preferences.edit().putString(PREF_PRINT_SETTINGS, "[]").commit();
     app_preferences.edit().putString(PREF_PRINTSETTING_LAST_UPDATE, lastUpdate).commit();
  }
  
  public void setLastMessage(String message) {
     app_preferences.edit().putString(PREF_LAST_MESSAGE, message).commit();
  }
  
  public String getLastMessage() {
     return app_preferences.getString(PREF_LAST_MESSAGE, ""); 
  }
  
  public void setPrintCount(int count) {
     app_preferences.edit().putString(PREF_PRINT_COUNT, Integer.toString(count)).commit();
  }
  
  public int getPrintCount() {
     // Uses the same string-to-int rule as getPrintQueueDelay, with a default of 0.
     return Integer.parseInt(app_preferences.getString(PREF_PRINT_COUNT, "0")); 
  }
  
  public void setLastInvoiceInfo(String info) {
     app_preferences.edit().putString(PREF_LAST_INVOICE_INFO, info).commit();
  }
  
  public String getLastInvoiceInfo() {
     return app_preferences.getString(PREF_LAST_INVOICE_INFO, ""); 
  }
  
  public void setPrinterStatus(String status) {
     app_preferences.edit().putString(PREF_PRINTER_STATUS, status).commit();
  }
    
  public boolean getSettingsSaved() {
     // True only when the stored string parses to 1. setSettingsSaved writes "1", and a missing
     // key reads as "0", which gives false.
     return  ( Integer.parseInt(app_preferences.getString(PREF_SETTINGS_SAVED, "0")) == 1); 
  }
  
  public void setSettingsSaved() {


     // The time is captured before the flag is committed, and the stamp is written last, as a
     // separate commit.
     Date time = Calendar.getInstance().getTime();  
    

     app_preferences.edit().putString(PREF_SETTINGS_SAVED, "1").commit();
     
     DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
     String lastUpdated = dateFormat.format(time);
     
     app_preferences.edit().putString(PREF_LAST_SETTING_UPDATED, lastUpdated).commit();
     
     
     
  }
  
  public Date getLastSettingsSaved() {
     DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
     Date result = null;
     try {
        // Returns midnight on 2000-01-01 when nothing was ever saved. If parsing fails, the stack
        // trace is printed and null is returned, so callers must handle null.
        result = dateFormat.parse(app_preferences.getString(PREF_LAST_SETTING_UPDATED, "2000-01-01 00:00:00"));
     } catch (ParseException e) {
        e.printStackTrace();
     }
     
     return result; 
  }
 
  
  public String getPrinterStatus() {
     return app_preferences.getString(PREF_PRINTER_STATUS, ""); 
  }
  
  public int getPrintDelay() {
     // Always returns 3000, whatever setPrintQueueDelay has stored.
     return 3000;
  }
  
  public void setSetting(String key, String value) {
     
     try {
        // Writes any key as a string, including the named keys above. A failure is only printed,
        // so the caller is not told.
        app_preferences.edit().putString(key, value).commit();
     } catch (Exception ex) {
        ex.printStackTrace();
     }
  }
    
  public String getSetting(String key) {
      // Missing keys read as "". SharedPreferences.getString throws ClassCastException when the
      // key holds a non-string, as TERMINAL_LAST_AMOUNT does after openTerminalTransaction.
      return app_preferences.getString(key, ""); 
   }
  
    public String getSetting(String key, String defaultValue) {
     return app_preferences.getString(key, defaultValue); 
  }
  
}
