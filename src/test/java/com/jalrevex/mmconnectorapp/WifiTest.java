package com.jalrevex.mmconnectorapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.net.InetAddress;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowWifiInfo;

public class WifiTest extends AppTest {

    @Test
    public void wifiMonitorReportsAMoveToAnotherSsidUntilStopped() throws Exception {
        bridge.startMonitorWifi("wifi");
        wifiOn("A");
        wifiOnAtNextTick("A");
        assertEquals("{\"oldSSID\":\"A\",\"SSID\":\"A\",\"wifiHasChanged\":false}",
                await("wifi").getJSONObject("result").toString());
        wifiOnAtNextTick("B");
        assertEquals("{\"oldSSID\":\"A\",\"SSID\":\"B\",\"wifiHasChanged\":true}",
                await("wifi", received -> received.size() == 2).get(1).getJSONObject("result").toString());
        bridge.stopMonitorWifi();
        Thread.sleep(10500);
        wifiOn("C");
        assertEquals(2, callbacks("wifi").size());
    }

    // Each tick asks the network for the SSID once, and the network answers
    private void wifiOnAtNextTick(String ssid) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int i = 0; i < 1000 && shadowOf(cm).getNetworkCallbacks().isEmpty(); i++) {
            Thread.sleep(20);
        }
        wifiOn(ssid);
    }

    @Test
    public void connectApAddsTheNetworkWithItsKeyAndReportsOkOnceThePhoneHasAnIp() throws Exception {
        WifiManager wifi = (WifiManager) activity.getSystemService(android.content.Context.WIFI_SERVICE);
        bridge.connectAP("joined", "Lab-AP", "secret");
        WifiConfiguration config = wifi.getConfiguredNetworks().get(0);
        assertEquals("\"Lab-AP\"", config.SSID);
        assertEquals("\"secret\"", config.preSharedKey);
        assertEquals(config.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.20"));
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("{\"status\":\"OK\"}", await("joined").toString());
    }

    @Test
    public void connectApToAnOpenNetworkWithNoIpAfterItsAttemptsReportsKo() throws Exception {
        WifiManager wifi = (WifiManager) activity.getSystemService(android.content.Context.WIFI_SERVICE);
        bridge.connectAP("open", "Cafe");
        assertEquals("\"Cafe\"", wifi.getConfiguredNetworks().get(0).SSID);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertEquals("KO", await("open").getString("status"));
    }
}
