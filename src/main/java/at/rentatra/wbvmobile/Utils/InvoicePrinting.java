/*
 * Polls a web API for invoices queued for this device and prints them one at a time through
 * UtilPrinting. The constructor reads the API address and device id from SettingUtils, then either
 * loads print settings or starts by asking how many invoices are queued. A positive count leads,
 * after the print delay, to fetching the list of invoice numbers, downloading one invoice,
 * printing it and reporting it as printed, which again triggers a list fetch; a timer task also
 * restarts the count check. The flags isPrinting and getInvoicesIsRunning keep a single invoice in
 * flight, and failures are stored as the last message in SettingUtils.
 */
package at.rentatra.wbvmobile.Utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import at.rentatra.wbvmobile.PrinterControl.PrintSetting;
import at.rentatra.wbvmobile.PrinterControl.UtilPrinting;
import at.rentatra.wbvmobile.R;
import at.rentatra.wbvmobile.data.Invoice;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class InvoicePrinting {

    /**
     * Static, so shared by all instances; every delayed step (count check, list fetch) runs as a
     * TimerTask on its single thread, each delayed by settingUtils.getPrintDelay().
     */
    private static Timer timer = new Timer();
    private Context appContext;
    /**
     * Holds the last composed error or status text, which is also written through
     * settingUtils.setLastMessage.
     */
    String error_message = "";
    String api_url;
    String deviceId;
    /**
     * Queue for the count check and the invoice downloads; getInvoicesQueued cancels everything
     * pending in it before adding its own request.
     */
    RequestQueue requestQueue;
    /** Made once, for the requests that getInvoicesQueued must not cancel. */
    RequestQueue queue;
    public final int MAX_RUNS = 10;
    private UtilPrinting utilPrinting = null;
    private SettingUtils settingUtils = null;
    /**
     * True from the moment a downloaded invoice body has parsed until the print ends or a request
     * fails; getInvoice and getInvoicesToPrint back off while it is set.
     */
    private boolean isPrinting = false;
    /**
     * Counts successful prints of this instance and is stored via setPrintCount after each one, so
     * a new instance counts again from zero.
     */
    private int printCounter = 0;

    /**
     * Raised on each getInvoicesToPrint call that passes its guards; read and cleared from outside
     * through getRunCount and resetRunCount.
     */
    private int runCounter = 0;


    /**
     * Used for invoices, settings and number lists; dates in responses must match this pattern,
     * with no zone and no fractional seconds.
     */
    private Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            .create();
    /**
     * Keeps getInvoicesToPrint from sending a second list request while one is pending; the
     * response, the parse failure and the error path of that request each clear it.
     */
    private boolean getInvoicesIsRunning = false;

    /**
     * The print settings decide the first request: without them getSettings runs, and after a
     * download it starts the list fetch; with them one count check runs without rescheduling.
     */
    public InvoicePrinting(Context context) {
        appContext = context;
        getAppSettings();
        utilPrinting = new UtilPrinting(appContext);
        requestQueue = Volley.newRequestQueue(appContext);
        queue = Volley.newRequestQueue(appContext);
        if (utilPrinting.printSettings == null || utilPrinting.printSettings.size() == 0)
            getSettings();
        else
            getInvoicesQueued(false);
    }

    /**
     * Marks the service as started and caches api_url and deviceId, which every request URL is
     * built from, so it must run before any request is made.
     */
    private void getAppSettings() {
        settingUtils = new SettingUtils(appContext);
        settingUtils.setServiceStatus(settingUtils.SERVICE_STARTED);
        api_url = settingUtils.getApiUrl();
        deviceId = settingUtils.getDeviceId();
    }

    /**
     * Downloads one invoice by number and prints it. While a print is running the call is dropped
     * and a count check is scheduled after the print delay instead; without print settings nothing
     * happens. On success the invoice is reported printed and another count check is scheduled; on
     * failure only isPrinting is reset.
     */
    public void getInvoice(final long invoiceNumber) {
        try {

            if (isPrinting) {
                Log.d("getInvoice", "printing is busy:" + String.valueOf(invoiceNumber));
                timer.schedule(new getInvoicesQueuedTask(), settingUtils.getPrintDelay());
                return;
            }
            if (utilPrinting.printSettings == null || utilPrinting.printSettings.size() == 0)
                return;

            Log.d("getInvoice", "start printing invoice:" + String.valueOf(invoiceNumber));

            // Paths are appended directly, so api_url must end with a separator; invoice 1234
            // gives api_url + "Invoice/1234".
            String url = api_url + "Invoice/" + invoiceNumber;

            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                Invoice invoice = gson.fromJson(response, Invoice.class);
                                // Set only after the body has parsed; a parse failure goes to the
                                // catch below, which also resets the flag.
                                isPrinting = true;
                                utilPrinting.invoice = invoice;
                                Toast.makeText(appContext,
                                        appContext.getResources().getString(R.string.msg_invoice_printing).replace("{InvoiceNr}", String.valueOf(invoiceNumber)),
                                        Toast.LENGTH_LONG)
                                        .show();
                                // Only when printInvoice reports success is the server told, the
                                // counter raised and the last invoice info stored.
                                if (utilPrinting.printInvoice()) {

                                    Log.d("getInvoice", "Invoice printed:" + String.valueOf(invoiceNumber));
                                    setInvoicePrinted(invoiceNumber);
                                    isPrinting = false;
                                    ++printCounter;
                                    // Stored as number and invoice.Date joined by a slash, e.g.
                                    // "1234/" followed by the date as text.
                                    settingUtils.setLastInvoiceInfo(Long.toString(invoiceNumber) + "/" + invoice.Date);
                                    settingUtils.setPrintCount(printCounter);
                                    // setInvoicePrinted's response also calls getInvoicesToPrint,
                                    // so both paths lead back to the list; getInvoicesIsRunning
                                    // stops them from overlapping.
                                    timer.schedule(new getInvoicesQueuedTask(), settingUtils.getPrintDelay());


                                } else {
                                    Log.e("getInvoice", "error occuured print next");
                                    isPrinting = false;
                                }
                            } catch (Exception e) {
                                Log.e("getInvoice", e.getMessage());
                                isPrinting = false;
                            }

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The rpl_invoiceNr resource text is the placeholder replaced by the number,
                    // while the toast above replaces the literal "{InvoiceNr}".
                    error_message = appContext.getResources().getString(R.string.error_download_invoice).replace(
                            appContext.getResources().getString(R.string.rpl_invoiceNr), Long.toString(invoiceNumber));
                    Log.d("getInvoice", error_message);
                    settingUtils.setLastMessage(error_message);
                    isPrinting = false;
                }
            });

            requestQueue.add(stringRequest);
        } catch (Exception e) {
            settingUtils.setLastMessage(e.getMessage());
        }

    }

    /**
     * Asks the server how many invoices are queued for this device, after cancelling every request
     * pending in requestQueue, including an invoice download started by getInvoice. A count above
     * zero schedules the list fetch after the print delay; a zero count schedules another check
     * only when rescheduleTask is true, and the calls in this class pass false.
     */
    public void getInvoicesQueued(boolean rescheduleTask) {

        try {
            requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });

            String url = api_url + "Invoice/InvoicesQueued/" + deviceId;
            Log.d("getInvoicesQueued result", "started");
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                // The body must be a plain integer; anything else throws
                                // NumberFormatException, which is only logged, so no next step is
                                // scheduled.
                                int count = Integer.parseInt(response);
                                Log.d("getInvoicesQueued result", String.valueOf(count));
                                if (count > 0)
                                    timer.schedule(new getInvoicesTask(), settingUtils.getPrintDelay());
                                else if (rescheduleTask ) //reschedule task only if rescheduleTask == true
                                    timer.schedule(new getInvoicesQueuedTask(), settingUtils.getPrintDelay());
                            } catch (Exception e) {
                                Log.e("getInvoicesQueued", e.getMessage());
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error_message = appContext.getResources().getString(R.string.error_get_invoice_to_print);
                    settingUtils.setLastMessage(error_message);
                }
            });
            requestQueue.add(stringRequest);
            Log.d("InvoicePrinting", "getInvoicesQueued added to queue");
        } catch (Exception e) {
            Log.e("InvoicePrinting", e.getMessage());
        }

    }

    /**
     * Fetches the numbers of invoices to print and hands the first one above failedInvoice to
     * getInvoice. It returns at once while a list request is pending, while printing, when the
     * printer device name is "none" in any case, or without print settings. An empty list goes
     * back to the count check; synchronized covers only the guards and the queuing, since the
     * response arrives later.
     */
    public synchronized void getInvoicesToPrint(final long failedInvoice) {
        try {
            if (getInvoicesIsRunning)
                return;
            if (isPrinting || settingUtils.getPrinterDeviceName().equalsIgnoreCase("none"))
                return;

            if (utilPrinting.printSettings == null || utilPrinting.printSettings.size() == 0)
                return;

            ++runCounter;

            getInvoicesIsRunning = true;
            Log.d("InvoicePrinting", "getInvoicesToPrint started");
            String url = api_url + "Invoice/InvoicesToPrint/" + deviceId;
            // Sent through queue, not requestQueue, so getInvoicesQueued does not cancel it.

            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {

                                Type listType = new TypeToken<List<Long>>() {
                                }.getType();
                                Log.d("InvoicePrinting", "getInvoicesToPrint recieved:" + response);
                                // Expects a JSON array of numbers such as [1001,1005]; a body that
                                // gives no list ends in the catch, which still clears
                                // getInvoicesIsRunning.
                                List<Long> invoiceNrs = gson.fromJson(response, listType);
                                if (invoiceNrs.size() > 0) {
                                    for (int i = 0; i < invoiceNrs.size(); i++) {
                                        // Takes the first number above failedInvoice in list
                                        // order: with [1001,1005,1009] and failedInvoice 1005 only
                                        // 1009 is fetched; with 0 the first positive entry is. If
                                        // none is greater, nothing is printed and no step is
                                        // scheduled here.
                                        if (invoiceNrs.get(i) > failedInvoice) {
                                            getInvoice(invoiceNrs.get(i));
                                            break;
                                        }
                                    }
                                } else
                                    getInvoicesQueued(false);
                                // Cleared once getInvoice has only queued its download, so another
                                // list fetch can start while that invoice is still loading;
                                // isPrinting blocks it only after the body has parsed.
                                getInvoicesIsRunning = false;
                            } catch (Exception e) {
                                Log.e("InvoicePrinting", e.getMessage());
                                getInvoicesIsRunning = false;
                            }

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error_message = appContext.getResources().getString(R.string.error_get_invoice_to_print);
                    settingUtils.setLastMessage(error_message);
                    getInvoicesIsRunning = false;
                }
            });

            queue.add(stringRequest);
            Log.d("InvoicePrinting", "getInvoicesToPrint added to queue");
        } catch (Exception e) {
        }
    }

    public void resetRunCount() {
        runCounter = 0;
    }

    /**
     * Counts list fetches that got past the guards of getInvoicesToPrint since the last
     * resetRunCount.
     */
    public int getRunCount() {
        return runCounter;
    }

    /**
     * Timer task that fetches and prints one fixed invoice number through getInvoice.
     */
    private class getTestInvoiceTask extends TimerTask {
        @Override
        public void run() {
            getInvoice(2100003699);
        }
    }

    /**
     * Timer task for a count check that does not reschedule itself when nothing is queued.
     */
    private class getInvoicesQueuedTask extends TimerTask {
        @Override
        public void run() {
            getInvoicesQueued(false);
        }
    }

    /**
     * Timer task for a list fetch with failedInvoice 0, so any positive invoice number qualifies.
     */
    private class getInvoicesTask extends TimerTask {
        @Override
        public void run() {
            getInvoicesToPrint(0);
        }
    }

    /**
     * Tells the server the invoice was printed, through queue so that a count check's cancelAll
     * cannot drop it. On success it stores a confirmation as last message, on failure an error;
     * both paths clear isPrinting.
     */
    private void setInvoicePrinted(final Long invoiceNumber) {

        try {
            String url = api_url + "Invoice/SetInvoicePrinted/" + deviceId + "/" + Long.toString(invoiceNumber);

            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            isPrinting = false;
                            Log.d("setInvoicePrinted", "invoice:" + String.valueOf(invoiceNumber) + "  marked as printed");
                            // Starts the next list fetch at once, without the print delay that the
                            // timer path uses.
                            getInvoicesToPrint(0);
                            error_message = appContext.getResources().getString(R.string.error_no_error_invoice_printed).replace(appContext.getResources().getString(R.string.rpl_invoiceNr), Long.toString(invoiceNumber));
                            settingUtils.setLastMessage(error_message);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    isPrinting = false;
                    error_message = appContext.getResources().getString(R.string.error_set_invoice_printed).replace(appContext.getResources().getString(R.string.rpl_invoiceNr), Long.toString(invoiceNumber));
                    Log.d("setInvoicePrinted", error_message);
                    settingUtils.setLastMessage(error_message);
                }
            });

            queue.add(stringRequest);

        } catch (Exception e) {
        }
    }

    /**
     * Loads print settings into utilPrinting, first from the JSON cached in SettingUtils,
     * otherwise from the API; a cached null or "[]" counts as absent. After a download the raw
     * body is cached, images are fetched in the background and the first list fetch starts; with
     * cached settings it returns without sending any request.
     */
    private void getSettings() {
        try {

            Type listType = new TypeToken<List<PrintSetting>>() {
            }.getType();
            String settingTmp = settingUtils.getPrintSettings();
            if ( settingTmp != null && !settingTmp.equals("[]")) {
                List<PrintSetting> settings = gson.fromJson(settingTmp, listType);
                utilPrinting.setPrintSettings(settings);
                return;
            }

            String url = api_url + "PrintSetting";

            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            Type listType = new TypeToken<List<PrintSetting>>() {
                            }.getType();
                            List<PrintSetting> settings;
                            try {
                                settings = gson.fromJson(response, listType);
                            } catch (JsonSyntaxException e) {
                                // A body that is no settings list, such as an error page.
                                error_message = appContext.getResources().getString(R.string.error_download_settings);
                                settingUtils.setLastMessage(error_message);
                                return;
                            }
                            // Cached only after it parsed, so a body that is no settings list is
                            // not reused on the next start.
                            settingUtils.setPrintSettings(response);
                            utilPrinting.setPrintSettings(settings);
                            // getImages runs off the main thread, where Volley delivers this
                            // response; the list fetch below does not wait for it.
                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run() {
                                    utilPrinting.getImages();
                                }
                            });
                            getInvoicesToPrint(0);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error_message = appContext.getResources().getString(R.string.error_download_settings);
                    settingUtils.setLastMessage(error_message);
                }
            });

            queue.add(stringRequest);
        } catch (Exception e) {
            Log.e("PrintQueueService.getSettings", e.getMessage());
        }
    }

}
