/*
 * Joins the device to a named Wi-Fi network and reports the result to a JavaScript callback in a
 * WebView. The constructor starts the work at once: joinSSID reuses a saved network with the same
 * SSID or adds one, then reports OK at once if already on it, or enables it and polls on a Handler
 * until an IP address appears or attempts run out. bRunning lets only the first outcome through,
 * since each callback clears it. nextDelay is static and so shared by all instances.
 */
package com.jalrevex.mmconnectorapp;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class _cConnectAP {
    private static final String TAG="_cConnectAP";
    private String urlCallback;
    private String json;
    private WebView webview;
    private Context context;
    /**
     * Stays -1 until a saved configuration matches or addNetwork returns an id.
     */
    int netId = -1;
    /**
     * Counts polling rounds, starting from 0.
     */
    int attempt;
    /**
     * Static, so the delay left by one instance's last poll becomes the first delay of the next
     * instance.
     */
    static int nextDelay = 500;
    private boolean bRunning;
    private CConnectionUtility utilsIP = new CConnectionUtility();

    public _cConnectAP(Context context, WebView webview, String urlCallback, String ssid, String passwd) {

        this.context=context;
        this.webview=webview;
        this.urlCallback=urlCallback;
        this.bRunning=false;
        try {
            // Set before joinSSID because joinSSID can report OK synchronously when already
            // connected, and the callbacks send only while this is true.
            this.bRunning=true;
            joinSSID(ssid, passwd);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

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

    private void doCallbackOK(String desc) {
        // Cleared below even when nothing is sent, so any later result for this instance is
        // dropped.
        if (this.bRunning && urlCallback.length() > 0) {
            json = "{\"status\":\"OK\"}";
            webview.post(new Runnable()  {
                @Override
                public void run() {
                    // json is a field read when the Runnable runs, not when it is posted.
                    String myUrl = "javascript:" + urlCallback + "('" + escapeJsString(json) + "')";
                    Log.v(TAG, "doCallbackOK - url=" + myUrl);
                    webview.loadUrl(myUrl);
                }
            });
        }
        this.bRunning=false;
    }

    private void doCallbackKO(String desc) {
        if (this.bRunning && urlCallback.length() > 0) {
            json = "{\"status\":\"KO\"";
            try {
                JSONObject jsonErr = new JSONObject();
                jsonErr.put("message", desc);
                // Callers pass "" here, giving {"status":"KO","error":{"message":""}}.
                json += ",\"error\":" + jsonErr.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            json += "}";

            webview.post(new Runnable()  {
                @Override
                public void run() {
                    String myUrl = "javascript:" + urlCallback + "('" + escapeJsString(json) + "')";
                    Log.v(TAG, "doCallbackKO - url=" + myUrl);
                    webview.loadUrl(myUrl);
                }
            });
        }
        this.bRunning=false;
    }

    private void joinSSID(String ssid, String password) throws IOException {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        if (list != null) {
            for (WifiConfiguration config : list) {
                // Saved SSIDs are usually wrapped in double quotes; stripping them allows
                // comparison with the plain name.
                if (config.SSID.replace("\"","").equals(ssid)) {
                    netId = config.networkId;
                    break;
                }
            }
        }
        // A new configuration is added only while netId is still -1.
        if (netId == -1) {
            WifiConfiguration wifiConfig = new WifiConfiguration();
            wifiConfig.SSID = "\"" + ssid + "\"";
            // An empty password configures an open network; otherwise the quoted value is used as
            // a WPA passphrase.
            if (password.length() == 0) {
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            } else {
                wifiConfig.preSharedKey = "\"" + password + "\"";
            }
            netId = wifiManager.addNetwork(wifiConfig);
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        // Already on the target network, so OK is reported without reconnecting.
        if (info.getSSID().replace("\"","").equals(ssid)) {
            doCallbackOK("");
        } else {
            wifiManager.disconnect();
            // true here disables the other configured networks so the device tries this one.
            wifiManager.enableNetwork(netId, true);

            // Bound to the Looper of the constructing thread, so the constructor must run on a
            // thread that has one, such as the main thread.
            final Handler handler = new Handler();

            // A Thread object used only as a Runnable; it reposts itself through the handler and
            // is never started.
            final Runnable r = new Thread() {
                public void run() {
                    if (context != null) {
                        Log.e(TAG, "Wifi AP Connect Timer 200ms");
                        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                        String ip = utilsIP.intToIP(wifiManager.getConnectionInfo().getIpAddress());
                        if (!ip.equals("0.0.0.0")) {
                            doCallbackOK("");
                            return;
                        } else {
                            // At rounds 20 and 40 the connection is requested again and the next
                            // check waits 2000 ms; otherwise 500 ms.
                            if (attempt == 20 || attempt == 40) {
                                wifiManager.disconnect();
                                wifiManager.enableNetwork(netId, true);
                                nextDelay = 2000;
                            } else {
                                nextDelay = 500;
                            }
                            // Compared before incrementing: runs with attempt 0..59 repost, the
                            // one at 60 reports KO, so 61 checks spanning 58×500 + 2×2000 = 33000
                            // ms after the first.
                            if (attempt++ < 60) {
                                handler.postDelayed(this, nextDelay);
                            } else {
                                doCallbackKO("");
                            }
                        }
                    }
                }
            };
            // The first check waits for the current shared nextDelay.
            handler.postDelayed(r, nextDelay);
        }
    }

}
