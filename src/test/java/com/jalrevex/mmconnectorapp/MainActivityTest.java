/*
 * Checks the activity and the bridge's phone-side calls: the bundled page and its bridge, the
 * Wi-Fi access-point list behind a location permission, the app version, the device type and the
 * phone's network information. Each test calls the bridge with a page function name and reads the
 * JSON that function received.
 */
package com.jalrevex.mmconnectorapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void startLoadsThePageAndRegistersTheBridge() throws Exception {
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(bridge != null);
        String page = new String(activity.getAssets().open("index.html").readAllBytes(), StandardCharsets.UTF_8);
        // The page calls the bridge by this name, so JS_INTERFACE_NAME and index.html must match.
        assertTrue(page.contains(__MainActivity.JS_INTERFACE_NAME + ".startMonitorNsd("));
    }

    @Test
    public void ssidListAsksForLocationAndOnceGrantedListsOpenDeviceAccessPoints() throws Exception {
        // One secured device access point, one open device access point and one open network of
        // another name.
        shadowOf(wifi()).setScanResults(Arrays.asList(
                scan("ProFusion-AP2", "[WPA2-PSK-CCMP][ESS]"), scan("ProFusion-AP1", "[ESS]"), scan("Home", "[ESS]")));
        bridge.startMonitorProfusionSsidList("ssids");
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked[0]);
        // Nothing is reported while the permission is pending.
        assertTrue(callbacks("ssids").isEmpty());

        shadowOf(activity.getApplication()).grantPermissions(asked);
        // The bridge's own request code is passed back so that the bridge takes the result as its
        // request.
        activity.onRequestPermissionsResult(bridge.PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION, asked,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Only the open device access point is listed; the secured one and Home are left out.
        assertEquals("{\"status\":\"OK\",\"ssids\":[{\"ssid\":\"ProFusion-AP1\"}]}", await("ssids").toString());
        bridge.stopMonitorProfusionSsidList();
    }

    private static ScanResult scan(String ssid, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.capabilities = capabilities;
        return result;
    }

    @Test
    public void appVersionReachesThePage() throws Exception {
        bridge.getAppVersion("version");
        assertEquals("1.3.2", await("version").getJSONObject("result").getString("appVersion"));
    }

    @Test
    public void deviceTypeReachesThePage() throws Exception {
        bridge.getDeviceType("type");
        assertEquals("phone", await("type").getJSONObject("result").getString("deviceType"));
    }

    @Test
    public void informationGivesThePhonesSsidIpGatewayAndNetmask() throws Exception {
        // The addresses come from phoneAt, and the SSID from wifiOn, which is sent after
        // getInformation so that the callback registered by that call is the one told.
        phoneAt(ip(127, 0, 0, 1), ip(127, 0, 0, 254));
        bridge.getInformation("info");
        wifiOn("Lab");
        JSONObject result = await("info").getJSONObject("result");
        assertEquals("Lab", result.getString("WiFi SSID"));
        assertEquals("127.0.0.1", result.getString("IP"));
        assertEquals("127.0.0.254", result.getString("Gateway IP"));
        assertEquals("255.0.0.0", result.getString("Netmask"));
    }
}
