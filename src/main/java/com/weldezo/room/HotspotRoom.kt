/*
 * Holds one hotspot record with an Int uid; every other field, from SSID to cityId, may be null.
 */
package com.weldezo.room

data class HotspotRoom (
        val uid: Int,
        val SSID: String?,
        val siteType: String?,
        val siteName: String?,
        val latitude: Double?,
        val longitude: Double?,
        val city: String?,
        val state: String?,
        val country: String?,
        val siteAddress: String?,
        val distance: Double?,
        val cityId: Int?
)
