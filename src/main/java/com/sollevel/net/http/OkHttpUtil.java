/*
 * Creates OkHttpClient.Builder instances whose TLS sockets use the platform's default trust
 * manager and a fixed set of enabled protocols. A single lazily created base client supplies every
 * builder through newBuilder. Both builder methods wrap an SSLContext socket factory in
 * TLSSocketFactory, which sets the enabled protocols on each socket it makes and logs the protocol
 * agreed in the handshake. The two methods differ in where the protocol list comes from and in how
 * a failure is reported: getOkHttpClient logs it and returns the builder anyway, and
 * getUnsafeOkHttpClientBuilder throws a RuntimeException if the default trust manager cannot be
 * obtained.
 */
package com.sollevel.net.http;

import android.annotation.SuppressLint;
import android.os.Build;

import com.sollevel.util.DeviceInfo;
import com.sollevel.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.net.SocketFactory;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * The annotation turns off the Android lint checks that carry these names.
 */
@SuppressLint({"TrustAllX509TrustManager","BadHostnameVerifier"})
class OkHttpUtil
{
    private static final String TAG = "SMC.OkHttpUtil";

    // Created on the first getInstance call and reused afterwards.
    private static OkHttpUtil mInstance;
    // Base for every builder handed out; since newBuilder shares the connection pool, evicting the
    // pool from any derived client affects all of them.
    private final OkHttpClient mOkHttpClient;

    // Wraps an SSLContext socket factory and, through enableTLSOnSocket, applies mEnabledProtocols
    // to each socket it returns.
    private static class TLSSocketFactory extends SSLSocketFactory
    {
        /**
         * Stays TLSv1 only below API 17; on API 17 and up the constructor replaces it.
         */
        private String[] mEnabledProtocols = {"TLSv1"};
        private SSLSocketFactory internalSSLSocketFactory;
        /**
         * Used only in the handshake log line; getOkHttpClient passes null here.
         */
        private final String mRequestUrl;

        TLSSocketFactory(final String requestUrl, TrustManager[] trustManagers, String[] protocols)
                throws Exception
        {
            mRequestUrl = requestUrl;
            SSLContext sslContext = null;

            try
            {
                sslContext = SSLContext.getInstance("TLS");
                // Null key managers mean no client certificate is offered; the given trust
                // managers check the server's certificate.
                sslContext.init(null, trustManagers, new SecureRandom());
            }
            catch (NoSuchAlgorithmException | KeyManagementException e)
            {
                Log.e(TAG, "Cannot create SSLContext", e.getMessage());
            }

            if (sslContext != null)
            {
                internalSSLSocketFactory = sslContext.getSocketFactory();
            }
            else
            {
                // Reached when getInstance or init threw, so the factory is never left without an
                // inner factory.
                throw new Exception("Cannot create socketFactory");
            }

            // On API 17 and up, a non-empty list is taken as is, and a null or empty one means
            // TLSv1, TLSv1.1 and TLSv1.2.
            if (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                if (protocols != null && protocols.length > 0)
                {
                    mEnabledProtocols = protocols;
                }
                else
                {
                    mEnabledProtocols = new String[]{"TLSv1", "TLSv1.1", "TLSv1.2"};
                }
            }
        }
        @Override
        public String[] getDefaultCipherSuites()
        {
            return internalSSLSocketFactory.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites()
        {
            return internalSSLSocketFactory.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose)
                throws IOException
        {
            return enableTLSOnSocket(internalSSLSocketFactory.createSocket(s, host, port, autoClose));
        }

        @Override
        public Socket createSocket(final String host, int port) throws IOException
        {
            return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
                throws IOException
        {
            return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port, localHost,
                    localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException
        {
            return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
                                    int localPort) throws IOException
        {
            return enableTLSOnSocket(internalSSLSocketFactory.createSocket(address, port,
                    localAddress, localPort));
        }

        @Override
        public Socket createSocket() throws IOException
        {
            return enableTLSOnSocket(internalSSLSocketFactory.createSocket());
        }

        /**
         * Non-SSL sockets pass through unchanged; SSL sockets get the protocol list and a listener
         * that logs the negotiated protocol after each handshake.
         */
        private Socket enableTLSOnSocket(Socket socket) {
            if (socket != null && (socket instanceof SSLSocket)) {
                SSLSocket sslSocket = (SSLSocket) socket;
                sslSocket.setEnabledProtocols(mEnabledProtocols);
                sslSocket.addHandshakeCompletedListener(new HandshakeCompletedListener() {
                    @Override
                    public void handshakeCompleted(HandshakeCompletedEvent handshakeCompletedEvent) {
                        if (handshakeCompletedEvent != null) {
                            try {
                                SSLSession session = handshakeCompletedEvent.getSession();
                                if (session != null) {
                                    if (mRequestUrl != null) {
                                        Log.i(TAG, String.format("Tls protocol version used for url %s " + "= " + " %s", mRequestUrl, session.getProtocol()));
                                    } else {
                                        Log.i(TAG, String.format("Tls protocol version used = %s", session.getProtocol()));
                                    }
                                }
                            } catch (Exception e) {
                                Log.e(TAG,"Exception occurred : " + e.getMessage());
                            }
                        }
                    }
                });
            }
            return socket;
        }
    }

    // Initialising with a null KeyStore loads the system's default CA store; anything other than
    // exactly one X509TrustManager is refused, so the cast in the builder methods holds.
    private TrustManager[] getDefaultTrustManager() throws NoSuchAlgorithmException, KeyStoreException, IllegalStateException
    {

        TrustManagerFactory trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init((KeyStore)null);
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
            throw new IllegalStateException("Unexpected default trust managers:"
                    + Arrays.toString(trustManagers));
        }
        return trustManagers;
    }

    private OkHttpUtil()
    {
        mOkHttpClient = new OkHttpClient.Builder()
                .build();
    }

    // Lazily creates the single instance on the first call.
    public static OkHttpUtil getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new OkHttpUtil();
        }
        return mInstance;
    }

    //Method to create OkHttp client.
    OkHttpClient.Builder getOkHttpClient(SocketFactory socketFactory)
    {
        // newBuilder starts from the base client's settings and shares its connection pool and
        // dispatcher.
        final OkHttpClient.Builder builder = mOkHttpClient.newBuilder();
        if (socketFactory != null)
        {
            // A null factory keeps OkHttp's default plain socket factory; this sets the factory
            // for the underlying TCP sockets, not the TLS layer.
            builder.socketFactory(socketFactory);
        }
        try
        {
            final TrustManager[] trustManagers = getDefaultTrustManager();
            final TLSSocketFactory tlsSocketFactory =
                                   new TLSSocketFactory(null, trustManagers, null);
            // getDefaultTrustManager returns exactly one element, so this holds whenever that call
            // returns.
            if (trustManagers.length > 0)
            {
                builder.sslSocketFactory(tlsSocketFactory,
                        (X509TrustManager) trustManagers[0]);
            }
        }
        catch(Exception e)
        {
            // On any failure the builder is returned without the custom TLS factory and keeps
            // OkHttp's own TLS setup.
            Log.e(TAG, e.getMessage());
        }
        return builder;
    }
    //Method to create OkHttp client with the given TLS protocols.
    OkHttpClient.Builder getUnsafeOkHttpClientBuilder(final String requestUrl, SocketFactory socketFactory,
                                          String[] protocols)
    {
        final OkHttpClient.Builder builder = mOkHttpClient.newBuilder();
        if (socketFactory != null)
        {
            builder.socketFactory(socketFactory);
        }

        try {
            final TrustManager[] trustManagers = getDefaultTrustManager();

            TLSSocketFactory tlsSocketFactory = null;
            try
            {
                // Takes the caller's protocols; a failure here is only logged, and the builder
                // keeps OkHttp's own TLS setup.
                tlsSocketFactory = new TLSSocketFactory(requestUrl, trustManagers, protocols);
            }
            catch (Exception e)
            {
                Log.e(TAG, "Cannot create TLSSocketFactory : ", e.getMessage());
            }
            if (tlsSocketFactory != null)
            {
                builder.sslSocketFactory(tlsSocketFactory,
                        (X509TrustManager) trustManagers[0]);
            }

            return builder;
        } catch (Exception e)
        {
            // Unlike getOkHttpClient, a failure to get the default trust manager is rethrown, so
            // the IpassHttpClient constructor fails.
            throw new RuntimeException(e);
        }
    }
}
