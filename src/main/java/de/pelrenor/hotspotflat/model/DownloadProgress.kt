/*
 * Tracks one city's download percentage and whether it is shown. Equality and hashCode use only
 * cityId, so collections treat entries for the same city as one regardless of progress.
 */
package de.pelrenor.hotspotflat.model

/*----------------------------------------------------------
 *|  DownloadProgress
 *-----------------------------------------------------------
 *|  progress of a city download, equal by city id
 */
data class DownloadProgress (
        var progress: Int,
        var cityId: Int,
        var isVisible: Boolean = true
) {
    override fun equals(other: Any?): Boolean {
        return if (other is DownloadProgress) {
            other.cityId == this.cityId
        } else {
            // Any other kind of value falls back to identity equality.
            super.equals(other)
        }
    }
    override fun hashCode(): Int {
        var result = 0
        result = 31 * result + cityId
        return result
    }
}
