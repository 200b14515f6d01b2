/*
 * Base for the Robolectric tests. Before each test it builds __MainActivity with setup, finds the
 * WebView that the activity set as its content, and fetches the bridge registered under
 * JS_INTERFACE_NAME. The RecordingWebView shadow logs every loadUrl. callbacks reads that log back
 * as a browser would run each javascript: URL, first undoing percent-encoding and then the string
 * escapes, to rebuild the JSON that a page function got. await polls callbacks while background
 * requests finish, and the Wi-Fi helpers set the phone's DHCP data and push a network change to
 * registered callbacks.
 */
package com.jalrevex.mmconnectorapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;

/** The app as it starts: __MainActivity built by Robolectric, its WebView and its bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.RecordingWebView.class)
public abstract class AppTest {

    protected __MainActivity activity;
    protected WebView webView;
    protected __WebAppInterface bridge;

    /** Keeps every URL that the WebView loads, so that no callback is missed. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * A copy-on-write list can be read while other threads append to it, without a
         * ConcurrentModificationException.
         */
        final List<String> urls = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Calling super keeps getLastLoadedUrl working, which the tests also use.
            super.loadUrl(url);
            urls.add(url);
        }
    }

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(__MainActivity.class).setup().get();
        // The WebView is the only child of the content frame, because onCreate passes it to
        // setContentView.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (__WebAppInterface) shadowOf(webView).getJavascriptInterface(__MainActivity.JS_INTERFACE_NAME);
    }

    /** The JSON that the page function has received so far, in order. */
    protected List<JSONObject> callbacks(String function) throws Exception {
        // Idling the main looper runs the posted callbacks first, so loads queued by background
        // tasks are in the log before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> received = new ArrayList<>();
        String prefix = "javascript:" + function + "(";
        for (String url : ((RecordingWebView) Shadow.extract(webView)).urls) {
            url = percentDecoded(url);
            if (url.startsWith(prefix)) {
                // The character just after the prefix is taken as the literal's quote, and the cut
                // drops that quote and the closing quote and parenthesis. For example,
                // javascript:f("x") yields x with the quote ".
                received.add(new JSONObject(unescape(url.substring(prefix.length() + 1, url.length() - 2), url.charAt(prefix.length()))));
            }
        }
        return received;
    }

    /** Waits up to about 20 s until what the page function received is done. */
    protected List<JSONObject> await(String function, Predicate<List<JSONObject>> done) throws Exception {
        // Each round sleeps on the test thread so that pool threads can finish, and idles the main
        // looper again through callbacks.
        for (int i = 0; i < 1000; i++) {
            List<JSONObject> received = callbacks(function);
            if (done.test(received)) return received;
            Thread.sleep(20);
        }
        // On timeout the message shows everything the function did get.
        throw new AssertionError("page function " + function + " got " + callbacks(function));
    }

    protected JSONObject await(String function) throws Exception {
        // Only the first answer is returned; later ones stay readable through callbacks.
        return await(function, received -> !received.isEmpty()).get(0);
    }

    // As a WebView does before it runs a javascript: URL
    private static String percentDecoded(String url) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < url.length(); i++) {
            // Only a % followed by two hex digits is decoded, and each decoded byte becomes one
            // char: %27 becomes ', while %zz or a trailing % stays as it is.
            if (url.charAt(i) == '%' && url.substring(i + 1, Math.min(i + 3, url.length())).matches("[0-9A-Fa-f]{2}")) {
                sb.append((char) Integer.parseInt(url.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                sb.append(url.charAt(i));
            }
        }
        return sb.toString();
    }

    // The JavaScript string argument, as each callback escapes it; its quote may not stand inside
    private static String unescape(String s, char quote) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A bare quote of the literal's own kind means the callback escaped too little, so the
            // test fails at once.
            if (c == quote) {
                throw new AssertionError("the string literal ends early: " + s);
            } else if (c != '\\') {
                sb.append(c);
            } else if (s.charAt(++i) == 'u') {
                sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                sb.append(s.charAt(i));
            }
        }
        return sb.toString();
    }

    /** An IPv4 address as DhcpInfo and WifiManager hold it, low byte first. */
    protected static int ip(int a, int b, int c, int d) {
        // << binds tighter than |, so ip(127,0,0,1) is 127 + (1 << 24) = 16777343; a last byte
        // above 127 makes the int negative.
        return a | b << 8 | c << 16 | d << 24;
    }

    protected WifiManager wifi() {
        return (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    protected void phoneAt(int ipAddress, int gateway) {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = ipAddress;
        dhcp.gateway = gateway;
        // WifiManager.getDhcpInfo then returns these values, so the code under test reads this
        // phone address and gateway.
        shadowOf(wifi()).setDhcpInfo(dhcp);
    }

    /** The network tells every default-network callback that the phone's Wi-Fi is on ssid. */
    protected void wifiOn(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).setTransportInfo(info);
        ConnectivityManager cm = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Looping over a copy means callbacks added or removed during the loop don't disturb it.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            callback.onCapabilitiesChanged(ShadowNetwork.newInstance(1), caps);
        }
    }
}
