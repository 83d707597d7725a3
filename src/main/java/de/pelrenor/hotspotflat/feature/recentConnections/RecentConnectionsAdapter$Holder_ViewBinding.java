/*
 * Binds a recent-connections row holder's name, date and hotspot-icon fields to the children of
 * the row view, and sets them to null on unbind.
 */
package de.pelrenor.hotspotflat.feature.recentConnections;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.pelrenor.hotspotflat.R;

public class RecentConnectionsAdapter$Holder_ViewBinding implements Unbinder {
  private RecentConnectionsAdapter.Holder target;

  public RecentConnectionsAdapter$Holder_ViewBinding(RecentConnectionsAdapter.Holder target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent from the row layout or the view is not of the given
    // type, and the quoted text names the field in that error.
    target.mConnName = Utils.findRequiredViewAsType(source, R.id.conn_name, "field 'mConnName'", TextView.class);
    target.mConnDate = Utils.findRequiredViewAsType(source, R.id.conn_date, "field 'mConnDate'", TextView.class);
    target.mHotspot = Utils.findRequiredViewAsType(source, R.id.ic_hotspot, "field 'mHotspot'", ImageView.class);
  }

  @Override
  public void unbind() {
    RecentConnectionsAdapter.Holder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields makes a repeated unbind stop at the check above instead of
    // touching the holder again.
    this.target = null;

    target.mConnName = null;
    target.mConnDate = null;
    target.mHotspot = null;
  }
}
