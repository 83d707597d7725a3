/*
 * Carries a device's IP address, two DNS servers and its gateway, set through a fluent Builder.
 * getJSONObject writes them as a JSON object holding the IP, a two-entry DNS array and the
 * gateway.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IPStackRecord extends Record {

    private final static String TAG = "OM.IPStackRecord";
    /*ip address of device*/
    private String mIpAddress;
    /*DNS1,DNS2 of device */
    private String mDNS1;
    private String mDNS2;
    /*Gateway of device */
    private String mGateway;

    public IPStackRecord(Builder builder) {
        super(builder);
        mIpAddress = builder.mIpAddress;
        mDNS1 = builder.mDNS1;
        mDNS2 = builder.mDNS2;
        mGateway = builder.mGateway;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(KeyConstants.IPStackRecordKeys.IP, mIpAddress);
            // Both DNS slots are appended in order, the value from addDNS1 before the one from
            // addDNS2, giving "dns": [dns1, dns2].
            JSONArray array = new JSONArray();
            array.put(mDNS1);
            array.put(mDNS2);
            jsonObject.put(KeyConstants.IPStackRecordKeys.DNS, array);
            jsonObject.put(KeyConstants.IPStackRecordKeys.GATEWAY, mGateway);
        } catch (JSONException e) {
            Log.e(TAG, "Exception:", e.getMessage());
        }
        return jsonObject;
    }

    /*
    Class Builder used for information of client device to get ip stack details
     */
    public static class Builder extends Record.Builder {
        private String mIpAddress;
        private String mDNS1;
        private String mDNS2;
        private String mGateway;

        /**
         * Adds nothing to Record.Builder's no-argument constructor; all four values stay null
         * until their add method is called.
         */
        public Builder() {
            super();
        }

        public Builder addIPAddress(String ipAddr) {
            this.mIpAddress = ipAddr;
            return this;
        }

        public Builder addDNS1(String dns) {
            this.mDNS1 = dns;
            return this;
        }

        public Builder addDNS2(String dns) {
            this.mDNS2 = dns;
            return this;
        }

        public Builder addGateway(String gateway) {
            this.mGateway = gateway;
            return this;
        }

        @Override
        public IPStackRecord build() {
            return new IPStackRecord(this);
        }
    }
}
