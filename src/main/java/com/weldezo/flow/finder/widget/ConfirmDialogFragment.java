package com.weldezo.flow.finder.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Confirmation dialog. messageResId and positiveResId are string resource ids, kept in the
 * arguments. The listener, which no Bundle can hold, lives only in a field: an instance the system
 * recreates (rotation, process restart) has none and closes.
 */
public class ConfirmDialogFragment extends DialogFragment {

    private static final String MESSAGE_RES_ID = "messageResId";

    private static final String POSITIVE_RES_ID = "positiveResId";

    private DialogInterface.OnClickListener positiveListener;

    public static ConfirmDialogFragment newInstance(int messageResId,
                                                    int positiveResId,
                                                    DialogInterface.OnClickListener positiveListener) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putInt(MESSAGE_RES_ID, messageResId);
        args.putInt(POSITIVE_RES_ID, positiveResId);
        fragment.setArguments(args);
        fragment.positiveListener = positiveListener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The positive button runs positiveListener. The negative button uses the platform cancel
        // label and only dismisses.
        if (positiveListener == null) {
            dismiss();
        }
        return new AlertDialog.Builder(getContext())
                .setMessage(requireArguments().getInt(MESSAGE_RES_ID))
                .setPositiveButton(requireArguments().getInt(POSITIVE_RES_ID), positiveListener)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
