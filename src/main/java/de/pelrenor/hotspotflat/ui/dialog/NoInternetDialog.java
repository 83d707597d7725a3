/*
 * Full-width, transparent-background dialog that shows the dialog_no_internet layout. Its close
 * icon and done text both simply dismiss it, and its views are bound in onCreate when the dialog
 * is first shown.
 */
package de.pelrenor.hotspotflat.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import de.pelrenor.hotspotflat.R;

import java.util.Objects;

public class NoInternetDialog extends Dialog implements DialogInterface.OnClickListener {

    private ImageView closeButton;
    private TextView doneButton;

    public NoInternetDialog(Context context) {
        super(context);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title bar must be removed before setContentView, or Android throws when the feature
        // is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requireNonNull throws a NullPointerException here if the dialog has no window. The later
        // getWindow() call then relies on this check.
        Objects.requireNonNull(getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_no_internet);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        closeButton = findViewById(R.id.close_dialog_btn);
        doneButton = findViewById(R.id.dialog_done_btn);
        closeButton.setOnClickListener((v)-> onCloseClicked(v));
        doneButton.setOnClickListener((v)-> onDoneClicked(v));
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dismiss();
    }

    private void onCloseClicked(View v){
        dismiss();
    }

    private void onDoneClicked(View v){
       dismiss();
    }
}
