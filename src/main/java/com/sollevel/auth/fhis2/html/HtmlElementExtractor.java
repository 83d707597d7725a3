package com.sollevel.auth.fhis2.html;

import com.sollevel.util.StringUtil;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Turns an HTML page into the elements a script can fill, click or submit, each identified by one
 * of its attributes.
 */
public class HtmlElementExtractor {

    /**
     * Identifier attributes in order of preference. Only the first one present on an element is
     * used.
     */
    private static final String[] HTML_IDENTIFIER_PRIORITY_LIST = {"id", "name", "class"};

    /* Currently hidden things are not of interest. */
    private static boolean amIHiding(Element e) {
        // jsoup returns "" for an absent attribute, so an element without style or class is never
        // treated as hidden here.
        String style = e.attr("style");
        String htmlClass = e.attr("class");
        // Words are matched as case-insensitive substrings anywhere in the attribute, not as a
        // parsed CSS declaration; display and none must be adjacent once whitespace is removed.
        if (StringUtil.containsIgnoreCase(style.replaceAll("\\s", ""), "display:none")
                || StringUtil.containsIgnoreCase(htmlClass, "ng-hide")
                || StringUtil.containsIgnoreCase(style, "visibility") && StringUtil.containsIgnoreCase(style, "hidden")) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether an element is present in the HTML body.
     *
     * @return Whether the element is present.
     */
    public static boolean containsElement(String html, String cssQuery) {
        // jsoup parses malformed or partial markup without failing. An invalid cssQuery makes
        // jsoup throw, and an empty selection returns false.
        Document doc = Jsoup.parse(html);
        Elements queries = doc.select(cssQuery);
        return queries.size() > 0;
    }

    /**
     * Create an HtmlElement object of the specified intial HtmlElementType. If a HtmlElement already exists in the existing elements list,
     * we try to find a different identify for the given HtmlElement.
     *
     * @param e                The element for which we are creating a HtmlElement.
     * @param initialType      The initial type of the element, for a button element of type "submit" the inital type would be HtmlElementType.SUBMIT, for an anchor
     *                         element with class attribute button, the initial type would be HtmlElementType.ANCHOR etc.
     * @param existingElements A list of HtmlElement objects of the HTML body which have already been created. Can be null. Can contain duplicate
     *                         identifier keys.
     */
    private static HtmlElement createHtmlElement(Element e, HtmlElementType initialType, List<HtmlElement> existingElements) {
        HtmlElement el = null;
        Attributes attributes = e.attributes();
        // An element without attributes skips every lookup and ends with an empty identifier name
        // and value.
        if (attributes.size() > 0) {
            for (String key : HTML_IDENTIFIER_PRIORITY_LIST) {
                if (attributes.hasKey(key)) {

                    String attributeValue = attributes.get(key);
                    boolean createGeneric = true;
                    // If there are more than one elements sharing the same identifier, use another
                    // identifier which points to only one element.
                    if (existingElements != null) {
                        // Another element already uses this key and value, so one of this
                        // element's other attributes is used. The loop keeps the last attribute
                        // that differs: for <input name="q" type="text" placeholder="Search">
                        // colliding on name="q", the identifier becomes placeholder="Search".
                        for (HtmlElement htmlElement : existingElements) {
                            if (htmlElement.identifierName.equals(key) && htmlElement.identifierValue.equals(attributeValue)) {
                                for (Attribute attribute : attributes) {
                                    if (htmlElement.identifierName.equals(attribute.getKey()) && htmlElement.identifierValue.equals(attribute.getValue())) {
                                        continue;
                                    }
                                    el = new HtmlInputElement(initialType, attribute.getKey(), attribute.getValue());
                                    createGeneric = false;
                                }
                            }
                        }
                    }

                    if (createGeneric) {
                        el = new HtmlInputElement(initialType, key, attributeValue);
                    }

                    // Only the highest-priority identifier present is considered. Lower ones are
                    // not tried.
                    break;
                }
            }

            if (el == null) {
                // None of the priority identifiers exist; fall back to any attribute whose key contains "id".
                for (Attribute a : attributes) {
                    // Matches any key containing "id", such as "data-id". The last match in
                    // attribute order wins.
                    if (a.getKey().contains("id")) {
                        el = new HtmlInputElement(initialType, a.getKey(), a.getValue());
                    }
                }
            }

            // If no identifier was found even after that, use the first attribute as the identifier.
            if (el == null) {
                for (Attribute a : attributes) {
                    el = new HtmlInputElement(initialType, a.getKey(), a.getValue());
                    break;
                }
            }
        }

        if (el == null) {
            // The element has no attributes at all.
            el = new HtmlInputElement(initialType, "", "");
        }

        // Every element leaves here with its clickerJs already set, and value inputs also have
        // their placeHolderType set.
        JScriptCreator.setInteractorJS(el);
        return el;
    }

    /**
     * @return The HTML text of all the forms that were found in the given HTML, "html", is returned.
     */
    public static List<String> getForms(String html) {
        Document doc = Jsoup.parse(html);
        List<String> forms = new LinkedList<>();
        for (Element e : doc.select("form")) {
            forms.add(e.outerHtml());
        }

        return forms;
    }

    /**
     * Retrieves the interactable elements from a given HTML body.
     * <p>
     * CSS selectors that are currently handled include: form, input, button, a, span, select, ul.
     *
     * @param html The HTML body to extract the interactable elements from.
     * @return A list of HtmlElement objects found in the given HTML body.
     */
    public static List<HtmlElement> getInteractableElements(String html) {
        // Keyed by hashCode, so an element found again in a later pass replaces the earlier entry
        // but keeps its first insertion position.
        Map<Integer, HtmlElement> elementsMap = new LinkedHashMap<>();
        // Elements created in the current pass. They are passed to createHtmlElement so that
        // duplicate identifiers within a pass get a different attribute.
        List<HtmlElement> tmp = new LinkedList<>();
        final Document doc = Jsoup.parse(html);

        // Inputs are read per form so that each one records its form's identifier. tmp is not
        // cleared between forms, so collisions are resolved across all forms.
        for (Element e : doc.select("form")) {
            if (amIHiding(e)) {
                continue;
            }
            // Forms get no collision list, so two forms with the same identifier share one map
            // entry.
            HtmlElement formElement = createHtmlElement(e, HtmlElementType.FORM, null);
            String formIdentifierKey = formElement.identifierName;
            String formIdentifierValue = formElement.identifierValue;

            for (Element c : e.select("input")) {
                if (isAnybodyHidden(c)) {
                    continue;
                }

                // type takes precedence over role. An input with neither is taken as text, the HTML default.
                String type = "";
                if (c.hasAttr("type")) {
                    type = c.attr("type");
                } else if (c.hasAttr("role")) {
                    type = c.attr("role");
                }

                if (StringUtil.isNullOrEmpty(type)) type = "text";

                switch (type.toLowerCase()) {
                    case "text":
                    case "email":
                    case "password":
                    case "tel":
                    case "number":
                    case "image":
                        // createHtmlElement always builds an HtmlInputElement, so this cast holds.
                        HtmlInputElement inputElement = (HtmlInputElement) createHtmlElement(c, HtmlElementType.searchEnum(type), tmp);
                        inputElement.formIdentifierKey = formIdentifierKey;
                        inputElement.formIdentifierValue = formIdentifierValue;

                        elementsMap.put(inputElement.hashCode(), inputElement);
                        tmp.add(inputElement);
                        break;
                }
            }
            elementsMap.put(formElement.hashCode(), formElement);
        }

        // Implicit submits.
        tmp.clear();
        // Takes submit inputs anywhere in the page, inside a form or not.
        for (Element c : doc.select("input")) {
            if (isAnybodyHidden(c)) {
                continue;
            }

            String type = "";
            if (c.hasAttr("type")) {
                type = c.attr("type");
            } else if (c.hasAttr("role")) {
                type = c.attr("role");
            }

            if (StringUtil.isNullOrEmpty(type)) continue;

            switch (type.toLowerCase()) {
                case "submit":
                    HtmlElement element = createHtmlElement(c, HtmlElementType.searchEnum(type), tmp);
                    elementsMap.put(element.hashCode(), element);
                    tmp.add(element);
                    break;
            }
        }

        // Buttons.
        tmp.clear();
        for (Element c : doc.select("button")) {
            if (isAnybodyHidden(c)) {
                continue;
            }
            String type = "";
            if (c.hasAttr("type")) {
                type = c.attr("type");
            } else if (c.hasAttr("role")) {
                type = c.attr("role");
            }

            HtmlElementType t;
            if (!StringUtil.isNullOrEmpty(type)) {
                switch (type.toLowerCase()) {
                    case "button":
                    case "submit":
                        t = HtmlElementType.searchEnum(type);
                        break;
                    default:
                        continue;
                }
            } else {
                // A button with neither type nor role is still taken, as BUTTON.
                t = HtmlElementType.BUTTON;
            }

            HtmlElement element = createHtmlElement(c, t, tmp);
            elementsMap.put(element.hashCode(), element);
            tmp.add(element);
        }

        // Either input or button.
        tmp.clear();
        // Takes submit and button inputs again. An input found twice hashes alike and replaces its
        // earlier entry. Inputs with no type or role are skipped here.
        for (Element c : doc.select("input")) {
            if (isAnybodyHidden(c)) {
                continue;
            }

            String type = "";
            if (c.hasAttr("type")) {
                type = c.attr("type");
            } else if (c.hasAttr("role")) {
                type = c.attr("role");
            }

            HtmlElementType t;
            if (!StringUtil.isNullOrEmpty(type)) {
                switch (type.toLowerCase()) {
                    case "button":
                    case "submit":
                        t = HtmlElementType.searchEnum(type);
                        break;
                    default:
                        continue;
                }
            } else {
                continue;
            }

            HtmlElement element = createHtmlElement(c, t, tmp);
            elementsMap.put(element.hashCode(), element);
            tmp.add(element);
        }

        tmp.clear();
        for (Element c : doc.select("input")) {
            if (isAnybodyHidden(c)) {
                continue;
            }

            String type = "";
            if (c.hasAttr("type")) {
                type = c.attr("type");
            } else if (c.hasAttr("role")) {
                type = c.attr("role");
            }

            // type may be "" here, and then it matches neither case.
            switch (type.toLowerCase()) {
                case "checkbox":
                case "radio":
                    HtmlElement element = createHtmlElement(c, HtmlElementType.searchEnum(type), tmp);
                    elementsMap.put(element.hashCode(), element);
                    tmp.add(element);
                    break;
            }
        }

        // Buttons which are anchors.
        tmp.clear();
        for (Element c : doc.select("a")) {
            if (isAnybodyHidden(c)) {
                continue;
            }

            String htmlClass = c.attr("class").toLowerCase();
            boolean hasHref = c.hasAttr("href");
            // An anchor counts if it has a button-like class with an href other than ".", or an
            // onclick, or a javascript href.
            if ((c.hasAttr("class") && (htmlClass.contains("button") || htmlClass.contains("btn")) && hasHref && !(c.attr("href").equals(".")))
                    || c.hasAttr("onclick") || hasHref && StringUtil.containsIgnoreCase(c.attr("href"), "javascript")) {
                HtmlElement element = createHtmlElement(c, HtmlElementType.ANCHOR, tmp);
                elementsMap.put(element.hashCode(), element);
                tmp.add(element);
            }
        }

        // Buttons which are spans.
        for (Element c : doc.select("span")) {
            // tmp is not cleared before this pass, so spans are also checked for collisions
            // against the anchors.
            if (isAnybodyHidden(c)) {
                continue;
            }
            if ((c.hasAttr("class") && (c.attr("class").toLowerCase().contains("button") || c.attr("class").toLowerCase().contains("btn"))) || c.hasAttr("onclick")) {
                HtmlElement element = createHtmlElement(c, HtmlElementType.SPAN, tmp);
                elementsMap.put(element.hashCode(), element);
                tmp.add(element);
            }
        }

        for (Element c : doc.select("select")) {
            if (isAnybodyHidden(c)) {
                continue;
            }
            // select and ul elements get no collision list.
            HtmlElement s = createHtmlElement(c, HtmlElementType.SELECT, null);
            elementsMap.put(s.hashCode(), s);
        }

        for (Element ul : doc.select("ul")) {
            // Only lists with an onclick are taken. Their click goes to the first item.
            if (ul.hasAttr("onclick")) {
                if (!isAnybodyHidden(ul)) {
                    HtmlElement element = createHtmlElement(ul, HtmlElementType.UL, null);
                    elementsMap.put(element.hashCode(), element);
                }
            }
        }

        LinkedList<HtmlElement> interactableElements = new LinkedList<>(elementsMap.values());
        // HtmlElementComparator decides the final order.
        Collections.sort(interactableElements, new HtmlElementComparator());
        return interactableElements;
    }

    /**
     * Checks the meta tags in the body of the HTML page for a refresh redirect.
     *
     * @return true If there is a meta refresh redirect present.
     */
    public static boolean hasMetaRefresh(String html) {
        final Document doc = Jsoup.parse(html);
        Elements metas = doc.select("meta");
        for (Element meta : metas) {
            if (!meta.hasAttr("http-equiv")) {
                continue;
            }
            // http-equiv is compared case-insensitively. The content value (delay, target) is not
            // examined.
            if (meta.attr("http-equiv").equalsIgnoreCase("refresh")) {
                return true;
            }
        }

        return false;
    }

    // Checks whether an element or any of its parents is hidden. If hidden, then the interaction will not be possible.
    private static boolean isAnybodyHidden(Element e) {
        // Only the exact lowercase value "hidden" matches here.
        if (e.attr("type").equals("hidden")) return true;

        if (amIHiding(e)) return true;

        // parents() walks every ancestor up to the root, so a hidden wrapper anywhere above hides
        // the element.
        for (Element p : e.parents()) {
            if (amIHiding(p)) {
                return true;
            }
        }

        return false;
    }
}
