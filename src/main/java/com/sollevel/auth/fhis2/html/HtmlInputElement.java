package com.sollevel.auth.fhis2.html;

/**
 * An interactable element that may also record the form it belongs to.
 */
public class HtmlInputElement extends HtmlElement {
    String formIdentifierKey;
    String formIdentifierValue;
    private String inputValue;
    private String monitorJs;

    HtmlInputElement(HtmlElementType type, String identifierName, String identifierValue) {
        super(type, identifierName, identifierValue);
    }

    @Override
    protected HtmlInputElement clone() {
        // Copies every field declared here plus clickerJs from the base.
        HtmlInputElement inputElement = new HtmlInputElement(this.htmlElementType, this.identifierName, this.identifierValue);
        inputElement.clickerJs = this.clickerJs;
        inputElement.formIdentifierKey = this.formIdentifierKey;
        inputElement.formIdentifierValue = this.formIdentifierValue;
        inputElement.inputValue = this.inputValue;
        inputElement.monitorJs = this.monitorJs;
        return inputElement;
    }

    @Override
    public int hashCode() {
        // Only identifier name, value and type are hashed. The same input in two forms, or with
        // different JS, therefore hashes alike and shares one entry in the extractor's map.
        int result = 7;
        result = 31 * result + ((this.identifierName == null) ? 0 : this.identifierName.hashCode());
        result = 31 * result + ((this.identifierValue == null) ? 0 : this.identifierValue.hashCode());
        result = 31 * result + ((this.htmlElementType == null) ? 0 : this.htmlElementType.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "HtmlInputElement{" +
                "mElementType = " + htmlElementType +
                "\n, mIdentifierName = " + identifierName +
                "\n, mIdentifierValue = " + identifierValue +
                "\n, clickerJs = " + clickerJs +
                "\n, formIdentifierKey = " + formIdentifierKey +
                "\n, formIdentifierValue = " + formIdentifierValue +
                "\n, inputValue = " + inputValue +
                "\n, monitorJs = " + monitorJs +
                "\n" + '}' + '\n';
    }
}
