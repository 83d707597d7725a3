package com.weldezo.flow.inbox;

public enum MESSAGE_TYPE {
    MESSAGE,
    PROMO,
    HOTSPOT,
    SETTINGS,
    INFO,
}
