/*
 * Stateless helpers for working with login and captive pages. They parse HTML into a Jsoup
 * document from a string or by fetching a URL, and select the login element. They resolve a form's
 * action URL against the page's base URL and collect named input fields as request parameters.
 * They find a redirect target in a Location header or, failing that, in a meta refresh tag. They
 * match response bodies against the regexes configured in FhisData to choose an action id, and
 * serialize a document to XML. Aside from constants, the class has no fields, so calls share no
 * state.
 */
package com.sollevel.auth.fhis.util;

import com.sollevel.auth.fhis.data.FhisData;
import com.sollevel.jsonlog.connection.Log;
import com.sollevel.net.http.HttpParams;
import com.sollevel.net.http.HttpResponse;
import com.sollevel.util.StringUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public final class FHISUtil {
    private static final String INPUT = "input";
    private static final String METHOD = "method";
    private static final String NAME = "name";
    private static final String VALUE = "value";
    private static final String ACTION = "action";
    private static final String FORM = "form";
    private static final String GET = "get";
    private static final String POST = "post";
    private static final String BUTTON = "button";
    private static final String FORMINDEX = "formIndex";
    private static final String HTTP = "http://";
    private static final String HTTPS = "https://";
    private static final String TAG = "OM.FHISUtil";
    public static final int MAX_LOOKUP_TIMEOUT = 300;

    /**
     * Keeps overwriting while iterating, so the result is the last match, not the first. For
     * selector "form" on a page with two forms, the second form is returned. The result is null
     * when the document is null or nothing matches.
     */
    public Element extractLoginContent(Document document, String actionSelector) {
        Element loginElement = null;
        if (document != null) {
            Elements es = document.select(actionSelector);
            if (es != null) {
                Iterator<Element> iterator = es.iterator();
                while (iterator.hasNext()) {
                    loginElement = iterator.next();
                }
            }
        }
        else {
            Log.i(TAG, "Jsoup document object is null");
        }
        return loginElement;
    }

    /**
     * Uses only the document's base URI. A URI that is not a valid URL throws
     * MalformedURLException, which this IOException catch handles, so the method logs and returns
     * null.
     */
    public URL findBaseUrl(Document loginDocument, String identifier) {
        String url = loginDocument.baseUri();
        URL baseUrl = null;
        try {
            baseUrl = new URL(url);
        }
        catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
        return baseUrl;
    }

    /**
     * Builds the selector for the given selection type, with the name as id
     * if one is given. Returns null for an unknown selection type.
     */
    public String findSeletTag(String selectionType, String name) {
        // A null selection type falls back to "form", while an unknown type gives null. Types
        // match regardless of case. Example: ("Button", "login") gives "button#login".
        if (selectionType != null) {
            if (selectionType.equalsIgnoreCase(FORM)) {
                if (!StringUtil.isNullOrEmpty(name)) {
                    return (FORM + "#" + name);
                }
                return FORM;
            }
            else if (selectionType.equalsIgnoreCase(BUTTON)) {
                if (!StringUtil.isNullOrEmpty(name)) {
                    return (BUTTON + "#" + name);
                }
                return BUTTON;
            }
            else if (selectionType.equalsIgnoreCase(FORMINDEX)) {
                if (!StringUtil.isNullOrEmpty(name)) {
                    return (FORMINDEX + "#" + name);
                }
                return FORMINDEX;
            }
            else {
                return null;
            }
        }
        return FORM;
    }

    /**
     * Checks if response from input stream match regex.
     *
     * @param responseBody the input string containing HTTP response.
     * @param regex the regex used to check.
     */
    public boolean foundRegexMatch(String responseBody, String regex) {
        // Try to find if the regex exist within the response body.
        Pattern pattern = Pattern.compile(regex);
        // The pattern is compiled on each call. find() succeeds on a match anywhere in the body,
        // so "Welcome" matches "Hi, Welcome back". An invalid regex throws PatternSyntaxException.
        Matcher matcher = pattern.matcher(responseBody);
        return matcher.find();
    }

    public String getActionMethod(Element element) {
        // Jsoup returns an empty string for a missing attribute, so a form without a method, or
        // with any other value, defaults to GET. A valid value keeps its original case, such as
        // "POST".
        String actionMethod = element.attr(METHOD);
        if (actionMethod.equalsIgnoreCase(GET) || actionMethod.equalsIgnoreCase(POST))
            return actionMethod;
        else
            return GET;
    }

    public URL getActionUrl(Element element, URL baseUrl) {
        String actionUrl = element.attr(ACTION);
        URL tempActionUrl = null;
        URL faQUri = null;
        if (actionUrl != null) {
            try {
                // Parsing is attempted even for relative actions. That failure is only logged,
                // since those actions take the resolving branch below.
                tempActionUrl = new URL(actionUrl);
            }
            catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
            if (actionUrl.startsWith(HTTP) || actionUrl.startsWith(HTTPS)) {
                faQUri = tempActionUrl;
            }
            else {
                try {
                    faQUri = new URL(baseUrl, actionUrl);
                }
                catch (MalformedURLException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }
        else {
            Log.i(TAG, "Action not found in captive page");
        }
        return faQUri;
    }

    public HttpParams getActionUrlParams(Document loginDocument) {
        HttpParams httpParams = null;
        // Collects inputs from the whole document, not just one form, and skips inputs without a
        // name. A later input with a duplicate name overwrites the earlier one. A missing value
        // becomes an empty string.
        Elements inputElements = loginDocument.getElementsByTag(INPUT);
        Map<String, String> parameterMap = new HashMap<String, String>();
        Iterator<Element> iterator = inputElements.iterator();
        while (iterator.hasNext()) {
            Element inputElement = iterator.next();
            if (inputElement.attr(NAME).isEmpty())
                continue;
            parameterMap.put(inputElement.attr(NAME), inputElement.attr(VALUE));
        }
        try {
            // If HttpParams cannot be built, the error is logged and null is returned.
            httpParams = new HttpParams(parameterMap);
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return httpParams;
    }

    /**
     * extract url from "location" in Header response. Else check if there is a
     * meta tag, refresh and return refresh url; else return null
     */
    public String getHeaderORMetaRefreshURL(HttpResponse httpResponse) {

        // The Location header takes priority. The body is searched for a meta refresh only when no
        // header URL is found.
        String refreshURL = getLocationRedirectURL(httpResponse);
        if (StringUtil.isNullOrEmpty(refreshURL)) {
            Log.logDiagInfoEx(TAG, "Location redirect url not found, "
                    + "checking for metarefresh Url");
            // check if we have a meta page refresh in the body.
            refreshURL = getMetarefreshURL(httpResponse.getResponseBody());
        }

        if (StringUtil.isNullOrEmpty(refreshURL)) {
            Log.logDiagInfoEx(TAG, "Metarefresh Url not found");
        }
        return refreshURL;
    }

    /**
     * Use Jsoup to parse into document.
     */
    public Document getJsoupObjectFromSource(String captivePageSource) {
        Document document = null;

        // A null source gives null without attempting to parse.
        if (captivePageSource != null) {
            try {
                document = Jsoup.parse(captivePageSource);
            }
            catch (Exception e) {
                Log.e(TAG, "Exception :", e.getMessage());
            }
        }
        else {
            Log.e(TAG, "captivePageSource is null");
        }

        return document;
    }

    /**
     * Use Jsoup to parse into document
     */
    public Document getJsoupObjectFromUrl(String lookUpUrl) {
        Document document = null;
        if (lookUpUrl != null) {
            try {
                // Performs a blocking network GET. Any failure, including a non-success status, is
                // logged and gives null.
                document = Jsoup.connect(lookUpUrl).get();
            }
            catch (Exception e) {
                Log.e(TAG, "Exception :", e.getMessage());
            }
        }
        else {
            Log.e(TAG, "lookUpURL is null");
        }
        return document;
    }

    public String getLocationRedirectURL(HttpResponse httpResponse) {
        // Header keys are compared without regard to case. The loop stops at the first matching
        // key, even if its value list is empty, and returns that list's first value. It returns
        // null when there is no Location header.
        String REDIRECT_URL = "location";
        String redirectUrl = null;
        Map<String, List<String>> headerFields = httpResponse.getHeaderFields();
        Set<String> headerKeySet = headerFields.keySet();
        Iterator<String> headerIterator = headerKeySet.iterator();
        while (headerIterator.hasNext()) {
            String key = headerIterator.next();
            if (key.compareToIgnoreCase(REDIRECT_URL) == 0) {
                List<String> redirectUrlList = headerFields.get(key);
                if (redirectUrlList != null && redirectUrlList.size() != 0) {
                    Iterator<String> redirectUrlIterator = redirectUrlList.iterator();
                    while (redirectUrlIterator.hasNext()) {
                        String headerUrl = redirectUrlIterator.next();
                        Log.logDiagInfoEx(TAG, "redirect URL: ", headerUrl);
                    }
                    // in case multiple location redirects, we consider the
                    // first one
                    redirectUrl = redirectUrlList.get(0);
                    if (redirectUrl != null) {
                        Log.logDiagInfoEx(TAG, "found location redirect URL: ",
                                redirectUrl);
                    }
                }
                break;
            }
        }
        return redirectUrl;
    }

    /**
     * Searches a lowercase copy so "<META" is found too, but cuts from the original so each
     * element keeps its case. A "<meta" with no later ">" is skipped. Advancing by one past each
     * hit moves the search forward.
     */
    ArrayList<String> getMetaElements(String response) {
        ArrayList<String> metaElements = new ArrayList<String>();
        String metaTag = "<meta";
        String lowerCaseResponse = response.toLowerCase();

        int fromIndex = 0;
        while (true) {
            int index = lowerCaseResponse.indexOf(metaTag, fromIndex);
            if (index == -1)
                break;
            int endIndex = lowerCaseResponse.indexOf(">", index);
            if (endIndex != -1) {
                endIndex += 1;
                String parsedString = response.substring(index, endIndex);
                Log.i(TAG, "element: " + parsedString);
                metaElements.add(parsedString);
            }
            fromIndex = index + 1;
        }

        return metaElements;
    }

    /**
     * The first meta element that yields a URL wins. The parameter is reused as the loop variable.
     */
    public String getMetaRefreshUrl(String metarefreshString) {
        if (metarefreshString != null) {
            ArrayList<String> metaElements = getMetaElements(metarefreshString);

            Iterator<String> iterator = metaElements.iterator();
            while (iterator.hasNext()) {
                metarefreshString = iterator.next();
                String refreshUrl = getUrl(metarefreshString);
                if (refreshUrl != null) {
                    return refreshUrl;
                }
            }
        }
        return null;

    }

    /**
     * Adds diagnostic logging to getMetaRefreshUrl when a URL is found.
     */
    public String getMetarefreshURL(String metarefreshString) {
        String refreshUrl = getMetaRefreshUrl(metarefreshString);
        if (refreshUrl != null) {
            Log.logDiagInfoEx(TAG, "found metarefresh URL: ", refreshUrl);
        }

        return refreshUrl;
    }

    /**
     * Empty regexes are skipped. The first regex in set iteration order that matches returns the
     * regex with its action id. The result is null when the data is null, there are no regexes, or
     * none matches.
     */
    public RegexActionPair getRegexActionMatch(FhisData fhisData, String responseBody) {
        // Find if any regex match with the response body and return the regex
        // along with the id.
        if (fhisData != null) {
            // Use regex list to iterate over each regex entry.
            Set<String> regExList = fhisData.getRegexList();
            if (regExList != null) {
                for (String regEx : regExList) {
                    if (!regEx.isEmpty() && foundRegexMatch(responseBody, regEx)) {
                        // Found regex match; retrieve action id corresponding
                        // to regex.
                        String actionId = fhisData.getActionId(regEx);
                        return new RegexActionPair(regEx, actionId);
                    }
                }
            }
        }
        return null;
    }

    /**
     * The tag must contain "http-equiv", "refresh" and "content" anywhere, in any case. The URL
     * then runs from just after "url=" to the next double quote or, failing that, to ">". Example:
     * content="5; URL=/Next" gives "/Next", because positions are found on the lowercase copy but
     * the text is taken from the original.
     */
    public String getUrl(String metarefreshString) {
        String metaRefreshUrl = metarefreshString.toLowerCase();
        boolean http_equiv = metaRefreshUrl.contains("http-equiv");
        boolean refresh = metaRefreshUrl.contains("refresh");
        boolean content = metaRefreshUrl.contains("content");
        String urlPrefix = "url=";
        int linearPosition, urlEnd;
        if (http_equiv && refresh && content) {
            linearPosition = metaRefreshUrl.indexOf(urlPrefix);
            if (linearPosition != -1) {
                urlEnd = metaRefreshUrl.indexOf("\"", linearPosition);
                if (urlEnd == -1)
                    urlEnd = metaRefreshUrl.indexOf(">", linearPosition);

                if (urlEnd != -1) {
                    /* length of "url=" */
                    int URL_OFFSET = 4;
                    int urlStart = linearPosition + URL_OFFSET;
                    String refreshUrl = metarefreshString.substring(urlStart, urlEnd);
                    Log.i(TAG, "found meta refresh url:" + refreshUrl);
                    return refreshUrl;
                }
            }
        }
        return null;
    }

    /**
     * The Jsoup document is converted to a W3C DOM and written as indented XML that keeps the
     * declaration and declares UTF-8. Any failure is rethrown unchecked.
     */
    public String toString(Document document) {
        try {
            StringWriter stringWriter = new StringWriter();
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.transform(new DOMSource(new W3CDom().fromJsoup(document)), new StreamResult(stringWriter));
            return stringWriter.toString();
        }
        catch (Exception e) {
            throw new RuntimeException("Error converting to String", e);
        }
    }

    /**
     * As an inner class, each pair is tied to a FHISUtil instance. getRegexActionMatch supplies
     * that instance implicitly.
     */
    public class RegexActionPair {
        private String regex;
        private String actionId;

        public RegexActionPair(String regEx, String actionId) {
            this.regex = regEx;
            this.actionId = actionId;
        }

        public String getActionId() {
            return actionId;
        }

        public String getRegex() {
            return regex;
        }
    }
}
