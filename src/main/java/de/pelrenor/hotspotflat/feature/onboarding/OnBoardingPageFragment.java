/*
 * Displays one onboarding page with a text and an image. Their values travel in the fragment
 * arguments under text_key and image_key, set by newInstance and read back in onViewCreated.
 */
package de.pelrenor.hotspotflat.feature.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import de.pelrenor.hotspotflat.R;
import de.pelrenor.hotspotflat.feature.base.BaseFragment;

public class OnBoardingPageFragment extends BaseFragment {
    @BindView(R.id.text)
    TextView text;

    @BindView(R.id.image)
    ImageView image;

    public static OnBoardingPageFragment newInstance(String text, int image) {
        // Values go into the arguments bundle so the system can recreate the fragment with the
        // same page content.
        final Bundle args = new Bundle();
        args.putString("text_key", text);
        args.putInt("image_key", image);
        OnBoardingPageFragment fragment = new OnBoardingPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_onboarding_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getArguments is non-null only for instances built through newInstance.
        text.setText(getArguments().getString("text_key"));
        // A missing image_key yields 0 from getInt.
        image.setImageResource(getArguments().getInt("image_key"));
    }
}
