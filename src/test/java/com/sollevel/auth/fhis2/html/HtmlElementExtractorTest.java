/*
 * Feeds fixed HTML strings to HtmlElementExtractor's static methods and checks what comes back.
 * For each element it checks the order, type, identifying attribute and value, and the jQuery and
 * placeholder kind it carries. It also checks the form finder and the meta-refresh check.
 */
package com.sollevel.auth.fhis2.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/**
 * The FHIS2 probe reads a captive portal page into the elements it will fill in and click, in the
 * order it acts on them, each with the jQuery that does it.
 */
public class HtmlElementExtractorTest {

    /**
     * Has eight candidate tags. The hidden "token" input and the "trap" input inside a display:
     * none div are the two the extractor is expected to drop, leaving the six asserted below.
     */
    private static final String LOGIN_PAGE = "<html><body>"
            + "<form id=\"login\" action=\"/auth\" method=\"post\">"
            + "<input type=\"text\" name=\"user\">"
            + "<input type=\"password\" name=\"pass\">"
            + "<input type=\"hidden\" name=\"token\" value=\"x\">"
            + "<div style=\"display: none\"><input type=\"email\" name=\"trap\"></div>"
            + "<input type=\"checkbox\" id=\"terms\">"
            + "<input type=\"submit\" id=\"go\" value=\"Log in\">"
            + "</form>"
            + "<a class=\"btn\" href=\"/free\" id=\"free\">Free access</a>"
            + "</body></html>";

    @Test
    public void visibleFormElementsComeInActionOrder() {
        List<HtmlElement> elements = HtmlElementExtractor.getInteractableElements(LOGIN_PAGE);

        // The expected order is inputs in document order, then the anchor, then the form last,
        // although the form opens first. An element with an id is identified by id; the text and
        // password inputs, which have none, are identified by name.
        assertEquals(6, elements.size());
        assertElement(elements.get(0), HtmlElementType.TEXT, "name", "user");
        assertElement(elements.get(1), HtmlElementType.PASSWORD, "name", "pass");
        assertElement(elements.get(2), HtmlElementType.CHECKBOX, "id", "terms");
        assertElement(elements.get(3), HtmlElementType.SUBMIT, "id", "go");
        assertElement(elements.get(4), HtmlElementType.ANCHOR, "id", "free");
        assertElement(elements.get(5), HtmlElementType.FORM, "id", "login");
    }

    @Test
    public void eachElementCarriesTheScriptThatActsOnIt() {
        List<HtmlElement> elements = HtmlElementExtractor.getInteractableElements(LOGIN_PAGE);

        HtmlElement user = elements.get(0);
        // Each \\\" in the Java literal becomes a backslash-quote in the script text, so the
        // selector carries escaped quotes around the attribute value. The value slot holds the
        // $PLACEHOLDER$ marker, while the element separately names its placeholder kind.
        assertEquals("$('[name=\\\"user\\\"]').val(\"$PLACEHOLDER$\");", user.clickerJs);
        assertEquals("randomUsername", user.placeHolderType);
        assertEquals("randomPassword", elements.get(1).placeHolderType);
        assertEquals("$('[id=\\\"go\\\"]').click();", elements.get(3).clickerJs);
        assertEquals("$('a[id=\\\"free\\\"]')[0].click();", elements.get(4).clickerJs);
        assertEquals("$('form[id=\\\"login\\\"]').submit();", elements.get(5).clickerJs);
    }

    @Test
    public void formsAndMetaRefreshAreFound() {
        List<String> forms = HtmlElementExtractor.getForms(LOGIN_PAGE);
        assertEquals(1, forms.size());
        assertTrue(forms.get(0).startsWith("<form id=\"login\""));

        assertFalse(HtmlElementExtractor.hasMetaRefresh(LOGIN_PAGE));
        // The http-equiv value here is capitalized "Refresh", so detection must not depend on
        // case.
        assertTrue(HtmlElementExtractor.hasMetaRefresh(
                "<html><head><meta http-equiv=\"Refresh\" content=\"0; url=/next\"></head></html>"));
    }

    @Test
    public void typelessInputIsFilledAndStyledButtonIsClicked() {
        // An input with no type is expected as TEXT. The div's style contains "none" only as the
        // text-decoration value, so its submit input must still count as visible, giving 3
        // elements.
        List<HtmlElement> elements = HtmlElementExtractor.getInteractableElements("<html><body>"
                + "<form id=\"login\"><input name=\"user\">"
                + "<div style=\"display: block; text-decoration: none\"><input type=\"submit\" id=\"go\"></div>"
                + "</form></body></html>");

        assertEquals(3, elements.size());
        assertElement(elements.get(0), HtmlElementType.TEXT, "name", "user");
        assertEquals("randomUsername", elements.get(0).placeHolderType);
        assertElement(elements.get(1), HtmlElementType.SUBMIT, "id", "go");
        assertElement(elements.get(2), HtmlElementType.FORM, "id", "login");
    }

    private static void assertElement(HtmlElement e, HtmlElementType type, String name, String value) {
        assertEquals(type, e.htmlElementType);
        assertEquals(name, e.identifierName);
        assertEquals(value, e.identifierValue);
    }
}
