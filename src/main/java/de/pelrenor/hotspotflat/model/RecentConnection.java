/*
 * Records one recent connection as a Realm model, with a numeric id, a connection name and an
 * isIPass flag. Every getter and setter delegates to the realmGet$/realmSet$ accessors so a Realm
 * proxy can take over storage. The second constructor sets all three values through those
 * accessors after the proxy context is injected.
 */
package de.pelrenor.hotspotflat.model;

import io.realm.RealmModel;
import io.realm.internal.RealmObjectProxy;
import io.realm.de_pelrenor_hotspotflat_model_RecentConnectionRealmProxyInterface;

public class RecentConnection implements RealmModel, de_pelrenor_hotspotflat_model_RecentConnectionRealmProxyInterface {
    private long id;
    private String connName;
    /**
     * The public accessors for this flag are isIPass() and setIPass(), while the Realm accessors
     * keep the isIPass name.
     */
    private boolean isIPass;

    public RecentConnection() {
        // Realm proxies need their object context set up on construction
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Sets id, name and flag in that order, each through its realmSet$ accessor.
     */
    public RecentConnection(long id, String connName, boolean isIPass){
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$id(id);
        realmSet$connName(connName);
        realmSet$isIPass(isIPass);
    }

    //Getters
    public String getConnName() {
        return realmGet$connName();
    }

    public long getId() {
        return realmGet$id();
    }

    public boolean isIPass() {
        return realmGet$isIPass();
    }

    //Setters
    public void setId(long id) {
        realmSet$id(id);
    }

    public void setConnName(String connName) {
        realmSet$connName(connName);
    }

    public void setIPass(boolean IPass) {
        realmSet$isIPass(IPass);
    }

    @Override
    public String realmGet$connName() {
        return connName;
    }

    @Override
    public long realmGet$id() {
        return id;
    }

    @Override
    public boolean realmGet$isIPass() {
        return isIPass;
    }

    @Override
    public void realmSet$connName(String connName) {
        this.connName = connName;
    }

    /**
     * Takes a primitive long, so an id of 0 is indistinguishable from one never set.
     */
    public void realmSet$id(long id) {
        this.id = id;
    }

    @Override
    public void realmSet$isIPass(boolean isIPass) {
        this.isIPass = isIPass;
    }

}
