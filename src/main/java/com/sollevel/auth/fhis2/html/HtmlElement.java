package com.sollevel.auth.fhis2.html;

/**
 * An interactable element of a page, identified by one of its attributes, with the JS that acts
 * on it (clickerJs) and, for value inputs, the kind of random value to put in it.
 */
public abstract class HtmlElement {
    public final HtmlElementType htmlElementType;
    public final String identifierName;
    public final String identifierValue;
    public String clickerJs;
    public String placeHolderType;
    public int pageNumber;

    HtmlElement(HtmlElementType type, String identifierName, String identifierValue) {
        this.htmlElementType = type;
        this.identifierName = identifierName;
        this.identifierValue = identifierValue;
    }

    @Override
    protected abstract HtmlElement clone();

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof HtmlElement)) return false;
        HtmlElement other = (HtmlElement) o;
        return htmlElementType == other.htmlElementType
                && (identifierName == null ? other.identifierName == null : identifierName.equals(other.identifierName))
                && (identifierValue == null ? other.identifierValue == null : identifierValue.equals(other.identifierValue));
    }

    @Override
    public int hashCode() {
        int result = 7;
        result = 31 * result + ((identifierName == null) ? 0 : identifierName.hashCode());
        result = 31 * result + ((identifierValue == null) ? 0 : identifierValue.hashCode());
        result = 31 * result + ((htmlElementType == null) ? 0 : htmlElementType.hashCode());
        return result;
    }
}
