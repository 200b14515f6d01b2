/*
 * Checks how the bridge and _cMonitorNsdHelper report devices found on the network through
 * Robolectric's NsdManager and through reverse DNS. found plays the network's part: it tells the
 * first discovery listener of the device service type about a service and, if a resolve was asked
 * for, resolves it with the same info. The tests check the ip, deviceID and deviceName that the
 * page receives, that unrelated services add no report, that a saved name replaces the found one,
 * and that a monitor can be paused, resumed and stopped.
 */
package com.jalrevex.mmconnectorapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNsdManager;

public class DiscoveryTest extends AppTest {

    private static final String TYPE = NsdHelper.NSD_SERVICE_TYPE;

    /** As on a phone, a listener that discovers nothing is refused, and a stop is confirmed later, on the main thread. */
    @Implements(NsdManager.class)
    public static class DeferredNsdManager extends ShadowNsdManager {
        @Implementation
        @Override
        protected void stopServiceDiscovery(NsdManager.DiscoveryListener listener) {
            // A stop on a listener that is already removed, or was never started, throws here
            // rather than passing silently.
            if (getDiscoveryListenerServiceType(listener) == null) throw new IllegalArgumentException("listener not registered");
            // The removal itself is posted, so until the main looper runs the listener still
            // counts in discoveries().
            new Handler(Looper.getMainLooper()).post(() -> super.stopServiceDiscovery(listener));
        }
    }

    private static NsdServiceInfo service(String name, String type, int host) throws Exception {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(type);
        info.setHost(InetAddress.getByAddress(new byte[]{127, 0, 0, (byte) host}));
        info.setPort(443);
        return info;
    }

    private NsdManager nsd() {
        return (NsdManager) activity.getSystemService(Context.NSD_SERVICE);
    }

    // The network finds the service, and resolves it where the app asks
    private void found(NsdServiceInfo info) {
        shadowOf(nsd()).getDiscoveryListeners(TYPE).get(0).onServiceFound(info);
        // The service is resolved only if the code under test asked to resolve it; otherwise it is
        // only found.
        if (shadowOf(nsd()).getResolveListeners(info) != null) {
            shadowOf(nsd()).getResolveListeners(info).get(0).onServiceResolved(info);
        }
    }

    private int discoveries() {
        // The manager gives null once no listener of the type is left.
        return shadowOf(nsd()).getDiscoveryListeners(TYPE) == null ? 0 : shadowOf(nsd()).getDiscoveryListeners(TYPE).size();
    }

    @Test
    public void nsdListsResolvedDevicesOfItsServiceAndStops() throws Exception {
        bridge.startMonitorNsd("nsd");
        found(service("Printer", TYPE, 8));
        // The name fits, but the type is not the device service type.
        found(service(NsdHelper.NSD_SERVICE_NAME + " (ID: 99)", "_ipp._tcp.", 7));
        // The %27 must reach the page as those three characters, not as a decoded quote.
        found(service(NsdHelper.NSD_SERVICE_NAME + " %27 (ID: 1234)", TYPE, 9));
        JSONObject device = await("nsd").getJSONArray("devices").getJSONObject(0);
        assertEquals("127.0.0.9", device.getString("ip"));
        assertEquals("1234", device.getString("deviceID"));
        assertEquals("ProFusion %27 (ID: 1234)", device.getString("deviceName"));
        // Exactly one answer, so the two other services caused no report.
        assertEquals(1, callbacks("nsd").size());

        bridge.stopMonitorNsd();
        // Stopping removes the discovery listener.
        assertEquals(0, discoveries());
    }

    @Test
    public void rdnsFindsTheSubnetHostNamedAsADevice() throws Exception {
        phoneAt(ip(127, 0, 0, 1), ip(127, 0, 0, 254));
        bridge.startMonitorRDNS("rdns");
        JSONObject device = await("rdns").getJSONArray("devices").getJSONObject(0);
        bridge.stopMonitorRDNS();
        assertEquals("127.0.0.5", device.getString("ip"));
        assertEquals("5678", device.getString("deviceID"));
        assertEquals("Profusion (ID:5678)", device.getString("deviceName"));
    }

    @Test
    public void savedDeviceNameComesBackAndNamesTheDeviceFoundLater() throws Exception {
        String save = "{\"data\":{\"currentDevice\":{\"deviceID\":\"5678\",\"deviceName\":\"Sleep \\\"lab\\\"\"}}}";
        bridge.callUrlDeviceNameSave("saved", "127.0.0.5", save);
        // The result echoes the saved JSON exactly.
        assertEquals(save, await("saved").getJSONObject("result").toString());
        phoneAt(ip(127, 0, 0, 1), ip(127, 0, 0, 254));
        bridge.startMonitorRDNS("rdns");
        // The saved name for ID 5678 replaces the name found by reverse DNS, Profusion (ID:5678).
        assertEquals("Sleep \"lab\"", await("rdns").getJSONArray("devices").getJSONObject(0).getString("deviceName"));
        bridge.stopMonitorRDNS();

        bridge.callUrlDeviceNameSave("bad", "127.0.0.5", "{\"data\":{}}");
        JSONObject ko = await("bad");
        assertEquals("KO", ko.getString("status"));
        // A body without currentDevice gives KO with this message.
        assertEquals("Unrecognised json format", ko.getJSONObject("error").getString("message"));
    }

    @Test
    @Config(shadows = {RecordingWebView.class, DeferredNsdManager.class})
    public void nsdMonitorReportsPausesResumesAndStops() throws Exception {
        _cMonitorNsdHelper monitor = new _cMonitorNsdHelper(activity, webView, "monitor");
        NsdServiceInfo registered = service("NsdChat", "_http._tcp.", 1);
        // The monitor registers its own service when it is created, and this registration listener
        // is kept to check the unregister at the end.
        NsdManager.RegistrationListener registration = shadowOf(nsd()).getRegistrationListener(registered);
        assertNotNull(registration);
        found(service("ProFusion %22 (ID: 42)", TYPE, 42));
        JSONObject device = await("monitor").getJSONArray("devices").getJSONObject(0);
        assertEquals("127.0.0.42", device.getString("ip"));
        assertEquals("42", device.getString("deviceID"));
        assertEquals("ProFusion %22 (ID: 42)", device.getString("deviceName"));
        assertEquals(443, device.getInt("port"));

        // Resumed before the pause is confirmed, 40 s into the first minute: the device stays listed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        monitor.pauseMonitor();
        monitor.resumeMonitor();
        // At 70 s there is still a single report and a single discovery listener, so the resume
        // outlasted the deferred stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(1, callbacks("monitor").size());
        assertEquals(1, discoveries());

        monitor.pauseMonitor();
        // The listener is taken before idling, because the deferred stop removes it from the
        // manager.
        NsdManager.DiscoveryListener paused = shadowOf(nsd()).getDiscoveryListeners(TYPE).get(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, discoveries());
        NsdServiceInfo later = service("ProFusion (ID: 43)", TYPE, 43);
        // A service reported to the stopped listener after the pause adds no callback.
        paused.onServiceFound(later);
        shadowOf(nsd()).getResolveListeners(later).get(0).onServiceResolved(later);
        assertEquals(1, callbacks("monitor").size());

        monitor.stopMonitor();
        // Stopping unregisters the service that the monitor registered.
        assertNull(shadowOf(nsd()).getRegisteredServiceInfo(registration));
    }
}
