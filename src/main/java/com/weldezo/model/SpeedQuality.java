package com.weldezo.model;

/**
 * What a measured connection is good enough for, from the best (VIDEO) down to EMAIL.
 */
public enum SpeedQuality {
    VIDEO, VOICE, WEB, EMAIL
}
