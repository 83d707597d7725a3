package com.sollevel.auth.fhis2.html;

import com.sollevel.auth.fhis2.FHISConfig;
import com.sollevel.util.StringUtil;

/**
 * Handles the creation of the JS used to interact with an HtmlElement, such as its clickerJs.
 */
public class JScriptCreator {
    /**
     * These names double as the SharedPreferences keys that RandomizedValuesPref stores generated
     * values under.
     */
    static final String RANDOM_EMAIL = "randomEmail";
    static final String RANDOM_TEL = "randomTel";
    static final String RANDOM_PASSWORD = "randomPassword";
    static final String RANDOM_POSTAL_CODE = "randomPostalCode";
    static final String RANDOM_USERNAME = "randomUsername";
    private static final String PLACEHOLDER = "$PLACEHOLDER$";

    private static String getElementIdentifier(HtmlElement el) {
        StringBuilder selector = new StringBuilder();
        // Only anchors and forms are restricted by tag. Every other type matches the attribute on
        // any tag.
        if (el.htmlElementType == HtmlElementType.ANCHOR) {
            selector.append("a");
        } else if (el.htmlElementType == HtmlElementType.FORM) {
            selector.append("form");
        }
        // For an anchor with id="login" this returns $('a[id=\"login\"]').
        selector.append(getAttributeSelector(el));
        return "$('" + escapeJsString(selector.toString()) + "')";
    }

    private static String getAttributeSelector(HtmlElement el) {
        return "[" + escapeCssIdentifier(el.identifierName) + "=\"" + escapeCssString(el.identifierValue) + "\"]";
    }

    private static String escapeCssIdentifier(String s) {
        StringBuilder sb = new StringBuilder();
        if (s == null) return "";
        for (char c : s.toCharArray()) {
            // Non-ASCII characters, letters, digits, '-' and '_' pass unchanged. Other printable
            // ASCII is backslash-escaped, so "user.name" becomes "user\.name".
            if (c >= 0x80 || Character.isLetterOrDigit(c) || c == '-' || c == '_') {
                sb.append(c);
            } else if (c < 0x20 || c == 0x7f) {
                // The trailing space ends the hex escape so that a following hex digit is not
                // absorbed. A tab becomes "\9 ".
                sb.append('\\').append(Integer.toHexString(c)).append(' ');
            } else {
                sb.append('\\').append(c);
            }
        }
        return sb.toString();
    }

    private static String escapeCssString(String s) {
        StringBuilder sb = new StringBuilder();
        if (s == null) return "";
        for (char c : s.toCharArray()) {
            // Inside the double-quoted attribute value, only the quote and the backslash need
            // escaping.
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == 0x7f) {
                sb.append('\\').append(Integer.toHexString(c)).append(' ');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String escapeJsString(String s) {
        StringBuilder sb = new StringBuilder();
        // s must be non-null. The CSS escapes run first and this one second, which doubles their
        // backslashes so they survive the JS string literal.
        for (char c : s.toCharArray()) {
            if (c == '\\' || c == '\'' || c == '"') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == '<' || c == '>' || c == 0x7f || c == 0x2028 || c == 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String getPlaceHolderedAction(FHISConfig.Action action) {
        return getPlaceHolderedAction(action.placeholder, action.action);
    }

    public static String getPlaceHolderedAction(HtmlElement el) {
        return getPlaceHolderedAction(el.placeHolderType, el.clickerJs);
    }

    private static String getPlaceHolderedAction(String placeHolderType, String action) {
        // A null or empty action gives "".
        if (StringUtil.isNullOrEmpty(action)) return "";

        // Every occurrence of the placeholder receives the same value.
        return action.replace(PLACEHOLDER, RandomizedValuesPref.getRandom(placeHolderType));
    }

    /**
     * Creates the jQuery based JS for performing a click or action on the element and stores it in its clickerJs.
     * For value based inputs, the JS contains a placeholder which is later replaced by a random value of the
     * element's placeHolderType.
     *
     * @param el The @HtmlElement for which the interactor Javascript is to be found.
     */
    static void setInteractorJS(HtmlElement el) {
        StringBuilder jsStringBuilder = new StringBuilder();
        jsStringBuilder.append(JScriptCreator.getElementIdentifier(el));
        switch (el.htmlElementType) {
            case FORM:
                jsStringBuilder.append(".submit();");
                break;
            case IMAGE:
            case BUTTON:
            case SUBMIT:
                jsStringBuilder.append(".click();");
                break;
            case EMAIL:
                jsStringBuilder.append(".val(\"");
                jsStringBuilder.append(PLACEHOLDER); // To be replaced by getPlaceHolderedAction()
                jsStringBuilder.append("\");");
                el.placeHolderType = RANDOM_EMAIL;
                break;
            case TEXT:
                jsStringBuilder.append(".val(\"");
                jsStringBuilder.append(PLACEHOLDER); // To be replaced by getPlaceHolderedAction()
                jsStringBuilder.append("\");");
                // The checks run in order, so an identifier mentioning both "email" and "post"
                // gets an email.
                if (StringUtil.containsIgnoreCase(el.identifierName, "email") || StringUtil.containsIgnoreCase(el.identifierValue, "email")) {
                    el.placeHolderType = RANDOM_EMAIL;
                } else if (StringUtil.containsIgnoreCase(el.identifierName, "post") || StringUtil.containsIgnoreCase(el.identifierValue, "post")) {
                    el.placeHolderType = RANDOM_POSTAL_CODE;
                } else {
                    el.placeHolderType = RANDOM_USERNAME;
                }
                break;
            case PASSWORD:
                jsStringBuilder.append(".val(\"");
                jsStringBuilder.append(PLACEHOLDER); // To be replaced by getPlaceHolderedAction()
                jsStringBuilder.append("\");");
                el.placeHolderType = RANDOM_PASSWORD;
                break;
            case TEL:
            case NUMBER:
                jsStringBuilder.append(".val(\"");
                jsStringBuilder.append(PLACEHOLDER); // To be replaced by getPlaceHolderedAction()
                jsStringBuilder.append("\");");
                if (StringUtil.containsIgnoreCase(el.identifierName, "post") || StringUtil.containsIgnoreCase(el.identifierValue, "post")) {
                    el.placeHolderType = RANDOM_POSTAL_CODE;
                } else {
                    el.placeHolderType = RANDOM_TEL;
                }
                break;
            case ANCHOR:
                // [0] takes the DOM element out of the jQuery object, so click() is the element's
                // own method.
                jsStringBuilder.append("[0]");
                // Falls through to the click.
            case RADIO:
            case SPAN:
            case UNKNOWN:
                jsStringBuilder.append(".click();");
                break;
            case CHECKBOX:
                // For id="agree" the result is if(!$('[id=\"agree\"]').prop('checked'))
                // {$('[id=\"agree\"]').click();}
                String tmpString = jsStringBuilder.toString();
                jsStringBuilder.setLength(0);
                //  ONLY click on this element if it isn't already checked.
                jsStringBuilder.append("if(!");
                jsStringBuilder.append(tmpString);
                jsStringBuilder.append(".prop('checked')) {");
                jsStringBuilder.append(tmpString).append(".click();");
                jsStringBuilder.append("}");
                break;
            case SELECT:
                // Selects the first option.
                jsStringBuilder.append(".find('option:eq(0)').prop('selected',true);");
                break;
            case UL:
                // Drops the selector built so far and targets the list's first item instead, with
                // no tag prefix.
                jsStringBuilder.setLength(0);
                jsStringBuilder.append("$('").append(escapeJsString(getAttributeSelector(el) + " li:first-child"))
                        .append("')").append(".trigger(\"click\");");
                break;
        }

        el.clickerJs = jsStringBuilder.toString();
    }
}
