package com.sollevel.themis;

/**
 * The Themis key derived by ECDH, as a hex string, with the UUID the server gave for it.
 */
public class ThemisKey
{
    private String _key;
    private String _uuid;

    public ThemisKey(String key, String uuid)
    {
        _key = key;
        _uuid = uuid;
    }

    public String get_key()
    {
        return _key;
    }

    public String get_uuid()
    {
        return _uuid;
    }
}
