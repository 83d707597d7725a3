package com.fendatro.smartconnect;

/**
 * Thrown by the SmartConnect API when a call cannot be served, e.g. before the SDK is
 * initialized or with invalid arguments.
 */
public class SMCException extends Exception {

    public SMCException(String message) {
        super(message);
    }
}
