package de.pelrenor.hotspotflat.feature.recentConnections;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import de.pelrenor.hotspotflat.R;
import de.pelrenor.hotspotflat.feature.base.BaseFragment;

/**
 * Holds the recent connections list, filled by its binding class.
 */
public class RecentConnectionsFragment extends BaseFragment {

    @BindView(R.id.recent_rv)
    RecyclerView mRecyclerView;

}
