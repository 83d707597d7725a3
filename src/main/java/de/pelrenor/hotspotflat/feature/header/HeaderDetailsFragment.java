package de.pelrenor.hotspotflat.feature.header;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.pelrenor.hotspotflat.R;
import de.pelrenor.hotspotflat.feature.base.BaseFragment;

public class HeaderDetailsFragment extends BaseFragment {

  /**
   * Shown by onViewCreated until setHeader supplies other text.
   */
  private String headerText = "Nachrichten";

  private TextView headerTextView;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_header_details, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    headerTextView = view.findViewById(R.id.header_details_tv);
    // Applies the default or the last header set.
    headerTextView.setText(headerText);
  }

  /**
   * The text is always kept in headerText for onViewCreated; while the view exists it also goes
   * straight to the TextView.
   */
  public void setHeader(boolean isEnabled, String header, boolean isSearchable) {
    headerText = header;
    if(headerTextView != null) {
      headerTextView.setText(header);
    }
  }

}
