/*
 * Shows a plain dialog with four reason buttons. Each button's visible label is sent as the reason
 * string to a ReasonListener, and the dialog then closes.
 */
package com.weldezo.flow.finder.details;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import app.resource.LayoutIds;
import app.resource.StringIds;
import app.resource.ViewIds;

public class ReportReasonDialog extends DialogFragment {

    private Button wrongNetworkNameButton;

    private Button wrongAddressButton;

    private Button noHotspotButton;

    private Button notWorkingButton;

    private ReasonListener listener;

    /**
     * The listener lives only in a field, not in the arguments. An instance the system recreates
     * takes its host activity as the listener when it attaches; one with neither only dismisses.
     */
    public static ReportReasonDialog newInstance(ReasonListener listener) {
        ReportReasonDialog result = new ReportReasonDialog();
        result.listener = listener;
        return result;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (listener == null && context instanceof ReasonListener) {
            listener = (ReasonListener) context;
        }
    }

    /**
     * The dialog closes even when no listener exists, so a tap never leaves it open.
     */
    private void notifyReasonAndDismiss(String reason) {
        if (listener != null) {
            listener.onReasonSelected(reason);
        }
        dismiss();
    }

    void onReasonButtonClicked(Button button) {
        // The reason is the button's displayed text, so it follows the label's string resource,
        // including its translation.
        notifyReasonAndDismiss(button.getText().toString());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getContext());
        // Content must be set before bindButtons, because findViewById looks inside it.
        dialog.setContentView(LayoutIds.dialog_report_reason);
        dialog.setTitle(StringIds.specify_reason);
        bindButtons(dialog);
        return dialog;
    }

    private void bindButtons(Dialog dialog) {
        wrongNetworkNameButton = dialog.findViewById(ViewIds.button_wrong_network_name);
        wrongAddressButton = dialog.findViewById(ViewIds.button_wrong_address);
        noHotspotButton = dialog.findViewById(ViewIds.button_no_hotspot);
        notWorkingButton = dialog.findViewById(ViewIds.button_not_working);

        wrongNetworkNameButton.setOnClickListener(view -> onReasonButtonClicked(wrongNetworkNameButton));
        wrongAddressButton.setOnClickListener(view -> onReasonButtonClicked(wrongAddressButton));
        noHotspotButton.setOnClickListener(view -> onReasonButtonClicked(noHotspotButton));
        notWorkingButton.setOnClickListener(view -> onReasonButtonClicked(notWorkingButton));
    }

    /**
     * HotspotDetailsActivity implements this to receive the chosen reason.
     */
    public interface ReasonListener {
        void onReasonSelected(String reason);
    }

}
