/*
 * Binds the pager fragment's two view fields to the views with matching ids inside the given root
 * view, and sets them back to null on unbind. findRequiredViewAsType throws if a view is missing
 * or has another type, so the layout ids and the field types must stay in step.
 */
package de.pelrenor.hotspotflat.feature.recentConnections;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.rd.PageIndicatorView;

import de.pelrenor.hotspotflat.R;

public class DataUsagePagerFragment_ViewBinding implements Unbinder {
  private DataUsagePagerFragment target;

  public DataUsagePagerFragment_ViewBinding(DataUsagePagerFragment target, View source) {
    this.target = target;

    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.usage_view_pager, "field 'mViewPager'", ViewPager.class);
    target.mIndicatorView = Utils.findRequiredViewAsType(source, R.id.page_indicator_view, "field 'mIndicatorView'", PageIndicatorView.class);
  }

  @Override
  public void unbind() {
    DataUsagePagerFragment target = this.target;
    // A second unbind fails here, because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mViewPager = null;
    target.mIndicatorView = null;
  }
}
