package com.sollevel.auth.gis.util;

import com.sollevel.jsonlog.connection.Log;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.util.StringUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;

/**
 * TAG comes from the constructor, so log lines carry the caller's tag.
 */
public class GisUtil {
	
	private static final String CG_PRELOGIN_STATUS_REPLY_START_TAG = "<PreLoginStatusReply>";
	private static final String CG_PRELOGIN_START_TAG = "<PreLogin>";
	private String TAG = "OM.GisUtil";
	
	public GisUtil(String tag){
		TAG = tag;
	}
	
	/** 
	 * Common method to handle relative http urls
	 *  
	 * @param httpUrl = String with url to be checked
	 * @param requestHost = base used to resolve a relative url
	 * @return = http url
	 */
	private String handleRelativeUrl(String httpUrl, String requestHost) {
		// Only a non-empty URL not starting with "http", together with a non-empty host, is
		// resolved. Anything else, or any exception, returns httpUrl unchanged.
		try {
			if (!StringUtil.isNullOrEmpty(httpUrl) && !httpUrl.startsWith("http") && !StringUtil.isNullOrEmpty(requestHost)) {
				String requestUrlStr = requestHost + httpUrl;
				HttpUrl requestUrl = HttpUrl.get(new URL(requestUrlStr));
				if (requestUrl != null) {
					String redirectionURL = String.format("%s://%s/%s", requestUrl.scheme(), requestUrl.uri().getAuthority(), httpUrl);
					String[] redirectionUrls = redirectionURL.split("//", 2);
					return redirectionUrls[0] + "//" + redirectionUrls[1].replaceAll("//", "/");
				}
			}
		}
		catch(Exception e){
			Log.e(TAG, e.getMessage());
		}
		return httpUrl;
	}

	public String extractWISPrTags(String text){
		if (StringUtil.isNullOrEmpty(text)) 
		{								// check if the text is null or empty
			return "";
		}
		GISMessageParser parser = new GISMessageParser();

		return parser.extractWISPrTags(text);
	}
	public CGMessage getCGInfo(String body) {
		// Returns null early only for a non-empty body containing neither CG start tag; a null or
		// empty body is still handed to the parser.
		if (!StringUtil.isNullOrEmpty(body) && !body.contains(CG_PRELOGIN_START_TAG) && !body.contains(CG_PRELOGIN_STATUS_REPLY_START_TAG)) {
			return null;
		}
		CGMessageParser parser = new CGMessageParser();
		if(parser.parse(body)) {
			return parser.GetCGMessage();
		}
		return null;
	}

	public GCMessage getGCInfo(String response) {
		GCMessageParser parser = new GCMessageParser();
		// Missing captcha tags are only logged; parsing is still attempted.
		if (!parser.isCaptchaAvailable(response)) {
			Log.e(TAG, "Captcha reply tags not present!");
		}

		if (parser.parse(response)) {
			return parser.getGCMessage();
		}
		return null;
	}
	
	public GISMessage getGISInfo(String response) {
		GISMessageParser parser = new GISMessageParser();
		if(parser.parse(response)) {
			return parser.getGISMessage();
		}
		return null;
	}

	/**
	 * Extracts the redirect url from the Location header.
	 * 
	 * @param response HTTP response
	 * @return location redirect url, or null
	 */
	public String getLocationRedirectURL(HttpResponse response) {
		String foundRedirectionUrl = null;
		Map<String, List<String>> redirectionHeader = response.getHeaderFields();
		Iterator<String> headerIter = redirectionHeader.keySet().iterator();
		List<String> headerValueList = null;
		String headerKey;
		// Falls back to "location" when no header key matches
		do {
			headerKey = "location";
			if (!headerIter.hasNext()) {
				break;
			}
			headerKey = headerIter.next();
		} while (headerKey.compareToIgnoreCase("location") != 0);

		// Only the first value is returned, though all are logged; the result is null when the
		// header has no values.
		headerValueList = redirectionHeader.get(headerKey);

		if (headerValueList != null && headerValueList.size() != 0) {
			for (String redirectionUrl : headerValueList) {
				Log.logDiagInfoEx(TAG, "redirect URL: ", redirectionUrl);
			}
			foundRedirectionUrl = headerValueList.get(0);
			if (foundRedirectionUrl != null) {
				Log.logDiagInfoEx(TAG, "found location redirect URL: ", foundRedirectionUrl);
			}
		}

		return foundRedirectionUrl;
	}

    ArrayList<String> getMetaElements(String body) {

        int metaStart;
        ArrayList<String> elements = new ArrayList<String>();

        String bodyLower = body.toLowerCase();

        // After each match the search restarts one past its start, so every "<meta" is visited
        // once. Matching uses the lowercased copy, while the element is cut from body and keeps
        // its case.
        for (metaStart = 0; ; metaStart++) {

            // --------------------------------------------------
            // first search for <META tag
            // --------------------------------------------------
            metaStart = bodyLower.indexOf("<meta", metaStart);

            // --------------------------------------------------
            // no more meta tag?
            // --------------------------------------------------
            if (metaStart == -1) {
                break;
            }

            // --------------------------------------------------
            // get end of <meta> tag
            // --------------------------------------------------
            int metaEnd = bodyLower.indexOf(">", metaStart);

            // --------------------------------------------------
            // get full meta <meta ... > element
            // --------------------------------------------------
            if (metaEnd != -1) {

                String element = body.substring(metaStart, metaEnd + 1);
                Log.i(TAG, "element: " + element);

                elements.add(element);
            }
        }

        return elements;
    }

    /**
     * Differs from getMetaRefreshUrl only by logging the URL it finds.
     */
    public String getMetaRefreshURL(String response) {
        String foundUrl = getMetaRefreshUrl(response);
        if (foundUrl != null) {
            Log.logDiagInfoEx(TAG, "found metarefresh URL: ", foundUrl);
        }
        return foundUrl;
    }

    /**
     * @param response = response body containing a meta refresh
     * @param requestHost = base used to resolve a relative url
     * @return meta refresh url String
     */
     public String getMetaRefreshURL(String response, String requestHost) { return handleRelativeUrl(getMetaRefreshURL(response), requestHost);}

    /**
     * The first meta element that yields a URL wins; a null body gives null.
     */
    public String getMetaRefreshUrl(String body) {

        String redirect;

        if (body != null) {

            // --------------------------------------------------
            // get all meta elements
            // --------------------------------------------------
            ArrayList<String> elements = getMetaElements(body);

            // --------------------------------------------------
            // check each meta tag for our interesting url
            // --------------------------------------------------
            for (String element : elements) {

                // --------------------------------------------------
                // check if element tag is what we are looking for?
                // --------------------------------------------------
                redirect = getUrl(element);

                if (redirect != null) {
                    return redirect;
                }
            }
        }

        return null;
    }

	/**
	 * Handle both location redirect and metarefresh case
	 * 
	 * @param response
	 * @return final redirection url
	 */
	public String getRedirectURL(HttpResponse response) {
		// The Location header is preferred; the body's meta refresh is read only when that is null
		// or empty.
		String redirectURL = getLocationRedirectURL(response);
		if (StringUtil.isNullOrEmpty(redirectURL)) {
			Log.logDiagInfoEx(TAG, "Location redirect url not found, checking for metarefresh Url");
			redirectURL = getMetaRefreshURL(response.getResponseBody());
		}
		if (StringUtil.isNullOrEmpty(redirectURL)) {
			Log.logDiagInfoEx(TAG, "Metarefresh Url not found");
		}

		return redirectURL;
	}

	/**
	 * Handle both location redirect and metarefresh case
	 * 
	 * @param response
	 * @return full redirection url
	 */
	public String getRedirectURL(HttpResponse response, String requestHost) {
		return handleRelativeUrl(getRedirectURL(response), requestHost);
	}

    /**
     * Requires "http-equiv", "refresh" and "content" anywhere in the element. The URL runs from
     * after the first "url=" to the next '"' or, failing that, '>'. For example, <meta
     * http-equiv="refresh" content="0; url=/x"> gives "/x".
     */
    public String getUrl(String element){

    String elementLower = element.toLowerCase();

    if ((elementLower.contains("http-equiv")) &&
        (elementLower.contains("refresh")) &&
        (elementLower.contains("content"))) {

        int redirectStart = elementLower.indexOf("url=");

        if (redirectStart != -1) {

            // --------------------------------------------------
            // first look for " end
            // --------------------------------------------------
            int redirectEnd = elementLower.indexOf("\"", redirectStart);

            // --------------------------------------------------
            // look for > end if " not found
            // --------------------------------------------------
            if (redirectEnd == -1) {
                redirectEnd = elementLower.indexOf(">", redirectStart);
            }

            // --------------------------------------------------
            // in case of error ...
            // --------------------------------------------------
            if (redirectEnd != -1) {
                // Adding 4 skips "url="; the text is cut from element, so the URL keeps its case.
                String redirect = element.substring(redirectStart + 4, redirectEnd);
                Log.i(TAG, "found meta refresh url:" + redirect);

                return redirect;
            }
        }
    }

    return null;
  }
}
