package de.pelrenor.hotspotflat.model

import com.google.gson.annotations.SerializedName

/*----------------------------------------------------------
 *|  OfflineCityDetails
 *-----------------------------------------------------------
 *|  holds the bounds and zoom levels of an offline city
 */
data class OfflineCityDetails(
        @SerializedName("cityId")
        var cityId: Int = -1,

        @SerializedName("city")
        var city: String? = null,

        @SerializedName("northeastLat")
        var northEastLat: Double = 0.0,

        @SerializedName("northeastLng")
        var northEastLng: Double = 0.0,

        @SerializedName("southwestLat")
        var southWestLat: Double = 0.0,

        @SerializedName("southwestLng")
        var southWestLng: Double = 0.0,

        @SerializedName("minZoom")
        var minZoom: Float = 0f,

        @SerializedName("maxZoom")
        var maxZoom: Float = 0f,

        @SerializedName("dimension")
        var dimension: Int = 0
)
