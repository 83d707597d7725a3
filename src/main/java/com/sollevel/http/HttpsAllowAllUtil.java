package com.sollevel.http;

import com.sollevel.util.Log;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Lets the Apache client of a login talk HTTPS to captive portals, whose certificates often do
 * not match their host or chain to a known root: it accepts every certificate and, once
 * allowAllHostname is called, every host name.
 */
public class HttpsAllowAllUtil
{
    private static final String TAG = "OM.HttpsAllowAllUtil";

    private X509HostnameVerifier mHostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

    public void allowAllHostname()
    {
        mHostnameVerifier = SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;
    }

    /**
     * Registers, for https on port 443 of the client, a socket factory that accepts every
     * certificate, enables only the given TLS protocols (all when null) and tells the listener
     * of each completed handshake.
     */
    public void httpClientAllowAllSSL(DefaultHttpClient client, final String[] protocols,
                                      final HandshakeCompletedListener listener)
    {
        try
        {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] {new X509TrustManager()
            {
                public void checkClientTrusted(X509Certificate[] chain, String authType)
                {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType)
                {
                }

                public X509Certificate[] getAcceptedIssuers()
                {
                    return new X509Certificate[0];
                }
            }}, new SecureRandom());

            final javax.net.ssl.SSLSocketFactory sslFactory = context.getSocketFactory();
            SSLSocketFactory factory = new SSLSocketFactory((KeyStore) null)
            {
                @Override
                public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
                        throws IOException
                {
                    return prepareSocket(sslFactory.createSocket(socket, host, port, autoClose));
                }

                @Override
                public Socket createSocket() throws IOException
                {
                    return prepareSocket(sslFactory.createSocket());
                }

                private Socket prepareSocket(Socket socket)
                {
                    SSLSocket sslSocket = (SSLSocket) socket;
                    if (protocols != null && protocols.length > 0)
                        sslSocket.setEnabledProtocols(protocols);
                    if (listener != null)
                        sslSocket.addHandshakeCompletedListener(listener);
                    return sslSocket;
                }
            };
            factory.setHostnameVerifier(mHostnameVerifier);
            client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", factory, 443));
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        }
    }
}
