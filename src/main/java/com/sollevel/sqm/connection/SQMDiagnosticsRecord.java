/*
 * Collects connection diagnostics as named JSON objects on a stack, newest first, and serializes
 * them into one compressed, Base64 encoded blob. Link, IP and AmIOn traces push a new object on
 * each call, while Auth and Error reuse an existing record found by name. Discovery, login poll
 * and login URL entries attach to the Auth record, so addAuthenticationTrace must run first or
 * they are dropped. toString keeps the newest object for each name and returns an empty string
 * when encoding fails or the blob reaches 4000 characters; clearRecords empties the stack.
 */
package com.sollevel.sqm.connection;

import android.util.Base64;
import android.util.Pair;

import com.sollevel.util.Log;
import com.sollevel.util.ZipUtil;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SQMDiagnosticsRecord
{
  private static final String KEY_TRACE = "Trace";
  private static final String KEY_ERROR = "Error";
  private static final String KEY_ERROR_CODE = "Code";
  private static final String KEY_DETAILS = "Details";

  private final String KEY_ATTEMPT = "A";
  private final String KEY_AP_MAC = "apmac";
  private final String KEY_AUTH = "Auth";
  private final String KEY_DHCP = "DHCP";
  private final String KEY_DIR = "Dir";
  private final String KEY_DISCOVERY = "Dis";
  private final String KEY_DNS = "DNS";
  private final String KEY_GATEWAY = "GW";
  private final String KEY_HTTP_STAT = "Stat";
  private final String KEY_IP = "IP";
  private final String KEY_LINK = "Link";
  private final String KEY_LOGIN = "Login";
  private final String KEY_LOGINPOLL = "LoginPoll";
  private final String KEY_NETWORK_NAME = "SSID";
  private final String KEY_NICIP = "NIC";
  private final String KEY_AMION = "AmION";
  private final String KEY_POSTAUTHAMION = "PostAuthAmION";
  private final String KEY_PROTOCOL = "P";
  private final String KEY_PROXY = "Proxy";
  private final String KEY_RESPONSE = "Resp";
  private final String KEY_SECURITY = "Sec";
  private final String KEY_SIG_STRENTH = "Sig";
  private final String KEY_URL = "URL";
  private final String KEY_USER_AGENT = "UA";


  /**
   * Runtime class name, so a subclass logs under its own name.
   */
  private final String TAG = this.getClass().getSimpleName();
  /**
   * The front holds the most recently pushed record; several entries may share a name.
   */
  private LinkedList<Pair<String, JSONObject>> mRecordStack = new LinkedList<Pair<String, JSONObject>>();

  /**
   * preAuth selects the AmION or PostAuthAmION name. The object is pushed before it is filled, so
   * a JSONException leaves a partly filled entry on the stack.
   */
  private void addAmIOnTrace(boolean preAuth, String url, String userAgent, String reply, int status, boolean proxyRequired)
  {
    String key = preAuth ? KEY_AMION : KEY_POSTAUTHAMION;
    JSONObject diagnosticObject = new JSONObject();
    mRecordStack.addFirst(new Pair<String, JSONObject> (key, diagnosticObject));

    try
    {
      diagnosticObject.put(KEY_URL, url);
      diagnosticObject.put(KEY_USER_AGENT, userAgent);
      diagnosticObject.put(KEY_RESPONSE, reply);
      diagnosticObject.put(KEY_HTTP_STAT, status);
      diagnosticObject.put(KEY_PROXY, proxyRequired);
    }
    catch (JSONException e)
    {
      Log.e(TAG, e.getMessage());
    }
  }

  /**
   * step names one of the arrays created by addAuthenticationTrace, and each call appends an
   * object of the form {A: {URL, Resp}}. With no Auth record nothing is added; if step is missing
   * or not an array, getJSONArray throws and the error is only logged.
   */
  private void appendAuthAttemptTrace(String step, String url, String reply)
  {
    JSONObject parent = findRecord(KEY_AUTH);
    if (parent == null)
    {
      return;
    }
    try
    {
      JSONObject diagnosticObject = new JSONObject();
      diagnosticObject.put(KEY_URL, url);
      diagnosticObject.put(KEY_RESPONSE, reply);

      JSONObject attemptObject = new JSONObject();
      attemptObject.put(KEY_ATTEMPT, diagnosticObject);

      JSONArray attemptArray = parent.getJSONArray(step);
      attemptArray.put(attemptObject);
    }
    catch (JSONException e)
    {
      Log.e(TAG, e.getMessage());
    }
  }

  /**
   * Scans the whole stack and keeps the last match; because pushes go to the front, this is the
   * oldest record of that name, e.g. with Auth pushed twice it returns the first one pushed.
   * Returns null when none match.
   */
  private JSONObject findRecord(String recordName)
  {
    JSONObject value = null;
    for (Pair<String, JSONObject> rec: mRecordStack)
    {
      if (recordName.compareTo(rec.first) == 0)
      {
        value = rec.second;
      }
    }
    return value;
  }

  void addAcquiringIPTrace(String nic, String dns, String dhcp, String gateway)
  {
    JSONObject diagnosticObject = new JSONObject();
 
    try
    {
      diagnosticObject.put(KEY_NICIP, nic);
      diagnosticObject.put(KEY_DNS, dns);
      diagnosticObject.put(KEY_DHCP, dhcp);
      diagnosticObject.put(KEY_GATEWAY, gateway);
      // Pushed only after every field is set, so a failed put leaves no IP entry.
      mRecordStack.addFirst(new Pair<String, JSONObject> (KEY_IP, diagnosticObject));
    }
    catch (JSONException e)
    {
      Log.e(TAG, e.getMessage());
    }
  }

  void addAuthDiscoveryAttemptTrace(String url, String reply)
  {
    appendAuthAttemptTrace(KEY_DISCOVERY, url, reply);
  }

  void addAuthLoginPollTrace(String url, String reply)
  {
    appendAuthAttemptTrace(KEY_LOGINPOLL, url, reply);
  }

  /**
   * Sets or replaces the Login object on the Auth record; a failure here is silently ignored.
   */
  void addAuthLoginUrlTrace(String loginUrl)
  {
    JSONObject parent = findRecord(KEY_AUTH);
    if (parent == null)
    {
      return;
    }
    try
    {
      JSONObject diagnosticObject = new JSONObject();
      diagnosticObject.put(KEY_URL, loginUrl);

      parent.put(KEY_LOGIN, diagnosticObject);
    }
    catch (JSONException e)
    {
    }
  }

  /**
   * Creates the Auth record on first use and otherwise refills the existing one; either way the
   * Discovery and LoginPoll arrays are replaced by empty ones, discarding earlier attempts.
   */
  void addAuthenticationTrace(String protocol, String directoryId, String userAgent)
  {
    JSONObject diagnosticObject = findRecord(KEY_AUTH);
    if (diagnosticObject == null)
    {
      diagnosticObject = new JSONObject();
      mRecordStack.addFirst(new Pair<String, JSONObject> (KEY_AUTH, diagnosticObject));
    }

    try
    {
      diagnosticObject.put(KEY_PROTOCOL, protocol);
      diagnosticObject.put(KEY_DIR, directoryId);
      diagnosticObject.put(KEY_USER_AGENT, userAgent);
      diagnosticObject.put(KEY_DISCOVERY, new JSONArray());
      diagnosticObject.put(KEY_LOGINPOLL, new JSONArray());
    }
    catch (JSONException e)
    {
      Log.e(TAG, e.getMessage());
    }
  }

  public void addErrorTrace(String errorCode, String errorDetails)
  {
    Log.i("SQMDiag", "Adding errror trace" + errorCode + " Det: " + errorDetails);
    // Only one Error record is kept: a later call overwrites the code and details of the first.
    JSONObject diagnosticObject = findRecord(KEY_ERROR);
    if (diagnosticObject == null)
    {
      diagnosticObject = new JSONObject();
      mRecordStack.addFirst(new Pair<String, JSONObject> (KEY_ERROR, diagnosticObject));
    }

    try
    {
      diagnosticObject.put(KEY_ERROR_CODE, errorCode);
      diagnosticObject.put(KEY_DETAILS, errorDetails);
    }
    catch (JSONException e)
    {
      Log.e(TAG, e.getMessage());
    }
  }

  void addLinkTrace(String ssid,
                    int signalStrength,
                    String security,
                    String apmac)
  {
    JSONObject diagnosticObject = new JSONObject();
 
    try
    {
      diagnosticObject.put(KEY_NETWORK_NAME, ssid);
      diagnosticObject.put(KEY_NETWORK_NAME, ssid);
      diagnosticObject.put(KEY_SIG_STRENTH, signalStrength);
      diagnosticObject.put(KEY_SECURITY, security);
      diagnosticObject.put(KEY_AP_MAC, apmac);
      mRecordStack.addFirst(new Pair<String, JSONObject> (KEY_LINK, diagnosticObject));
    }
    catch (JSONException e)
    {
      Log.e(TAG, e.getMessage());
    }
  }

  void addPostAuthAmIOnTrace(String url, String userAgent, String reply, int status, boolean proxyRequired)
  {
    addAmIOnTrace(false, url, userAgent, reply, status, proxyRequired);

  }

  void addPreAuthAmIOnTrace(String url, String userAgent, String reply, int status, boolean proxyRequired)
  {
    addAmIOnTrace(true, url, userAgent, reply, status, proxyRequired);
  }

  void clearRecords()
  {
    Log.i("SQMDiag", "Diagnostic traces cleared.");
    mRecordStack.clear();
  }

  boolean hasError()
  {
    return findRecord(KEY_ERROR) != null;
  }

  public String toString()
  {
    // hasError only affects logging here; records are serialized either way.
    if (hasError())
      Log.i("SQMDiag", "has error");
    JSONObject jsonObject = new JSONObject();

    try
    {
      JSONObject traceObject = new JSONObject();
      jsonObject.put(KEY_TRACE, traceObject);

      // Iterates newest first and writes a name only while it is still absent, so the newest
      // object of each name wins; e.g. two Link pushes yield only the second one's fields.
      for (Pair<String, JSONObject> rec: mRecordStack)
      {
        if (traceObject.isNull(rec.first))
        {
          traceObject.put(rec.first, rec.second);
        }
      }
    }
    catch (JSONException e)
    {
      Log.e(TAG, e.getMessage());
      return "";
    }

    // The JSON text is compressed by ZipUtil, then Base64 encoded on a single line.
    String b64 = Base64.encodeToString(ZipUtil.compress(jsonObject.toString()), Base64.NO_WRAP);

    // The limit is on the encoded character count: 3999 characters are returned, while 4000 or
    // more give an empty string.
    if (b64.length() < 4000)
      return b64;

    Log.i(TAG, "Discarding Diagnostis stack as the length of blob is greater than 4000 bytes.");

    return "";
  }
}
