/*
 * Runs a single DNS query of type ANY for a name through dnsjava and copies the first answer's
 * record data into the caller's builder. On the first query it lowers the default resolver's retry
 * count. On Android O and later it points the lookup at the DNS servers of the currently active
 * network. Timeouts are given in milliseconds and reduced by 100 ms before use. The Boolean result
 * only shows whether the query ran without an exception, not whether any answers came back.
 */
package com.sollevel.themis;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;

import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.SolleVel;
import com.sollevel.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;

import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

/**
 * The DNSUtil class returns DNS query result. Right now query type is hard coded as 255.
 */
public class DNSUtil {
    private static final String TAG = "OM.DNSUtil";
    /**
     * Set once the default resolver has been tuned; it stays false if tuning throws, so the next
     * query tries again.
     */
    private boolean mIntializedDnsParams = false;

    public DNSUtil() {}

    // Initialize the DNS parameters, default retry to 1
    private synchronized void initializeDnsParams() {
        try {
            if (!mIntializedDnsParams) {
                Resolver resolver = Lookup.getDefaultResolver();
                // An exact class check, so a subclass of ExtendedResolver keeps its own retry
                // count.
                if (resolver.getClass() == ExtendedResolver.class) {
                    ((ExtendedResolver) resolver).setRetries(1);
                }
                mIntializedDnsParams = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "initializeDnsParams: exception:", e.getMessage());
        }
    }

    // Set the DNS resolvers of the active network
    private void setResolvers(Lookup lookup, int timeout) {
        // Below Android O the lookup keeps dnsjava's default resolver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                ConnectivityManager connMgr =
                        (ConnectivityManager) SolleVel.getApplicationContext()
                                .getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connMgr != null) {
                    Network network = connMgr.getActiveNetwork();
                    if (network == null) {
                        return;
                    }
                    LinkProperties linkProp = connMgr.getLinkProperties(network);
                    // One resolver per DNS server of the active network, each limited to the
                    // timeout in milliseconds with a seconds part of zero.
                    SimpleResolver[] resolvers = new SimpleResolver[linkProp.getDnsServers().size()];
                    int  i = 0;
                    for (InetAddress dnsServer : linkProp.getDnsServers()) {
                        SimpleResolver res = new SimpleResolver();
                        res.setTimeout(0, timeout);
                        res.setAddress(dnsServer);
                        resolvers[i] = res;
                        i++;
                    }
                    // The resolver is replaced only after every server is set up, so a logged
                    // failure earlier leaves the default resolver in place.
                    lookup.setResolver(new ExtendedResolver(resolvers));
                }
            } catch (SMCException ex) {
                Log.e(TAG, ex.getMessage());
            } catch (UnknownHostException ex) {
                Log.e(TAG, ex.getMessage());
            }

        }
    }

    public Boolean sendDNSRequest(String aFqdn, int aTimeout, StringBuilder aBuilder)
    {
        Boolean returnValue = false;
        Log.i(TAG, "Start sendDNSRequest: query=", aFqdn);
        try {
            // An unsynchronized quick check; initializeDnsParams checks the flag again under its
            // lock.
            if (! mIntializedDnsParams) {
                initializeDnsParams();
            }

            Name name = Name.fromString(aFqdn);
            Lookup lookup = new Lookup(name, Type.ANY);
            // With a null cache, the results of this lookup are not kept in dnsjava's shared
            // cache.
            lookup.setCache(null);
            Resolver resolver = Lookup.getDefaultResolver();

            // Leaves 100 ms of the budget unused: 500 becomes 400, while 80 would go negative and
            // so falls back to 80.
            int timeout = aTimeout - 100;
            if (timeout <= 0)
                timeout = aTimeout;
            setResolvers(lookup, timeout);
            // Also applied to the default resolver, which serves the lookup when setResolvers did
            // not replace it.
            resolver.setTimeout(0, timeout);
            lookup.run();

            Record[] response = lookup.getAnswers();
            if (response != null) {
                for (int i = 0; i < response.length; i++) {
                    // Only the first answer is handed back; the others are only logged.
                    if (i == 0) {
                        aBuilder.append(response[i].rdataToString());
                    }
                    Log.i(TAG, "DNS RESPONSE :" + response[i].rdataToString());
                }
            } else {
                Log.i(TAG, "DNS RESPONSE : <empty>, DNS Error:", lookup.getErrorString());
            }
            // True even when no answers arrived; false only when an exception was thrown.
            returnValue = true;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        Log.i(TAG, "End sendDNSRequest: query=", aFqdn);
        return returnValue;
    }
}
