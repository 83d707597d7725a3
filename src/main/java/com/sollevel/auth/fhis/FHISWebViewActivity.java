/*
 * Loads the URL passed in the launching Intent into a WebView and drives it through a chain of
 * scripted steps, one step per finished page. After each page finishes, its HTML is fetched again
 * over HTTP on a single background thread. Back on the UI thread, the next action id is chosen:
 * the Intent's id is used for page 1, and later ids come from the previous action's response rule.
 * jQuery is injected and the action runs inside a ready wrapper. Requests and later pages are
 * broadcast as request/response strings, and every path through finishWebview broadcasts a status
 * event carrying mErrorCode. mIsWebviewFinished stops queued callbacks once the run ends, and a
 * five-minute countdown and a three-second post-resume timer bound how long it lasts.
 */
package com.sollevel.auth.fhis;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sollevel.R;
import com.sollevel.auth.fhis.data.FhisAction;
import com.sollevel.auth.fhis.data.FhisActionResponse;
import com.sollevel.auth.fhis.data.FhisData;
import com.sollevel.auth.fhis.util.FHISUtil;
import com.sollevel.cmpolicy.CMPolicyManager;
import com.sollevel.cmpolicy.SslErrorPolicy;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.events.OMFhisWebViewReqRespEvent;
import com.sollevel.events.OMFhisWebViewStatusEvent;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.util.StringUtil;
import com.sollevel.util.UserAgentUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Activity that loads the last url in a WebView and runs the FHIS JavaScript actions on the loaded pages.
 */
public class FHISWebViewActivity extends Activity  {

    private static final String TAG = "OM.FHISWebViewActivity";
    /**
     * Taken from the "ssid" extra; passed to the SSL policy check and used as the prefix of debug
     * dump file names.
     */
    private String mSsid;
    /**
     * Id of the action run on the current page; each later id is derived from this one, so pages
     * must be handled in the order they finished.
     */
    private String mActionId;
    /**
     * Action table from the "jsFhisData" extra; it is dereferenced whenever mToSubmitFirstForm is
     * false, so it must be present in that mode.
     */
    private FhisData mJsFhisData;
    private WebView mWebView;
    /**
     * Count of pages finished since creation, incremented on the UI thread; page 1 is the initial
     * load of mLastURL.
     */
    private int mPage;
    /**
     * Set to null once finishWebview or onDestroy cancels it.
     */
    private FHISWebViewCountDown mFHISWebViewCountDown;
    /**
     * Optional; it only changes the debug dump file name.
     */
    private String mRegex;
    private String mRegexActionId;
    /**
     * Starts from the "errorCode" extra (-1 if absent); failure paths overwrite it, and its value
     * at finishWebview time goes out in the status event.
     */
    private int mErrorCode;
    // fetches the pages' sources one at a time, in the order the pages finished; its thread ends when idle
    private final ThreadPoolExecutor mFetchExecutor =
            new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    /**
     * onCreate gives this timer a single five-minute interval, so onTick has nothing to do and
     * onFinish ends the run with whatever error code is set.
     */
    private class FHISWebViewCountDown extends CountDownTimer {
        public FHISWebViewCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            Log.i(TAG, "FHISWebViewCountDown onFinish!");
            finishWebview();
        }
    }

    /*
     * Function builds the Req json string which has the action information
     *
     * @param actionId
     * @param action
     */
    private String buildFhisActionReq(String actionId, String action) {
        // Produces a JSON-like string with unquoted keys and values inserted verbatim, without
        // escaping; actionId "A1" and action "x();" give Req : {ActionId:"A1", ActionPerformed:
        // "x();"}.
        StringBuilder sb = new StringBuilder();
        sb.append("Req").append(" : ").append("{");
        sb.append("ActionId:\"");
        // A null id leaves empty quotes, which is what submitFirstForm produces.
        if (actionId != null) {
            sb.append(actionId);
        }
        sb.append("\"");
        sb.append(", ");
        sb.append("ActionPerformed: \"").append(action).append("\"");
        sb.append("}");
        return sb.toString();
    }

    /*
     * Function builds the Resp json string which has the loaded page information
     *
     * @param url
     * @param response
     */
    private String buildFhisActionResp(String url, String response) {
        // The page source is inserted verbatim, newlines included; a null response is appended as
        // the text null.
        StringBuilder sb = new StringBuilder();
        sb.append("Resp").append(" : ").append("{");
        sb.append("url:\"").append(url).append("\"");
        sb.append(", ");
        sb.append("pageSource: \"").append(response).append("\"");
        sb.append("}");

        return sb.toString();
    }

    /*
     * convert inputStream to String
     */
    private String convertStreamToString(InputStream is) throws Exception {
        // Decodes with the platform default charset and appends "\n" after each line, so any
        // line-ending style comes out as "\n".
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    /*
     * evaluateJavascript runs the action wrapped in a jQuery ready function and posts the request event
     */
    @SuppressLint("NewApi")
    private void evaluateJavascript(String actionId, String action) {
        // A null action becomes an empty script, which is still evaluated, and the request event
        // is still posted.
        String jQueryStr = getjQueryString(action);
        Log.i(TAG, "jQueryStr = ", jQueryStr);

        // KitKat and later evaluate the script without navigating; older versions go through a
        // javascript: URL. In both cases the result is discarded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.evaluateJavascript(jQueryStr, null);
        } else {
            mWebView.loadUrl("javascript:" + jQueryStr);
        }
        // Posted as soon as the script is queued; the script runs asynchronously, so this event
        // can arrive before the script has any effect.
        postOMFhisWebViewReqRespEvent(buildFhisActionReq(actionId, action));
    }

    /*
     * Fetch HTML content from the url, off the UI thread; the first form is submitted back on it
     */
    private String fetchContent(String url) throws IOException {
        // A blocking GET on the executor thread, separate from the WebView's own load, and sent
        // with the app's user agent.
        HttpClient client = new DefaultHttpClient();
        HttpGet get = new HttpGet(url);
        get.setHeader("User-Agent", UserAgentUtil.getUserAgent());
        HttpResponse httpResponse = client.execute(get);
        // The body is read whatever the status. A non-200 response queues submitFirstForm on the
        // UI thread ahead of the page handler posted in onPageFinished, so that handler then finds
        // mIsWebviewFinished true and returns.
        int statusCode = httpResponse.getStatusLine().getStatusCode();
        String response = EntityUtils.toString(httpResponse.getEntity());
        if (statusCode != HttpURLConnection.HTTP_OK) {
            Log.i(TAG, "fetchContent statusCode=", statusCode, ", to submitFirstForm()");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    submitFirstForm();
                }
            });
        }
        return response;
    }

    /*
     * findActionId returns the actionId based on the responseType and expectedMatches
     */
    private String findActionId(String lastActionId, String html, String url) {
        // Looks up the action that ran on the previous page; a null response rule means that
        // action was the last step, and null is returned.
        FhisAction fhisAction = mJsFhisData.getFhisAction(lastActionId);
        FhisActionResponse fhisActionResponse = fhisAction.getFhisActionResponse();
        String actionId = "";
        if (fhisActionResponse == null) {
            Log.i(TAG, "FhisActionResponse is null, hit the last page.");
            return null;
        } else {
            // Get a particular responseType (eg: Url /Content) & regular expression type
            String responseType = fhisActionResponse.getmResponseType();
            String responseRegex = fhisActionResponse.getmResponseRegex();
            String successActionIdFromRegex = fhisActionResponse.getmResponseSuccessActionId();
            String unSuccessfulActionId = fhisActionResponse.getmResponseFailureActionId();
            boolean expectedMatches = false;
            Log.i(TAG, fhisActionResponse.toString());
            // Found matches for Url & content types
            FHISUtil fhisUtil = new FHISUtil();
            // A null or unknown responseType, or "content" with no HTML, leaves expectedMatches
            // false, so the failure id is chosen. With type "url" and a regex that matches the
            // URL, the success id is chosen.
            if (responseType != null) {
                if (responseType.equalsIgnoreCase("url")) {
                    expectedMatches = fhisUtil.foundRegexMatch(url, responseRegex);
                } else if (responseType.equalsIgnoreCase("content")) {
                    expectedMatches = html != null && fhisUtil.foundRegexMatch(html, responseRegex);
                }
            }

            Log.i(TAG, "expectedMatches=", expectedMatches);
            // pick up the correct ActionId based on currentPageType
            if (expectedMatches) {
                actionId = successActionIdFromRegex;
            } else {
                actionId = unSuccessfulActionId;
            }
        }
        return actionId;
    }

    private void finishWebview() {
        // The event carries mErrorCode as it is at this moment, and each call posts a new one.
        postOMFhisWebViewStatusEvent();
        // Set before finish() so that fetch tasks and UI handlers already queued see it and do
        // nothing.
        mIsWebviewFinished = true;
        if (mFHISWebViewCountDown != null) {
            mFHISWebViewCountDown.cancel();
            mFHISWebViewCountDown = null;
        }
        finish();
    }

    /*
     * getStringFromFile returns the String of Filename
     *
     * @param fileName
     */
    private String getStringFromFile(String fileName) throws Exception {
        // The path is relative to the assets root; exceptions propagate to the caller.
        AssetManager am = getAssets();
        InputStream is = am.open(fileName);
        String str = convertStreamToString(is);
        is.close();

        return str;
    }

    /*
     * getjQueryString function wraps the provided action in a jQuery document ready function.
     */
    private String getjQueryString(String action){
        StringBuilder java = new StringBuilder();
        // A null action gives an empty string instead of a wrapper. Action "a();" gives
        // $(document).ready(function() { a();}); which needs $ to be defined, so loadJquery runs
        // first.
        if (action != null) {
            java.append("$(document).ready(function() { ");
            java.append(action);
            java.append("});");
        }
        return java.toString();
    }

    /*
     * loadJquery function is used to evaluate the precompressed jQuery script stored at
     * assets/scripts/jquery-2.1.3.min.js
     *
     * @param webView - WebView to execute the JS
     */
    @SuppressLint("NewApi")
    private void loadJquery(WebView webView) {
        Log.d(TAG, "loadJquery");
        StringBuilder java = new StringBuilder();
        // If the asset can't be read, this stays empty and an empty script is evaluated.
        String jQueryString = "";
        try {
            //get Jquery Code from file "jquery-2.1.3.min.js" stored in asset/scripts folder.
            jQueryString = getStringFromFile("scripts/jquery-2.1.3.min.js");
        } catch (Exception e) {
            e.printStackTrace();
        }
        java.append(jQueryString);
        // Called before runAction so that the action's ready wrapper can find jQuery.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(java.toString(), null);
        } else {
            webView.loadUrl("javascript:" + java.toString());
        }
    }

    /*
     * postOMFhisWebViewReqRespEvent function post OMFhisWebViewReqRespEvent to external layer
     *
     * @param reqRespEvent -  action request and response stored in json string
     */
    private void postOMFhisWebViewReqRespEvent(String reqRespEvent) {
        // Failures are logged and swallowed, so the page handling on the UI thread goes on.
        try {
            OMFhisWebViewReqRespEvent event = new OMFhisWebViewReqRespEvent(reqRespEvent);
            EventCenter eventCenter = EventCenter.getInstance();
            eventCenter.broadcast(event);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e.getMessage());
        }
    }

    /*
     * postOMFhisWebViewStatusEvent function post OMFhisWebViewStatusEvent to external layer
     */
    private void postOMFhisWebViewStatusEvent() {
        try {
            OMFhisWebViewStatusEvent event = new OMFhisWebViewStatusEvent(mErrorCode);
            EventCenter eventCenter = EventCenter.getInstance();
            eventCenter.broadcast(event);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e.getMessage());
        }
    }

    /*
     * runAction to run the JS action to the current page
     *
     * @param actionId
     * @param action
     */
    private void runAction(String actionId, FhisAction action){
        // The action script is queued first. An action with no response rule is the last step, so
        // the run finishes at once and no later page is matched.
        String fhisAction = action.getAction();
        FhisActionResponse fhisActionResponse = action.getFhisActionResponse();
        evaluateJavascript(actionId, fhisAction);
        if (fhisActionResponse == null) {
            Log.i(TAG, "runAction to hit the final page, postOMFhisWebViewStatusEvent, finish().");
            finishWebview();
        }
    }

    /*
     * submitFirstForm submits the first form of the page and finishes the webview
     */
    private void submitFirstForm(){
        // The page must have jQuery for this selector to work. The run finishes right after the
        // submit is queued, so the page the form leads to is never handled.
        evaluateJavascript(null, "$('form:first').submit();");
        Log.i(TAG, "submitFirstForm(), postOMFhisWebViewStatusEvent, finish().");
        finishWebview();
    }
    /*
     * writeToDisk
     *
     * @param htmlString
     */
    private void writeToDisk(final String htmlString, final int page) {
        // Each dump runs on its own new thread so file I/O stays off the UI thread.
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                String filename;
                // For example, ssid "Net", no regex and page 2 give Net__page_2.txt; a regex goes
                // between single underscores. Invalid file characters are removed afterwards.
                if (StringUtil.isNullOrEmpty(mRegex)) {
                    filename = mSsid + "__" + "page_" + page + ".txt";
                } else {
                    filename = mSsid + "_" + mRegex + "_" + "page_" + page + ".txt";
                }
                filename = StringUtil.removeInvalidCharsOfFile(filename);
                Log.d(TAG, "writeToDisk:  ", filename);
                // Saved in the app-private "Temp" directory; a later run with the same name
                // replaces the file.
                File file = new File(getApplicationContext().getDir("Temp", Context.MODE_PRIVATE), filename);

                try {
                    BufferedWriter output = new BufferedWriter(new FileWriter(file));
                    output.write("");
                    output.write(htmlString);
                    output.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException", e.getMessage());
                }
            }
        };
        new Thread(r).start();
    }


    /*
     * Creates the WebView, loads the last url into it and runs the configured FHIS actions
     * on each loaded page.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Relaxes StrictMode for the UI thread's policy.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Interval and length are both five minutes, so it works as a single timeout for the whole
        // run.
        mFHISWebViewCountDown = new FHISWebViewCountDown(5 * 60 * 1000, 5 * 60 * 1000);
        mFHISWebViewCountDown.start();

        setContentView(R.layout.fhis_webview);

        // Missing extras leave the strings null, the boolean false and the error code -1.
        Intent intent = getIntent();
        if (intent != null) {
            mSsid = intent.getStringExtra("ssid");
            mLastURL = intent.getStringExtra("lastUrl");
            mToSubmitFirstForm = intent.getBooleanExtra("submitFirstForm", false);
            mRegex = intent.getStringExtra("regex");
            mRegexActionId = intent.getStringExtra("regexActionId");
            mErrorCode = intent.getIntExtra("errorCode", -1);
            mJsFhisData = (FhisData)intent.getSerializableExtra("jsFhisData");

            Log.d(TAG, "mSsid = ", mSsid);
            Log.d(TAG, "mLastURL = ", mLastURL);
            Log.d(TAG, "mToSubmitFirstForm = ", mToSubmitFirstForm);
            Log.d(TAG, "mRegex = ", mRegex);
            Log.d(TAG, "mRegexActionId = ", mRegexActionId);
            Log.d(TAG, "mErrorCode = ", mErrorCode);
            if (mJsFhisData != null) {
                Log.d(TAG, "mJsFhisData = ", mJsFhisData.toString());
            }
        }

        mWebView = (WebView)findViewById(R.id.webkit);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // setSavePassword is applied only on API 18 and below.
        if (Build.VERSION.SDK_INT <= 18) {
            mWebView.getSettings().setSavePassword(true);
        }

        // Reset before loading so that the first onPageFinished is handled.
        mIsWebviewFinished = false;
        mWebView.loadUrl(mLastURL);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(final WebView view, final String url) {
                if (!mIsWebviewFinished) {
                    // The page number is captured in a final local so that later increments don't
                    // change what this page's tasks see.
                    mPage ++;
                    final int page = mPage;
                    Log.d(TAG, "onPageFinished: url = ", url, ", page = ", mPage);
                    // the page source is fetched off the UI thread, a page at a time; the page is handled back on it
                    mFetchExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            String content = null;
                            try {
                                // content stays null if the fetch throws.
                                content = fetchContent(url);
                            } catch (IOException e) {
                                Log.e(TAG, "IOException:", e.getMessage());
                            } catch (Exception e) {
                                Log.e(TAG, "Exception:", e.getMessage());
                            }
                            final String html = content;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again because the run may have finished, by timeout,
                                    // error or a non-200 fetch, while the fetch was in flight.
                                    if (mIsWebviewFinished) {
                                        return;
                                    }

                                    Log.d(TAG, "html=", html);

                                    // post the loaded page as response of the previous action
                                    if (page != 1) {
                                        String fhisActionResp = buildFhisActionResp(url, html);
                                        postOMFhisWebViewReqRespEvent(fhisActionResp);
                                    }

                                    // The dump is written only when there is HTML and either the
                                    // logger is at debug level or the FHIS debug preference is on.
                                    if (html != null && (android.util.Log.DEBUG == com.sollevel.util.Log.getLogLevel()
                                            || ApplicationPrefs.getInstance(getApplicationContext()).isFhisDebugModeON())){
                                        writeToDisk(html, page);
                                    }

                                    // In submit-first-form mode no action lookup happens: jQuery
                                    // is loaded and control falls through to submitFirstForm
                                    // below.
                                    if (mToSubmitFirstForm) {
                                        loadJquery(view);       // load jquery to "ready function" timing
                                    } else {
                                        if (page == 1) {
                                            // Page 1 uses the Intent's id; every later id comes
                                            // from the previous id plus this page's URL or HTML.
                                            mActionId = mRegexActionId;
                                        } else {
                                            mActionId = findActionId(mActionId, html, url);
                                        }
                                        Log.d(TAG, "ready to run actionId: ", mActionId);
                                        // A null or empty id records the error code, and the
                                        // lookup below still runs with that id.
                                        if (StringUtil.isNullOrEmpty(mActionId)) {
                                            mErrorCode = 22301;
                                        }
                                        // Execute JS for each jsFhisData if - actionId=null, already in last page
                                        FhisAction fhisAction = mJsFhisData.getFhisAction(mActionId);
                                        // On success the method returns, skipping the fallback
                                        // submit; the next onPageFinished carries the chain on.
                                        if (fhisAction != null) {
                                            loadJquery(view);   // load jquery to "ready function" timing
                                            runAction(mActionId, fhisAction);
                                            return;
                                        } else {
                                            Log.i(TAG, "FhisAction is null, to submitFirstForm()");
                                            mErrorCode = 22301;
                                        }
                                    }
                                    // Reached in submit-first-form mode or when no action was
                                    // found for this page.
                                    submitFirstForm();
                                }
                            });
                        }
                    });
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e(TAG, "onReceivedError:", errorCode, description, failingUrl);
                // Any load error reported here sets the error code and ends the run at once.
                mErrorCode = 22011;
                finishWebview();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Log.i(TAG, "onReceivedSslError");

                if (null != error) {
                    Log.e(TAG, "SslError:", error.toString());
                }

                // Maps the primary SSL error to a policy type and its own error code: untrusted,
                // expired, or any other error treated as invalid.
                SslErrorPolicy.Type type = SslErrorPolicy.Type.NONE;
                int errorCode;

                switch (error.getPrimaryError()) {
                    case SslError.SSL_UNTRUSTED:
                        Log.i(TAG, "SSL_UNTRUSTED");
                        type = SslErrorPolicy.Type.UNTRUSTED;
                        errorCode = 22012;
                        break;
                    case SslError.SSL_EXPIRED:
                        Log.i(TAG, "SSL_EXPIRED");
                        type = SslErrorPolicy.Type.EXPIRED;
                        errorCode = 22013;
                        break;
                    default:
                        type = SslErrorPolicy.Type.INVALID;
                        errorCode = 22014;
                        break;
                }

                // The policy manager decides by ssid and error type. Proceeding lets the load go
                // on; cancelling ends the run with the mapped code.
                if (CMPolicyManager.getInstance().shouldProcessError(mSsid, type)) {
                    handler.proceed();
                } else {
                    handler.cancel();
                    mErrorCode = errorCode;
                    Log.e(TAG, "cancelling the request");
                    finishWebview();
                }
            }
        });
    }

    /**
     * URL loaded first, taken from the "lastUrl" extra.
     */
    private String mLastURL;

    /**
     * From the "submitFirstForm" extra; false when the extra is absent.
     */
    private boolean mToSubmitFirstForm;
    /**
     * Set true only by finishWebview and checked by the page callbacks.
     */
    private boolean mIsWebviewFinished;

    /**
     * Calls finish() directly, so no status event is posted and mIsWebviewFinished stays false.
     */
    private final Runnable mLoadTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mIsWebviewFinished) {
                Log.w(TAG, "Timeout for fhis webview to loadJquery and " +
                    "submitFirstForm, calling finish on it");
                Log.e(TAG, "Calling finish from onPostResume");
                finish();
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The timer counts 3000 ms from every resume; removing the pending one first keeps only a
        // single timer queued.
        int maxloadTime = 3000; //millisecs
        // finish if the webview is not finished when the maximum load time is reached
        mWebView.removeCallbacks(mLoadTimeoutRunnable);
        mWebView.postDelayed(mLoadTimeoutRunnable, maxloadTime);
    }

    @Override
    protected void onDestroy() {
        // The pending timeout and the countdown are removed so that neither fires after destroy.
        mWebView.removeCallbacks(mLoadTimeoutRunnable);
        if (mFHISWebViewCountDown != null) {
            mFHISWebViewCountDown.cancel();
            mFHISWebViewCountDown = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
