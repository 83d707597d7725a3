/*
 * List adapter that draws address strings, one text row per string. The exact string "footer" is
 * drawn as the attribution image instead of text. Tapping a text row passes that row's string to
 * the OnAddressSelectedListener given to the constructor. setAddresses swaps in a new list and
 * refreshes, and getFilter passes the current list through unchanged.
 */
package com.weldezo.flow.finder.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import app.resource.LayoutIds;
import app.resource.ViewIds;

import java.util.List;

public class AddressAdapter extends BaseAdapter implements Filterable {

    private List<String> addresses;

    private AddressAdapter.OnAddressSelectedListener addressSelectedListener;

    public AddressAdapter(AddressAdapter.OnAddressSelectedListener listener) {
        addressSelectedListener = listener;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getItem and getView are not reached before setAddresses.
        return addresses != null ? addresses.size() : 0;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                if (constraint != null) {
                    if (addresses != null) {
                        results.values = addresses;
                        results.count = addresses.size();
                    }
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public Object getItem(int position) {
        return addresses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay stable across setAddresses.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String currentAddress = addresses.get(position);
        AddressAdapter.AddressViewHolder holder;
        // Reuses convertView and its tagged holder; a new view gets its holder built and tagged
        // here.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_address, parent, false);
            holder = new AddressAdapter.AddressViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (AddressAdapter.AddressViewHolder) convertView.getTag();
        }
        // Rebinding the holder's address matters because a recycled holder's click listener reads
        // it.
        holder.address = currentAddress;
        holder.addressView.setText(holder.address);
        // Example: the list ["Main St", "footer"] shows a text row and then an image-only row.
        if (currentAddress.equals("footer")) {
            holder.poweredByGoogleView.setVisibility(View.VISIBLE);
            holder.addressView.setVisibility(View.GONE);
        } else {
            holder.poweredByGoogleView.setVisibility(View.GONE);
            holder.addressView.setVisibility(View.VISIBLE);
        }
        holder.poweredByGoogleView.setEnabled(false);
        return convertView;
    }

    public void setAddresses(List<String> addresses) {
        this.addresses = addresses;
        // Invalidating and then notifying a change makes the list view treat the old data as gone
        // and redraw from the new list.
        notifyDataSetInvalidated();
        notifyDataSetChanged();
    }

    public interface OnAddressSelectedListener {
        void onAddressSelected(String address);
    }

    class AddressViewHolder {

        TextView addressView;

        ImageView poweredByGoogleView;

        String address;

        AddressViewHolder(View view) {
            addressView = view.findViewById(ViewIds.text_view_address);
            poweredByGoogleView = view.findViewById(ViewIds.poweredByGoogleIv);
            // The listener is set once per inflated view; it reports the holder's current address,
            // not the one bound when the holder was created.
            addressView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onAddressClicked();
                }
            });
        }

        void onAddressClicked() {
            if (addressSelectedListener != null) {
                addressSelectedListener.onAddressSelected(address);
            }
        }
    }
}
