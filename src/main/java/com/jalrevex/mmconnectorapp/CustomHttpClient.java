/*
 * Builds the Apache HttpClient that the session operations use to reach the device over https.
 * getNewHttpClient loads an empty key store and wraps it in TrustAllSSLSocketFactory, whose TLS
 * context has a trust manager with empty checks and which is given a host name verifier that
 * allows every name. That factory is registered for https on port 443, next to a plain factory for
 * http on port 80. Both schemes share one thread-safe connection manager, so a single client can
 * serve requests from several threads. If any step throws, the caller gets a DefaultHttpClient
 * built with no parameters instead.
 */
package com.jalrevex.mmconnectorapp;

import android.content.Context;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * Gives an HttpClient for https to the device, which has a self-signed certificate: any
 * certificate and host name is accepted.
 */
public class CustomHttpClient {

    /**
     * Both are in milliseconds: 5 s to open a connection, then up to 10 s of silence while an
     * answer is read.
     */
    private static final int CONNECTION_TIMEOUT = 5000;
    private static final int SOCKET_TIMEOUT = 10000;

    public static HttpClient getNewHttpClient(Context context) {
        try {
            // A KeyStore can't be used before it is loaded, and loading from null gives an empty
            // store that the SSLSocketFactory constructor accepts.
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

            SSLSocketFactory sf = new TrustAllSSLSocketFactory(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
            HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            // A pooling manager lets the one client run requests from several pool threads at
            // once.
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            e.printStackTrace();
            // This fallback has none of the timeouts or socket factories set above.
            return new DefaultHttpClient();
        }
    }

    /**
     * Both createSocket overrides take their sockets from sslContext, so the trust manager built
     * in the constructor decides each handshake, not the key store passed to the superclass.
     */
    private static class TrustAllSSLSocketFactory extends SSLSocketFactory {
        /**
         * A field initialiser runs before the constructor body, and the constructor's throws
         * Exception also covers a failing getInstance here.
         */
        private final SSLContext sslContext = SSLContext.getInstance("TLS");

        TrustAllSSLSocketFactory(KeyStore truststore) throws Exception {
            super(truststore);
            TrustManager tm = new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            // With null key managers no client certificate is offered, and with a null
            // SecureRandom the default source is used.
            sslContext.init(null, new TrustManager[]{tm}, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            // The layered form wraps a socket that is already connected, such as one tunnelled
            // through a proxy.
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            // Returns an unconnected socket, which the superclass connects later.
            return sslContext.getSocketFactory().createSocket();
        }
    }
}
