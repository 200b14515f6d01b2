/*
 * Builds a small JSON status string and hands it to a JavaScript function in a WebView by loading
 * a "javascript:" URL. The OK path wraps a caller-supplied JSON value under a caller-chosen key,
 * and the KO path wraps a message in an "error" object built with org.json. Either payload is
 * escaped so it fits inside a single-quoted JS string literal.
 */
package com.jalrevex.mmconnectorapp;

import android.util.Log;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

public class _cCallbackUrl {
    /**
     * Static, so each constructor call replaces the tag used by every instance.
     */
    private static String mTag = "_cCallbackUrl";
    private WebView mWebView = null;
    private String mUrlCallback = null;

    public _cCallbackUrl(WebView webView, String callbackUrl, String tag) {
        mUrlCallback = callbackUrl;
        mWebView = webView;
        mTag = tag;
    }

    private String sendJson = "";

    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == ' ' || c == ',' || c == ':' || c == '.' || c == '_' || c == '-') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    public void doCallbackOK(String desc, String message) {
        sendJson = "";
        // With an empty callback name nothing is sent.
        if (mUrlCallback.length()>0) {
            // desc and message are inserted as given, so message must already be a JSON value;
            // desc "data" with message "[1,2]" gives {"status":"OK","data":[1,2]}.
            sendJson = "{\"status\":\"OK\"," + "\"" + desc + "\":";
            sendJson += message;
            sendJson += "}";
            // The final copy fixes this call's text, since sendJson can be overwritten before the
            // posted Runnable runs.
            final String payload = sendJson;

            // post runs the Runnable on the WebView's UI thread, where loadUrl must be called.
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    String myUrl = "javascript:" + mUrlCallback + "('" + escapeJsString(payload) + "')";
                    Log.v(mTag, "doCallbackOK - url=" + myUrl);
                    mWebView.loadUrl(myUrl);
                }
            });
        }
    }

    public void doCallbackKO(String message) {
        sendJson = "{\"status\":\"KO\"";
        try {
            JSONObject jsonErr = new JSONObject();
            jsonErr.put("message", message);
            // JSONObject escapes the message; "x" yields {"status":"KO","error":{"message":"x"}},
            // and if put throws the payload is just {"status":"KO"}.
            sendJson += ",\"error\":" + jsonErr.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendJson += "}";
        final String payload = sendJson;

        mWebView.post(new Runnable() {
            @Override
            public void run() {
                String myUrl = "javascript:" + mUrlCallback + "('" + escapeJsString(payload) + "')";
                Log.v(mTag, "doCallbackKO - url=" + myUrl);
                mWebView.loadUrl(myUrl);
            }
        });
    }
}
