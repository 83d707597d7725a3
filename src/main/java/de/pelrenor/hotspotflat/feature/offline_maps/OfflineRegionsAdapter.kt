/*
 * Shows saved offline map regions in a RecyclerView. setOfflineRegions replaces the whole list,
 * and each row reads its name and size from the region's JSON metadata. Tapping a row's delete
 * icon only reports that region to OfflineRegionListener. The owner then calls removeRegion, which
 * drops the row and calls RemoveListener before the animated removal.
 */
package de.pelrenor.hotspotflat.feature.offline_maps

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mapbox.mapboxsdk.offline.OfflineRegion
import de.pelrenor.hotspotflat.R
import java.nio.charset.StandardCharsets
import kotlinx.android.extensions.LayoutContainer
import org.json.JSONException
import org.json.JSONObject

class OfflineRegionsAdapter(
        private val listener: OfflineRegionListener,
        private val updateListener: RemoveListener
) : RecyclerView.Adapter<OfflineRegionsAdapter.RegionViewHolder>() {

    /**
     * Backing list: setOfflineRegions replaces it entirely and removeRegion shrinks it in place.
     */
    private var regions = ArrayList<OfflineRegion>()

    override fun getItemCount(): Int = regions.size

    override fun onBindViewHolder(holder: RegionViewHolder, position: Int) {
        holder.bind(regions[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RegionViewHolder =
            RegionViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_saved_offline_maps_list, parent, false))

    inner class RegionViewHolder(override val containerView : View) : RecyclerView.ViewHolder(containerView),
            LayoutContainer {

        fun bind(region: OfflineRegion) {
            // region metadata is a UTF-8 JSON object holding the name and size of the region
            val jsonObject = JSONObject(String(region.metadata, StandardCharsets.UTF_8))
            // A missing key or wrong value type throws JSONException, which is only printed;
            // binding carries on, so the delete icon still gets its click listener.
            try {
                containerView.findViewById<TextView>(R.id.offline_maps_city_name).text = jsonObject.getString("OFFLINE_REGION_NAME_KEY")
                // The size is read as an integer and formatted through the map_size_mb string
                // resource.
                containerView.findViewById<TextView>(R.id.size_tv).text = containerView.context.getString(R.string.map_size_mb, jsonObject.getInt("OFFLINE_REGION_SIZE_KEY"))
            } catch (exception: JSONException) {
                exception.printStackTrace()
            }
            // Set again on every bind so a recycled holder reports the region it currently shows.
            containerView.findViewById<ImageView>(R.id.delete_offline_map).setOnClickListener {
                listener.onDeleteClicked(region)
            }
        }
    }

    fun setOfflineRegions(offlineRegions: Array<out OfflineRegion>) {
        // Copies the array into a new list, so later changes to the array do not reach the
        // adapter; every row is then redrawn.
        regions = offlineRegions.toCollection(ArrayList())
        notifyDataSetChanged()
    }

    fun removeRegion(offlineRegion: OfflineRegion) {
        // The index is taken before removeAt so notifyItemRemoved gets the old position; for
        // example, removing the second of three regions notifies position 1.
        val index = regions.indexOf(offlineRegion)
        regions.removeAt(index)
        // Runs after the list has shrunk, so getItemCount already gives the new count.
        updateListener.onRemoved()
        notifyItemRemoved(index)
    }

    interface RemoveListener {
        fun onRemoved()
    }

    interface OfflineRegionListener {
        fun onDeleteClicked(region: OfflineRegion)
    }
}
