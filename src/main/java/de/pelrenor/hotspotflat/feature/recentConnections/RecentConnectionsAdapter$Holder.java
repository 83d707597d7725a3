package de.pelrenor.hotspotflat.feature.recentConnections;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import de.pelrenor.hotspotflat.R;

/**
 * Row holder for one recent connection: name, date and hotspot icon, filled by its binding class.
 */
class RecentConnectionsAdapter$Holder extends RecyclerView.ViewHolder {
    @BindView(R.id.conn_name)
    TextView mConnName;
    @BindView(R.id.conn_date)
    TextView mConnDate;
    @BindView(R.id.ic_hotspot)
    ImageView mHotspot;

    RecentConnectionsAdapter$Holder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }
}
