/*
 * Gathers what the login step needs. The AmIOn result is fixed at construction; the credentials,
 * the AmIOn list, the FHIS data, the three iSEEL values and five in-flight service APIs are all
 * set afterwards through setters and stay null until then. Each getter returns the stored
 * reference as it is.
 */
package com.sollevel.conn.payload;

import com.sollevel.auth.fhis.data.FhisLoginData;
import com.sollevel.conn.Credentials;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumConnectionMode;
import com.sollevel.data.inflightv2.AuthService;
import com.sollevel.util.AmIOnEntry;

import java.util.ArrayList;

/**
 * What the login needs: the AmIOn result that showed the portal, the credentials, the AmIOn list,
 * FHIS data, the iSEEL key and the in-flight service APIs.
 */
public class LoginPayload extends ConnectivityPayload {
    private final AmIOnResult mAmIOnResult;
    private Credentials mCredentials;
    private ArrayList<AmIOnEntry> mAmIonList;
    private FhisLoginData mFhisLoginInfo;
    private String mISEELAlgorithm;
    private String mISEELPublicKey;
    private String mISEELKeyVersion;
    private AuthService.Api mAuthDeviceApi;
    private AuthService.Api mInflightAuthCheckApi;
    private AuthService.Api mCaptchaRequestApi;
    private AuthService.Api mCaptchaValidateApi;
    private AuthService.Api mFlightInfoApi;

    /**
     * previousResult is the AmIOn result from the run that met the portal; it cannot be replaced
     * after construction.
     */
    public LoginPayload(EnumConnectionMode connectionMode, WiFiNetwork network, AmIOnResult previousResult) {
        super(connectionMode, network);
        mAmIOnResult = previousResult;
    }

    public AmIOnResult getAmIOnResult() {
        return mAmIOnResult;
    }

    public Credentials getCredentials() {
        return mCredentials;
    }

    public void setCredentials(Credentials credentials) {
        mCredentials = credentials;
    }

    public ArrayList<AmIOnEntry> getAmIonList() {
        return mAmIonList;
    }

    /**
     * The list is stored by reference, so later changes the caller makes to it show here too.
     */
    public void setAmIonList(ArrayList<AmIOnEntry> amIonList) {
        mAmIonList = amIonList;
    }

    public FhisLoginData getFhisLoginData() {
        return mFhisLoginInfo;
    }

    public void setFhisLoginInfo(FhisLoginData fhisLoginInfo) {
        mFhisLoginInfo = fhisLoginInfo;
    }

    public String getISEELAlgorithm() {
        return mISEELAlgorithm;
    }

    /**
     * The iSEEL algorithm, key and key version are each set on their own, and nothing here checks
     * that all three are present.
     */
    public void setISEELAlgorithm(String algorithm) {
        mISEELAlgorithm = algorithm;
    }

    public String getISEELPublicKey() {
        return mISEELPublicKey;
    }

    public void setISEELPublicKey(String key) {
        mISEELPublicKey = key;
    }

    public String getISEELKeyVersion() {
        return mISEELKeyVersion;
    }

    public void setISEELKeyVersion(String version) {
        mISEELKeyVersion = version;
    }

    /**
     * The getter and setter names differ: setAuthDeviceApi stores the value this method returns.
     */
    public AuthService.Api getInflightAuthApi() {
        return mAuthDeviceApi;
    }

    public void setAuthDeviceApi(AuthService.Api api) {
        mAuthDeviceApi = api;
    }

    public AuthService.Api getInflightAuthCheckApi() {
        return mInflightAuthCheckApi;
    }

    public void setInflightAuthCheckApi(AuthService.Api api) {
        mInflightAuthCheckApi = api;
    }

    public AuthService.Api getCaptchaRequestApi() {
        return mCaptchaRequestApi;
    }

    public void setCaptchaRequestApi(AuthService.Api api) {
        mCaptchaRequestApi = api;
    }

    public AuthService.Api getCaptchaValidateApi() {
        return mCaptchaValidateApi;
    }

    public void setCaptchaValidateApi(AuthService.Api api) {
        mCaptchaValidateApi = api;
    }

    public AuthService.Api getFlightInfoApi() {
        return mFlightInfoApi;
    }

    public void setFlightInfoApi(AuthService.Api api) {
        mFlightInfoApi = api;
    }
}
