package com.sollevel.themis;

/**
 * The server's answer to an HTTP key exchange: its public key coordinates (Base64), the key id,
 * the caller id and the time to wait before the next exchange, in seconds.
 */
class ThemisKeyExchangeResponse
{
    String serverX;
    String serverY;
    String id;
    String cid;
    long ttml;
}
