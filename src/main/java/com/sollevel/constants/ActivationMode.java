package com.sollevel.constants;

/**
 * How a profile activation was started.
 */
public enum ActivationMode {
    NONE,
    DEFAULT_ACTIVATE,
    EMAIL,
    URL_DRIVEN,
    WEB_WIZARD,
    PIN_PROFILEID
}
