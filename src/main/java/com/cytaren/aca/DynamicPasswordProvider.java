package com.cytaren.aca;

/**
 * Makes the dynamic (time based) password and the one-time password of an account from its keys.
 */
public interface DynamicPasswordProvider
{
    String getDynamicPassword(String key1, String key2, int timeFactor, String account, String platform);

    String getOTPPassword(String key1, String key2, int timeFactor, String account, String platform);
}
