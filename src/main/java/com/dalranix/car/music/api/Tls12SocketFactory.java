/*
 * Android 4.1 to 4.4 support TLS 1.2 but leave it off on new sockets. This factory wraps the
 * platform's and turns TLS 1.2 on for every socket it makes; enableTls12OnOkHttpClient installs it
 * into an OkHttp builder on those versions only and leaves newer ones as they are.
 */
package com.dalranix.car.music.api;

import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * Every createSocket overload delegates to the wrapped factory and passes the result through
 * patch, so each creation path gets the same protocol setting; cipher suites come unchanged from
 * the delegate.
 */
public class Tls12SocketFactory extends SSLSocketFactory {
    /**
     * Lists only TLS 1.2, so patched sockets offer no older protocol.
     */
    private static final String[] TLS_V12_ONLY = {"TLSv1.2"};
    private final SSLSocketFactory delegate;

    public Tls12SocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    public static OkHttpClient.Builder enableTls12OnOkHttpClient(OkHttpClient.Builder builder) {
        // Only API levels 16 through 20 get the wrapper; any other level returns the builder
        // untouched.
        if (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT < 21) {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore initializes the factory with the platform's default trusted
                // certificates.
                tmf.init((KeyStore) null);
                // The first trust manager is cast to X509, and the same one is later given to
                // OkHttp, so its certificate checks match those of the SSLContext.
                X509TrustManager trustManager = (X509TrustManager) tmf.getTrustManagers()[0];
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                sc.init(null, new X509TrustManager[]{trustManager}, null);
                // OkHttp's sslSocketFactory overload takes the trust manager alongside the
                // factory, so the wrapper is installed together with the trust manager that
                // initialized the context.
                builder.sslSocketFactory(new Tls12SocketFactory(sc.getSocketFactory()), trustManager);
            } catch (Exception e) {
                // On any failure the error is logged and the builder keeps its default factory, so
                // the client is still built with whatever protocols the platform enables.
                Log.e("Tls12SocketFactory", "Error while setting TLS 1.2", e);
            }
        }
        return builder;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // This overload layers TLS over an already connected socket, and it is patched like the
        // others.
        return patch(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return patch(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return patch(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return patch(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return patch(delegate.createSocket(address, port, localAddress, localPort));
    }

    private Socket patch(Socket s) {
        // Only SSL sockets are changed; any other socket is returned as it is.
        if (s instanceof SSLSocket) {
            ((SSLSocket) s).setEnabledProtocols(TLS_V12_ONLY);
        }
        return s;
    }
}
