package com.sollevel.net.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request parameters, kept by name and given out as a URL-encoded form body such as
 * "user=a%40b&pass=x".
 */
public class HttpParams
{
    private final Map<String, String> mParams;
    private final String mEncoded;

    public HttpParams(Map<String, String> params) throws UnsupportedEncodingException
    {
        mParams = new LinkedHashMap<String, String>(params);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : mParams.entrySet())
        {
            if (sb.length() > 0)
            {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(entry.getKey() == null ? "" : entry.getKey(), "UTF-8"));
            sb.append('=');
            sb.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        mEncoded = sb.toString();
    }

    public Map<String, String> getParams()
    {
        return Collections.unmodifiableMap(mParams);
    }

    /**
     * @return the parameters as a URL-encoded form body
     */
    @Override
    public String toString()
    {
        return mEncoded;
    }
}
