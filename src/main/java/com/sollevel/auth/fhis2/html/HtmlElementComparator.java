package com.sollevel.auth.fhis2.html;

import java.util.Comparator;

/**
 * Orders elements by their type (see HtmlElementType); the sort is stable, so elements of one
 * type keep their order on the page.
 */
public class HtmlElementComparator implements Comparator<HtmlElement> {
    @Override
    public int compare(HtmlElement a, HtmlElement b) {
        return a.htmlElementType.compareTo(b.htmlElementType);
    }
}
