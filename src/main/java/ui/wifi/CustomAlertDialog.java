package ui.wifi;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.resource.LayoutIds;
import app.resource.StringIds;
import app.resource.ViewIds;

import java.util.Objects;

/**
 * Custom dialog for displaying WiFi connection and location prompts.
 */
public class CustomAlertDialog extends Dialog implements DialogInterface.OnClickListener {

    private CustomAlertDialog.OnDoneListener callback;
    /**
     * Boxed flags are unboxed in bindMessageText, so passing null for either mode throws a
     * NullPointerException when the dialog is created.
     */
    private Boolean wifiMode = false;
    private Boolean locationMode = false;
    private String ssid = "";

    /**
     * Creates instance of CustomAlertDialog object that shows the layout's default message
     */
    public CustomAlertDialog(Context context, CustomAlertDialog.OnDoneListener callback) {
        super(context);
        this.callback = callback;
    }

    /**
     * Creates instance of CustomAlertDialog object to display pop up for
     * Foreground Location prompt
     */
    public CustomAlertDialog(Context context, CustomAlertDialog.OnDoneListener callback, Boolean locationMode){
        super(context);
        this.callback = callback;
        this.locationMode = locationMode;
    }

    /**
     * Creates instance of CustomAlertDialog object to display pop up for
     * WiFi Connection Prompt
     */
    public CustomAlertDialog(Context context, CustomAlertDialog.OnDoneListener callback, Boolean wifiMode, String ssid) {
        super(context);
        this.callback = callback;
        this.wifiMode = wifiMode;
        this.ssid = ssid;
    }

    /**
     * Click listener to dismiss the custom pop up message
     */
    private void onCloseClicked (View v) {
        dismiss();
    }

    /**
     * Click listener that notifies the callback and dismisses the pop up
     */
    private void onOkClicked(View v) {
        // The callback runs before dismiss, so a null callback throws on OK and leaves the dialog
        // open.
        callback.onDonePressed();
        dismiss();
    }

    /**
     * Method to handle static message to be displayed
     */
    private void bindMessageText() {
        // Both modes are checked separately. If both are set, the location texts overwrite the
        // WiFi ones. With neither set, the layout's default texts stay.
        if (wifiMode) {
            findViewById(ViewIds.image).setVisibility(View.GONE);
            ((TextView) findViewById(ViewIds.header)).setText(getContext().getResources().getString(StringIds.wifi_connection_title, ssid));
            ((TextView) findViewById(ViewIds.description)).setText(getContext().getResources().getString(StringIds.wifi_connection_description, ssid));
            findViewById(ViewIds.reason).setVisibility(View.GONE);
        }
        if (locationMode) {
            ((TextView) findViewById(ViewIds.header)).setText(getContext().getResources().getString(StringIds.location_pop_up_header));
            ((TextView) findViewById(ViewIds.description)).setText(getContext().getResources().getString(StringIds.foreground_location_promitent));
            findViewById(ViewIds.reason).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or Android throws when the feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the layout's own background and shape show without
        // the default frame.
        Objects.requireNonNull(getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(LayoutIds.dialog_custom_alert);
        // Set after setContentView so the dialog spans the screen width while its height follows
        // the content.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Needs the views inflated by setContentView, so it must stay after that call.
        bindMessageText();
        closeButton = findViewById(ViewIds.closeBtn);
        okButton = findViewById(ViewIds.okBtn);
        //click listener to close the Permission pop up for both ok & cross button
        closeButton.setOnClickListener(this::onCloseClicked);
        okButton.setOnClickListener(this::onOkClicked);
    }

    /**
     * Assigned in onCreate and null before it.
     */
    private ImageView closeButton;
    private TextView okButton;

    public interface OnDoneListener {

        /**
         * Action taken when user clicks ok button
         */
        void onDonePressed();
    }

}
