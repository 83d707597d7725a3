package com.sollevel.constants;

/**
 * Why a Wi-Fi association failed.
 */
public enum EnumAssociationFailReason {
    ASSOCIATION_FAILED,
    FAILED_TO_OBTAIN_IP,
    EAP_CERTIFICATE_FAILURE,
    EAP_AUTHENTICATION_FAILURE,
    WIFI_KEY_INVALID
}
