/*
 * Shows hotspot rows in a RecyclerView and narrows them by a text query. refreshList rebuilds the
 * master list from Hotspot objects. The Filter computes a matching subset on a worker thread and
 * publishes it as filteredResults on the main thread. Binding, item count and row creation all
 * read filteredResults. Until a non-empty query is published, filteredResults is the same list
 * object as allResults, so refreshing the master list also changes what is shown. Each row's
 * directions button opens a navigation intent for that row's address.
 */
package app.wifi.search;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resource.LayoutIds;
import app.resource.ViewIds;

import com.weldezo.model.Hotspot;

import java.util.ArrayList;
import java.util.List;

public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.SearchResultHolder> implements Filterable {

    private ArrayList<HotspotResult> allResults;
    private ArrayList<HotspotResult> filteredResults;
    private Context context;
    /**
     * Last query the filter published; refreshList reruns it so that a narrowed view stays
     * narrowed after new data arrives.
     */
    private CharSequence lastConstraint;

    public SearchResultAdapter(ArrayList<HotspotResult> allResults, Context context) {
        this.allResults = allResults;
        // The list is aliased, not copied, so before any filtering the displayed rows are the
        // master rows themselves.
        this.filteredResults = allResults;
        this.context = context;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                String query = constraint.toString();
                ArrayList<HotspotResult> result;
                // An empty query returns the master list object itself, which restores the alias;
                // for example, clearing the search box makes filteredResults == allResults again.
                if (query.isEmpty()) {
                    result = allResults;
                } else {
                    ArrayList<HotspotResult> matches = new ArrayList<>();
                    // Locks the same list that refreshList locks, so the scan never sees a
                    // half-rebuilt list.
                    synchronized (allResults) {
                        for (HotspotResult h : allResults) {
                            // Case-insensitive substring match on either the hotspot name or the
                            // address; for example, query "MAIN" matches the address "12 main st".
                            if (h.getHotspotName().toLowerCase().contains(query.toLowerCase()) || h.getLocationAddress().toLowerCase().contains(query.toLowerCase())) {
                                matches.add(h);
                            }
                        }
                    }
                    result = matches;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread, so the list swap and the RecyclerView notification
                // happen where views may be touched.
                filteredResults = (ArrayList<HotspotResult>) results.values;
                lastConstraint = constraint;
                SearchResultAdapter.this.notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getItemCount() {
        return filteredResults.size();
    }

    @Override
    public void onBindViewHolder(SearchResultHolder holder, int position) {

        holder.titleView.setText(filteredResults.get(position).getLocationName());
        holder.addressView.setText(filteredResults.get(position).getLocationAddress());
        holder.wifiNameView.setText(filteredResults.get(position).getHotspotName());
        // The Integer is turned into text with a " min" suffix; for example, 7 becomes "7 min".
        holder.distanceView.setText(filteredResults.get(position).getLocationWalkDuration() + " min");
        // Stored on the holder so that a click uses the address of whichever row the recycled
        // holder is bound to at that moment.
        holder.destinationAddress = filteredResults.get(position).getLocationAddress();
    }

    @Override
    public SearchResultHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SearchResultHolder(LayoutInflater.from(context).inflate(LayoutIds.holder_search_result, parent, false));
    }

    public class SearchResultHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView addressView;
        TextView distanceView;
        TextView wifiNameView;
        TextView directionsButton;
        String destinationAddress;

        public SearchResultHolder(View view) {

            super(view);

            titleView = view.findViewById(ViewIds.search_result_title_tv);
            addressView = view.findViewById(ViewIds.search_result_address);
            distanceView = view.findViewById(ViewIds.search_result_distance);
            wifiNameView = view.findViewById(ViewIds.search_result_wifi_name);
            directionsButton = view.findViewById(ViewIds.search_result_directions_btn);
            // The listener is set once per holder; it reads destinationAddress at click time, not
            // at creation.
            directionsButton.setOnClickListener(this::startNavigation);
        }

        private void startNavigation(View view) {
            // The address is URI-encoded before it is joined to the navigation scheme, so spaces
            // and commas survive; whichever installed app handles that scheme resolves the intent.
            Intent navigationIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + Uri.encode(destinationAddress)));
            context.startActivity(navigationIntent);
        }
    }


    public void refreshList(List<Hotspot> hotspots) {

        synchronized (allResults) {
            allResults.clear();

            // Convert list of hotspots data objects to list of HotspotResult data objects for UI
            for (Hotspot h: hotspots) {
                // The site name fills both the location name and the hotspot name; the distance is
                // cast to int, which truncates, for example, 7.9 to 7.
                allResults.add(new HotspotResult(h.getSiteName(), h.getAddress(), (int)(h.getDistance()), h.getSiteName()));
            }
        }

        // Notifying here covers the unfiltered case, where filteredResults is allResults and
        // already holds the new rows.
        notifyDataSetChanged();
        // When a narrower list is showing, it is a separate snapshot of the old rows, so the last
        // query is rerun against the new master list, and publishResults then notifies again.
        if (filteredResults != allResults && lastConstraint != null) {
            getFilter().filter(lastConstraint);
        }
    }
}
