/*
 * Exposes Android functions to the page in a WebView: each @JavascriptInterface method takes the
 * name of a JavaScript function and later answers it by loading a "javascript:name(arg)" URL on
 * the WebView's UI thread. The NSD, reverse-DNS, Wi-Fi and SSID-list monitors are kept in fields,
 * so a start while one exists does nothing and a stop can end it. Most device operations share one
 * session object, cLoggedInOperations, which is replaced when a different device IP is asked for.
 * Info requests instead use a per-IP map. Replies are JSON strings whose status is OK or KO.
 */
package com.jalrevex.mmconnectorapp;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;

public class __WebAppInterface extends AppCompatActivity {

    /**
     * WebView that receives every callback; each loadUrl is posted to it because JavaScript-bridge
     * methods are not called on the UI thread.
     */
    private final WebView mView;
    /**
     * Activity used as context for permission checks and requests, and passed to every helper.
     */
    private final __MainActivity parentContext;
    private static final String M_TAG="webAppInterface";

    /**
     * Null means not running; each start method checks for null before creating a helper, and each
     * stop method sets the field back to null.
     */
    private CMonitorNsdHelper monitorNsdHelper=null;
    private CMonitorRDNSHelper monitorRDNSHelper=null;
    private CMonitorWifiChange monitorWifiChange=null;

    private _cMonitorProfusionSsidList monitorProfusionSsidList=null;
    /**
     * Callback name saved by startMonitorProfusionSsidList, so the permission result handler can
     * create the monitor with it later.
     */
    private String urlCallback;
    /**
     * Request code matched in onRequestPermissionsResult to recognise the location permission
     * request.
     */
    public final int PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION=102;

    /**
     * Operations objects keyed by device IP, used only by callUrlGetInfo. With capacity 20 and
     * load factor 0.2, HashMap rounds the table to 32 slots and grows when it passes 6 entries (32
     * × 0.2 = 6.4).
     */
    public final Map<String, _cLoggedInOperations> mapIPOperations=new HashMap<String,_cLoggedInOperations>(20, 0.2f);
    /**
     * Session shared by the callUrl* device methods other than callUrlGetInfo; its deviceIP also
     * fills the "ip" field of doCallbackOK and doCallbackKO, which send "" while it is null.
     */
    public _cLoggedInOperations cLoggedInOperations=null;

    // Instantiate the interface and set the context
    __WebAppInterface(__MainActivity parentContext, WebView mView) {
        this.parentContext = parentContext;
        this.mView = mView;
    }

    //region cMonitorNsd
        @JavascriptInterface
        public void startMonitorNsd(String _url) {
            try {

                if (monitorNsdHelper == null) {
                    // The NSD helper and the reverse-DNS monitor report to the same callback
                    // function, each with its own tag string.
                    monitorNsdHelper = new CMonitorNsdHelper(parentContext, new CCallbackURL(mView, _url, "MonitorNsdHelper"));
                    // Starting NSD also starts reverse-DNS monitoring; startMonitorRDNS changes
                    // nothing if that monitor already exists.
                    startMonitorRDNS(_url);
                }
            } catch(Exception e){
                // Clearing the field on failure lets a later call try again, instead of treating a
                // half-built helper as running.
                if (monitorNsdHelper != null) {
                    monitorNsdHelper = null;
                }
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void stopMonitorNsd() {
            if (monitorNsdHelper != null) {
                monitorNsdHelper.stopMonitor();
                monitorNsdHelper = null;
                // Reverse-DNS monitoring is stopped together with NSD, but only when NSD was
                // running; one started on its own needs stopMonitorRDNS.
                stopMonitorRDNS();
            }
        }
    //endregion

    //region cMonitorRDNS
        @JavascriptInterface
        public void startMonitorRDNS(String _url) {
            try {
                if (monitorRDNSHelper == null) {
                    monitorRDNSHelper = new CMonitorRDNSHelper(parentContext, new CCallbackURL(mView, _url, "MonitorRDNSHelper"));
                    monitorRDNSHelper.startMonitor();
                }
            } catch(Exception e){
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void stopMonitorRDNS() {
            if (monitorRDNSHelper != null) {
                monitorRDNSHelper.stopMonitor();
                monitorRDNSHelper = null;
            }
        }
    //endregion

    //region cMonitorWifiChange
        @JavascriptInterface
        public void startMonitorWifi(String _url) {

            try {
                if(monitorWifiChange==null){
                    monitorWifiChange =new CMonitorWifiChange(parentContext,new CCallbackURL(mView,_url,"MonitorWifiChange"));
                    monitorWifiChange.startMonitor();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void stopMonitorWifi(){
            if(monitorWifiChange !=null) {
                monitorWifiChange.stopMonitor();
                monitorWifiChange = null;
            }
        }
    //endregion

    //region cMonitorProfusionSsidList
        @JavascriptInterface
        public void startMonitorProfusionSsidList(String _url) {
            // Stored before the permission check because, when permission is missing, the monitor
            // is only created later in onRequestPermissionsResult.
            urlCallback=_url;
            // Runtime permissions exist only from API 23 (M); below that the monitor is created
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (parentContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // When coarse location is missing, only the request is made and this call
                    // returns without a monitor and without any callback to the page.
                    parentContext.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION);
                } else {
                    if (monitorProfusionSsidList == null) {
                        monitorProfusionSsidList = new _cMonitorProfusionSsidList(parentContext, mView, _url);
                    }
                }
            } else {
                if (monitorProfusionSsidList == null) {
                    monitorProfusionSsidList = new _cMonitorProfusionSsidList(parentContext, mView, _url);
                }
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Only the location request from startMonitorProfusionSsidList is handled; a grant
            // creates the monitor with the saved urlCallback, and a denial leaves it null with no
            // reply to the page.
            if (requestCode == PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (monitorProfusionSsidList == null) {
                        monitorProfusionSsidList = new _cMonitorProfusionSsidList(parentContext, mView, urlCallback);
                    }
                }
            }//TODO: mostrare un errore per dire che deve dare il permesso
        }

        @JavascriptInterface
        public void stopMonitorProfusionSsidList() {
            if (monitorProfusionSsidList != null) {
                monitorProfusionSsidList.stopMonitor();
                monitorProfusionSsidList = null;
            }
        }
    //endregion


    private static String jsStringArg(String value) {
        return JSONObject.quote(value).replace("%", "\\u0025");
    }

    /**
     * Sends {"status":"KO","ip":...,"error":{"message":msg}}; msg is escaped through JSONObject,
     * and if that fails the error field is left out. A null or empty callback name sends nothing.
     */
    private void doCallbackKO(String _url, String msg){
        if(_url!=null && _url.length()>0) {
            JSONObject oErr=null;
            try {
                oErr = new JSONObject();
                oErr.put("message",msg);
            } catch (JSONException e) {
                oErr = null;
                e.printStackTrace();
            }
            // The ip value is read from the session when this runs, so while no session exists it
            // is "".
            final String json = "{\"status\":\"KO\",\"ip\":\""+(cLoggedInOperations!=null? cLoggedInOperations.deviceIP:"") + "\""+(oErr != null ? ",\"error\":" + oErr.toString() : "")+"}";
            // Send the result back to the webpage by calling the given Javascript function
            mView.post(new Runnable() {
                public void run() {
                    final String url = "javascript:" + _url + "(" + jsStringArg(json) + ")";
                    mView.loadUrl(url);
                }
            });
        }
    }

    /**
     * msg is inserted as raw JSON, so callers must pass valid JSON text, and an empty msg becomes
     * "". Example: callUrlLogout with a different IP sends {"status":"OK","ip":"","result":""}.
     */
    private void doCallbackOK(String _url, String msg){
        if(_url!=null && _url.length()>0) {
            final String json = "{\"status\":\"OK\",\"ip\":\""+(cLoggedInOperations!=null? cLoggedInOperations.deviceIP:"") + "\",\"result\":"+(msg.length()>0? msg:"\"\"")+"}";
            // Send the result back to the webpage by calling the given Javascript function
            mView.post(new Runnable() {
                public void run() {
                    final String url = "javascript:" + _url + "(" + jsStringArg(json) + ")";
                    mView.loadUrl(url);
                }
            });
        }
    }

    //region _cPingRunnable
        private _cPingRunnable monitorPing=null;

        @JavascriptInterface
        public void startMonitorPing(String _url) {
            // Each call creates a new pinger and replaces the stored one, and stopMonitorPing
            // stops that stored one.
            final _cPingRunnable c=new _cPingRunnable(parentContext,mView,_url,this);
            monitorPing=c;
            // The phone's /24 subnet, .1 to .254, as CMonitorRDNSHelper builds it
            new Thread(() -> new CConnectionUtility().requestDhcpInfo(parentContext, dhcpInfo -> {
                String myAddr=new CConnectionUtility().intToIP(dhcpInfo.ipAddress);
                String[] ipList=new String[254];
                // Keeps the phone's address up to its last dot and appends 1 to 254, so an address
                // ending in .37 gives .1 at index 0 through .254 at index 253, the phone itself
                // included.
                for(int i=1;i<255;i++) ipList[i-1]=myAddr.substring(0,myAddr.lastIndexOf("."))+"."+i;
                c.startMonitor(ipList,1);
                return Unit.INSTANCE;
            })).start();
        }
        @JavascriptInterface
        public void stopMonitorPing() {
            // The reference is kept after stopping, so another call stops the same object again.
            if(monitorPing!=null) monitorPing.stopMonitor();
        }

        @JavascriptInterface
        public void verifyPingRunnable(String _url, String jsonParams, int timeOut){

            _cPingRunnable c=new _cPingRunnable(parentContext,mView, _url,this);
            String[] ipList=null;
            try {
                // jsonParams is expected as {"iplist":["...",...]}, and each element is read with
                // getAsString.
                JsonObject jParams = new JsonParser().parse(jsonParams).getAsJsonObject();
                JsonElement jIpList= jParams.get("iplist");
                if(jIpList.isJsonArray()){
                    JsonArray jaIpList=jIpList.getAsJsonArray();
                    ipList = new String[jaIpList.size()];
                    for(int i=0;i<jaIpList.size();i++){
                        ipList[i]=jaIpList.get(i).getAsString();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // check still runs when ipList is null, which happens if jsonParams fails to parse or
            // its iplist is missing or not an array.
            c.check(ipList,timeOut);
        }

    //endregion

    //region GET/POST TO A REMOTE WEBSERVER

        @JavascriptInterface
        public void callUrlConfig(String _url, String deviceIP){
            try {
                // The object starts its own request in its constructor and answers the callback
                // itself; only construction errors are caught here.
                new _cCallUrlConfig(parentContext, mView, _url, deviceIP);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void callUrlDeviceNameSave(String _url, String deviceIP, String jsonSave) {
            try {
                // Expected shape is {"data":{"currentDevice":{"deviceID":...,"deviceName":...}}};
                // any missing level or field throws and is reported as KO with a fixed message.
                JsonObject obj = new Gson().fromJson(jsonSave, JsonObject.class);
                JsonObject data = obj.getAsJsonObject("data");
                JsonObject currentDevice = data.getAsJsonObject("currentDevice");
                String deviceID=currentDevice.get("deviceID").getAsString();
                String deviceLabel=currentDevice.get("deviceName").getAsString();
                _cDevicesIdName deviceIdName = new _cDevicesIdName(parentContext);
                // The label is stored locally through _cDevicesIdName under the device ID.
                deviceIdName.saveName(deviceID,deviceLabel);
            } catch (Exception e){
                doCallbackKO(_url,"Unrecognised json format");
                return;
            }
            // On success the whole input is echoed as result; it is valid JSON because Gson has
            // just parsed it.
            this.doCallbackOK(_url,jsonSave);
        }

        @JavascriptInterface
        public void getAppVersion(String _url) {
            String appVersion="1.3.2";
            // The result is a JSON object, giving {"status":"OK","ip":...,"result":{ "appVersion":
            // "1.3.2"}}.
            this.doCallbackOK(_url,"{ \"appVersion\": \""+appVersion+"\"}");
        }
        //endregion

    //region _cLoggedInOperations
        @JavascriptInterface
        public void callUrlLogin(String _url, String deviceIP){
            // The session is reused only for the same device IP; any other IP replaces it, and the
            // old object is dropped without a logout call.
            if(cLoggedInOperations==null || !cLoggedInOperations.deviceIP.equals(deviceIP)) {
                cLoggedInOperations = new _cLoggedInOperations(parentContext, mView, deviceIP);
            }
            try {
                cLoggedInOperations.startCallLoginTask(_url,deviceIP);
            } catch (Exception e){
                // Only exceptions thrown while starting the call become KO replies here.
                doCallbackKO(_url,e.getMessage());
            }
        }

        @JavascriptInterface
        public void callUrlProfusionWebInterface(String _url, String deviceIP){
            if(cLoggedInOperations==null || !cLoggedInOperations.deviceIP.equals(deviceIP)) {
                cLoggedInOperations = new _cLoggedInOperations(parentContext, mView, deviceIP);
            }
            try {
                // Same session rule as callUrlLogin; switchTo gets the callback name and the IP.
                cLoggedInOperations.switchTo(_url, deviceIP);
            } catch (Exception e) {
                doCallbackKO(_url, e.getMessage());
            }
        }

        @JavascriptInterface
        public void callUrlLogout(String _url, String deviceIP){

            // Logs out only when the session belongs to deviceIP; the field is cleared once the
            // logout has started, and stays set if starting it throws.
            if(cLoggedInOperations!=null && cLoggedInOperations.deviceIP.equals(deviceIP)) {
                try {
                    cLoggedInOperations.startCallUrlLogout(_url, deviceIP);
                    cLoggedInOperations=null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // For any other IP, or with no session, the session is cleared and OK is sent at
                // once, so the reply carries an empty ip and an empty result.
                cLoggedInOperations=null;
                doCallbackOK(_url, "");
            }
        }

        @JavascriptInterface
        public void callUrlNetworkScan(String _url, String deviceIP){
            // Same session rule as callUrlLogin for the remaining operations; exceptions here are
            // only printed, so the page gets no KO from this method.
            if(cLoggedInOperations==null || !cLoggedInOperations.deviceIP.equals(deviceIP))
                cLoggedInOperations=new _cLoggedInOperations(parentContext,mView,deviceIP);
            try {
                cLoggedInOperations.startCallUrlNetworkScan(_url, deviceIP);
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void callUrlUpdateDateTime(String _url, String deviceIP){
            if(cLoggedInOperations==null || !cLoggedInOperations.deviceIP.equals(deviceIP))
                cLoggedInOperations=new _cLoggedInOperations(parentContext,mView,deviceIP);
            try {
                cLoggedInOperations.startCallUrlUpdateDateTime(_url, deviceIP);
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void callUrlUpdateDateTimeSave(String _url, String deviceIP, String datetime){
            if(cLoggedInOperations==null || !cLoggedInOperations.deviceIP.equals(deviceIP))
                cLoggedInOperations=new _cLoggedInOperations(parentContext,mView,deviceIP);
            try {
                cLoggedInOperations.startCallUrlUpdateDateTimeSave(_url, deviceIP, datetime);
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void callUrlNetworkEdit(String _url, String deviceIP){
            if(cLoggedInOperations==null || !cLoggedInOperations.deviceIP.equals(deviceIP))
                cLoggedInOperations=new _cLoggedInOperations(parentContext,mView,deviceIP);
            try {
                cLoggedInOperations.startCallUrlNetworkEdit(_url, deviceIP);
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void callUrlNetworkSave(String _url, String deviceIP, String networkSaveStr){
            if(cLoggedInOperations==null || !cLoggedInOperations.deviceIP.equals(deviceIP))
                cLoggedInOperations=new _cLoggedInOperations(parentContext,mView,deviceIP);
            try {
                cLoggedInOperations.startCallUrlNetworkSave(_url, deviceIP, networkSaveStr);
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void callUrlGetInfo(String _url, String deviceIP){
            // This local variable shadows the field: info requests use one object per IP from
            // mapIPOperations, so they neither reuse nor replace the shared session.
            _cLoggedInOperations cLoggedInOperations=mapIPOperations.get(deviceIP);
            if(cLoggedInOperations==null){
                // Created the first time an IP is asked for and kept for later calls with the same
                // IP.
                mapIPOperations.put(deviceIP, new _cLoggedInOperations(parentContext,mView,deviceIP));
                cLoggedInOperations=mapIPOperations.get(deviceIP);
            }
            try {
                cLoggedInOperations.startCallUrlGetInfo(_url, deviceIP);
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void callUrlIsActive(String _url, String deviceIP){
            if(cLoggedInOperations==null || !cLoggedInOperations.deviceIP.equals(deviceIP))
                cLoggedInOperations=new _cLoggedInOperations(parentContext,mView,deviceIP);
            try {
                cLoggedInOperations.startCallUrlIsActive(_url, deviceIP);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        @JavascriptInterface
        public void callUrlGetActivationCode(String _url, String deviceIP){
            if(cLoggedInOperations==null || !cLoggedInOperations.deviceIP.equals(deviceIP))
                cLoggedInOperations=new _cLoggedInOperations(parentContext,mView,deviceIP);
            try {
                cLoggedInOperations.startCallUrlGetActivationCode(_url, deviceIP);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        @JavascriptInterface
        public void callUrlActivate(String _url, String deviceIP){
            if(cLoggedInOperations==null || !cLoggedInOperations.deviceIP.equals(deviceIP))
                cLoggedInOperations=new _cLoggedInOperations(parentContext,mView,deviceIP);
            try {
                cLoggedInOperations.startCallUrlActivate(_url, deviceIP);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        @JavascriptInterface
        public void callUrlStop(String _url, String deviceIP){
            if(cLoggedInOperations==null || !cLoggedInOperations.deviceIP.equals(deviceIP))
                cLoggedInOperations=new _cLoggedInOperations(parentContext,mView,deviceIP);
            try {
                cLoggedInOperations.startCallUrlStop(_url, deviceIP);
            } catch (Exception e){
                e.printStackTrace();
            }
        }

    //endregion

    @JavascriptInterface
    public void connectAP(String _url, String ssid) {
        try{

            // Without a key, an empty key is passed to _cConnectAP, which runs the connection and
            // answers the callback itself.
            new _cConnectAP(parentContext,mView,_url,ssid,"");

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void connectAP(String _url, String ssid, String key) {
        try{

            new _cConnectAP(parentContext,mView,_url,ssid,key);

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void getInformation(final String _urlCallback) {
        try{
            // Nothing is requested or sent when the callback name is empty.
            if(_urlCallback.length()>0) {

                CConnectionUtility cConnUtility=new CConnectionUtility();
                // DHCP info and then the current SSID are requested in turn; the reply is built
                // only in the inner callback, once both are available.
                cConnUtility.requestDhcpInfo(parentContext, dhcpInfo -> {
                    cConnUtility.requestCurrentSSID(parentContext, it -> {

                        String strIP = cConnUtility.intToIP(dhcpInfo.ipAddress);
                        String qNetmask = cConnUtility.intToIP(dhcpInfo.netmask);
                        String gatewayIP = cConnUtility.intToIP(dhcpInfo.gateway);
                        final String myjsonelements = "{" +
                                "\"status" + "\":\"OK\"," +
                                "\"result" + "\":{" +
                                "\"WiFi SSID" + "\":" + JSONObject.quote(String.valueOf(it)) + "," +
                                "\"Gateway IP" + "\":\"" + gatewayIP + "\"," +
                                "\"IP" + "\":\"" + strIP + "\"," +
                                "\"Netmask" + "\":\"" + qNetmask + "\"," +
                                "\"OS Version" + "\":\"" + Build.VERSION.RELEASE + "\"," +
                                "\"Model" + "\":\"" + Build.MANUFACTURER + " " + Build.MODEL + "\"" +
                                "}" +
                                "}";

                        Log.v(M_TAG, myjsonelements);

                        mView.post(new Runnable() {
                            public void run() {
                                String url = "javascript:" + _urlCallback + "(" + jsStringArg(myjsonelements) + ")";
                                mView.loadUrl(url);
                            }

                        });

                        // Both callbacks return Unit.INSTANCE because they are Kotlin function
                        // types returning Unit.
                        return Unit.INSTANCE;
                    });
                    return Unit.INSTANCE;
                });
            }
        }catch(Exception e){
            // Errors while issuing the requests are sent as {"status":"KO","message":...}, with a
            // null message sent as "null".
            final String myjsonerror ="{" +
                    "\"status"+"\":\"KO\"," +
                    "\"message"+"\":"+JSONObject.quote(String.valueOf(e.getMessage())) +
                    "}";
            mView.post(new Runnable() {
                public void run() {
                    String url = "javascript:" + _urlCallback + "(" + jsStringArg(myjsonerror) + ")";
                    mView.loadUrl(url);
                }

            });
            e.printStackTrace();
        }

    }


    @JavascriptInterface
    public void getDeviceType(final String _urlCallback) {
        try{
            if(_urlCallback.length()>0) {
                    String deviceType="phone";
                  final String myjsonelements = "{" +
                            "\"status" + "\":\"OK\"," +
                            "\"result" + "\":{" +
                            "\"deviceType" + "\":\"" + deviceType + "\"" +
                            "}" +
                            "}";


                    mView.post(new Runnable() {
                        public void run() {
                            // The payload is a fixed literal with no single quotes or backslashes,
                            // so it can be wrapped in single quotes directly instead of going
                            // through jsStringArg.
                            String url = "javascript:" + _urlCallback + "('" + myjsonelements + "')";
                            mView.loadUrl(url);
                        }

                    });

            }
        }catch(Exception e){
            final String myjsonerror ="{" +
                    "\"status"+"\":\"OK\"," +
                    "\"message"+"\":\""+e.getMessage()+"\"" +
                    "}";
            mView.post(new Runnable() {
                public void run() {
                    String url = "javascript:" + _urlCallback + "('" + myjsonerror + "')";
                    mView.loadUrl(url);
                }

            });
            e.printStackTrace();
        }

    }


}
