package com.sollevel.auth.fhis;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.sollevel.R;
import com.sollevel.auth.fhis.data.FhisAction;
import com.sollevel.auth.fhis.data.FhisActionResponse;
import com.sollevel.auth.fhis.data.FhisData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/**
 * The portal pages of a matched hotspot, as FHISLookupState hands them to the web view: after
 * each action the loaded page picks the next action by the action's response regex.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FHISWebViewActivityTest {

    @Test
    public void pageThatMissesTheResponseRegexRunsTheFailureAction() {
        FhisData data = new FhisData();
        data.addActionData("1", new FhisAction("js", "$('#accept').click();",
                new FhisActionResponse("url", "welcome", "2", "3"), "", ""));
        data.addActionData("2", new FhisAction("js", "$('#done').click();", null, "", ""));
        data.addActionData("3", new FhisAction("js", "$('#retry').click();", null, "", ""));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FHISWebViewActivity.class)
                .putExtra("ssid", "CafeWiFi")
                .putExtra("lastUrl", "http://127.0.0.1:9/portal")
                .putExtra("regex", "portal")
                .putExtra("regexActionId", "1")
                .putExtra("jsFhisData", data);
        FHISWebViewActivity activity = Robolectric.buildActivity(FHISWebViewActivity.class, intent).create().get();
        WebView webView = activity.findViewById(R.id.webkit);
        ShadowWebView shadowWebView = Shadows.shadowOf(webView);

        shadowWebView.getWebViewClient().onPageFinished(webView, "http://127.0.0.1:9/portal");
        shadowWebView.getWebViewClient().onPageFinished(webView, "http://127.0.0.1:9/portal?error=1");

        assertEquals("$(document).ready(function() { $('#retry').click();});",
                shadowWebView.getLastEvaluatedJavascript());
    }
}
