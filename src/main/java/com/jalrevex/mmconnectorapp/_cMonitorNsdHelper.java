/*
 * Finds Profusion devices on the local network through DNS-SD and reports the device list as JSON
 * to a JavaScript function in a WebView. Setup registers this app's own service on a free port,
 * then runs discovery in one-minute sessions. A delayed handler task stops each session, and
 * onDiscoveryStopped sorts the devices gathered in profusionListNew, compares them with the
 * published profusionList, reports any difference and starts the next session. Services whose
 * names contain "profusion" are resolved, and a resolved device not yet published is added and
 * reported at once. pauseMonitor, resumeMonitor and stopMonitor switch bRunning, which gates
 * callbacks and the session restart.
 */
package com.jalrevex.mmconnectorapp;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;

import java.net.ServerSocket;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class _cMonitorNsdHelper extends Thread {
    /**
     * Maps a device id parsed from a service name to a display name, used by each cProfusionInfo
     * built.
     */
    _cDevicesIdName dIdName = null;

    private static final String TAG = "_cMonitorNsdHelper";

    /**
     * Name this app registers its own service under; onServiceFound only logs services that match
     * it.
     */
    private String mServiceName = "NsdChat";

    private Context context = null;
    private WebView webview = null;
    /**
     * Name of the page's JavaScript function; when empty, doCallbackOK sends nothing, but
     * doCallbackKO does not check it.
     */
    private String urlCallback = "";

    /**
     * Set true once setup has run; while false, doCallbackOK is silent, the session timer does
     * nothing and onDiscoveryStopped neither compares nor restarts.
     */
    private boolean bRunning = false;

    private String json;

    /**
     * The list last reported to the page; onServiceResolved appends to it and onServiceLost
     * removes from it directly.
     */
    private ArrayList<cProfusionInfo> profusionList = null;
    /**
     * Devices resolved during the current session; each new session gets a fresh list, and at
     * session end it is compared with profusionList.
     */
    private ArrayList<cProfusionInfo> profusionListNew = null;

    public _cMonitorNsdHelper(Context context, WebView webview, String urlCallback) {
        this.context = context;
        this.webview = webview;
        this.urlCallback = urlCallback;
        bRunning = false;

        profusionList = new ArrayList<cProfusionInfo>();

        dIdName = new _cDevicesIdName(this.context);

        // run() is called directly rather than through start(), so setup runs on the constructing
        // thread, and the Handler created in startDiscoverySession uses that thread's Looper.
        run();
    }

    @Override
    public void run() {
        mNsdManager =(NsdManager) this.context.getSystemService(Context.NSD_SERVICE);

        try {
            System.out.println("Thread " + Thread.currentThread().getId() + " is running");

            try {
                // Both listeners must exist before registerService and discoverServices are given
                // them below.
                initializeDiscoveryListener();
                initializeRegistrationListener();

                // Port 0 makes the system pick a free port; the socket is closed right away and
                // only the number is advertised.
                ServerSocket serverSocket = new ServerSocket(0);
                int localPort = serverSocket.getLocalPort();

                serverSocket.close();


                NsdServiceInfo serviceInfo = new NsdServiceInfo();

                serviceInfo.setPort(localPort);
                serviceInfo.setServiceName(mServiceName);
                serviceInfo.setServiceType(SERVICE_TYPE);

                mNsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, mRegistrationListener);

                startDiscoverySession();

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reached even when the inner setup threw, since the inner catch only prints the
            // trace.
            bRunning = true;
        }
        catch (Exception e) {
            doCallbackKO("_cMonitorNsdHelper/run -> " + e.getMessage());
        }
    }

    /**
     * Builds {"status":"OK","devices":[...]} with one object per published device holding ip,
     * deviceID, deviceName and port; bFirstItem puts commas only between entries. With two devices
     * the result is {"status":"OK","devices":[{...},{...}]}.
     */
    private void doCallbackOK() {
        if(bRunning) {
            if (urlCallback.length() > 0) {
                json = "{\"status\":\"OK\",\"devices\":[";

                boolean bFirstItem = true;

                for (int k = 0; k < profusionList.size(); k++) {
                    JSONObject jObj = null;
                    String endpoint = "";

                    try {
                        jObj = new JSONObject();

                        jObj.put("ip", profusionList.get(k).ip);
                        jObj.put("deviceID", profusionList.get(k).deviceId);
                        jObj.put("deviceName", profusionList.get(k).deviceName);
                        jObj.put("port", profusionList.get(k).port);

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
                // Captured now because json is a field that a later callback could overwrite
                // before the posted Runnable runs.
                final String payload = json;

                // The load is posted so it runs on the WebView's thread rather than the
                // listener's.
                webview.post(new Runnable() {
                    @Override
                    public void run() {
                        // quote() turns the JSON text into a JavaScript string literal, so the
                        // page function receives a string to parse. The WebView percent-decodes
                        // the URL, so '%' is escaped too.
                        String url = "javascript:" + urlCallback + "(" + JSONObject.quote(payload).replace("%", "\\u0025") + ")";

                        Log.v(TAG, "doCallbackOK - url=" + url);

                        webview.loadUrl(url);
                    }
                });
            }
        }
    }

    /**
     * Builds a KO object, e.g. message "m" gives {"status":"KO","error":{"message":"m"}}; unlike
     * doCallbackOK, it is sent whatever bRunning is.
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
        final String payload = json;

        webview.post(new Runnable() {
            @Override
            public void run() {
                String url = "javascript:"+urlCallback+"("+JSONObject.quote(payload).replace("%", "\\u0025")+")";

                Log.v(TAG, "doCallbackKO - url="+url);

                webview.loadUrl(url);
            }
        });
    }


    private static final String SERVICE_TYPE = "_http._tcp.";

    private NsdManager mNsdManager = null;
    private NsdManager.DiscoveryListener mDiscoveryListener = null;
    private NsdManager.RegistrationListener mRegistrationListener = null;
    /**
     * Counts started sessions; each session's timer captures its own number so that a timer left
     * from an earlier session does nothing.
     */
    private int session = 0;
    /**
     * True from a successful discoverServices call until onDiscoveryStopped; resumeMonitor uses it
     * to avoid starting a second discovery.
     */
    private boolean bDiscovering = false;

    private void startDiscoverySession() {

        profusionListNew = new ArrayList<cProfusionInfo>();

        try {
            mNsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
            bDiscovering = true;
            // For example, if the second session's timer fires after a third session has started,
            // it holds 2 while session is 3, so it stops nothing.
            final int thisSession = ++session;

            // Stop discovery after a minute; onDiscoveryStopped restarts it while running
            Handler handler = new Handler();
            // This fires once per session. If the monitor was paused meanwhile, or this session
            // has already ended, discovery is left alone and no new session starts.
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (bRunning && thisSession == session) {
                        try {
                            mNsdManager.stopServiceDiscovery(mDiscoveryListener);
                        } catch (Exception e) {
                            System.out.println("stopServiceDiscovery -> Exception is caught");
                        }
                    }
                }
            }, 60000);

        } catch (Exception e) {
            // When discoverServices throws, bDiscovering stays false and no timer is posted, so no
            // further session starts until resumeMonitor is called.
            System.out.println("startDiscoverySession -> Exception is caught");

            doCallbackKO("_cMonitorNsdHelper/startDiscoverySession -> " + e.getMessage());
        }
    }

    /**
     * Stops discovery without unregistering the service; with bRunning false, onDiscoveryStopped
     * then starts no new session.
     */
    public void pauseMonitor() {
        try {
            mNsdManager.stopServiceDiscovery(mDiscoveryListener);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        bRunning = false;
    }

    public void resumeMonitor() {
        // This must be true before the new session, so its 60 second timer stops it and the cycle
        // continues. While the paused discovery has not stopped yet, onDiscoveryStopped starts it.
        bRunning = true;

        if (!bDiscovering) startDiscoverySession();
    }

    /**
     * Each NsdManager call has its own try, so a failing discovery stop still lets the service be
     * unregistered.
     */
    public void stopMonitor() {
        try {
            mNsdManager.stopServiceDiscovery(mDiscoveryListener);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            mNsdManager.unregisterService(mRegistrationListener);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        bRunning = false;
    }

    // Initialize a new discovery listener
    private void initializeDiscoveryListener() {
        mDiscoveryListener = new NsdManager.DiscoveryListener() {

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "Discovery failed: Error code:" + errorCode);
                mNsdManager.stopServiceDiscovery(this);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "Discovery failed: Error code:" + errorCode);
                mNsdManager.stopServiceDiscovery(this);
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
                Log.d(TAG, "Service discovery started");
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Log.i(TAG, "Discovery stopped: " + serviceType);
                // Cleared first so that a later resumeMonitor can start a new session.
                bDiscovering = false;

                if(bRunning)
                {
                    int i=0, j=0;
                    // Sort by device name
                    for(i=0; i<profusionListNew.size()-1; i++) {
                        for(j=i+1; j<profusionListNew.size(); j++) {
                            if (profusionListNew.get(j).deviceName.compareTo(profusionListNew.get(i).deviceName) < 0) {
                                cProfusionInfo auxInfo = profusionListNew.get(i);

                                profusionListNew.set(i, profusionListNew.get(j));
                                profusionListNew.set(j, auxInfo);
                            }
                        }
                    }

                    boolean bHasChanged = false;

                    // Lists are compared position by position with cProfusionInfo.equals, so the
                    // same devices in a different order also count as a change.
                    if (profusionList.size() != profusionListNew.size()) {
                        bHasChanged = true;
                    }

                    if (!bHasChanged) {
                        for (i = 0; i < profusionList.size(); i++) {
                            if (!profusionList.get(i).equals(profusionListNew.get(i))) {
                                bHasChanged = true;
                            }
                        }
                    }

                    if (bHasChanged) {
                        // The session list itself becomes the published list;
                        // startDiscoverySession below gives the next session a new list, so the
                        // two are not shared.
                        profusionList = profusionListNew;
                        doCallbackOK();
                    }

                    // Restarting here keeps discovery cycling in one-minute sessions for as long
                    // as the monitor runs.
                    startDiscoverySession();
                }
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                Log.d(TAG, "Service discovery success" + service);

                // Only names containing "profusion" in any letter case are resolved; the type and
                // name checks below only log.
                if (service.getServiceName().toLowerCase().contains("profusion")) {
                    Log.d(TAG, "Device List" + service.getServiceName());

                    try {
                        NsdManager.ResolveListener resolveListener = buildResolveListener();

                        // Each resolve gets its own listener from buildResolveListener.
                        mNsdManager.resolveService(service, resolveListener);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (!service.getServiceType().equals(SERVICE_TYPE)) {
                    Log.d(TAG, "Unknown Service Type: " + service.getServiceType());
                } else if (service.getServiceName().equals(mServiceName)) {
                    Log.d(TAG, "service.getServiceName().equals(" + mServiceName + ")");
                } else if (service.getServiceName().contains(mServiceName)) {
                    Log.d(TAG, "service.getServiceName().contains(" + mServiceName + ")");
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
                // When the network service is no longer available.
                Log.e(TAG, "service lost" + service);

                // Only the deviceName of this object is used, after the same dIdName mapping
                // applied to resolved devices, so entries match by their mapped name.
                cProfusionInfo curInfo = new cProfusionInfo(service);
                boolean bRemoved = false;

                for (int i = 0; i < profusionList.size(); i++) {
                    if (profusionList.get(i).deviceName.equals(curInfo.deviceName)) {
                        // Stepping i back after a removal keeps the next element from being
                        // skipped, so every published entry with that name is removed.
                        profusionList.remove(i--);
                        bRemoved = true;
                    }
                }

                if (bRemoved) {
                    doCallbackOK();
                }

                // Drops the first matching entry from the session list so the lost device is not
                // reported again when the session ends.
                for (int i = 0; i < profusionListNew.size(); i++) {
                    if (profusionListNew.get(i).deviceName.equals(curInfo.deviceName)) {
                        profusionListNew.remove(i);
                        break;
                    }
                }
            }
        };
    }

    /**
     * One device as shown to the page: display name, id parsed from the service name, resolved
     * address and port.
     */
    private class cProfusionInfo {
        private String deviceName;
        private String deviceId;
        private String ip;
        private int port;

        private cProfusionInfo(NsdServiceInfo serviceInfo) {
            int idx = -1;
            this.deviceName = serviceInfo.getServiceName();

            this.deviceId = "";

            // For a service name ending "(ID: 1234)", the id starts 4 characters after "ID: ",
            // giving "1234)", and removing ")" leaves "1234"; without "ID: " the id stays "".
            idx = this.deviceName.indexOf("ID: ");
            if (idx >= 0) {
                idx += 4;

                this.deviceId = this.deviceName.substring(idx).replace(")", "");
            }

            String deviceNameFromId = dIdName.getName(this.deviceId);
            if (deviceNameFromId.length() > 0) {
                this.deviceName = deviceNameFromId;
            }

            String auxIp = "";

            if (serviceInfo.getHost() != null) {
                auxIp = serviceInfo.getHost().toString();
            }

            this.ip = auxIp;
            if (this.ip.length() > 0 && this.ip.charAt(0) == '/') {
                this.ip = this.ip.substring(1);
            }

            this.port = serviceInfo.getPort();
        }

        /**
         * Compares ip, port and display name but not deviceId; it overloads rather than overrides
         * Object.equals, so the lists are searched with explicit loops that call it.
         */
        private boolean equals(cProfusionInfo equalProfusion) {
            boolean bResult = true;

            // Comparar ip, porta e nome
            bResult &= this.ip.contentEquals(equalProfusion.ip);
            bResult &= this.port == equalProfusion.port;
            bResult &= this.deviceName.contentEquals(equalProfusion.deviceName);

            return bResult;
        }
    }

    private NsdManager.ResolveListener buildResolveListener() {

        // Instantiate a new ResolveListener
        return new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                // Called when the resolve fails.
                Log.e(TAG, "Resolve failed" + errorCode);
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                Log.e(TAG, "Resolve Succeeded. " + serviceInfo.getServiceName());

                cProfusionInfo curInfo = new cProfusionInfo(serviceInfo);

                int i = 0;
                for (i = 0; i < profusionListNew.size(); i++) {
                    if (profusionListNew.get(i).equals(curInfo)) {
                        break;
                    }
                }

                // The loop ran to the end without a match, so a repeated resolve of the same
                // device adds no duplicate to the session list.
                if (i == profusionListNew.size()) {
                    profusionListNew.add(curInfo);
                }

                boolean bIsNewInfo = true;

                for (i = 0; i < profusionList.size(); i++) {
                    if (profusionList.get(i).equals(curInfo)) {
                        bIsNewInfo = false;

                        break;
                    }
                }

                // A device not yet published is appended and reported at once instead of waiting
                // for the session to end; the list order can then differ from the sorted order
                // until a session end replaces it.
                if (bIsNewInfo) {
                    profusionList.add(new cProfusionInfo(serviceInfo));

                    doCallbackOK();
                }
            }
        };
    }

    // Initialize a new registration listener
    private void initializeRegistrationListener() {
        // Registration results are not acted on; every callback is empty.
        mRegistrationListener = new NsdManager.RegistrationListener() {

            @Override
            public void onServiceRegistered(NsdServiceInfo serviceInfo) {
            }

            @Override
            public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo arg0) {
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
            }
        };
    }
}
