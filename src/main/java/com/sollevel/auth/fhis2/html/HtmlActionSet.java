package com.sollevel.auth.fhis2.html;

import java.util.LinkedList;
import java.util.List;

/**
 * The actions run on a page in one go: fill in the page's values, then one click or submit.
 * timesToBeExecuted grows when the pages it leads to offer more sets to try.
 */
public class HtmlActionSet {
    public final List<HtmlElement> actionList = new LinkedList<>();
    public int timesExecuted = 0;
    public int timesToBeExecuted = 1;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("HtmlActionSet{");
        for (HtmlElement e : actionList) {
            sb.append(e.htmlElementType).append(' ').append(e.identifierName).append('=').append(e.identifierValue).append("; ");
        }
        return sb.append('}').toString();
    }
}
