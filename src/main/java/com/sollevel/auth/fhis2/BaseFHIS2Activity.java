package com.sollevel.auth.fhis2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sollevel.R;
import com.sollevel.auth.fhis2.html.HtmlActionSet;
import com.sollevel.auth.fhis2.html.HtmlElement;
import com.sollevel.auth.fhis2.html.HtmlElementExtractor;
import com.sollevel.auth.fhis2.html.JScriptCreator;
import com.sollevel.auth.fhis2.html.RandomizedValuesPref;
import com.sollevel.cmpolicy.CMPolicyManager;
import com.sollevel.cmpolicy.SslErrorPolicy;
import com.sollevel.conn.amion.TestAmIOn;
import com.sollevel.eventcenter.EventCenter;
import com.sollevel.util.Log;
import com.sollevel.util.StringUtil;
import com.sollevel.util.Util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public abstract class BaseFHIS2Activity extends Activity implements TestAmIOn.IAmIOnCallback
{
    // Timer to handle page loading and stuff
    private Timer mTimer;
    private PageLoadTimer mTask;

    protected static final int DELAY_TWO_SECONDS = 2000;
    private static final int HTML_PAGE_MAX_RETRY = 1;
    // Magic guys
    private static final double SIMILARITY_THRESHOLD = 0.7;
    private static final long PAGE_START_GRACE_PERIOD = 10000;
    private static final long TIMEOUT_MILLIS = 30 * 1000;
    
    // Place holder for declaring that all actions have been completed
    private static final String ACTIONS_COMPLETED_PLACEHOLDER ="$ACTIONS_COMPLETED$";
    // Lock to sync the timer. Timer accessed in UI thread and timer task thread
    private static final Object mTimerLock = new Object();

    /**
     * Inner class to hold result of similarity check on two pages
     */
    static final class SimilarityCheckResult
    {
        final boolean areSimilar;
        final List<HtmlElement> interactables;

        SimilarityCheckResult(boolean similar, List<HtmlElement> interactables)
        {
            areSimilar = similar;
            this.interactables = interactables;
        }
    }

    protected FHISConfig mConfig;

    protected String mAction;
    protected String mUn;
    protected String mPwd;
    protected String mSsid;
    protected String mInitialUrl;
    protected HtmlPage mCurrentPage;
    protected ArrayList<String> mRegexList = new ArrayList<String>();

    // Page start-complete tracking
    private volatile boolean mIsPageFinished = false;
    private volatile boolean mIsPageLoadFinished = false;
    private volatile boolean mIsPageStarted = false;
    private WebView mWebView;
    // Every page is put into this map with pageId as its key. This is done mainly for 2 reasons.
    // First is to identify each page since same page can be visited multiple times and hence there
    // are multiple instances of a page.
    // The second is when deciding whether 2 pages are similar or different, some hidden element
    // on the page can make two pages different when in fact they are similar. In this case, before
    // deciding that the two pages are same, the elements are matched with previous page for match
    // If previous pages are matched, then you jump into a look to make sure that the pages are
    // same.
    protected final HashMap<Integer, HtmlPage> mAllPages = new LinkedHashMap<Integer, HtmlPage>();
    // All executed HTML elements mapped by pageId
    protected Map<Integer, List<HtmlElement>> mExecutedActions = new LinkedHashMap<Integer, List<HtmlElement>>();

    private int mPageRetry = 0;
    private long mTimeElapsed = 0L;

    abstract protected void onPageFinishLoading();
    abstract protected void processPage(final String pageSource);

    abstract protected void performConnectedActions();
    abstract protected void performFailedActions(int reason);

    abstract protected String getTag();
    abstract protected void onJSScriptsFinished();
    private BroadcastReceiver mAbortReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("com.smcore.auth.fhis.ABORT_FHIS2")) {
                Log.i(getTag(), "Abort received!");
                // Abort all the actions that are happening
                mIsAborted = true;
                onAbortReceived();

                finishActivity();
            }
        }
    };
    private boolean mIsAborted = false;
    
    private class iPassWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress)
        {
            if(isActivityDead())
                return;

            if(newProgress == 100)
                mIsPageLoadFinished = true;
            
            super.onProgressChanged(view, newProgress);
        }
    }
    
    private class iPassWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {

            if(isActivityDead())
                return;

            Log.i(getTag(), "Page finished: " + url);
            super.onPageFinished(view, url);
            mIsPageFinished = true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            if(isActivityDead())
                return;

            Log.i(getTag(), "Page started : " + url);

            // Start the timer to keep check of stuff
            startTimer();
            super.onPageStarted(view, url, favicon);
            mIsPageFinished = false;
            mIsPageStarted = true;
        }

        @Override
        public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {

            if(isActivityDead())
                return;

            int reason = error.getPrimaryError();
            SslErrorPolicy.Type result;
            int errorCode;

            Log.e(getTag(), String.format("SSL Error : %s", error.toString()));

            switch (reason) {
            case SslError.SSL_UNTRUSTED:
                Log.e(getTag(), "Untrusted SSL found");
                result = SslErrorPolicy.Type.UNTRUSTED;
                errorCode = FHIS2Authenticator.UNTRUSTED_SSL;
                break;

            case SslError.SSL_EXPIRED:
                Log.e(getTag(), "Expired SSL certificate found");
                result = SslErrorPolicy.Type.EXPIRED;
                errorCode = FHIS2Authenticator.EXPIRED_SSL;
                break;

            default:
                Log.e(getTag(), "Invalid SSL configuration found");
                result = SslErrorPolicy.Type.INVALID;
                errorCode = FHIS2Authenticator.INVALID_SSL;
                break;
            }

            boolean shouldIgnore = CMPolicyManager.getInstance().shouldProcessError(mSsid, result);
            if (shouldIgnore) {
                //Process request with SSL error
                handler.proceed();
            } else {
                handler.cancel();
                Log.e(getTag(), "cancelling the request");

                // Notify appropriate error code
                performFailedActions(errorCode);
            }

        }
    }
    
    private class ParserInterface {
        @JavascriptInterface
        public void parseHtml(final String html) {

            new Thread(new Runnable() {
                @Override
                public void run() {

                    if(isActivityDead()) {
                        Log.e(getTag(), "Activity dead!");
                        return;
                    }

                    Log.i(getTag(), "parseHtml: " + html);
                    if(html != null && html.contains(getApplicationContext().getString(R.string.response_sub_string)))
                        performConnectedActions();
                    else { // Not expecting connected notification

                        if( (StringUtil.containsIgnoreCase(html, "enable javascript") && mPageRetry <= HTML_PAGE_MAX_RETRY) || (StringUtil.isNullOrEmpty(html) && mPageRetry <= HTML_PAGE_MAX_RETRY)) {

                            mPageRetry++;
                            retrieveHTML();

                        }
                        else if(StringUtil.isNullOrEmpty(html) && mPageRetry > HTML_PAGE_MAX_RETRY) {

                            Log.i(getTag(), "Failing this auth attempt due to empty page. Cannot proceed with actions");
                            performFailedActions(FHIS2Authenticator.PAGE_ERROR);

                        }
                        else {

                            mPageRetry = 0;
                            // Process the given page for identifying and handling login/failed case
                            processPage(html);
                        }
                    }
                }
            }).start();
        }

        @JavascriptInterface
        public void actionsCompleted() {
            onJSScriptsFinished();
        }
    }
    
    private class PageLoadTimer extends TimerTask{

        @Override
        public void run() {

            if(isActivityDead()) {
                Log.e(getTag(), "Cancelling timer as activity is not alive");
                try {
                    cancel();
                } catch (Exception ex) {
                    Log.e(getTag(), ex.getMessage());
                }
                return;
            }

            mTimeElapsed = mTimeElapsed + 300L;

            if(mIsPageFinished && mIsPageLoadFinished) {

                resetTimer();
                Log.i(getTag(), "Page finished loading completely");

            }
            else if(mTimeElapsed >= TIMEOUT_MILLIS) {

                resetTimer();
                Log.i(getTag(), "Timer elapsed because page not loaded");

            }
            else if(mTimeElapsed >= PAGE_START_GRACE_PERIOD && !mIsPageStarted) {

                resetTimer();
                Log.i(getTag(), "Page not started within the grace period");

            }
            else
                return;

            onPageFinishLoading();
        }
    }

    /**
     * Resets the page load state and cancels the current page load timer
     *
     *
     */
    private void resetTimer() {
        try {
            mIsPageFinished = false;
            mIsPageLoadFinished = false;
            mIsPageStarted = false;
            mTimeElapsed = 0L;

            synchronized (mTimerLock) {
                if(mTimer != null) {
                    mTimer.cancel();
                    mTimer.purge();
                }
            }

        } catch (Exception ex) {
            Log.e(getTag(), ex.getMessage());
        }
    }

    /**
     * Starts the page load timer to keep check of the page once again
     *
     *
     */
    protected void startTimer() {

        try {

            resetTimer();

            synchronized (mTimerLock) {
                mTimer = new Timer();
                mTask = new PageLoadTimer();
                mTimer.schedule(mTask, 300, 300);
            }

        } catch (Exception ex) {
            Log.e(getTag(), ex.getMessage());
        }

    }
    
    /**
     * Checks whether there is any difference between the calculated interactables of the 2 pages 
     *
     *
     *
     * @param srcA : Current page source
     * @param srcB : Last compared page source
     * @param interactables : Last parsed interactables
     *
     * @return SimilarityCheckResult instance to check result for. Contains list of interactables for the current page.
     */
    private SimilarityCheckResult compareAlmostSimilarPages(String srcA, String srcB, List<HtmlElement> interactables) {
        
        List<HtmlElement> interactablesA = HtmlElementExtractor.getInteractableElements(srcA);
        List<HtmlElement> interactablesB = (interactables == null ) ? HtmlElementExtractor.getInteractableElements(srcB) : interactables;
        
        if(interactablesA.size() == interactablesB.size()) {
            
            Iterator<HtmlElement> elementsA = interactablesA.iterator();
            Iterator<HtmlElement> elementsB = interactablesB.iterator();
            
            while(elementsA.hasNext() && elementsB.hasNext()) {
                HtmlElement elementA = elementsA.next();
                HtmlElement elementB = elementsB.next();
                
                if(!elementA.identifierValue.equals(elementB.identifierValue))
                    return new SimilarityCheckResult(false, interactablesA);
            }
            return new SimilarityCheckResult(true, interactablesA);
        }
        return new SimilarityCheckResult(false, interactablesA);
    }

    /**
     * Checks whether activity is in a dead sate or not
     * @return true if activity is in dead state, false otherwise
     *
     */
    protected boolean isActivityDead() {
        return mIsAborted;
    }

    @SuppressWarnings("deprecation")
    @SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fhis_webview);

        // Register receiver for ABORT
        IntentFilter filter = new IntentFilter("com.smcore.auth.fhis.ABORT_FHIS2");
        registerReceiver(mAbortReceiver, filter);

        mWebView = (WebView)findViewById(R.id.webkit);
        mWebView.setInitialScale(0);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.setWebChromeClient(new iPassWebChromeClient());
        mWebView.setWebViewClient(new iPassWebViewClient());    
        mWebView.addJavascriptInterface(new ParserInterface(), "pageScript");

        // Just to make sure that Webview is debuggable to remote debugging
        enableRemoteWebviewDebug();
        // Clear cache, history and cookies
        clearStuff(mWebView);
        // Initialized stuff for randomized data
        RandomizedValuesPref.init(getApplicationContext());
        // Get intent extras
        extractIntentData(getIntent());
        // Move the task to the background
        moveTaskToBack(true);
    } 

    /**
     * Callback when action has been asked to be aborted
     *
     *
     */
    protected void onAbortReceived() {
        //Overriding classes should implement
    }

    @Override
    protected void onDestroy() {
        mIsAborted = true;
        resetTimer();
        Log.i(getTag(), "Activity destroyed!");
        // Unregister broadcast receiver
        unregisterReceiver(mAbortReceiver);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        extractIntentData(intent);
        if(mAction != null && mAction.equals("login"))
            new Thread(new Runnable() {
                @Override
                public void run() {
                    retrieveHTML();
                }
            }).start();
        else
            Log.i(getTag(), "Action : ", mAction);
    }

    @Override
    public void onTestAmIOnCallback(TestAmIOn.INTERNET_STATUS status, int httpResponse) {
        onAmIOnComplete(status, httpResponse);
    }

    /**
     * Callback when I am on status is received
     * @param status current network status
     * @param httpResponse server response
     *
     *
     */
    protected void onAmIOnComplete(TestAmIOn.INTERNET_STATUS status, int httpResponse){
        //Overriding classes should implement
    }

    protected void moveTaskToFront() {
        Intent dialogIntent = new Intent(this, this.getClass());
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(dialogIntent);
    }

    /**
     * Test amion
     * @param amItype : type of amion test to perform
     *
     *
     */
    protected final void testAmIOn(int amItype){

        if(isActivityDead())
            return;

        TestAmIOn amI = new TestAmIOn();
        amI.registerCallback(this);
        // always turn gzip complete on
        boolean gzip = true;
        amI.testConnection(getApplicationContext(), amItype, 10, gzip);
    }

    /**
     * Injects jQuery and asks the page script to parse the current html
     *
     *
     */

    protected final void retrieveHTML(){
        delay(DELAY_TWO_SECONDS);
        evalJS(getJqueryStr());
        evalJS("window.pageScript.parseHtml('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
    }
    
    /**
     * Utility method for adding delay in the calling thread
     * @param delay: Time to delay in milliseconds
     *
     *
     */
    protected void delay(int delay) {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            Log.e(getTag(), e.getMessage());
        }
    }
    
    /**
     * Loads the given url in the WebView
     * @param url: Url to load
     *
     */
    protected final void loadPage(final String url)
    {
        if(isActivityDead()) {
            Log.e(getTag(), "Activity dead!");
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(url);
            }
        });
    }



    /**
     * Extracts all the intent parameters bundled in the Intent 
     * @param intent: Intent object to extract Intent extras 
     *
     */
    private void extractIntentData(Intent intent) {
        if(intent != null) {
            mSsid   = intent.getStringExtra("ssid");
            mConfig = intent.getParcelableExtra("config");
            mInitialUrl = intent.getStringExtra("initialUrl");
            mUn     = intent.getStringExtra("un");
            mPwd    = intent.getStringExtra("pwd");
            mAction = intent.getStringExtra("action");
            mRegexList = intent.getStringArrayListExtra("regexes");
        }
    }

    private void runJS(String js) {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
            mWebView.evaluateJavascript(js, null);
        else
            mWebView.loadUrl("javascript:" + js);

    }

    protected final void evalJS(final String js) {

        if(isActivityDead()) {
            Log.e(getTag(), "Activity dead!!");
            return;
        }

        try {

            if(Looper.myLooper() != getApplicationContext().getMainLooper()) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Evaluate the JS in the WebView instance
                        runJS(js);
                    }
                });
            }
            else
                runJS(js);

        } catch (Exception ex) {
            Log.e(getTag(), ex.getMessage());
        }

    }
    
    protected final void executeProbeActions(List<HtmlElement> interactables) {
        mExecutedActions.put(mCurrentPage.pageNumber, interactables);
        // Start the sanity check timer for this page
        startTimer();
        
        for (HtmlElement clickElement : interactables) {
            String clickerJs = clickElement.clickerJs;
            Log.i(getTag(), String.format("Element : %s, JS = %s", clickElement.htmlElementType, clickerJs));

            if(!StringUtil.isNullOrEmpty(clickerJs)) {
                
                if(!StringUtil.isNullOrEmpty(clickElement.placeHolderType)) {
                    Log.i(getTag(), String.format("Placeholder = %s", clickElement.placeHolderType));
                    clickerJs = JScriptCreator.getPlaceHolderedAction(clickElement);
                }
                
                // Evaluate the JS in the WebView instance
                evalJS(clickerJs);
                
            } else {
                Log.i(getTag(), "Empty JS!");
            }
        }
    }
    
    protected final void executeActions(FHISConfig.Actions actions) {

        actions.isActionExecuted = true;
        boolean hasCompletionAction = false;

        // Execute each action
        for (FHISConfig.Action action : actions.actionList) {
            String actionJs = action.action;

            if(!StringUtil.isNullOrEmpty(action.placeholder))
                actionJs = JScriptCreator.getPlaceHolderedAction(action);
            if(action.completionAction) {
                actionJs = actionJs.replace(ACTIONS_COMPLETED_PLACEHOLDER, "window.pageScript.actionsCompleted();");
                hasCompletionAction = true;
            }

            Log.i(getTag(), String.format("Executing action : %s", actionJs));
            // Run the JS
            evalJS(actionJs);
        }

        if(!hasCompletionAction)
            startTimer();
        else
            Log.i(getTag(), "Not starting page load timer since completion actions are present");

    }
    
    /**
     * Compare two html sources and returns the level of similarity on the basis of which a decision is taken that
     * 2 pages are similar 
     *
     * @param currSrc current page source
     * @param lastSrc previous page source
     * @param interactables interactables of the last compared page if available null otherwise
     *
     * @return SimilarityCheckResult instance which tells whether the pages are similar or not
     */
    SimilarityCheckResult areSimilar(String currSrc, String lastSrc, List<HtmlElement> interactables) {

        SimilarityCheckResult result;

        if(StringUtil.isNullOrEmpty(currSrc) || StringUtil.isNullOrEmpty(lastSrc))
            return new SimilarityCheckResult(false, null);

        double percentage = StringUtil.getSimilarityPercentage(currSrc, lastSrc);

        if( percentage == 1) {
            result = new SimilarityCheckResult(true, null);
        } else if(percentage < 1 && percentage > SIMILARITY_THRESHOLD) {
            // More than 70% similar
            result = compareAlmostSimilarPages(currSrc, lastSrc, interactables);
        } else {
            result = new SimilarityCheckResult(false, null);
        }

        return result;
    }
    
    protected final void notifyActionsComplete(boolean connected, int errCode, FHIS2Info info) {
        Log.i(getTag(), String.format("All actions complete! Connected = %s with %d errorCode", connected, errCode));

        // Broadcast FHIS2 action complete callback
        broadcastStatusEvent(connected, errCode, info);
        finishActivity();
    }
    
    protected void broadcastStatusEvent(boolean isActionPerformed, int errorCode, FHIS2Info info){

        try {
            FHIS2Authenticator.FHIS2ProbeCompleteEvent event = new FHIS2Authenticator.FHIS2ProbeCompleteEvent(errorCode, info, isActionPerformed);
            EventCenter.getInstance().broadcast(event);
        } catch (Exception e) {
            Log.e(getTag(), e.getMessage());
        }
    }
    
    protected final String getExecutedActions() {
        if(mExecutedActions != null && mExecutedActions.size() > 0) {
            try {
                return FHISConfig.fhisConfigFromActions(mExecutedActions);
            } catch (JSONException e) {
                Log.e(getTag(), e.getMessage());
            }
        } else if(mConfig != null) 
            return mConfig.rawJson;
        
        return "";
    }
    
    protected final FHIS2Info getInfo() {
        
        synchronized (mAllPages) {
            FHIS2Info info = new FHIS2Info();
            info.executedActions = getExecutedActions();
            
            for(Map.Entry<Integer, HtmlPage> pageEntry : mAllPages.entrySet()) {
                String pageSrc = pageEntry.getValue().pageSource;
                info.pages.put(pageEntry.getKey(), pageSrc);
                info.forms.addAll(HtmlElementExtractor.getForms(pageSrc));
            }
            
            return info;
        }
        
    }
    
    private void enableRemoteWebviewDebug() {
        boolean isDebuggable = Util.isDebuggable(getApplicationContext());

        if(isDebuggable) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    private String getJqueryStr() {

        try {
            AssetManager assetManager = getResources().getAssets();
            InputStream input = assetManager.open("scripts/jquery-2.1.3.min.js");
            BufferedReader reader = new BufferedReader(new InputStreamReader(input));
            // do reading, usually loop until end of file reading  
            StringBuilder sb = new StringBuilder();
            String line = reader.readLine();
            while (line != null) {
                sb.append(line).append("\n"); // process line
                line = reader.readLine();
            }
            reader.close();
            input.close();
            return sb.toString();
        } catch (Exception e) {
            Log.e(getTag(), e.getMessage());
        }

        return "";
    }
    
    private void clearStuff(final WebView wv) {
        // Clears the webview cache
        wv.clearCache(true);
        // Clears the webview history
        wv.clearHistory();
        // Clear the webviewcache database
        getApplicationContext().deleteDatabase("webview.db");
        getApplicationContext().deleteDatabase("webviewCache.db");
        // Clear the cookies
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeAllCookie();
    }
    
    public static final class HtmlPage {
        int pageNumber;
        String pageSource;
        List<HtmlElement> interactableElements = new LinkedList<HtmlElement>();
        HashMap<Integer, HtmlActionSet> actionSets = new LinkedHashMap<Integer, HtmlActionSet>();

        HtmlPage(int pageNumber, String source) {
            this.pageSource = source;
            this.pageNumber = pageNumber;
        }
    }
    
    protected final void finishActivity() {
        resetTimer();
        finish();
    }
    
}
