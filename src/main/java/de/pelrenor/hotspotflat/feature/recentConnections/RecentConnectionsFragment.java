/*
 * Lists recent connections in a RecyclerView, taking the list from the application-wide data
 * manager each time the fragment resumes.
 */
package de.pelrenor.hotspotflat.feature.recentConnections;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import de.pelrenor.hotspotflat.IPassApplication;
import de.pelrenor.hotspotflat.R;
import de.pelrenor.hotspotflat.feature.base.BaseFragment;

public class RecentConnectionsFragment extends BaseFragment {

    @BindView(R.id.recent_rv)
    RecyclerView mRecyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recent_connections, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new adapter is built on every resume, so connections recorded while the fragment was
        // paused appear when it returns. mRecyclerView must already be bound at this point.
        mRecyclerView.setAdapter(new RecentConnectionsAdapter(IPassApplication.getDataManager().getRecentConnections()));
    }
}
