/*
 * Shows Places autocomplete predictions as a RecyclerView list, one row per prediction with its
 * full text. setLocationsList replaces the list and clearAdapter empties it, each redrawing every
 * row; tapping a row's name passes that prediction to onLocationClicked.
 */
package de.pelrenor.hotspotflat.feature.header

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.libraries.places.api.model.AutocompletePrediction

import de.pelrenor.hotspotflat.R
import de.pelrenor.hotspotflat.ViewIds

class LocationsAdapter(
        private val onLocationClicked: (AutocompletePrediction) -> Unit
) : RecyclerView.Adapter<LocationsAdapter.LocationViewHolder>() {

    /**
     * Set from the parent view on each onCreateViewHolder; reading it before any view holder
     * exists throws.
     */
    lateinit var context: Context

    private var locations: List<AutocompletePrediction> = emptyList()

    fun clearAdapter() {
        locations = emptyList()
        notifyDataSetChanged()
    }

    override fun getItemCount() = locations.size

    override fun onBindViewHolder(holder: LocationViewHolder, position: Int) {
        if (position == RecyclerView.NO_POSITION) return
        val location = locations[position]

        holder.bind(location)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LocationViewHolder {
        context = parent.context
        val view = LayoutInflater.from(context).inflate(R.layout.location_prediction_list_item, parent, false)

        return LocationViewHolder(view)
    }

    fun setLocationsList(locations: List<AutocompletePrediction>) {
        this.locations = locations
        notifyDataSetChanged()
    }

    inner class LocationViewHolder(val containerView: View) : RecyclerView.ViewHolder(containerView) {
        init {
            containerView.findViewById<TextView>(ViewIds.locationNameTv).setOnClickListener {
                // The listener, attached once per holder, reads the position at click time; it is
                // NO_POSITION when the row has no current item, such as right after
                // notifyDataSetChanged, and such clicks are ignored.
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    onLocationClicked(locations[adapterPosition])
                }
            }
        }

        internal fun bind(location: AutocompletePrediction) {
            // getFullText(null) returns the plain text without style spans for matched substrings.
            containerView.findViewById<TextView>(ViewIds.locationNameTv).text = location.getFullText(null)
        }

    }

}
