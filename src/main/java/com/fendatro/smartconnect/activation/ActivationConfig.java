package com.fendatro.smartconnect.activation;

/**
 * Credentials an activation is made with: user name, password and domain, with an optional
 * customer prefix.
 */
public class ActivationConfig {

    private final String userName;
    private final String password;
    private final String domain;
    private String prefix;

    public ActivationConfig(String userName, String password, String domain) {
        this.userName = userName;
        this.password = password;
        this.domain = domain;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getDomain() {
        return domain;
    }

    public String getPrefix() {
        return prefix;
    }
}
