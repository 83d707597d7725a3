/*
 * City entry that Gson fills from cityId, cityName and stateName. Equality and hashing cover all
 * three fields, and toString builds the city's display text.
 */
package de.pelrenor.hotspotflat.model

import com.google.gson.annotations.SerializedName

/*----------------------------------------------------------
 *|  OfflineCity
 *-----------------------------------------------------------
 *|  is used to display the city and its state to the user
 */
data class OfflineCity(
        @SerializedName("cityId")
        var cityId: Int = -1,

        @SerializedName("cityName")
        var cityName: String? = null,

        @SerializedName("stateName")
        var stateName: String? = null
) {
        override fun equals(other: Any?): Boolean {
                return other != null && other is OfflineCity && this.cityId == other.cityId
                        && this.cityName == other.cityName && this.stateName == other.stateName
        }
        override fun hashCode(): Int {
                var result = cityId
                result = 31 * result + (cityName?.hashCode() ?: 0)
                result = 31 * result + (stateName?.hashCode() ?: 0)
                return result
        }
        override fun toString(): String {
                // A stateName that is null or the literal text "null" is left out, so ("Berlin",
                // null) gives "Berlin" and ("Austin", "Texas") gives "Austin, Texas".
                return if (stateName != null && stateName != "null") {
                        "$cityName, $stateName"
                } else {
                        // A missing cityName yields an empty string rather than "null".
                        cityName ?: ""
                }
        }
}
