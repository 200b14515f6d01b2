/*
 * Pings a list of hosts in parallel and reports which ones answered. Results go to a named
 * JavaScript function in a WebView, or, in monitor mode, go one host at a time through
 * callUrlGetInfo. check and startMonitor fill IPList and pingOK, run one task per address on a
 * thread pool, wait up to timeout seconds, then fire one callback. Each task writes only its own
 * pingOK slot. bCallbackDone lets an instance report once, and the volatile bStopable flag set by
 * stopMonitor is read by the tasks and by the monitor callback loop.
 */
package com.jalrevex.mmconnectorapp;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class _cPingRunnable {

    public static final String TAG = "_cPingRunnable";
    private Context context = null;

    /**
     * Used as the number of reachability attempts per host and as the seconds to wait for the
     * pool; the default of 1000 is replaced on each check or startMonitor call.
     */
    private int timeout ;

    private WebView webview = null;
    private String urlCallback = "";
    /**
     * Set by whichever callback runs first and never cleared, so a second check or startMonitor on
     * the same instance reports nothing.
     */
    private boolean bCallbackDone;
    /**
     * Volatile because stopMonitor writes it from the caller's thread while pool threads read it.
     */
    public volatile boolean bStopable;

    private String  json ;

    private String[] IPList = null;
    /**
     * Parallel to IPList; slot i is written only by the task for index i.
     */
    private boolean[] pingOK = null;

    private __WebAppInterface callIn = null;

    _cPingRunnable( Context context, WebView _webview, String _urlCallback, __WebAppInterface _callIn) {

        this.context = context;

        this.webview = _webview;
        this.urlCallback = _urlCallback;
        this.timeout = 1000;
        bCallbackDone = false;
        bStopable = false;
        callIn = _callIn;
    }


    /**
     * Reachable hosts only are listed, each as its own object. For example, with hosts h1 and h2
     * where only h2 answered, the result is {"status":"OK","result":[{"h2":"OK"}]}. Nothing is
     * sent when urlCallback is empty.
     */
    private void doCallbackOK(){

        if (!bCallbackDone) {
            bCallbackDone = true;

            if (this.urlCallback.length() > 0) {
                json = "{\"status\":\"OK\",\"result\":[";
                boolean first = true;
                for (int i=0; i < IPList.length; i++ ) {

                    try{
                        if (pingOK[i]){
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put(IPList[i],"OK");
                            String tmp = jsonObject.toString();

                            if (tmp.length() > 0) {
                                if (first) {
                                    first = false;
                                }else{
                                    json = json  +  ",";
                                }
                                json = json  +  tmp;
                            }
                        }

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }


                json = json  +  "]}";

                // loadUrl runs through post on the WebView's thread, and quote passes the JSON as
                // a JavaScript string literal, so the callback receives text rather than an
                // object.
                webview.post(new Runnable() {
                    public void run() {
                        String script =  "javascript:"+ urlCallback +"("+ JSONObject.quote(json) +")";
                        webview.loadUrl(script);
                    }
                });
            }
        }

    }


    /**
     * Sends {"status":"KO","error":{"message":status}} to the JavaScript callback.
     */
    private void doCallbackKO( String status){

        if (!bCallbackDone) {
            bCallbackDone = true;

            json = "{\"status\":\"KO\"";

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("message", status);
                json = json + ",\"error\":" + jsonObject.toString();

            } catch (JSONException e) {
                e.printStackTrace();
            }

            json = json + "}";

            webview.post(new Runnable() {
                public void run() {
                    String script = "javascript:" + urlCallback + "(" + JSONObject.quote(json) + ")";
                    webview.loadUrl(script);
                }
            });
        }

    }

    // Callbacks for monitor ping

    private void sendCallbackMonitorOK(){

        // Calls callUrlGetInfo once per reachable host in list order, and returns early once
        // stopMonitor has set the flag.
        if (!bCallbackDone) {
            bCallbackDone = true;

            if (this.urlCallback.length() > 0) {
                for (int i=0; i < IPList.length; i++ ) {

                    try{
                        if (pingOK[i]){
                            callIn.callUrlGetInfo(this.urlCallback, IPList[i]);
                            if (bStopable) {
                                return;
                            }
                        }

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }

    }


    /**
     * Builds and posts the same KO payload as doCallbackKO.
     */
    private void sendCallbackMonitorKO( String status){

        if (!bCallbackDone) {
            bCallbackDone = true;

            json = "{\"status\":\"KO\"";

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("message", status);
                json = json + ",\"error\":" + jsonObject.toString();

            } catch (JSONException e) {
                e.printStackTrace();
            }

            json = json + "}";

            webview.post(new Runnable() {
                public void run() {
                    String script = "javascript:" + urlCallback + "(" + JSONObject.quote(json) + ")";
                    webview.loadUrl(script);
                }
            });
        }

    }


    /**
     * Each task makes up to timeOut attempts of one second each and ORs the results into its slot.
     * It stops at the first success or when the stop flag is set; for example, timeOut 3 on a
     * silent host gives three attempts, about three seconds.
     */
    private Runnable pingRunnable(final int threadID, final int timeOut ){


        return new Runnable() {

            @Override
            public void run() {
                try {
                    if (IPList[threadID] != null) {
                        // A lookup failure throws and is caught below, so that slot stays false.
                        InetAddress host = InetAddress.getByName( IPList[threadID]);
                        for ( int i = 0; i < timeOut; i++) {
                            pingOK[threadID] |= host.isReachable(1000);

                            // check if stopable for monitor mode
                            if (bStopable){
                                return;
                            }

                            Log.d(TAG, IPList[threadID] + " => IP -  Result:" + ( pingOK[threadID] ? "" : "not ") + "reachable " );
                            if (pingOK[threadID])
                                return;
                        }
                    }else{
                        Log.e(TAG, "Host null pingRunnable" );
                    }

                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }


            }
        };
    }



    public void check( String[] _IPList, int _timeout) {

        // A null or empty list goes straight to the KO callback.
        if ((_IPList != null ) && (_IPList.length != 0)) {

            IPList = _IPList;
            timeout = _timeout;

            int i = 0;
            pingOK = new boolean[IPList.length];
            for ( i=0; i< IPList.length; i++){
                pingOK[i] = false;
            }

            // With 255 threads, a list longer than 255 makes later addresses wait in the queue.
            ExecutorService executorService = Executors.newFixedThreadPool(255);

            // check does not reset bStopable, so after a stopMonitor call it submits no tasks and
            // reports an empty result.
            for (i = 0; (i < IPList.length) && (!bStopable); i++){
                executorService.execute(pingRunnable(i, timeout));
            }

            Log.i(TAG, "Waiting for executor to terminate...");
            executorService.shutdown();
            try{
                // The callback fires after at most timeout seconds. Tasks still running keep
                // going, and only slots already set appear in the result.
                executorService.awaitTermination( timeout, TimeUnit.SECONDS);
            }catch (Exception e ){
                e.printStackTrace();
            }

            this.doCallbackOK();
        }
        else{
            this.doCallbackKO("_cPingRunnable / check : No IP to check");
        }

    }


    public void startMonitor( String[] _IPList, int _timeout) {

        Log.i(TAG, "number of ip to check: " + (_IPList != null ? _IPList.length : 0));

        if ((_IPList != null ) && (_IPList.length != 0)) {

            // Cleared here so a new monitor run can start after an earlier stopMonitor.
            bStopable = false;
            IPList = _IPList;
            timeout = _timeout;

            int i = 0;
            pingOK = new boolean[IPList.length];
            for ( i=0; i< IPList.length; i++){
                pingOK[i] = false;
            }

            ExecutorService executorService = Executors.newFixedThreadPool(255);

            for (i = 0; (i < IPList.length) && (!bStopable); i++){
                executorService.execute(pingRunnable(i, timeout));
            }

            Log.i(TAG, "Waiting for executor to terminate...");
            executorService.shutdown();
            try{
                executorService.awaitTermination( timeout, TimeUnit.SECONDS);
            }catch (Exception e ){
                e.printStackTrace();
            }

            this.sendCallbackMonitorOK();
        }
        else{
            this.sendCallbackMonitorKO("_cPingRunnable / check : No IP to check");
        }

    }


    /**
     * Only raises the flag; running tasks notice it after their current one-second attempt.
     */
    public void stopMonitor(){
        this.bStopable = true;
    }


}
