package com.jalrevex.mmconnectorapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;

import device.DeviceStandIn;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The device calls of the bridge, against the device's stand-in from stubs/ on 127.0.0.1. */
public class DeviceTest extends AppTest {

    private DeviceStandIn device;
    private String ip;

    @Before
    public void startDevice() throws Exception {
        // The id, type and access-point list given here are what info, config and scan are checked
        // against later.
        device = new DeviceStandIn("1234", "PSG", Arrays.asList("ProFusion-AP1"));
        ip = "127.0.0.1:" + device.start("127.0.0.1", 0);
    }

    @After
    public void stopDevice() {
        device.stop();
    }

    // The device's data in an OK answer
    private JSONObject data(String function) throws Exception {
        JSONObject answer = await(function);
        assertEquals(answer.toString(), "OK", answer.getString("status"));
        assertEquals(ip, answer.getString("ip"));
        return answer.getJSONObject("result").getJSONObject("data");
    }

    private void assertKO(String function) throws Exception {
        JSONObject answer = await(function);
        assertEquals("KO", answer.getString("status"));
        assertFalse(answer.getJSONObject("error").getString("message").isEmpty());
    }

    @Test
    public void configRelaysTheDeviceAnswerOrKoWhenNoDeviceAnswers() throws Exception {
        int noDevice;
        // Opening and closing a server socket yields a port that was just free, so a connection to
        // it is refused and the call ends in KO.
        try (ServerSocket socket = new ServerSocket(0)) {
            noDevice = socket.getLocalPort();
        }
        bridge.callUrlConfig("config", ip);
        bridge.callUrlConfig("none", "127.0.0.1:" + noDevice);
        // Both answers are in before the page gets either
        Thread.sleep(2000);
        assertEquals("PSG", data("config").getString("type"));
        assertKO("none");
        // The KO answer carries the address it was called with, not ip.
        assertEquals("127.0.0.1:" + noDevice, await("none").getString("ip"));
    }

    @Test
    public void sessionOpensWithLoginCarriesToTheWebInterfaceAndEndsWithLogout() throws Exception {
        // Before login the device refuses the scan, which shows that later calls depend on the
        // session.
        bridge.callUrlNetworkScan("early", ip);
        assertKO("early");
        bridge.callUrlLogin("login", ip);
        data("login");
        bridge.callUrlNetworkScan("scan", ip);
        assertEquals("ProFusion-AP1", data("scan").getJSONArray("accessPoints").getJSONObject(0).getString("ssid"));

        bridge.callUrlProfusionWebInterface("web", ip);
        // switchTo posts its loadUrl, so the looper must run before the last loaded URL is
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("https://" + ip + "/", shadowOf(webView).getLastLoadedUrl());
        // The session cookie that the device set at login reached the WebView's cookies for this
        // URL.
        assertTrue(CookieManager.getInstance().getCookie("https://" + ip + "/").startsWith("session="));
        // The WebView accepts the device's self-signed certificate
        boolean[] proceeded = {false};
        // A null SslError is enough here, since the handler proceeds without reading it.
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }
        }, null);
        assertTrue(proceeded[0]);

        bridge.callUrlLogout("logout", ip);
        data("logout");
        // After logout the session no longer opens calls, so this one fails.
        bridge.callUrlIsActive("late", ip);
        assertKO("late");
    }

    @Test
    public void savedDateTimeAndNetworkSettingsAreReadBack() throws Exception {
        bridge.callUrlLogin("login", ip);
        data("login");
        bridge.callUrlUpdateDateTime("clock", ip);
        // The device's clock starts on 2000-01-01.
        assertTrue(data("clock").getString("datetime").startsWith("2000-01-01T"));
        // An empty string sends the phone's current time, so only today's date is compared,
        // because seconds pass between the calls.
        bridge.callUrlUpdateDateTimeSave("setClock", ip, "");
        data("setClock");
        bridge.callUrlUpdateDateTime("clockNow", ip);
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        assertTrue(data("clockNow").getString("datetime").startsWith(today + "T"));
        bridge.callUrlUpdateDateTimeSave("setChosen", ip, "2021-03-04T05:06:07");
        data("setChosen");
        bridge.callUrlUpdateDateTime("clockChosen", ip);
        // The check stops at the tens digit of the minute, which leaves room for the device clock
        // to run on by some seconds.
        assertTrue(data("clockChosen").getString("datetime").startsWith("2021-03-04T05:0"));

        bridge.callUrlNetworkSave("saveNet", ip, "{\"dhcp\":false,\"ip\":\"127.0.0.50\"}");
        data("saveNet");
        bridge.callUrlNetworkEdit("editNet", ip);
        // The data read back must equal the saved body exactly.
        assertEquals("{\"dhcp\":false,\"ip\":\"127.0.0.50\"}", data("editNet").toString());
    }

    @Test
    public void deviceStateActivationAndStop() throws Exception {
        bridge.callUrlLogin("login", ip);
        data("login");
        bridge.callUrlIsActive("active", ip);
        assertFalse(data("active").getBoolean("active"));
        bridge.callUrlGetActivationCode("code", ip);
        assertFalse(data("code").getString("code").isEmpty());
        bridge.callUrlActivate("activate", ip);
        // The device refuses activation here, so the wrapper is KO.
        assertKO("activate");

        bridge.callUrlStop("stop", ip);
        assertEquals("stopped", data("stop").getString("acquisition"));
        bridge.callUrlGetInfo("info", ip);
        JSONObject info = data("info");
        assertEquals("1234", info.getString("id"));
        assertEquals("stopped", info.getString("acquisition"));
    }
}
