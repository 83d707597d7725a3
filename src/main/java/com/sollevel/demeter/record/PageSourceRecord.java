/*
 * Holds a page's user agent, a redirect type and the page content, collected through the fluent
 * Builder, and turns them into a flat JSON object under the short keys "ua", "rd" and "ct". The
 * timestamps inherited from Record are copied in by the base constructor, but getJSONObject does
 * not write them.
 */
package com.sollevel.demeter.record;

import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PageSourceRecord extends Record {

    private static final String TAG = "OM.PageSourceRecord";

    private String mUserAgent;
    private int mRedirectType;
    private String mPageContent;

    public PageSourceRecord(Builder builder) {
        super(builder);
        mUserAgent = builder.mUserAgent;
        mRedirectType = builder.mRedirectType;
        mPageContent = builder.mPageContent;
    }

    /**
     * Both strings pass through StringUtil.null2Empty before being put. The int stays 0 when
     * addRedirectType was never called. If a put fails, the failure is logged and the partly
     * filled object is still returned.
     */
    @Override
    public JSONObject getJSONObject() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("ua", StringUtil.null2Empty(mUserAgent));
            jsonObject.put("rd", mRedirectType);
            jsonObject.put("ct", StringUtil.null2Empty(mPageContent));
        } catch (JSONException e) {
            Log.e(TAG, "JSONException:", e.getMessage());
        }

        return jsonObject;
    }

    public static class Builder extends Record.Builder {

        private String mUserAgent;
        private int mRedirectType;
        private String mPageContent;

        public Builder() {
            super();
        }

        @Override
        public PageSourceRecord build() {
            return new PageSourceRecord(this);
        }

        public Builder addUserAgent(String userAgent) {
            mUserAgent = userAgent;
            return this;
        }

        public Builder addRedirectType(int redirectType) {
            mRedirectType = redirectType;
            return this;
        }

        public Builder addPageContent(String pageContent) {
            mPageContent = pageContent;
            return this;
        }
    }

}
