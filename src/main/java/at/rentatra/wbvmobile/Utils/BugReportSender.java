/*
 * Sends a bug report to a web API as a JSON POST through Volley. post copies three fields of the
 * report into a JSON object and builds a string request around it. The request's body is that JSON
 * in UTF-8, and its headers carry the content secret. The request goes into a queue that the
 * sender creates on first use and then keeps. The outcome is only logged; nothing is returned to
 * the caller.
 */
package at.rentatra.wbvmobile.Utils;

import android.content.Context;
import android.util.Log;

import at.rentatra.wbvmobile.data.BugReport;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BugReportSender  {

    private Context appContext;
    final String API_URL = "https://dev-api.bugreports.example/Bugreport";
    final String API_SECERT = "YOUR_CONTENT_SECRET";
    final String API_SECERT_NAME = "content-secret";

    private Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
    private RequestQueue requestQueue;

    public BugReportSender(Context context) {
        this.appContext = context;
    }

    public void post(BugReport bugReport){

            JSONObject jsonData = new JSONObject();
            try {
                // A JSON error is logged, and the object is still sent with whatever fields were
                // put before it.
                jsonData.put("locationId", bugReport.locationId);
                jsonData.put("message", bugReport.message);
                jsonData.put("deviceId", bugReport.deviceId);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            final String mRequestBody = jsonData.toString();

            // One queue per sender instance, created on the first post and reused by later ones.
            if (requestQueue == null)
                requestQueue = Volley.newRequestQueue(appContext);
            // getSetting is given API_URL as the default for the BugReportUrl setting.
            String url = new SettingUtils(appContext).getSetting("BugReportUrl", API_URL);
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    Log.i("LOG_RESPONSE", response);
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("LOG_RESPONSE", error.toString());
                }
            }) {

                @Override
                public byte[] getBody() throws AuthFailureError {
                    try {
                        // The body is fixed when post runs; Volley reads it through this override
                        // rather than from form parameters.
                        return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
                    } catch (UnsupportedEncodingException uee) {
                        VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, "utf-8");
                        return null;
                    }
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    // Every request carries the header named by API_SECERT_NAME with API_SECERT as
                    // its value, next to the JSON content type.
                    params.put(API_SECERT_NAME,  API_SECERT);
                    params.put("Content-Type", "application/json");
                    return params;
                }
            };
            requestQueue.add(stringRequest);
    }
}
