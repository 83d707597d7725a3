package com.sollevel.auth.fhis2.html;

/**
 * The kinds of interactable HTML elements. The order is the order in which HtmlElementComparator
 * sorts them: values are filled in first, then choices made, then the page submitted.
 */
public enum HtmlElementType {
    TEXT,
    EMAIL,
    PASSWORD,
    TEL,
    NUMBER,
    CHECKBOX,
    RADIO,
    SELECT,
    UL,
    IMAGE,
    SUBMIT,
    BUTTON,
    ANCHOR,
    SPAN,
    FORM,
    UNKNOWN;

    /**
     * @return the type whose name matches the given input type, ignoring case, or UNKNOWN
     */
    public static HtmlElementType searchEnum(String type) {
        for (HtmlElementType t : values()) {
            if (t.name().equalsIgnoreCase(type)) {
                return t;
            }
        }
        return UNKNOWN;
    }

    /**
     * @return true for the types whose action clicks or submits, and so may leave the page
     */
    boolean isTrigger() {
        switch (this) {
            case IMAGE:
            case SUBMIT:
            case BUTTON:
            case ANCHOR:
            case SPAN:
            case FORM:
            case UL:
                return true;
            default:
                return false;
        }
    }
}
