/*
 * Holds a user's account data, login details, access token and account-state flags, as one Realm
 * model that Gson fills from JSON. Each field maps to the key given in its @SerializedName, which
 * differs from the field name for isExpired and isIpassUserNotFound. Every getter and setter
 * delegates to the matching realmGet$/realmSet$ accessor, so a Realm proxy subclass can override
 * storage, while a plain instance keeps the values in its fields. The isActivated flag has no
 * annotation and is read from a key of its own field name.
 */
package de.pelrenor.hotspotflat.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmModel;
import io.realm.de_pelrenor_hotspotflat_model_UserRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class User implements RealmModel, de_pelrenor_hotspotflat_model_UserRealmProxyInterface {

    @SerializedName("name")
    private String name;

    @SerializedName("password")
    private String password;

    @SerializedName("userName")
    private String userName;

    /**
     * The access token and its expiry are both kept as strings, and expiresIn is never converted
     * to a number here.
     */
    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("expires_in")
    private String expiresIn;

    @SerializedName("ipassKeyEmail")
    private String ipassKeyEmail;

    /**
     * Read from the key isExpiredUser rather than the field name, so renaming the field keeps
     * parsing intact but the annotation string must match the JSON.
     */
    @SerializedName("isExpiredUser")
    private boolean isExpired;

    /**
     * The key starts with a capital I, and Gson matches keys case-sensitively, so a lowercase key
     * would leave this false.
     */
    @SerializedName("IpassUserNotFound")
    private boolean isIpassUserNotFound;

    @SerializedName("autoLoginURL")
    private String autoLoginURL;

    /**
     * Without an annotation Gson uses the field name isActivated as the key, and a missing key
     * leaves the primitive at false.
     */
    private boolean isActivated;

    public User() {
        // Realm proxies need their object context set up on construction
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    //Getters
    public String getAccessToken() {
        return realmGet$accessToken();
    }

    public String getAutoLoginURL() {
        return realmGet$autoLoginURL();
    }

    public String getExpiresIn() {
        return realmGet$expiresIn();
    }

    public String getIpassKeyEmail() {
        return realmGet$ipassKeyEmail();
    }

    public String getName() {
        return realmGet$name();
    }

    public String getPassword() {
        return realmGet$password();
    }

    public String getUserName() {
        return realmGet$userName();
    }

    /**
     * Boolean getters drop the get prefix and use the field names, so isActivated() reads the
     * isActivated flag through realmGet$isActivated.
     */
    public boolean isActivated() {
        return realmGet$isActivated();
    }

    public boolean isExpired() {
        return realmGet$isExpired();
    }

    public boolean isIpassUserNotFound() {
        return realmGet$isIpassUserNotFound();
    }


    //Setters
    public void setAccessToken(String accessToken) {
        realmSet$accessToken(accessToken);
    }

    public void setActivated(boolean activated) {
        realmSet$isActivated(activated);
    }

    public void setAutoLoginURL(String autoLoginURL) {
        realmSet$autoLoginURL(autoLoginURL);
    }

    /**
     * Writes the isExpired flag via realmSet$isExpired; the capitalised parameter name has no
     * other effect.
     */
    public void setExpired(boolean IsExpired) {
        realmSet$isExpired(IsExpired);
    }

    public void setExpiresIn(String expiresIn) {
        realmSet$expiresIn(expiresIn);
    }

    public void setIpassKeyEmail(String ipassKeyEmail) {
        realmSet$ipassKeyEmail(ipassKeyEmail);
    }

    /**
     * Sets the flag that Gson reads from the IpassUserNotFound key.
     */
    public void setIpassUserNotFound(boolean ipassUserNotFound) {
        realmSet$isIpassUserNotFound(ipassUserNotFound);
    }

    public void setName(String name) {
        realmSet$name(name);
    }

    public void setPassword(String password) {
        realmSet$password(password);
    }

    public void setUserName(String userName) {
        realmSet$userName(userName);
    }

    @Override
    public String realmGet$accessToken() {
        return accessToken;
    }

    @Override
    public String realmGet$autoLoginURL() {
        return autoLoginURL;
    }

    @Override
    public String realmGet$expiresIn() {
        return expiresIn;
    }

    @Override
    public String realmGet$ipassKeyEmail() {
        return ipassKeyEmail;
    }

    @Override
    public boolean realmGet$isActivated() {
        return isActivated;
    }

    @Override
    public boolean realmGet$isExpired() {
        return isExpired;
    }

    @Override
    public boolean realmGet$isIpassUserNotFound() {
        return isIpassUserNotFound;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public String realmGet$password() {
        return password;
    }

    @Override
    public String realmGet$userName() {
        return userName;
    }

    @Override
    public void realmSet$accessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public void realmSet$autoLoginURL(String autoLoginURL) {
        this.autoLoginURL = autoLoginURL;
    }

    @Override
    public void realmSet$expiresIn(String expiresIn) {
        this.expiresIn = expiresIn;
    }

    @Override
    public void realmSet$ipassKeyEmail(String ipassKeyEmail) {
        this.ipassKeyEmail = ipassKeyEmail;
    }

    @Override
    public void realmSet$isActivated(boolean isActivated) {
        this.isActivated = isActivated;
    }

    @Override
    public void realmSet$isExpired(boolean isExpired) {
        this.isExpired = isExpired;
    }

    @Override
    public void realmSet$isIpassUserNotFound(boolean isIpassUserNotFound) {
        this.isIpassUserNotFound = isIpassUserNotFound;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$password(String password) {
        this.password = password;
    }

    @Override
    public void realmSet$userName(String userName) {
        this.userName = userName;
    }

}
