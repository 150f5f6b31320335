/*
 * Hosts the server's mobile web app in a WebView and connects it to card-payment terminal apps, an
 * optional built-in printer and transaction logging. onCreate loads the settings, sets up logging
 * and probes the login page on a background thread. If the probe succeeds it opens the web view;
 * otherwise it opens SettingsActivity, and onResume reopens the web view when settings changed or
 * that screen was shown. Terminal apps answer through onActivityResult, which parses each result,
 * updates the stored terminal transaction through SettingUtils and passes outcomes to
 * onCardPaymentFinished or onPaymentCanceled, which push JSON into the page by loading javascript:
 * URLs. terminalUtil is supplied from outside through setTerminalUtil; if a result arrives while
 * it is null, the resulting exception is caught and reported to the page as a failed payment.
 */
package at.rentatra.wbvmobile;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import at.evronix.pos.logger.LogManager;
import at.rentatra.wbvmobile.PrinterControl.SunmiPrintHelper;
import at.rentatra.wbvmobile.Utils.BugReportSender;
import at.rentatra.wbvmobile.Utils.FileLogger;
import at.rentatra.wbvmobile.Utils.LogCatLogger;
import at.rentatra.wbvmobile.Utils.POSiTTerminalUtils;
import at.rentatra.wbvmobile.Utils.PaxTerminalUtils;
import at.rentatra.wbvmobile.Utils.SettingUtils;
import at.rentatra.wbvmobile.Utils.TerminalUtils;
import at.rentatra.wbvmobile.Utils.ToMTerminalUtils;
import at.rentatra.wbvmobile.Utils.WebAppInterface;
import at.rentatra.wbvmobile.data.BugReport;
import at.rentatra.wbvmobile.data.CardPaymentResult;
import at.rentatra.wbvmobile.data.POSiTTransactionResult;
import at.rentatra.wbvmobile.data.PaxTransactionResult;
import at.rentatra.wbvmobile.data.ToMResponse;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.log4j.Level;

public class MainActivity extends AppCompatActivity {
    /**
     * Used as the logcat tag in most handlers and as the name given to LogCatLogger in initLog.
     */
    private final static String TAG = "at.rentatra.at.mainactivity";
    /**
     * Requested in onCreate on Android 12 and later, where connecting to Bluetooth devices needs
     * this runtime permission.
     */
    private final static String[] ANDROID_12_BLE_PERMISSIONS = new String[]{
            Manifest.permission.BLUETOOTH_CONNECT
    };

    /**
     * Always this activity, assigned in onCreate; used as the Context for toasts, resources and
     * the battery service.
     */
    Context activity;
    SettingUtils settingUtils;
    private WebView webView;
    private WebAppInterface webAppInterface;
    TerminalUtils terminalUtil;
    /**
     * Set to true by openAppSettings so that the next onResume rebuilds the web view once when the
     * settings screen closes; onResume clears it again.
     */
    private boolean settingsLoaded = false;
    /**
     * Time of the settings the current page was built with; onResume reloads only when
     * SettingUtils reports a later save time. onCreate overwrites this starting value with the
     * stored one.
     */
    private Date lastSettingUpdate = new Date(2000,1,1);
    private FileLogger logTransaction;
    private LogCatLogger logTransactionCatLog;
    /**
     * Counts HTTP errors reported by the WebViewClient; reset to zero in onCreate, onResume and
     * after a failed probe, and not read anywhere in this class.
     */
    private int webViewErrorCount=0;
    /**
     * Set to the current time when the startup probe fails.
     */
    private Date lastWebViewError = new Date(0);
    private BugReportSender bugReportSender;
    /**
     * Shared between the probe thread in getResponseCode, which writes it, and onCreate, which
     * polls it. Zero means the probe is still running; 600 to 603 are local codes for a malformed
     * URL, an I/O failure, any other exception and a failure to start the thread.
     */
    private int responseCode=HttpURLConnection.HTTP_OK;

    /**
     * Passed to requestPermissions for the pre-Android-11 storage request and matched again in
     * onRequestPermissionsResult.
     */
    private static final int STORAGE_PERMISSION_CODE = 23;

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches the STARTED state. It receives the result of the all-files-access
     * settings screen opened by requestForStoragePermissions.
     */
    private ActivityResultLauncher<Intent> storageActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // The all-files-access flag exists only from Android 11; older versions
                    // request storage through requestPermissions, so this callback has nothing to
                    // check there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        if (Environment.isExternalStorageManager()) {
                            Log.d("registerForActivityResult", "onActivityResult: Manage External Storage Permissions Granted");
                        } else {
                            Toast.makeText(MainActivity.this, "Storage Permissions Denied", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            webViewErrorCount=0;
            // The BLE request is made straight after super.onCreate, before the layout and
            // settings are set up.
            super.onCreate(savedInstanceState);
            requestBlePermissions();

            setContentView(R.layout.activity_main);

            // Hide the Action Bar area
            try {
                // getSupportActionBar can return null, in which case the empty catch lets startup
                // go on without hiding anything.
                getSupportActionBar().hide();
            } catch (Exception e) {
            }

            activity = this;
            settingUtils = new SettingUtils(this);
            // Marks the settings screen as closed in the stored settings while this activity is
            // starting.
            settingUtils.setSettingsActivityIsOpen(false);

            // Remembering the stored save time here means onResume reloads only for saves made
            // after this point.
            lastSettingUpdate = settingUtils.getLastSettingsSaved();
            // Logging must be set up before anything calls logTransactionInfo, which writes
            // nothing while logTransaction is null.
            initLog();

            bugReportSender = new BugReportSender(activity);

            // Without saved settings there is no server URL to probe, so the settings screen is
            // opened directly.
            if (settingUtils.getSettingsSaved()) {
                // Reset to the pending marker so that the loop below waits for this probe and not
                // for an older value.
                responseCode=0;
                getResponseCode(settingUtils.getMobileUrl() + "login.aspx");
                // Wait until the reachability check has set a response code
                while (responseCode == 0) {
                    try {
                        // Polls once per second on the calling thread; the loop ends at the first
                        // check after the probe thread writes a nonzero code.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Codes below 300 count as reachable, so 200 opens the web view, while a 302, a
                // 404 or a local code such as 601 leads to the toast and the settings screen.
                if (responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
                    // The printer and the JavaScript bridge are created first because openWebView
                    // registers webAppInterface with the page.
                    initPrinter();
                    webAppInterface = new WebAppInterface(this);
                    openWebView();
                } else {
                    lastWebViewError = new Date();
                    webViewErrorCount=0;
                    // Shows the probed base URL and the code, for example 601 when the connection
                    // failed with an I/O error.
                    Toast.makeText(activity, "Url: " + settingUtils.getMobileUrl() + "\nError:" + Integer.toString(responseCode), Toast.LENGTH_SHORT).show();
                    openAppSettings();
                }
            } else {
                openAppSettings();
            }
        } catch (Exception e) {
            // Any startup exception is only logged, leaving the activity with whatever was set up
            // before it.
            Log.e("MainActivity", e.getMessage());
        }
    }

    private void requestBlePermissions() {
        try {
            // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S). Request code 101
            // is not matched in onRequestPermissionsResult, so its answer gets no handling here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ActivityCompat.requestPermissions(this,
                        ANDROID_12_BLE_PERMISSIONS,
                        101);
            }
        } catch (Exception e) {
            Log.e("MainActivity.requestBlePermissions", e.getMessage());
        }
    }


    @Override
    public void onResume() {
        try {
            Log.d("MainActivity","onresume");
            webViewErrorCount=0;
            super.onResume();
            // While the last terminal transaction is in the open state, for example when returning
            // from a terminal app mid-payment, nothing is reloaded and the current page stays.
            if (!(settingUtils.getLastTerminalTransactionState().equals(activity.getResources().getString(R.string.terminalStateOpen)))) {
                Log.d("MainActivity","resume and reload");
                // A fresh SettingUtils picks up values that the settings screen saved while this
                // activity was paused.
                settingUtils = new SettingUtils(this);        // Reload the settings
                settingUtils.setSettingsActivityIsOpen(false);
                // Reloads after returning from a settings screen this activity opened, or when the
                // stored save time is later than lastSettingUpdate.
                if (settingsLoaded || lastSettingUpdate.compareTo(settingUtils.getLastSettingsSaved()) < 0) {
                    Log.d("MainActivity","onresume - reload app");
                    Toast.makeText(this, activity.getResources().getString(R.string.msg_settings_reloaded), Toast.LENGTH_LONG).show();
                    settingsLoaded = false;
                    initPrinter();
                    webAppInterface = new WebAppInterface(this);
                    openWebView();
                    // Stores the applied save time so that the next resume does not reload again
                    // for the same settings.
                    lastSettingUpdate = settingUtils.getLastSettingsSaved();
                }
            }
        } catch (Exception e) {
            Log.e("MainActivity.onResume", e.getMessage());
        }
    }

    // Request codes: 5679-5681 ToM terminal, 5670-5672 POSiT terminal, 5660-5663 PAX terminal
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Scratch result shared by all branches; each branch that reports to the page fills a new
        // instance.
        CardPaymentResult cardPaymentResult;
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult");

        // Request codes: 5679 payment, 5680 last-transaction query and 5681 cancel of that
        // transaction on the ToM terminal. 5670 purchase, 5671 last transaction and 5672 cancel
        // are POSiT. 5660 purchase, 5661 last transaction, 5662 close and 5663 end of day are PAX.
        if (requestCode == ToMTerminalUtils.TOM_PURCHASE_INTENT_NUMBER) {
            try {
                // In the three TOM_* branches a result other than RESULT_OK returns at once,
                // without telling the page or logging anything.
                if (resultCode != Activity.RESULT_OK)
                    return;
                // The terminal app returns its answer as JSON text in the WPI_RESPONSE extra,
                // which Gson maps onto ToMResponse.
                String responseJson = data.getStringExtra("WPI_RESPONSE");
                logTransactionInfo("transaction json recieved:" + responseJson, Level.INFO);

                Gson gson = new Gson();
                ToMResponse toMResponse = gson.fromJson(responseJson, ToMResponse.class);

                // The parsed answer is paired with the payment reference that terminalUtil holds
                // for the current purchase.
                cardPaymentResult = new CardPaymentResult(toMResponse, terminalUtil.getPaymentReference());
                terminalUtil.setLastCardPaymentResult(cardPaymentResult);
                onCardPaymentFinished(cardPaymentResult);
            } catch (Exception e) {
                // Any failure, including null data or JSON that cannot be parsed, reaches the page
                // as a failed result carrying the exception message.
                cardPaymentResult = new CardPaymentResult();
                cardPaymentResult.isOk = false;
                cardPaymentResult.responseText = e.getMessage();
                onCardPaymentFinished(cardPaymentResult);
                Log.e(TAG, e.getMessage());
                logTransactionInfo(e.getMessage(), Level.ERROR);
            }
        } else if (requestCode == ToMTerminalUtils.TOM_LAST_TRAN_INTENT_NUMBER) {
            try {
                if (resultCode != Activity.RESULT_OK)
                    return;
                String responseJson = data.getStringExtra("WPI_RESPONSE");
                logTransactionInfo("last transaction json recieved:" + responseJson, Level.INFO);

                Gson gson = new Gson();
                ToMResponse toMResponse = gson.fromJson(responseJson, ToMResponse.class);
                cardPaymentResult = new CardPaymentResult(toMResponse, terminalUtil.getPaymentReference());
                // Only a successful last transaction is stored as the payment solution reference
                // and then passed to terminalUtil.cancel with its id, reference and amount.
                if (cardPaymentResult.isOk) {
                    settingUtils.setTerminalLastPaymentSolutionReference(cardPaymentResult.transactionId);
                    terminalUtil.cancel(cardPaymentResult.transactionId, cardPaymentResult.paymentReference, cardPaymentResult.amount);
                }
            } catch (Exception e) {
                cardPaymentResult = new CardPaymentResult();
                cardPaymentResult.isOk = false;
                cardPaymentResult.responseText = e.getMessage();
                onCardPaymentFinished(cardPaymentResult);
                Log.e(TAG, e.getMessage());
                logTransactionInfo(e.getMessage(), Level.ERROR);
            }
        } else if (requestCode == ToMTerminalUtils.TOM_CANCEL_INTENT_NUMBER) {
            try {
                if (resultCode != Activity.RESULT_OK)
                    return;
                String responseJson = data.getStringExtra("WPI_RESPONSE");
                logTransactionInfo("last cancel transaction json recieved:" + responseJson, Level.INFO);

                Gson gson = new Gson();
                ToMResponse toMResponse = gson.fromJson(responseJson, ToMResponse.class);
                cardPaymentResult = new CardPaymentResult(toMResponse, terminalUtil.getPaymentReference());
                if (cardPaymentResult.isOk) {
                    // After a successful cancel the stored reference is cleared and the
                    // transaction is closed by its id; onPaymentCanceled then closes again with an
                    // empty id and shows a toast.
                    settingUtils.setTerminalLastPaymentSolutionReference("");
                    settingUtils.closeTerminalTransaction(cardPaymentResult.transactionId, false);
                    onPaymentCanceled(cardPaymentResult);
                }
            } catch (Exception e) {
                cardPaymentResult = new CardPaymentResult();
                cardPaymentResult.isOk = false;
                cardPaymentResult.responseText = e.getMessage();
                onCardPaymentFinished(cardPaymentResult);
                Log.e(TAG, e.getMessage());
                logTransactionInfo(e.getMessage(), Level.ERROR);
            }
        } else if (requestCode == POSiTTerminalUtils.POSIT_INTENT_NUMBER) {
            try {
                // This branch treats resultCode 0, the value of Activity.RESULT_CANCELED, as the
                // path that carries a transaction, and any other code as an error.
                if (resultCode == 0){
                    // Without extras there is nothing to parse, so the page gets a failed result
                    // with a fixed text.
                    if (data == null || data.getExtras() == null) {
                        cardPaymentResult = new CardPaymentResult();
                        cardPaymentResult.isOk = false;
                        cardPaymentResult.responseText = "payment failed";
                        cardPaymentResult.encodeBase64();
                        onCardPaymentFinished(cardPaymentResult);
                        Log.e(TAG, "payment failed");
                        logTransactionInfo("payment failed", Level.ERROR);
                    } else {
                        POSiTTransactionResult pr = new POSiTTransactionResult(data);
                        cardPaymentResult = new CardPaymentResult(pr, terminalUtil.getPaymentReference());
                        onCardPaymentFinished(cardPaymentResult);
                    }
                } else {
                    // The error text comes from the descErrorCode extra, with a fixed German text
                    // when it is missing.
                    String descriptionErrorCode = data.getStringExtra("descErrorCode");
                    if (descriptionErrorCode == null) {
                        descriptionErrorCode = "Fehler bei Bezahlung";
                    }

                    cardPaymentResult = new CardPaymentResult();
                    cardPaymentResult.isOk = false;
                    cardPaymentResult.responseText = descriptionErrorCode;
                    cardPaymentResult.encodeBase64();
                    onCardPaymentFinished(cardPaymentResult);
                    Log.e(TAG, descriptionErrorCode);
                    logTransactionInfo(descriptionErrorCode, Level.ERROR);
                }
            } catch (Exception e) {
                cardPaymentResult = new CardPaymentResult();
                cardPaymentResult.isOk = false;
                cardPaymentResult.responseText = e.getMessage();
                onCardPaymentFinished(cardPaymentResult);
                Log.e(TAG, e.getMessage());
                logTransactionInfo(e.getMessage(), Level.ERROR);
            }
        } else if (requestCode == POSiTTerminalUtils.POSIT_LAST_TRAN_INTENT_NUMBER) {
            try {
                Log.d(TAG, "posit last transaction result recieved");
                // Only a zero code with data is parsed; any other answer leaves the stored
                // transaction unchanged.
                if (resultCode == 0 && data != null) {
                    POSiTTransactionResult pr = new POSiTTransactionResult(data);
                    // Rounding avoids double error: 0.29 * 100 is 28.999999999999996, which
                    // Math.round turns into 29 cents where a cast would give 28.
                    if (pr.getIsOK()) {
                        // Reopens the local transaction record with the terminal's online id, in cents.
                        settingUtils.openTerminalTransaction(settingUtils.getLastTerminalTransactionReference(), pr.getOnlineId(), (int) Math.round(pr.getAmount() * 100));
                        // After reopening the record, the bridge is asked to check the last
                        // terminal payment state again.
                        webAppInterface.checkLastTerminalPaymentState();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                logTransactionInfo(e.getMessage(), Level.ERROR);
            }
        } else if (requestCode == POSiTTerminalUtils.POSIT_CANCEL_INTENT_NUMBER) {
            Log.d(TAG, "posit cancel result recieved");
            // A successful cancel closes the stored transaction by the last stored transaction id;
            // no toast or page call follows.
            if (resultCode == 0 && data != null && new POSiTTransactionResult(data).getIsOK())
                settingUtils.closeTerminalTransaction(settingUtils.getLastTerminalTransactionId(), false);
        } else if (requestCode == PaxTerminalUtils.PAX_PURCHASE_INTENT_NUMBER) {
            try {
                Log.d(TAG, "pax purchase result recieved");
                if (resultCode == Activity.RESULT_OK) {
                    PaxTransactionResult pr = new PaxTransactionResult(data);
                    // With RESULT_OK but no extras the page gets a failed result with a fixed
                    // text; otherwise the parsed result goes to onCardPaymentFinished.
                    if (data == null || data.getExtras() == null) {
                        cardPaymentResult = new CardPaymentResult();
                        cardPaymentResult.isOk = false;
                        cardPaymentResult.responseText = "payment failed";
                        cardPaymentResult.encodeBase64();
                        onCardPaymentFinished(cardPaymentResult);
                        Log.e(TAG, "payment failed");
                        logTransactionInfo("payment failed", Level.ERROR);
                    } else {
                        cardPaymentResult = new CardPaymentResult(pr, terminalUtil.getPaymentReference());
                        onCardPaymentFinished(cardPaymentResult);
                    }
                } else {
                    // If data is null here the call throws, and the catch reports the exception
                    // message instead of the fallback text.
                    String descriptionErrorCode = data.getStringExtra("descErrorCode");
                    if (descriptionErrorCode == null) {
                        descriptionErrorCode = "Fehler bei Bezahlung";
                    }

                    cardPaymentResult = new CardPaymentResult();
                    cardPaymentResult.isOk = false;
                    cardPaymentResult.responseText = descriptionErrorCode;
                    cardPaymentResult.encodeBase64();
                    onCardPaymentFinished(cardPaymentResult);
                    Log.e(TAG, descriptionErrorCode);
                    logTransactionInfo(descriptionErrorCode, Level.ERROR);
                }
            } catch (Exception e) {
                cardPaymentResult = new CardPaymentResult();
                cardPaymentResult.isOk = false;
                cardPaymentResult.responseText = e.getMessage();
                onCardPaymentFinished(cardPaymentResult);
                Log.e(TAG, e.getMessage());
                logTransactionInfo(e.getMessage(), Level.ERROR);
            }
        } else if (requestCode == PaxTerminalUtils.PAX_LAST_TRAN_INTENT_NUMBER) {
            try {
                Log.d(TAG, "pax last transaction result recieved");
                if (resultCode == Activity.RESULT_OK) {
                    PaxTransactionResult pr = new PaxTransactionResult(data);
                    if (pr.getIsOk()){
                        // The receipt number is used as the transaction id when reopening the
                        // stored record.
                        String transactionId = pr.getReceiptNumber();
                        double amount = pr.getAmount();
                        // The cast drops any fraction, so an amount of 1250.7 is stored as 1250.
                        settingUtils.openTerminalTransaction(settingUtils.getLastTerminalTransactionReference(), transactionId, (int)amount);
                        webAppInterface.checkLastTerminalPaymentState();
                    }
                }
            } catch (Exception e) {
                cardPaymentResult = new CardPaymentResult();
                cardPaymentResult.isOk = false;
                cardPaymentResult.responseText = e.getMessage();
                onCardPaymentFinished(cardPaymentResult);
                Log.e(TAG, e.getMessage());
                logTransactionInfo(e.getMessage(), Level.ERROR);
            }
        } else if (requestCode == PaxTerminalUtils.PAX_CANCEL_INTENT_NUMBER) {
            try {
                Log.d(TAG, "pax last transaction result recieved");
                // The result is built from data before resultCode is checked; closing needs both
                // RESULT_OK and a successful result.
                PaxTransactionResult pr = new PaxTransactionResult(data);
                if (resultCode == Activity.RESULT_OK && pr.getIsOk())
                    settingUtils.closeTerminalTransaction(settingUtils.getLastTerminalTransactionId(), false);
            } catch (Exception e) {
                cardPaymentResult = new CardPaymentResult();
                cardPaymentResult.isOk = false;
                cardPaymentResult.responseText = e.getMessage();
                onCardPaymentFinished(cardPaymentResult);
                Log.e(TAG, e.getMessage());
                logTransactionInfo(e.getMessage(), Level.ERROR);
            }
        } else if (requestCode == PaxTerminalUtils.PAX_DAYCLOSE_INTENT_NUMBER) {
            try {
                Log.d(TAG, "pax end of day result recieved");
                // The end-of-day answer only shows a toast and changes no stored state.
                if (resultCode == Activity.RESULT_OK)
                    Toast.makeText(activity, R.string.msg_terminal_endofday_succeed, Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(activity, R.string.msg_terminal_endofday_failed, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                cardPaymentResult = new CardPaymentResult();
                cardPaymentResult.isOk = false;
                cardPaymentResult.responseText = e.getMessage();
                onCardPaymentFinished(cardPaymentResult);
                Log.e(TAG, e.getMessage());
                logTransactionInfo(e.getMessage(), Level.ERROR);
            }
        }
    }

    public void openWebView() {
        try {
            // Also called on every reload and after a logout page, so the same view is configured
            // again and then loads a fresh login URL.
            webView = findViewById(R.id.webMobileView);
            WebSettings webSettings = webView.getSettings();
            // JavaScript is needed for the page and the Android bridge, and DOM storage for the
            // page's web storage.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setAppCacheEnabled(false);

            // LOAD_NO_CACHE fetches every resource from the network, so a reload after a settings
            // change shows the server's current pages.
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            // Page scripts reach webAppInterface under the name Android.
            webView.addJavascriptInterface(webAppInterface, "Android");
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage cm) {
                    // Console errors are logged and also posted as a bug report with the location
                    // and device ids; other levels are only logged. Returning true marks the
                    // message as handled.
                    if (cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                        String msg = cm.message() + " -- From line " +
                                cm.lineNumber() + " of " +
                                cm.sourceId();
                        Log.e("webView.ConsoleError", msg);
                        BugReport bugReport = new BugReport();
                        bugReport.locationId = settingUtils.getLocationId();
                        bugReport.message = msg;
                        bugReport.deviceId = settingUtils.getDeviceId();
                        bugReportSender.post(bugReport);
                    } else {
                        String msg = cm.message() + " -- From line " +
                                cm.lineNumber() + " of " +
                                cm.sourceId();
                        Log.d("webView.ConsoleMessage",msg);
                    }
                    return true;
                }
            });

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // indexOf greater than zero matches "logout" anywhere in the lowercased URL
                    // except at its very start; such a page triggers a fresh login load with the
                    // device parameters.
                    if (url.toLowerCase().indexOf("logout") > 0){
                        openWebView();
                    }
                    else{
                        // Every other finished page is reported to the page's writeToMobileLog;
                        // escaping keeps a quote in the URL from ending the single-quoted literal.
                        webView.loadUrl("javascript:writeToMobileLog('url:" + WebAppInterface.escapeJavaScript(url) + " finished');");
                    }
                }

                // Older string overload: URLs on the configured server are loaded in this view,
                // all others are handed to another app.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Uri uri = Uri.parse(url);
                    if (!isMobileAppUrl(uri)) {
                        openExternally(uri);
                        return true;
                    }
                    view.loadUrl(url);
                    return true;
                }

                @RequiresApi(Build.VERSION_CODES.N)
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    Uri uri = request.getUrl();
                    if (!isMobileAppUrl(uri)) {
                        if (request.isForMainFrame()) {
                            openExternally(uri);
                        }
                        return true;
                    }
                    return false;
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    // Counts every HTTP error response, including those for subresources.
                    webViewErrorCount++;
                }
            });

            // The base URL is used by plain concatenation, so it must end with "/". The device id
            // is form-encoded, so "Till 1" becomes "Till+1".
            String mobileUrl = settingUtils.getMobileUrl() + "login/?app=1&device=" + URLEncoder.encode(settingUtils.getDeviceId(), StandardCharsets.UTF_8.toString());

            // An empty name, "-" or "none" means no app printer, so printByApp is not sent.
            if (settingUtils.getPrinterDeviceName().length() != 0 && !settingUtils.getPrinterDeviceName().equals("-") && !settingUtils.getPrinterDeviceName().equals("none")) {
                mobileUrl += "&printByApp=1";
                mobileUrl += "&printer=" + URLEncoder.encode(settingUtils.getPrinterDeviceName(), StandardCharsets.UTF_8.toString());
            }

            // The terminal type is appended without encoding, as the settings hold it.
            mobileUrl += "&termType=" + settingUtils.getTerminalType();

            webView.loadUrl(mobileUrl);
        } catch (Exception e) {
            Log.e("MainActivity.openWebView", e.getMessage());
        }
    }

    /**
     * True only when host (ignoring case), scheme and port match the configured base. Uri.getPort
     * returns -1 when no port is written, so an explicit ":443" does not match a base without one.
     * String.valueOf turns a missing base scheme into "null" instead of throwing.
     */
    private boolean isMobileAppUrl(Uri uri) {
        Uri base = Uri.parse(settingUtils.getMobileUrl());
        return uri != null && base.getHost() != null
                && base.getHost().equalsIgnoreCase(uri.getHost())
                && String.valueOf(base.getScheme()).equalsIgnoreCase(uri.getScheme())
                && base.getPort() == uri.getPort();
    }

    private void openExternally(Uri uri) {
        try {
            // ACTION_VIEW lets the system choose an app; if none can handle the URI, the exception
            // is only logged.
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            // String.valueOf logs a null exception message as the text "null".
            Log.e("MainActivity.openExternally", String.valueOf(e.getMessage()));
        }
    }

    public void onCardPaymentFinished(CardPaymentResult cardPaymentResult) {
        // Records by default, which reopens the stored transaction before the page is told.
        onCardPaymentFinished(cardPaymentResult, true);
    }

    /**
     * A purchase refused before it reached the terminal (record false) only informs the page and
     * leaves the stored transaction as it is.
     */
    public void onCardPaymentFinished(CardPaymentResult cardPaymentResult, boolean record) {
        try {
            Log.d(TAG, "onCardPaymentFinished");
            Gson gson = new GsonBuilder().create();

            // The amount stays the one in cents that the purchase stored.
            if (record)
                settingUtils.openTerminalTransaction(cardPaymentResult.paymentReference, terminalUtil.getTransactionId(), settingUtils.getLastTerminalTransactionAmount());

            // The regex matches a backslash followed by n in the JSON text, so an escaped newline
            // Gson wrote for "a\nb" is removed, giving "ab", and the JSON stays on one line inside
            // the script.
            String json = gson.toJson(cardPaymentResult).replaceAll("\\\\n", "");
            Log.i("MA.onCardPaymentFinished", "json:" + json);
            if (cardPaymentResult.isOk) {
                Toast.makeText(activity, R.string.msg_terminal_payment_succeed, Toast.LENGTH_LONG).show();

            } else {
                Toast.makeText(activity, R.string.msg_terminal_payment_failed, Toast.LENGTH_LONG).show();
                // Only a recorded payment clears the stored reference and closes the transaction
                // that was just reopened above.
                if (record) {
                    settingUtils.setTerminalLastPaymentSolutionReference("");
                    settingUtils.closeTerminalTransaction(cardPaymentResult.transactionId, false);
                }
            }
            // The page's cardPaymentOnMobileFinished receives the JSON as a single-quoted string
            // argument.
            webView.loadUrl("javascript:cardPaymentOnMobileFinished('" + json + "');");
            logTransactionInfo(cardPaymentResult.ToLogString(), Level.INFO);
        } catch (Exception e) {
            Log.e("MA.onCardPaymentFinished", e.getMessage());
            logTransactionInfo(e.getMessage(), Level.ERROR);
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
            // If anything above fails, the page is still called, with null, and the result is
            // written to the log when there is one.
            webView.loadUrl("javascript:cardPaymentOnMobileFinished(null);");
            if (cardPaymentResult != null) {
                Log.e("CardPaymentFinished-Error", cardPaymentResult.ToLogString());
                logTransactionInfo(cardPaymentResult.ToLogString(), Level.ERROR);
            }
        }
    }

    public void onPaymentCanceled(CardPaymentResult cardPaymentResult) {
        try {
            Gson gson = new GsonBuilder().create();

            String json = gson.toJson(cardPaymentResult).replaceAll("\\\\n", "");
            Log.i("MA.onPaymentCanceled", "json:" + json);
            if (cardPaymentResult.isOk) {
                // A successful cancel closes the stored transaction with an empty id and shows a
                // toast; the page is not called from here.
                settingUtils.closeTerminalTransaction("", false);
                Toast.makeText(activity, R.string.msg_terminal_cancel_succeed, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Log.e("MA.onPaymentCanceled", e.getMessage());
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The string is passed straight to loadUrl, so callers must add the "javascript:" prefix; any
     * other string loads as a URL.
     */
    public void runJavaScript(String javaScript){
        try {
            webView.loadUrl(javaScript);
        } catch (Exception e) {
            Log.e("MA.runJavaScript", e.getMessage());
        }
    }

    /**
     * Stays null until setTerminalUtil has been called.
     */
    public TerminalUtils getTerminalUtil() {
        return terminalUtil;
    }

    public SettingUtils getSettingUtils() {
        return settingUtils;
    }

    public void setTerminalUtil(TerminalUtils terminalUtil) {
        this.terminalUtil = terminalUtil;
    }


    private void openAppSettings() {
        try {
            Intent settingsIntent = new Intent(this, SettingsActivity.class);
            startActivity(settingsIntent);
            // Makes the next onResume rebuild the web view when the settings screen closes.
            settingsLoaded = true;
        } catch (Exception e) {
            Log.e("MainActivity.openAppSettings", e.getMessage());
        }
    }

    private void initPrinter() {
        // Only the name "INNERPRINTER" starts the built-in printer service; every other name needs
        // no setup here.
        if (settingUtils.getPrinterDeviceName().equals("INNERPRINTER")) {
            SunmiPrintHelper.getInstance().initSunmiPrinterService(this);
        }
    }

    private void initLog() {
        try {
            // Defaults are FILE_LOGGER and DEBUG; Level.toLevel falls back to DEBUG for an unknown
            // name, so "VERBOSE" gives DEBUG.
            String logger = settingUtils.getSetting("logger", "FILE_LOGGER");
            Level level = Level.toLevel(settingUtils.getSetting("logLevel", "DEBUG"), Level.DEBUG);

            // File logging needs storage access. Without it, access is requested and this run logs
            // through LogCatLogger, while logTransaction stays null, so logTransactionInfo writes
            // nothing.
            if (logger.equals("FILE_LOGGER") && checkStoragePermissions()) {
                // Evronix terminals keep the default log4j file setup. Other terminal types write to
                // wbvmobile.log.
                if (settingUtils.getTerminalType().equals("Evronix")) {
                    logTransaction = new FileLogger();
                    FileLogger.configureLog4j(level);
                    LogManager.setLogger(logTransaction);
                    logTransactionInfo("Log enabled", Level.INFO);
                } else {
                    logTransaction = new FileLogger();
                    LogManager.setLogger(logTransaction);
                    FileLogger.configureLog4j(level, "wbvmobile.log");
                    logTransactionInfo("Log enabled", Level.INFO);
                }
            } else {
                if (logger.equals("FILE_LOGGER")) {
                    requestForStoragePermissions();
                }
                logTransactionCatLog = new LogCatLogger(TAG);
                LogManager.setLogger(logTransactionCatLog);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void getResponseCode(String url) {
        try {
            // Network access is not allowed on the main thread, so the probe runs on its own
            // thread and reports only through the responseCode field.
            Thread t = new Thread() {
                public void run() {
                    HttpURLConnection connection = null;
                    try {
                        URL siteURL = new URL(url);

                        connection = (HttpURLConnection) siteURL.openConnection();
                        connection.setRequestMethod("GET");
                        // onCreate waits for this check, so a server that does not answer counts
                        // as unreachable after these timeouts.
                        connection.setConnectTimeout(2000);
                        connection.setReadTimeout(2000);
                        // Connect and read each time out after two seconds, so an unreachable
                        // server ends in 601 instead of blocking the waiting loop.
                        connection.connect();
                        //assign response code
                        responseCode = connection.getResponseCode();

                    } catch (MalformedURLException e) {
                        // MalformedURLException is a subclass of IOException, so it must be caught
                        // first to get its own code.
                        responseCode=600;
                    } catch (IOException e) {
                        responseCode = 601;
                    } catch (Exception e) {
                        responseCode = 602;
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }
            };
            t.start();
        }catch (Exception e)
        {
            // Reached only if creating or starting the thread throws, so onCreate's loop still
            // gets a nonzero code.
            responseCode=603;
        }
    }

    public boolean checkStoragePermissions() {
        // From Android 11 the all-files-access flag replaces the read and write permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11 (R) or above
            return Environment.isExternalStorageManager();
        } else {
            //Below android 11
            int write = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int read = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

            return read == PackageManager.PERMISSION_GRANTED && write == PackageManager.PERMISSION_GRANTED;
        }
    }

    private void requestForStoragePermissions() {
        //Android is 11 (R) or above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Tries this app's own all-files-access page first, and opens the general list of apps
            // if that intent fails.
            try {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                storageActivityResultLauncher.launch(intent);
            } catch (Exception e) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                storageActivityResultLauncher.launch(intent);
            }
        } else {
            //Below android 11
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    STORAGE_PERMISSION_CODE
            );
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results come in request order: write first, then read.
        if (requestCode == STORAGE_PERMISSION_CODE) {
            // An interrupted request returns an empty array, which is ignored.
            if (grantResults.length > 0) {
                boolean write = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                boolean read = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                if (read && write) {
                    Toast.makeText(this, "Storage Permissions Granted", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Storage Permissions Denied", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Only INFO, ERROR and WARN are written, so a DEBUG message is dropped, and nothing is written
     * while logTransaction is null.
     */
    public void logTransactionInfo(String message, Level level) {
        try {
            if (logTransaction != null) {
                if (level == Level.INFO)
                    logTransaction.info(message);
                else if (level == Level.ERROR)
                    logTransaction.error(message);
                else if (level == Level.WARN)
                    logTransaction.warn(message);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public Boolean checkBatteryState() {
        // Starts at 100, so a failed battery query counts as enough charge.
        int value = 100;
        try {
            BatteryManager bm = (BatteryManager) activity.getSystemService(BATTERY_SERVICE);
            value = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        // Capacity is a percentage: 4 gives false, 5 and above give true.
        return value >= 5 ? true : false;
    }

}
