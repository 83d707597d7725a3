/*
 * Full-width dialog with a transparent window background that shows the dialog_hotspot_info
 * layout; both its close icon and its done text dismiss it. Views are looked up in onCreate, so
 * they exist only once the dialog has been shown.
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

public class HotspotInfoDialog extends Dialog implements DialogInterface.OnClickListener {

    private ImageView closeButton;
    private TextView doneButton;

    public HotspotInfoDialog(Context context) {
        super(context);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must come before setContentView, because Android rejects window feature requests
        // once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Objects.requireNonNull(getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_hotspot_info);
        // Runs after setContentView so the layout fills the screen width and wraps its height.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        closeButton = findViewById(R.id.closeBtn);
        doneButton = findViewById(R.id.doneBtn);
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
