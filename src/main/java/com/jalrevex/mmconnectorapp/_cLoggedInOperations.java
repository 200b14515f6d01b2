package com.jalrevex.mmconnectorapp;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.gson.GsonBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The operations of a session with one device. Every request goes through the one client that the
 * instance keeps, so the session cookie from the login rides on the later requests. Each answer
 * reaches the page callback as _cCallUrlConfig sends it.
 */
public class _cLoggedInOperations {

    private static final String TAG = "_cLoggedInOperations";
    private WebView webview;
    /**
     * startTask reports this constructor value as ip in every answer, although each start method
     * sends to its own deviceIP argument.
     */
    public String deviceIP;
    private DefaultHttpClient httpclient;

    public _cLoggedInOperations(Context context, WebView _view, String _deviceIP) {
        this.webview = _view;
        this.deviceIP = _deviceIP;
        // The cast holds on both return paths of getNewHttpClient, and switchTo needs this type
        // for getCookieStore.
        this.httpclient = (DefaultHttpClient) CustomHttpClient.getNewHttpClient(context);
    }

    public void startCallLoginTask(String urlCallback, String deviceIP) {
        startTask(urlCallback, new HttpPost(url(deviceIP, "/login")));
    }

    // Opens the device's web interface in the app's WebView, with the session of this client
    public void switchTo(String urlCallback, String deviceIP) {
        final String url = url(deviceIP, "/");
        // Each cookie goes over as plain name=value, so its own path and expiry attributes are not
        // carried into the WebView.
        for (Cookie cookie : httpclient.getCookieStore().getCookies()) {
            CookieManager.getInstance().setCookie(url, cookie.getName() + "=" + cookie.getValue());
        }
        // loadUrl has to run on the WebView's thread, so it is posted; the cookies are already set
        // by the time it runs.
        webview.post(new Runnable() {
            public void run() {
                webview.loadUrl(url);
            }
        });
    }

    public void startCallUrlLogout(String urlCallback, String deviceIP) {
        startTask(urlCallback, new HttpPost(url(deviceIP, "/logout")));
    }

    public void startCallUrlNetworkScan(String urlCallback, String deviceIP) {
        startTask(urlCallback, new HttpGet(url(deviceIP, "/network/scan")));
    }

    public void startCallUrlUpdateDateTime(String urlCallback, String deviceIP) {
        startTask(urlCallback, new HttpGet(url(deviceIP, "/datetime")));
    }

    // Sets the device's clock to the date and time that the page chose, or else to the phone's
    public void startCallUrlUpdateDateTimeSave(String urlCallback, String deviceIP, String datetime) throws JSONException {
        // An empty string selects the phone's clock, formatted in local time with no zone, as in
        // 2021-03-04T05:06:07; a null string throws before any request is made.
        if (datetime.length() == 0) {
            datetime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
        }
        // JSONObject escapes the text, so the body is always the single-field object
        // {"datetime":"..."}.
        startTask(urlCallback, post(url(deviceIP, "/datetime"), new JSONObject().put("datetime", datetime).toString()));
    }

    public void startCallUrlNetworkEdit(String urlCallback, String deviceIP) {
        startTask(urlCallback, new HttpGet(url(deviceIP, "/network")));
    }

    public void startCallUrlNetworkSave(String urlCallback, String deviceIP, String networkSaveStr) {
        // networkSaveStr is sent unchanged as the body; nothing here checks that it is JSON.
        startTask(urlCallback, post(url(deviceIP, "/network"), networkSaveStr));
    }

    public void startCallUrlGetInfo(String urlCallback, String deviceIP) {
        startTask(urlCallback, new HttpGet(url(deviceIP, "/info")));
    }

    public void startCallUrlIsActive(String urlCallback, String deviceIP) {
        startTask(urlCallback, new HttpGet(url(deviceIP, "/activation")));
    }

    public void startCallUrlGetActivationCode(String urlCallback, String deviceIP) {
        startTask(urlCallback, new HttpGet(url(deviceIP, "/activation/code")));
    }

    public void startCallUrlActivate(String urlCallback, String deviceIP) {
        startTask(urlCallback, new HttpPost(url(deviceIP, "/activation")));
    }

    public void startCallUrlStop(String urlCallback, String deviceIP) {
        startTask(urlCallback, new HttpPost(url(deviceIP, "/stop")));
    }

    private static String url(String deviceIP, String path) {
        return "https://" + deviceIP + path;
    }

    private static HttpPost post(String url, String body) {
        HttpPost request = new HttpPost(url);
        request.setHeader("Content-Type", "application/json");
        // The body is sent as UTF-8 bytes.
        request.setEntity(new StringEntity(body, "UTF-8"));
        return request;
    }

    // Sends the request off the calling thread, as _cCallUrlConfig does, and relays the answer
    private void startTask(final String urlCallback, final HttpRequestBase request) {
        request.setHeader("Accept", "application/json");
        // Several requests can be in flight at once on the shared pool, and their callbacks may
        // arrive in any order.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            public void run() {
                try {
                    Log.i(TAG, request.getMethod() + " " + request.getURI());
                    HttpResponse httpResponse = httpclient.execute(request);
                    // The body is read in full before the status is checked, so it is consumed on
                    // both the OK and KO paths.
                    String json = EntityUtils.toString(httpResponse.getEntity());
                    // Any status other than 200, including 201 or 204, gives KO, with the status
                    // line as the message, e.g. HTTP/1.1 401 Unauthorized.
                    if (httpResponse.getStatusLine().getStatusCode() != 200) {
                        doCallbackKO(urlCallback, httpResponse.getStatusLine().toString());
                        return;
                    }
                    // A body that isn't the device's JSON answer throws here
                    new GsonBuilder().create().fromJson(json, ResponseInit.class).getStatus();
                    // The raw body is spliced in as result without being re-encoded, so the page
                    // gets the device's JSON as a nested object. An empty body makes fromJson
                    // return null and getStatus throw, which also ends in KO.
                    doCallback(urlCallback, "{\"status\":\"OK\",\"ip\":\"" + deviceIP + "\",\"result\":" + json + "}");
                } catch (Exception e) {
                    // String.valueOf turns a null message into the text null, so the page always
                    // gets a message string.
                    doCallbackKO(urlCallback, String.valueOf(e.getMessage()));
                }
            }
        });
    }

    private void doCallbackKO(String urlCallback, String msg) {
        // The IP is pasted in unescaped, while the message goes through JSONObject, so quotes in
        // it come out escaped. If put throws, the answer is still closed, just without the error
        // field.
        String json = "{\"status\":\"KO\",\"ip\":\"" + deviceIP + "\"";
        try {
            json += ",\"error\":" + new JSONObject().put("message", msg).toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        doCallback(urlCallback, json + "}");
    }

    private void doCallback(final String urlCallback, final String json) {
        // With no function name nothing is reported, but the request has already been made.
        if (urlCallback == null || urlCallback.length() == 0) return;
        // Send the result back to the webpage by calling the given Javascript function
        webview.post(new Runnable() {
            public void run() {
                webview.loadUrl("javascript:" + urlCallback + "(" + JSONObject.quote(json).replace("%", "\\u0025") + ")");
            }
        });
    }
}
