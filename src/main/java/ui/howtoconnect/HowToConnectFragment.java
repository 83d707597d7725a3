/*
 * Shows the how-to-connect screen from its layout and reports taps on its close and got-it buttons
 * to a Callbacks object supplied by the host.
 */
package ui.howtoconnect;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.resource.LayoutIds;
import app.resource.ViewIds;

public class HowToConnectFragment extends Fragment {
    Callbacks callbacks;
    ImageView closeButton;
    TextView gotItButton;

    private void onCloseClicked(View v) {
        // callbacks is not null-checked, so setCallbacks must be called before either button can
        // be tapped.
        callbacks.onCloseModalPressed();
    }

    private void onGotItClicked(View v) {
        callbacks.onGotItPressed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.fragment_how_to_connect, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        closeButton = view.findViewById(ViewIds.close_modal_btn);
        gotItButton = view.findViewById(ViewIds.got_it_btn);
        // Listeners are attached here because the buttons exist only after the view has been
        // inflated.
        closeButton.setOnClickListener(this::onCloseClicked);
        gotItButton.setOnClickListener(this::onGotItClicked);
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public interface Callbacks {

        void onCloseModalPressed();

        void onGotItPressed();
    }
}
