/*
 * Binds a list of recent connections to rows of holder_recent_connection, one row per element in
 * list order. Each bind sets the name, turns the id into a date and time, and shows or hides the
 * hotspot icon by the connection's flag. The holder finds its views once, through ButterKnife.
 */
package de.pelrenor.hotspotflat.feature.recentConnections;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.pelrenor.hotspotflat.R;
import de.pelrenor.hotspotflat.model.RecentConnection;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * Shows the connections in the order given: the network's name, the time of the connect and, for
 * the service's own hotspots, the hotspot icon.
 */
public class RecentConnectionsAdapter extends RecyclerView.Adapter<RecentConnectionsAdapter.Holder> {

    private final List<RecentConnection> connections;

    public RecentConnectionsAdapter(List<RecentConnection> connections) {
        // Keeps the caller's list itself, not a copy; later changes to it appear once the adapter
        // is notified.
        this.connections = connections;
    }

    @Override
    public RecentConnectionsAdapter.Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecentConnectionsAdapter.Holder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.holder_recent_connection, parent, false));
    }

    @Override
    public void onBindViewHolder(RecentConnectionsAdapter.Holder holder, int position) {
        RecentConnection connection = connections.get(position);
        holder.mConnName.setText(connection.getConnName());
        // The id is read as milliseconds since the epoch, which is what Date(long) takes, and is
        // formatted in the device's locale and time zone with a medium date and a short time; a
        // new formatter is made on every bind.
        holder.mConnDate.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(new Date(connection.getId())));
        // INVISIBLE keeps the icon's space, so rows with and without the icon keep the same
        // layout.
        holder.mHotspot.setVisibility(connection.isIPass() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return connections.size();
    }

    /**
     * Row holder for one recent connection: name, date and hotspot icon, filled by its binding class.
     */
    static class Holder extends RecyclerView.ViewHolder {
        @BindView(R.id.conn_name)
        TextView mConnName;
        @BindView(R.id.conn_date)
        TextView mConnDate;
        @BindView(R.id.ic_hotspot)
        ImageView mHotspot;

        Holder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
