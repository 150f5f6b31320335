/*
 * Covers card payments through external payment apps for three terminal types, plus a purchase
 * made directly through CompletePayTerminalUtils. Each test calls the "Android" bridge and takes
 * the intent the activity started for a result with sent. It checks that intent's request code,
 * action and extras, then feeds back the app's reply with answer. Outcomes are read from the
 * javascript:cardPaymentOnMobileFinished URL the WebView last loaded and from the last-transaction
 * record in SettingUtils. That record goes open after a purchase, success on commit and failed on
 * a decline or successful cancel. pageResult and decoded are static so EvronixPaymentTest can
 * parse results the same way.
 */
package at.rentatra.wbvmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import at.rentatra.wbvmobile.Utils.CompletePayTerminalUtils;
import at.rentatra.wbvmobile.Utils.SettingUtils;
import at.rentatra.wbvmobile.Utils.WebAppInterface;
import standin.PortalStandIn;

/**
 * Card payments through the payment apps. Robolectric stands in for those apps: each test reads
 * the intent the app started and hands back the answer that app would give.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentAppsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SettingUtils settings = new SettingUtils(app);
    private PortalStandIn portal;
    private MainActivity activity;
    private WebAppInterface bridge;

    @Before
    public void provision() throws Exception {
        portal = new PortalStandIn(0);
        settings.setMobileUrl(portal.mobileUrl());
        settings.setPrinterDeviceName("-");
        // A non-empty terminal id is needed for purchases to start; the last test clears it to see
        // them fail.
        settings.setTerminalId("T1");
        settings.setSetting("logger", "LOGCAT");
        settings.setSetting(settings.PREF_SETTINGS_SAVED, "1");
        battery(80);
    }

    /**
     * Sets the capacity BatteryManager reports: 80 passes the low-battery check and 3 is refused.
     */
    private void battery(int percent) {
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, percent);
    }

    @After
    public void stopPortal() {
        portal.close();
    }

    /**
     * The terminal type is stored before the activity is built, because the activity reads its
     * settings on creation.
     */
    private void start(String terminalType) {
        settings.setTerminalType(terminalType);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (WebAppInterface) shadowOf(webView()).getJavascriptInterface("Android");
    }

    private WebView webView() {
        return activity.findViewById(R.id.webMobileView);
    }

    private String lastUrl() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    /** The next intent the app started for a result, past the permission requests. */
    private IntentForResult sent() {
        IntentForResult sent;
        do {
            sent = shadowOf(activity).getNextStartedActivityForResult();
        } while (sent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(sent.intent.getAction()));
        return sent;
    }

    private void answer(IntentForResult request, int resultCode, Intent data) {
        // Robolectric finds the request code for this intent and delivers the result to the
        // activity as a real onActivityResult call would.
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
    }

    private JSONObject pageResult() throws Exception {
        return pageResult(lastUrl());
    }

    /** What cardPaymentOnMobileFinished handed to the page. */
    static JSONObject pageResult(String url) throws Exception {
        // Strips the call's prefix and the closing "');", which is three characters. For example,
        // javascript:cardPaymentOnMobileFinished('{"isOk":true}'); leaves {"isOk":true}.
        String prefix = "javascript:cardPaymentOnMobileFinished('";
        assertTrue(url, url.startsWith(prefix) && url.endsWith("');"));
        return new JSONObject(url.substring(prefix.length(), url.length() - 3));
    }

    static String decoded(JSONObject result, String field) throws Exception {
        // Receipt and response texts reach the page Base64-encoded. Decoding as UTF-8 restores
        // umlauts such as the one in Händlerbeleg.
        return new String(Base64.decode(result.getString(field), Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    /**
     * A success reply for the first app type: a JSON string under WPI_RESPONSE with a fixed
     * authorized amount of 1250. receipts is spliced in as raw JSON, so it must be empty or start
     * with a comma.
     */
    private static Intent tomAnswer(String paymentSolutionReference, String receipts) {
        return new Intent().putExtra("WPI_RESPONSE", "{\"result\":\"WPI_RESULT_SUCCESS\",\"authorizedAmount\":1250,"
                + "\"paymentSolutionReference\":\"" + paymentSolutionReference + "\"" + receipts + "}");
    }

    @Test
    public void tomPaymentReachesThePageAndAbortCancelsItsPaymentSolutionReference() throws Exception {
        start("ToM");
        assertEquals("started", bridge.startPurchaseOnTerminal("R-100", 1250));
        IntentForResult purchase = sent();
        // For this app type the tests expect 5679 for the purchase, 5680 for the status lookup and
        // 5681 for the cancel.
        assertEquals(5679, purchase.requestCode);
        assertEquals("com.worldline.payment.action.PROCESS_TRANSACTION", purchase.intent.getAction());
        assertEquals("WPI_SVC_PAYMENT", purchase.intent.getStringExtra("WPI_SERVICE_TYPE"));
        JSONObject request = new JSONObject(purchase.intent.getStringExtra("WPI_REQUEST"));
        assertEquals(1250, request.getInt("requestedAmount"));
        assertEquals("R-100", request.getString("reference"));

        // The paymentSolutionReference becomes both the page's transactionId and the stored
        // transaction id, which abort later uses.
        answer(purchase, Activity.RESULT_OK, tomAnswer("PSR-7", ",\"formattedReceipt\":{\"client\":\"Kundenbeleg\",\"merchant\":\"Händlerbeleg\"}"));
        JSONObject result = pageResult();
        assertTrue(result.getBoolean("isOk"));
        assertEquals("PSR-7", result.getString("transactionId"));
        assertEquals("Kundenbeleg", decoded(result, "customerReceipt"));
        assertEquals("Händlerbeleg", decoded(result, "merchantReceipt"));
        assertEquals("open", settings.getLastTerminalTransactionState());
        assertEquals("PSR-7", settings.getLastTerminalTransactionId());

        // abort on the activity's terminal utility sends a cancel for the stored reference without
        // going through the bridge.
        activity.getTerminalUtil().abort();
        IntentForResult cancel = sent();
        assertEquals(5681, cancel.requestCode);
        assertEquals("WPI_SVC_CANCEL_PAYMENT", cancel.intent.getStringExtra("WPI_SERVICE_TYPE"));
        assertEquals("PSR-7", new JSONObject(cancel.intent.getStringExtra("WPI_REQUEST")).getString("paymentSolutionReference"));
    }

    @Test
    public void tomOpenTransactionIsLookedUpAndCancelled() {
        start("ToM");
        bridge.startPurchaseOnTerminal("R-101", 990);
        sent();                                   // the payment app never answers
        // With the purchase still unanswered, the status check asks the app about the session
        // named by the purchase reference.
        bridge.checkLastTerminalPaymentState();
        IntentForResult last = sent();
        assertEquals(5680, last.requestCode);
        assertEquals("com.worldline.payment.action.PROCESS_INFORMATION", last.intent.getAction());
        assertEquals("R-101", last.intent.getStringExtra("WPI_SESSION_ID"));

        // A transaction found by the lookup is cancelled at once. The record stays open until the
        // cancel reply arrives and then becomes failed.
        answer(last, Activity.RESULT_OK, tomAnswer("PSR-8", ""));
        IntentForResult cancel = sent();
        assertEquals(5681, cancel.requestCode);
        assertEquals("{\"paymentSolutionReference\":\"PSR-8\"}", cancel.intent.getStringExtra("WPI_REQUEST"));
        assertEquals("open", settings.getLastTerminalTransactionState());

        answer(cancel, Activity.RESULT_OK, tomAnswer("PSR-8", ""));
        assertEquals("failed", settings.getLastTerminalTransactionState());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.msg_terminal_cancel_succeed)));
    }

    @Test
    public void positPaymentFailureLastTransactionAndReversal() throws Exception {
        start("POSiT");
        bridge.startPurchaseOnTerminal("R-200", 1250);
        // The second app type is started with a URI whose query carries paymentType and the amount
        // in euros: 1250 cents become 12.5.
        IntentForResult purchase = sent();
        assertEquals(5670, purchase.requestCode);
        Uri uri = purchase.intent.getData();
        assertEquals("softpos://payment", uri.getScheme() + "://" + uri.getAuthority());
        assertEquals("PAYMENT", uri.getQueryParameter("paymentType"));
        assertEquals("12.5", uri.getQueryParameter("amount"));
        // This app signals success with result code 0 and desc SUCCESS. Result code 1 declines,
        // and its descErrorCode becomes the page's responseText.
        answer(purchase, 0, new Intent().putExtra("desc", "SUCCESS").putExtra("onlineID", "ONL-1").putExtra("amount", 1250L));
        JSONObject result = pageResult();
        assertTrue(result.getBoolean("isOk"));
        assertEquals("ONL-1", result.getString("transactionId"));
        // Committing moves the record out of open, so the next purchase is not blocked by it.
        bridge.commitPurchaseOnTerminal("R-200");

        bridge.startPurchaseOnTerminal("R-201", 990);
        answer(sent(), 1, new Intent().putExtra("errorCode", "05").putExtra("descErrorCode", "Karte abgelehnt"));
        result = pageResult();
        assertFalse(result.getBoolean("isOk"));
        assertEquals("Karte abgelehnt", decoded(result, "responseText"));
        assertEquals("failed", settings.getLastTerminalTransactionState());

        bridge.startPurchaseOnTerminal("R-202", 990);
        sent();                                   // the payment app never answers
        bridge.checkLastTerminalPaymentState();
        IntentForResult last = sent();
        assertEquals(5671, last.requestCode);
        answer(last, 0, new Intent().putExtra("desc", "SUCCESS").putExtra("onlineID", "ONL-2").putExtra("amount", 990L));
        // Unlike the first app type, a found transaction is not cancelled here. Its online id,
        // reference and amount are handed to the page instead.
        assertEquals("javascript:checkNotCommmittedPayment('ONL-2','R-202',990);", lastUrl());

        // The call returns "started" once the reversal intent is sent; the outcome only arrives
        // later through answer.
        assertEquals("started", bridge.cancelPurchaseOnTerminal("ONL-2", "R-202", 990));
        IntentForResult reversal = sent();
        assertEquals(5672, reversal.requestCode);
        uri = reversal.intent.getData();
        assertEquals("softpos://payment", uri.getScheme() + "://" + uri.getAuthority());
        assertEquals("REVERSAL", uri.getQueryParameter("paymentType"));
        assertEquals("ONL-2", uri.getQueryParameter("onlineID"));
        // A reversal answered with ERROR leaves the record open, and so does one without any desc.
        // Only SUCCESS turns it failed.
        answer(reversal, 0, new Intent().putExtra("desc", "ERROR").putExtra("descErrorCode", "Storno nicht möglich"));
        assertEquals("open", settings.getLastTerminalTransactionState());
        bridge.cancelPurchaseOnTerminal("ONL-2", "R-202", 990);
        answer(sent(), 0, new Intent());          // an answer without desc
        assertEquals("open", settings.getLastTerminalTransactionState());
        bridge.cancelPurchaseOnTerminal("ONL-2", "R-202", 990);
        answer(sent(), 0, new Intent().putExtra("desc", "SUCCESS").putExtra("onlineID", "ONL-2"));
        assertEquals("failed", settings.getLastTerminalTransactionState());
    }

    /**
     * Success reply: a ResultCode of 0.
     */
    private static Intent paxAnswer(String receiptNumber, long amount) {
        return paxAnswer(receiptNumber, amount, (byte) 0);
    }

    /** The Pax app answers RESULT_OK for declines too; a result code other than 0 declines. */
    private static Intent paxAnswer(String receiptNumber, long amount, byte resultCode) {
        Bundle data = new Bundle();
        data.putByte("ResultCode", resultCode);
        data.putLong("Amount", amount);
        data.putString("ReceiptNumber", receiptNumber);
        // TransactionResultCode follows the ResultCode byte, 0 for 0 and 1 for anything else; both
        // receipt texts are set in every case.
        return new Intent().putExtra("TransactionResultCode", resultCode == 0 ? 0 : 1).putExtra("CustomerReceipt", "Kundenbeleg")
                .putExtra("MerchantReceipt", "Händlerbeleg").putExtra("TerminalResultData", data);
    }

    @Test
    public void paxPaymentLastTransactionRefundAndEndOfDay() throws Exception {
        start("Pax");
        bridge.startPurchaseOnTerminal("R-299", 99900);
        // The ResultCode byte alone marks this reply as a decline even though it arrives with
        // RESULT_OK, and the page gets a text derived from that byte.
        answer(sent(), Activity.RESULT_OK, paxAnswer("0041", 99900, (byte) 0xC3));
        assertFalse(pageResult().getBoolean("isOk"));
        assertEquals("maximum amount exceeded", decoded(pageResult(), "responseText"));

        bridge.startPurchaseOnTerminal("R-300", 1250);
        IntentForResult purchase = sent();
        assertEquals(5660, purchase.requestCode);
        assertEquals("com.cardcomplete.paydroid.intent.action.MAKE_TRANSACTION", purchase.intent.getAction());
        // In these tests the purchase, refund and end-of-day intents carry TransactionType 1, 3
        // and 4.
        assertEquals(1, purchase.intent.getByteExtra("TransactionType", (byte) 0));
        assertEquals(1250L, purchase.intent.getLongExtra("Amount", 0));
        assertEquals("R-300", purchase.intent.getStringExtra("ReferenceNumber"));
        answer(purchase, Activity.RESULT_OK, paxAnswer("0042", 1250));
        JSONObject result = pageResult();
        assertTrue(result.getBoolean("isOk"));
        assertEquals("0042", result.getString("transactionId"));
        assertEquals("Kundenbeleg", decoded(result, "customerReceipt"));

        bridge.checkLastTerminalPaymentState();
        IntentForResult last = sent();
        assertEquals(5661, last.requestCode);
        // The lookup finds the purchase just made, so the page is asked to check it as not
        // committed.
        answer(last, Activity.RESULT_OK, paxAnswer("0042", 1250));
        assertEquals("javascript:checkNotCommmittedPayment('0042','R-300',1250);", lastUrl());

        bridge.cancelPurchaseOnTerminal("0042", "R-300", 1250);
        IntentForResult refund = sent();
        assertEquals(5662, refund.requestCode);
        assertEquals(3, refund.intent.getByteExtra("TransactionType", (byte) 0));
        assertEquals("0042", refund.intent.getStringExtra("ReferenceReceiptNumber"));
        // A refund reply with a non-zero ResultCode leaves the record open; the retry with 0 marks
        // it failed.
        answer(refund, Activity.RESULT_OK, paxAnswer("0043", 1250, (byte) 0x9A));
        assertEquals("open", settings.getLastTerminalTransactionState());
        bridge.cancelPurchaseOnTerminal("0042", "R-300", 1250);
        answer(sent(), Activity.RESULT_OK, paxAnswer("0043", 1250));
        assertEquals("failed", settings.getLastTerminalTransactionState());

        bridge.endOfDay();
        IntentForResult endOfDay = sent();
        assertEquals(5663, endOfDay.requestCode);
        assertEquals(4, endOfDay.intent.getByteExtra("TransactionType", (byte) 0));
        // End of day succeeds on RESULT_OK even with no extras and fails on RESULT_CANCELED; only
        // the latest toast tells the two apart.
        answer(endOfDay, Activity.RESULT_OK, new Intent());
        assertEquals(app.getString(R.string.msg_terminal_endofday_succeed), ShadowToast.getTextOfLatestToast());
        bridge.endOfDay();
        answer(sent(), Activity.RESULT_CANCELED, new Intent());
        assertEquals(app.getString(R.string.msg_terminal_endofday_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void completePayPurchaseCarriesAmountAndReference() {
        start("Pax");
        // Called on the activity directly rather than through the bridge. It uses its own request
        // code but carries the same extras as the bridge's purchase.
        new CompletePayTerminalUtils(activity).purchase("R-350", 1250);
        IntentForResult purchase = sent();
        assertEquals(5689, purchase.requestCode);
        assertEquals(1, purchase.intent.getByteExtra("TransactionType", (byte) 0));
        assertEquals(1250L, purchase.intent.getLongExtra("Amount", 0));
        assertEquals("R-350", purchase.intent.getStringExtra("ReferenceNumber"));
    }

    @Test
    public void guardsOpenTransactionCommitLowBatteryAndNoTerminal() throws Exception {
        // An open record is written before start, as an earlier, unfinished payment would leave
        // it. The status check hands it straight to the page.
        settings.openTerminalTransaction("R-400", "0077", 500);
        start("Pax");
        bridge.checkLastTerminalPaymentState();
        assertEquals("javascript:checkNotCommmittedPayment('0077','R-400',500);", lastUrl());

        // The open record blocks the new purchase: no intent is sent, the page gets the
        // open-transaction error with a failure toast, and the record is unchanged.
        bridge.startPurchaseOnTerminal("R-401", 100);
        assertNull(sent());
        assertEquals(app.getString(R.string.error_last_terminaltranscation_isopen), decoded(pageResult(), "responseText"));
        assertEquals(app.getString(R.string.msg_terminal_payment_failed), ShadowToast.getTextOfLatestToast());
        assertRecord("open", "R-400", "0077", 500);

        // The record is still open here, yet the text is msg_battery_low, so the battery is
        // checked before the open transaction.
        battery(3);
        bridge.startPurchaseOnTerminal("R-402", 100);
        assertNull(sent());
        JSONObject result = pageResult();
        assertFalse(result.getBoolean("isOk"));
        assertEquals(app.getString(R.string.msg_battery_low), decoded(result, "responseText"));
        assertRecord("open", "R-400", "0077", 500);

        // Committing with the record's own reference sets its state to success.
        bridge.commitPurchaseOnTerminal("R-400");
        assertEquals("success", settings.getLastTerminalTransactionState());

        // An empty terminal id, picked up by reloadSettings, makes startPurchaseOnTerminal return
        // "failed" at once.
        settings.setTerminalId("");
        bridge.reloadSettings();
        assertEquals("failed", bridge.startPurchaseOnTerminal("R-403", 100));
    }

    /**
     * Compares all four stored fields, so a refused purchase is shown to have left the previous
     * record untouched.
     */
    private void assertRecord(String state, String reference, String transactionId, int amount) {
        assertEquals(state, settings.getLastTerminalTransactionState());
        assertEquals(reference, settings.getLastTerminalTransactionReference());
        assertEquals(transactionId, settings.getLastTerminalTransactionId());
        assertEquals(amount, settings.getLastTerminalTransactionAmount());
    }
}
