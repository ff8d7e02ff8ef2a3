/*
 * Entry point that gives apps the shared settings and one lazily built HttpClient whose TLS
 * sockets come from TlsSocketFactory. connectSocket opens a plain socket, and createLayeredSocket
 * then wraps it with the device's default SSLSocketFactory. The wrapper completes the handshake
 * and checks the certificate against the host name before the socket is used.
 */
package com.galratix.asdk.api;

import com.galratix.asdk.core.DmmSdkCore;
import com.galratix.asdk.core.DmmSdkSettings;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;

/**
 * アプリから使用するSDKの入口
 */
public final class DmmSdk {

    private static HttpClient sHttpClient;

    private DmmSdk() {
    }

    /**
     * @return {@link DmmSdkCore#getSettings()} と同じ設定
     */
    public static DmmSdkSettings getSettings() {
        return DmmSdkCore.getSettings();
    }

    /**
     * @return SDK内で共有するHttpClient
     */
    public static synchronized HttpClient getDefaultHttpClient() {
        // Synchronized lazy build: concurrent first callers get the same client, and every DmmApi
        // shares it.
        if (sHttpClient == null) {
            sHttpClient = HttpClientBuilder.create().setSSLSocketFactory(new TlsSocketFactory()).build();
        }
        return sHttpClient;
    }

    /**
     * 端末既定のSSLSocketFactoryによるTLS接続.<br>
     * Android自身が持つ org.apache.http のクラスと並ぶと、HttpClient標準の
     * SSLConnectionSocketFactory は初期化できないため、これを使う.
     */
    private static final class TlsSocketFactory implements LayeredConnectionSocketFactory {
        private final HostnameVerifier hostnameVerifier = new DefaultHostnameVerifier();

        @Override
        public Socket createSocket(HttpContext context) {
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                InetSocketAddress localAddress, HttpContext context) throws IOException {
            if (localAddress != null) {
                socket.bind(localAddress);
            }
            socket.connect(remoteAddress, connectTimeout);
            // The host name, not the resolved address, is passed on, so the certificate is checked
            // against the name the caller asked for.
            return createLayeredSocket(socket, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            // autoClose true makes closing the TLS socket also close the connected socket it
            // wraps.
            SSLSocket sslSocket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
            // The handshake runs before verification so that the session holds the peer
            // certificate. On a mismatch the socket is closed before the exception, so no
            // connection stays open.
            sslSocket.startHandshake();
            if (!hostnameVerifier.verify(target, sslSocket.getSession())) {
                sslSocket.close();
                throw new SSLPeerUnverifiedException("Certificate does not match " + target);
            }
            return sslSocket;
        }
    }
}
