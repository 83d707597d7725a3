package com.weldezo.flow.finder.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Confirmation dialog. messageResId and positiveResId are string resource ids.
 */
public class ConfirmDialogFragment extends DialogFragment {

    private int messageResId;

    private int positiveResId;

    private DialogInterface.OnClickListener positiveListener;

    public static ConfirmDialogFragment newInstance(int messageResId,
                                                    int positiveResId,
                                                    DialogInterface.OnClickListener positiveListener) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        fragment.messageResId = messageResId;
        fragment.positiveResId = positiveResId;
        fragment.positiveListener = positiveListener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The positive button runs positiveListener. The negative button uses the platform cancel
        // label and only dismisses.
        return new AlertDialog.Builder(getContext())
                .setMessage(messageResId)
                .setPositiveButton(positiveResId, positiveListener)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
