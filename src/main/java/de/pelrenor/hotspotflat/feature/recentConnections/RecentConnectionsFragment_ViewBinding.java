/*
 * Binds the recent-connections fragment's RecyclerView field to the view with id recent_rv and
 * sets it to null on unbind. Unbinding twice throws IllegalStateException.
 */
package de.pelrenor.hotspotflat.feature.recentConnections;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.pelrenor.hotspotflat.R;

public class RecentConnectionsFragment_ViewBinding implements Unbinder {
  private RecentConnectionsFragment target;

  public RecentConnectionsFragment_ViewBinding(RecentConnectionsFragment target, View source) {
    this.target = target;

    // This throws if recent_rv is missing from the layout or is not a RecyclerView.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recent_rv, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    RecentConnectionsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
  }
}
