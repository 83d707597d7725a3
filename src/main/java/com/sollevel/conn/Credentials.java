package com.sollevel.conn;

/**
 * Simple wrapper class for authentication credentials.
 */
public class Credentials 
{
    /**
     * All fields are final and set once in the constructor; there are no setters.
     */
    private final String mUsername;
    private final String mCustomerPrefix;
    private final String mPassword;
    private final String mDomain;
    private final boolean mIsCredentialsFromAPI;

    /**
     * Constructor to use Credentials with customer prefix
     * @param customerPrefix : customer prefix
     * @param username : username
     * @param password : password
     * @param domain : domain name
     * @param isCredentialsFromAPI : true only when login from API
     */
    public Credentials(String customerPrefix, String username, String password, String domain, boolean isCredentialsFromAPI)
    {
        // Argument order is prefix, username, password, domain. Values are stored as given with no
        // null or empty check, so the getters can return null.
        mUsername = username;
        mCustomerPrefix = customerPrefix;
        mPassword = password;
        mDomain = domain;
        mIsCredentialsFromAPI = isCredentialsFromAPI;
    }

    /**
     * Returns the customer prefix
     * @return String
     */
    public String getCustomerPrefix()
    {
        return mCustomerPrefix;
    }

    /**
     * Returns the domain
     * @return String
     */
    public String getDomain()
    {
        return mDomain;
    }

    /**
     * Returns the password
     * @return String
     */
    public String getPassword()
    {
        return mPassword;
    }

    /**
     * Returns the username
     * @return String
     */
    public String getUsername()
    {
        return mUsername;
    }

    /**
     * Returns true if login has happened from API
     * else returns false
     * @return boolean flag
     */
    public boolean isCredentialsFromAPI()
    {
        return mIsCredentialsFromAPI;
    }
}
