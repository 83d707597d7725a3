package de.pelrenor.hotspotflat.model

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

/*----------------------------------------------------------
 *|  OfflineCountry
 *-----------------------------------------------------------
 *|  holds a country and its cities
 */
data class OfflineCountry(
        @SerializedName("name")
        var name: String? = null,

        @SerializedName("cities")
        var cities: ArrayList<OfflineCity> = ArrayList()
)
