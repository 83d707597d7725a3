package com.weldezo.flow.report.helper;

/**
 * String resource ids of the problem report e-mail: who it goes to and its subject.
 */
public interface GeneralResProvider {
    int getEmailTo();

    int getEmailSubject();
}
