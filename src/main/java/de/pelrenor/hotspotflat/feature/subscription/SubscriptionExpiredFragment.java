/*
 * Shows the subscription expired layout with a button that opens the subscription options web page
 * in an external viewer. The button is looked up after the base fragment has bound the view, and
 * its click starts a view intent.
 */
package de.pelrenor.hotspotflat.feature.subscription;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import de.pelrenor.hotspotflat.R;
import de.pelrenor.hotspotflat.feature.base.BaseFragment;

public class SubscriptionExpiredFragment extends BaseFragment {

    private TextView expiredButton;

    private void openSubscriptionPage(View view) {
        Intent intent = new Intent( Intent.ACTION_VIEW);
        intent.setData( Uri.parse( "https://www.provider.example/tarife/zusatzoptionen/hotspot-flat/"));
        // Without a context the fragment is detached and the click does nothing.
        if( getContext() != null)
            getContext().startActivity( intent);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is not attached here; the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.dialog_subscription_expired, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Calling super first keeps the base fragment's binding, which onDestroyView later
        // unbinds.
        super.onViewCreated(view, savedInstanceState);

        expiredButton = view.findViewById( R.id.subscription_exp_btn);
        expiredButton.setOnClickListener( v -> openSubscriptionPage( v));
    }
}
