package de.pelrenor.hotspotflat.retrofit.body;

/**
 * Result of a call that returns nothing but success.
 */
public class EmptyBody {
}
