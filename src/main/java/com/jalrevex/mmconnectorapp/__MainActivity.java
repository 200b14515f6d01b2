/*
 * Makes a WebView the whole screen, enables JavaScript, attaches __WebAppInterface under the name
 * Android, then loads the bundled index.html. The bridge is added before loadUrl, so it is in
 * place when the page's scripts first run. Permission results from the system go on to the same
 * bridge instance that asked for them.
 */
package com.jalrevex.mmconnectorapp;

import android.app.Activity;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The app's start: a WebView with the page, whose calls reach __WebAppInterface.
 */
public class __MainActivity extends Activity {

    /**
     * Public so that the tests can fetch the bridge by this name.
     */
    public static final String JS_INTERFACE_NAME = "Android";
    private static final String PAGE_URL = "file:///android_asset/index.html";

    private WebView mView;
    private __WebAppInterface webAppInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mView = new WebView(this);
        setContentView(mView);
        mView.getSettings().setJavaScriptEnabled(true);
        mView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The device's web interface has a self-signed certificate, as CustomHttpClient accepts it
                handler.proceed();
            }
        });
        webAppInterface = new __WebAppInterface(this, mView);
        mView.addJavascriptInterface(webAppInterface, JS_INTERFACE_NAME);
        mView.loadUrl(PAGE_URL);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The bridge is created in onCreate, so it exists before any permission request it makes
        // can come back.
        webAppInterface.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
