/*
 * Runs GET requests with HttpURLConnection on the calling thread and gathers every part of the
 * reply into an HttpResponse. get numbers each request from a per-instance counter, applies the
 * caller's headers and a 30-second connect and read timeout, then copies the status, metadata,
 * headers and decoded body into the response. Errors do not escape: they are logged and recorded
 * in the response with code -1. Apache-style headers are added only if
 * setConvertToApacheHeaders(true) was called before get.
 */
package com.sollevel.net.http;

import com.sollevel.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicHeader;

/**
 * HTTP client on HttpURLConnection, used where the Apache client fails.
 */
public class AsyncHttpClient
{
    private static final String TAG = "OM.AsyncHttpClient";
    /**
     * Used for both the connect and the read timeout, so a stalled request can wait up to 30 s to
     * connect and up to another 30 s for each read.
     */
    private static final int TIMEOUT_MS = 30000;

    /**
     * HTTP request methods.
     */
    public enum Method
    {
        GET, HEAD, POST, PUT, DELETE
    }

    private boolean mConvertToApacheHeaders = false;
    /**
     * Incremented before use, so the first get on an instance is numbered 1, the second 2.
     */
    private int mRequestId = 0;

    /**
     * When set, responses also carry their headers as Apache headers.
     */
    public void setConvertToApacheHeaders(boolean convert)
    {
        mConvertToApacheHeaders = convert;
    }

    /**
     * Sends a GET request with the given headers and reads the whole response. A failure is
     * reported in the response's throwable, with response code -1.
     */
    public HttpResponse get(String url, HttpHeaders headers)
    {
        HttpResponse response = new HttpResponse(++mRequestId, Method.GET, url);
        HttpURLConnection conn = null;
        try
        {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(Method.GET.toString());
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (headers != null)
            {
                // A header name may carry several values; addRequestProperty adds each one rather
                // than replacing, so a name with values a and b is sent twice.
                for (Map.Entry<String, List<String>> entry : headers.getHeaders().entrySet())
                {
                    for (String value : entry.getValue())
                        conn.addRequestProperty(entry.getKey(), value);
                }
            }
            // Request properties must be read before getResponseCode, because HttpURLConnection
            // refuses to return them once the connection is open.
            response.setRequestProperties(conn.getRequestProperties());
            // getResponseCode opens the connection and sends the request; the getters below then
            // read from the reply it received.
            int code = conn.getResponseCode();
            response.setResponseCode(code);
            response.setResponseMessage(conn.getResponseMessage());
            response.setContentType(conn.getContentType());
            response.setContentEncoding(conn.getContentEncoding());
            response.setContentLength(conn.getContentLength());
            response.setDate(conn.getDate());
            response.setExpiration(conn.getExpiration());
            response.setLastModified(conn.getLastModified());
            response.setTargetUri(conn.getURL().toString());
            response.setHeaderFields(conn.getHeaderFields());
            if (mConvertToApacheHeaders)
                response.setApacheHeaders(toApacheHeaders(conn.getHeaderFields()));

            // For codes 400 and up the body comes from the error stream, since getInputStream
            // throws there; a 404 page is still read into the body, and a null error stream means
            // there is no body.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in != null)
            {
                response.setResponseBody(readAll(in));
                in.close();
            }
        }
        catch (Exception e)
        {
            // Any failure, such as a malformed URL or a timeout, lands here; fields set before it
            // stay in the response, while the code is overwritten with -1.
            Log.e(TAG, "GET failed: ", e.getMessage());
            response.setResponseCode(-1);
            response.setThrowable(e);
        }
        finally
        {
            // Runs on success and failure alike, so the connection is released either way.
            if (conn != null)
                conn.disconnect();
        }
        return response;
    }

    /**
     * Flattens the header map into one BasicHeader per value, in map order; a null map yields an
     * empty array.
     */
    private static BasicHeader[] toApacheHeaders(Map<String, List<String>> fields)
    {
        List<BasicHeader> list = new ArrayList<BasicHeader>();
        if (fields != null)
        {
            for (Map.Entry<String, List<String>> entry : fields.entrySet())
            {
                // the status line comes under a null key
                if (entry.getKey() == null)
                    continue;
                for (String value : entry.getValue())
                    list.add(new BasicHeader(entry.getKey(), value));
            }
        }
        return list.toArray(new BasicHeader[0]);
    }

    /**
     * Reads the stream to its end in 4 KB chunks and decodes the bytes as UTF-8, whatever charset
     * the response declares.
     */
    private static String readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }
}
