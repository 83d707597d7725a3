package com.sollevel.auth.fhis2.html;

import java.util.LinkedList;
import java.util.List;

/**
 * Builds the sets of actions to try on a page: one set per element that clicks or submits, each
 * preceded by all the page's value inputs and choices. A page without such an element gives no
 * set.
 */
public class ActionSetCreator {

    public static LinkedList<HtmlActionSet> createActionList(List<HtmlElement> interactableElements) {
        List<HtmlElement> fillers = new LinkedList<>();
        List<HtmlElement> triggers = new LinkedList<>();
        for (HtmlElement e : interactableElements) {
            if (e.htmlElementType.isTrigger()) {
                triggers.add(e);
            } else {
                fillers.add(e);
            }
        }

        LinkedList<HtmlActionSet> actionSets = new LinkedList<>();
        for (HtmlElement trigger : triggers) {
            HtmlActionSet actionSet = new HtmlActionSet();
            // Each set holds its own copies, since running a set records its page on them.
            for (HtmlElement filler : fillers) {
                actionSet.actionList.add(filler.clone());
            }
            actionSet.actionList.add(trigger.clone());
            actionSets.add(actionSet);
        }
        return actionSets;
    }
}
