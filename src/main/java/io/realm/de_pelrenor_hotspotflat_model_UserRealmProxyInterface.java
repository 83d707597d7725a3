/*
 * Getter and setter pairs for the ten persisted User fields; a field renamed in the model has to
 * change here too.
 */
package io.realm;


/**
 * Accessors through which a managed copy of User reads and writes its fields (in the form the
 * Realm annotation processor gives them).
 */
public interface de_pelrenor_hotspotflat_model_UserRealmProxyInterface {
    public String realmGet$accessToken();
    public String realmGet$autoLoginURL();
    public String realmGet$expiresIn();
    public String realmGet$ipassKeyEmail();
    /**
     * The three flags are primitive booleans, so they can never read as null, unlike the String
     * fields.
     */
    public boolean realmGet$isActivated();
    public boolean realmGet$isExpired();
    public boolean realmGet$isIpassUserNotFound();
    public String realmGet$name();
    public String realmGet$password();
    public String realmGet$userName();
    public void realmSet$accessToken(String accessToken);
    public void realmSet$autoLoginURL(String autoLoginURL);
    public void realmSet$expiresIn(String expiresIn);
    public void realmSet$ipassKeyEmail(String ipassKeyEmail);
    public void realmSet$isActivated(boolean isActivated);
    public void realmSet$isExpired(boolean isExpired);
    public void realmSet$isIpassUserNotFound(boolean isIpassUserNotFound);
    public void realmSet$name(String name);
    public void realmSet$password(String password);
    public void realmSet$userName(String userName);
}
