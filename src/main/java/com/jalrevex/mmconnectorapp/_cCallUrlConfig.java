/*
 * Runs one HTTPS POST to /config on a device in the background and reports the outcome to a
 * JavaScript callback in a WebView. The constructor starts the AsyncTask, and doInBackground sends
 * the request. A 200 body is checked by parsing it as ResponseInit and is then returned unchanged
 * as the result. Any other status or exception becomes a KO reply. Both replies are posted to the
 * WebView's UI thread as a "javascript:" URL whose argument is the JSON reply as a string literal.
 */
package com.jalrevex.mmconnectorapp;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebView;

import com.google.gson.GsonBuilder;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class _cCallUrlConfig extends AsyncTask<String, Void, String> {

    private static final String TAG = "_cCallUrlConfig";
    private Context context;
    private WebView webview;
    private String urlCallback;

    private String deviceIP;
    /**
     * Set true only when doInBackground starts; until then doCallbackOK sends nothing.
     */
    private boolean bRunning;

    public _cCallUrlConfig(Context context, WebView _view,String urlCallback, String _deviceIP) {
        this.context = context;
        this.webview = _view;
        this.urlCallback = urlCallback;
        this.deviceIP = _deviceIP;
        bRunning=false;
        // Execution starts from the constructor, so creating the object is enough; an AsyncTask
        // runs only once, so each request needs a new instance.
        this.execute();
    }


    private void doCallbackOK(String msg){
        // msg goes into result unescaped and must be valid JSON text; urlCallback must not be null
        // for the length check.
        if(bRunning && urlCallback.length()>0) {
            json = "{\"status\":\"OK\",\"ip\":\""+this.deviceIP+"\",\"result\":"+msg+"}";
            // Send the result back to the webpage by calling the given Javascript function
            webview.post(new Runnable() {
                public void run() {
                    // The Runnable reads the json field when it runs on the UI thread, not the
                    // value it had when posted.
                    final String url = "javascript:" + urlCallback + "(" + jsStringArg(json) + ")";
                    Log.v(TAG, "doCallbackOK - url="+url);
                    webview.loadUrl(url);
                }
            });
        }
    }

    private static String jsStringArg(String value) {
        return JSONObject.quote(value).replace("%", "\\u0025");
    }

    private String json="";
    private void doCallbackKO(String msg){
        // Sent without checking bRunning or urlCallback; msg is escaped through JSONObject, and if
        // that fails the reply is closed without an error field.
        json = "{\"status\":\"KO\",\"ip\":\""+this.deviceIP+"\"";
        try {
            JSONObject oErr = new JSONObject();
            oErr.put("message",msg);
            json += ",\"error\":" + oErr.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        json += "}";
        webview.post(new Runnable() {
            public void run() {
                final String url = "javascript:" + urlCallback + "(" + jsStringArg(json) + ")";
                Log.v(TAG, "doCallbackKO - url="+url);
                webview.loadUrl(url);
            }
        });
    }

    @Override
    protected void onPreExecute() {
        Log.v(TAG,"_cCallUrlConfig : onPreExecute()");
    }

    @Override
    protected String doInBackground(String... strings) {
        // Marks the task as running before the request so that doCallbackOK can send.
        bRunning=true;

        try {
            // cCallUrlConfigSendData catches its own exceptions, so this catch only sees ones that
            // escape it.
            cCallUrlConfigSendData();
        } catch (Exception e) {
            doCallbackKO("_cCallUrlConfig/doInBackground -> "+e.getMessage());
        }

        return "_cCallUrlConfig : doInBackground complete";
    }

    @Override
    protected void onPostExecute(String s) {
        Log.v(TAG,"_cCallUrlConfig : onPostExecute(\""+s+"\")");
    }

    private void cCallUrlConfigSendData(){

        try {
            Log.i(TAG, "cCallUrlConfigSendData(" + deviceIP + ")");
            String url="https://" + deviceIP + "/config";
            // The client comes from CustomHttpClient for this context; the POST has no body, only
            // an Accept header asking for JSON.
            HttpClient httpclient = CustomHttpClient.getNewHttpClient(context);
            HttpPost request = new HttpPost(url);
            request.setHeader("Accept", "application/json");

            // make POST request to the given URL
            try {
                HttpResponse httpResponse = httpclient.execute(request);

                try {
                    if (httpResponse.getStatusLine().getStatusCode() == 200) {
                        HttpEntity entity = httpResponse.getEntity();
                        // This local json shadows the field, which is only set when a reply is
                        // built.
                        String json = EntityUtils.toString(entity);

                        ResponseInit jobj = null;
                        String type = "";
                        String code = "";
                        try {
                            // Parsing checks the body; on failure KO is sent with the Gson message
                            // and the OK reply is skipped.
                            jobj = new GsonBuilder().create().fromJson(json, ResponseInit.class);
                        } catch (Exception e) {
                            doCallbackKO(e.getMessage());
                            return;
                        }
                        if (jobj != null && jobj.getData() != null)
                            type = jobj.getData().getType();
                        if (jobj != null && jobj.getStatus() != null)
                            code = jobj.getStatus().getCode();
                        Log.i(TAG, "TYPE --> " + type);
                        Log.i(TAG, "CODE --> " + code);
                        // The raw body string is sent as result; type and code are only logged.
                        doCallbackOK(json);

                    } else {
                        // Any status other than 200 is reported as KO with the status line text.
                        doCallbackKO(httpResponse.getStatusLine().toString());
                    }
                } catch (IOException ioex){
                    doCallbackKO(ioex.getMessage());
                }

            } catch (IOException ioex) {
                doCallbackKO(ioex.getMessage());
            }

        } catch (Exception e) {
            doCallbackKO(e.getMessage());
        }
    }
}
