/*
 * Builds an activation confirmation XML document from the attributes stored in this table and
 * posts it to the configured activation-confirm URL. Values are read through getAttribute, which
 * XML-escapes each one, and getFormattedRecord nests them into bundleRequest and principal
 * sections. sendActivationConfirmRecord formats and sends under the object's lock, and the inner
 * helper's callback only logs whether the server answered with HTTP 200. makePostRequest is a
 * separate form-encoded POST path that logs the response body.
 */
package com.sollevel.sqm;

import android.content.Context;

import com.sollevel.data.Config;
import com.sollevel.http.HttpCallBack;
import com.sollevel.http.OMHttpClient;
import com.sollevel.http.UserRequest;
import com.sollevel.util.Constants;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * ActivationConfirmRecord class formats the activation confirmation record and sends it
 * to the activation confirm URL.
 */
public class ActivationConfirmRecord extends SQMHashtable
{
    private static final long serialVersionUID = -8360785657602530695L;
    private static final String TAG = "OM.ActivationRecord";

    public final static String BUNDLE_CLASS = "bundleClass";
    public final static String NAME = "name";
    public final static String PLATFORM = "platform";
    public final static String VERSION = "version";
    public final static String COMPANYID = "companyId";
    public final static String COMMENTS = "comments";
    public final static String GUID = "guid";
    public final static String PIN = "pin";
    public final static String EMAIL = "email";
    public final static String NAI = "nai";
    public final static String PROFILEID = "profileId";
    public final static String PROFILEVERSION = "profileVersion";
    public final static String STATUS = "status";
    public final static String LATITUDE = "lat";
    public final static String LONGITUDE = "lng";

    public enum ActivationMethod
    {
        Generic, Code, Wizard, Accuris, API
    }
    
    /**
     * Fills nine top-level slots in a fixed order: bundleRequest (bundleClass, name, platform,
     * version), comments, companyId, guid, pin, principal, profileId, profileVersion and status.
     * String.format places arguments purely by position, so the argument order must match the %s
     * order.
     */
    private String getFormattedRecord()
    {
              // Inside principal the NAI value is wrapped in a user element after email, so for
              // email E and nai N the section reads
              // <principal><email>E</email><user><nai>N</nai></user></principal>.
              return String.format(
                "<activationConfirmation>" +
                    "%s" +
                    "%s" +
                    "%s" +
                    "%s" +
                    "%s" +
                    "%s" +
                    "%s" +
                    "%s" +
                    "%s" +
                "</activationConfirmation>",
                  
                String.format("<bundleRequest>" +
                   "%s" +
                   "%s" +
                   "%s" +
                   "%s" +
                "</bundleRequest>",
                
                String.format("<bundleClass>%s</bundleClass>", getAttribute(BUNDLE_CLASS)),
                String.format("<name>%s</name>", getAttribute(NAME)),
                String.format("<platform>%s</platform>", getAttribute(PLATFORM)),
                String.format("<version>%s</version>", getAttribute(VERSION))),
                
                String.format("<comments>%s</comments>", getAttribute(COMMENTS)),
                String.format("<companyId>%s</companyId>", getAttribute(COMPANYID)),
                String.format("<guid>%s</guid>", getAttribute(GUID)),
                String.format("<pin>%s</pin>", getAttribute(PIN)),
                
                String.format("<principal>" +
                    "%s" +
                    "<user>%s</user>" +
                    "</principal>",
                    
                String.format("<email>%s</email>", getAttribute(EMAIL)),
                String.format("<nai>%s</nai>", getAttribute(NAI))),
                
                String.format("<profileId>%s</profileId>", getAttribute(PROFILEID)),
                String.format("<profileVersion>%s</profileVersion>", getAttribute(PROFILEVERSION)),
                String.format("<status>%s</status>", getAttribute(STATUS)));
    }
    
    /**
     * Sends the record as a form field named activatelog with a fresh DefaultHttpClient, whose
     * execute call blocks until the response arrives; the response body, or null when there is no
     * entity, is only logged.
     */
    private static void makePostRequest(String url, String request)
    {
        try
        {
            HttpPost httpRequest = new HttpPost(url);

            httpRequest.setHeader("Content-type", "application/x-www-form-urlencoded");

            StringBuilder sb = new StringBuilder("activatelog=");
            sb.append(request);
            StringEntity httpEntity = new StringEntity(sb.toString());

            httpRequest.setEntity(httpEntity);

            Log.i(TAG, "post http request");

            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpResponse httpResponse = httpClient.execute(httpRequest);

            HttpEntity responseEntity = httpResponse.getEntity();

            String output = (responseEntity != null) ? EntityUtils.toString(responseEntity) : null;

            Log.i(TAG, "received: " + output);

        }
        catch (UnsupportedEncodingException e)
        {
            Log.i(TAG, "UnsupportedEncodingException:" + e.getMessage());
        }
        catch (ClientProtocolException e)
        {
            Log.i(TAG, "ClientProtocolException:" + e.getMessage());
        }
        catch (IOException e)
        {
            Log.i(TAG, "IOException:" + e.getMessage());
        }
        catch (Exception e)
        {
            Log.i(TAG, "Exception:" + e.getMessage());
        }
    }

    /**
     * Escapes the raw stored value for XML so that characters such as < or & in user data cannot
     * break the record's element structure.
     */
    @Override
    public String getAttribute(String aKey)
    {
        return StringUtil.XmlEscape(getRawAttribute(aKey));
    }

    public void sendActivationConfirmRecord(Context context, ActivationMethod method)
    {
        // Serializes concurrent sends made through the same record object.
        synchronized (this)
        {
            Log.i(TAG, "sendHttpRequest with ActivationConfirmRecord");
            String request = String.format("%s", getFormattedRecord());

            // Send record via HTTP POST
            String url = Config.getInstance(context).getActivationConfirmURL();
            // Each send gets its own helper and client, so the callback reports the outcome of
            // this request alone.
            OMHttpClientHelper httpClientHelper = new OMHttpClientHelper(Constants.USER_AGENT);
            OMHttpClient httpClient = httpClientHelper.getHttpClient();
            // The body is the bare XML rather than makePostRequest's form field, hence the
            // text/xml content type.
            httpClient.setContentType("text/xml");
            httpClientHelper.sendHttpRequest(url, 1, request);
        }
    }

    /**
     * Binds an OMHttpClient to itself as the callback receiver, so the client's completion lands
     * in httpInterfaceCallback.
     */
    private class OMHttpClientHelper implements HttpCallBack
    {
        OMHttpClient mHttpClient = null;

        public OMHttpClientHelper(String userAgent)
        {
            mHttpClient = new OMHttpClient(this, userAgent);
        }

        public OMHttpClient getHttpClient()
        {
            return mHttpClient;
        }

        @Override
        public void httpInterfaceCallback(UserRequest httpData)
        {
            // Only status 200 counts as success; any other code, including other 2xx values, is
            // logged as a failure, and nothing is retried.
            if (mHttpClient.getStatusCode() == HttpURLConnection.HTTP_OK)
                Log.i(TAG, "Successfully sent the activation confirm record");
            else
                Log.e(TAG, "Failed to send activation confirm record");
        }

        public void sendHttpRequest(String url, int type, String request)
        {
            mHttpClient.sendHttpRequest(url, type, request);
        }
    }
}
