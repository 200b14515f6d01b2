/*
 * Watches Wi-Fi scan results for networks whose SSID contains "profusion" and reports the sorted
 * list as JSON to a JavaScript function in a WebView. Setup turns Wi-Fi on if needed, registers a
 * receiver for scan results and starts a scan. Each result broadcast runs analyzeWifiList and
 * schedules another scan 5 seconds later, so scanning repeats while bRunning is true. A callback
 * is sent only when the sorted list differs from the last one reported. The list, context, running
 * flag and JSON text are static, so all instances share them.
 */
package com.jalrevex.mmconnectorapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class _cMonitorProfusionSsidList extends Thread {

    /**
     * Replaced by a new list on each change and reset to empty by every constructor.
     */
    public static ArrayList<String> profusionSSIDList = null;

    private WebView webview = null;

    private String urlCallback = "";

    private static Context context = null;

    private WifiManager wifiManager;

    private BroadcastReceiver wirelessScanResultsReceiver;

    /**
     * Static, so stopMonitor on any instance halts the rescan chain for every instance.
     */
    private static boolean bRunning = false;

    private static String json;

    public _cMonitorProfusionSsidList(Context context, WebView webview, String urlCallback) {
        this.context = context;
        this.webview = webview;
        this.urlCallback = urlCallback;

        profusionSSIDList = new ArrayList<String>();

        // run() is called directly, so setup happens on the constructing thread rather than a new
        // one.
        run();
    }

    @Override
    public void run() {
        try {
            System.out.println("Thread " + Thread.currentThread().getId() + " is running");

            bRunning = true;

            this.wirelessScanResultsReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // Each result leads to one delayed rescan; the chain ends once bRunning is
                    // false when the delay expires.
                    if (bRunning) {
                        analyzeWifiList();

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                if(bRunning) {
                                    wifiManager.startScan();
                                }
                            }
                        }, 5000);
                    }
                }
            };

            wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);

            // Scans need Wi-Fi on, so it is switched on first; the result of setWifiEnabled is not
            // checked.
            if(!wifiManager.isWifiEnabled()){
                wifiManager.setWifiEnabled(true);
            }

            final IntentFilter intentFilter = new IntentFilter();

            intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

            context.registerReceiver(wirelessScanResultsReceiver, intentFilter);

            wifiManager.startScan();
        }
        catch (Exception e) {
            System.out.println("Exception is caught");

            doCallbackKO("cMonitorProfusionSSssidList/run -> " + e.getMessage());
        }
    }

    /**
     * Builds {"status":"OK","ssids":[...]}; e.g. one SSID "Profusion-A" gives
     * {"status":"OK","ssids":[{"ssid":"Profusion-A"}]}.
     */
    private void doCallbackOK() {
        if(bRunning) {
            if (urlCallback.length() > 0) {
                json = "{\"status\":\"OK\",\"ssids\":[";

                boolean bFirstItem = true;

                for (int k = 0; k < profusionSSIDList.size(); k++) {
                    JSONObject jObj = null;
                    String endpoint = "";

                    try {
                        jObj = new JSONObject();

                        jObj.put("ssid", profusionSSIDList.get(k));

                        endpoint = jObj.toString();

                        if (endpoint.length() > 0) {
                            if (!bFirstItem) json += ",";

                            bFirstItem = false;
                            json += endpoint;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                json += "]}";

                webview.post(new Runnable() {
                    @Override
                    public void run() {
                        // json is read when the Runnable runs, not when it is posted, so it holds
                        // whatever the shared field contains at that moment.
                        String url = "javascript:" + urlCallback + "(" + JSONObject.quote(json) + ")";

                        webview.loadUrl(url);
                    }
                });
            }
        }
    }

    /**
     * Sends a KO object whatever bRunning is, e.g. {"status":"KO","error":{"message":"..."}}.
     */
    private void doCallbackKO(String message) {
        json = "{\"status\":\"KO\"";

        try {
            JSONObject jObj = new JSONObject();

            jObj.put("message", message);

            json += ",\"error\":" + jObj.toString();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        json += "}";

        webview.post(new Runnable() {
            @Override
            public void run() {
                String url = "javascript:"+urlCallback+"("+JSONObject.quote(json)+")";

                webview.loadUrl(url);
            }
        });
    }

    public void stopMonitor() {
        try {
            context.unregisterReceiver(wirelessScanResultsReceiver);
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        bRunning = false;
    }

    private void analyzeWifiList() {
        List<ScanResult> wifiScanList = wifiManager.getScanResults();

        ArrayList <String> curList = new ArrayList<String>();

        for (int i = 0; i < wifiScanList.size(); i++) {
            // Results whose capabilities contain "WPA2" are skipped, since any such string also
            // contains "WPA"; open and WPA-only networks go on.
            if (wifiScanList.get(i).capabilities.contains("WPA2") && wifiScanList.get(i).capabilities.contains("WPA")){
                continue;
            }

            String ssid = wifiScanList.get(i).SSID;

            // The match ignores letter case, and an SSID seen from several access points is kept
            // once.
            if (ssid.toLowerCase().contains("profusion")) {
                if (!curList.contains(ssid)) curList.add(ssid);
            }
        }

        int i=0, j=0;

        // Sort by SSID
        for(i=0; i<curList.size()-1; i++) {
            for(j=i+1; j<curList.size(); j++) {
                if (curList.get(j).compareTo(curList.get(i)) < 0) {
                    String auxSsid = curList.get(i);

                    curList.set(i, curList.get(j));
                    curList.set(j, auxSsid);
                }
            }
        }

        // Assumes a change unless the sizes match and the loop below runs to the end; e.g. [A,B]
        // against [A,C] breaks at i=1, so the new list is reported.
        boolean bHasChanged = true;

        if (curList.size() == profusionSSIDList.size()) {
            for (i = 0; i < curList.size(); i++) {
                if (curList.get(i).compareTo(profusionSSIDList.get(i)) != 0) break;
            }

            if (i == curList.size()) bHasChanged = false;
        }

        if (bHasChanged) {
            profusionSSIDList = curList;
            doCallbackOK();
        }
    }
}
