package com.jalrevex.mmconnectorapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import device.DeviceStandIn;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;

public class PingTest extends AppTest {

    @Test
    public void verifyPingListsTheIpsThatAnswerAndRefusesAnEmptyOrMissingList() throws Exception {
        bridge.verifyPingRunnable("ping", "{\"iplist\":[\"127.0.0.1\",\"127.0.0.2\"]}", 1);
        assertEquals("{\"status\":\"OK\",\"result\":[{\"127.0.0.1\":\"OK\"},{\"127.0.0.2\":\"OK\"}]}", await("ping").toString());
        bridge.verifyPingRunnable("empty", "{\"iplist\":[]}", 1);
        assertEquals("KO", await("empty").getString("status"));
        bridge.verifyPingRunnable("missing", "{}", 1);
        assertEquals("KO", await("missing").getString("status"));
    }

    @Test
    public void pingMonitorFetchesTheInfoOfTheSubnetHostsThatAnswer() throws Exception {
        DeviceStandIn device = new DeviceStandIn("4321", "PSG", Collections.emptyList());
        device.start("127.0.0.7", 443);
        try {
            phoneAt(ip(127, 0, 0, 1), ip(127, 0, 0, 254));
            bridge.startMonitorPing("info");
            JSONObject info = await("info", received -> received.stream().anyMatch(
                    json -> json.optString("status").equals("OK"))).stream()
                    .filter(json -> json.optString("status").equals("OK")).findFirst().get();
            assertEquals("127.0.0.7", info.getString("ip"));
            assertEquals("4321", info.getJSONObject("result").getJSONObject("data").getString("id"));
        } finally {
            device.stop();
        }
    }

    @Test
    public void stopMonitorPingEndsARunEarly() throws Exception {
        phoneAt(ip(127, 0, 0, 1), ip(127, 0, 0, 254));
        bridge.startMonitorPing("info");
        for (int i = 0; i < 5000 && !pingRunning(); i++) Thread.sleep(1);
        assertTrue(pingRunning());
        bridge.stopMonitorPing();
        for (int i = 0; i < 500 && pingRunning(); i++) Thread.sleep(10);
        Thread.sleep(2000);
        // Without the stop each of the 254 hosts, all on loopback, gets its info fetched
        assertTrue(callbacks("info").size() <= 1);
    }

    private static boolean pingRunning() {
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack).anyMatch(
                frame -> frame.getClassName().equals(_cPingRunnable.class.getName()) && frame.getMethodName().equals("startMonitor")));
    }
}
