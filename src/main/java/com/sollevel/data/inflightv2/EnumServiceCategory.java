package com.sollevel.data.inflightv2;

/**
 * The kinds of API an in-flight auth service offers, as the policy's category attribute names
 * them.
 */
public enum EnumServiceCategory
{
    ServiceStatus,
    ArchCheckURL,
    FlightInformation,
    PortalStatus,
    AirlinePortal,
    ActivateDevice,
    ActivationState,
    CaptchaURL,
    ValidateCaptchaURL,
    FalsePositiveStatus;

    /**
     * The category of the given name, ignoring case; null for an unknown name.
     */
    public static EnumServiceCategory searchEnum(String name)
    {
        for (EnumServiceCategory category : values()) {
            if (category.name().equalsIgnoreCase(name))
                return category;
        }
        return null;
    }
}
