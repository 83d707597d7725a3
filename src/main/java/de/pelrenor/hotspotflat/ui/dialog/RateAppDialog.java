/*
 * Rating dialog with three panels in one layout (star rating, feedback text and thanks), of which
 * one is visible at a time. It opens on the star panel. A rating of 3 or less switches to the
 * feedback panel, and a higher rating opens the app's store page. Submit hands the typed text to
 * the EmailSubmitListener but does not change panels itself; the owner calls setThanks to show the
 * thanks panel.
 */
package de.pelrenor.hotspotflat.ui.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import de.pelrenor.hotspotflat.R;

import java.util.Objects;

public class RateAppDialog extends Dialog implements DialogInterface.OnClickListener {

    private ImageView closeButton;
    private RatingBar ratingBar;
    private ConstraintLayout starRatingView;
    private ConstraintLayout sendEmailView;
    private ConstraintLayout thanksView;
    private EditText improveText;
    private TextView submitButton;
    private TextView titleText;
    /**
     * The context is kept to start the store activity, and appId is appended as the id query
     * parameter of both store links.
     */
    private Context context;
    private String appId;
    private RateAppDialog.EmailSubmitListener listener;

    public RateAppDialog(Context context, String appId, RateAppDialog.EmailSubmitListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        this.appId = appId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Objects.requireNonNull(getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_rate_app);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        closeButton = findViewById(R.id.hotspot_rating_close_btn);
        ratingBar = findViewById((R.id.ratingBar));
        starRatingView = findViewById(R.id.star_rating_dialog_view);
        sendEmailView = findViewById(R.id.send_email_dialog_view);
        thanksView = findViewById(R.id.thanks_dialog_view);
        titleText = findViewById((R.id.hotspot_rating_title));
        improveText = findViewById(R.id.improve_text_area);
        submitButton = findViewById(R.id.submit_review_btn);

        // Called before the listeners are attached, so the dialog opens on the star panel.
        showStarRating();

        closeButton.setOnClickListener((v)-> onCloseClicked(v));
        ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser)-> onRatingChanged(bar, rating, fromUser));
        submitButton.setOnClickListener(v-> onSubmitClicked(v));
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dismiss();
    }

    private void onCloseClicked(View v){
        dismiss();
    }

    /**
     * Threshold example: a rating of 2.5 or 3.0 shows the feedback panel, while 3.5 or 4.0 opens
     * the store. fromUser is not checked, so rating changes made in code take the same path, and
     * the dialog stays open after the store is launched.
     */
    private void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser){
        if(rating <= 3)
            showImproveFeedback();
        else {
            String id = appId;
            // Tries the market: scheme first. If no app handles it, ActivityNotFoundException
            // falls back to the web store address.
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
            } catch (ActivityNotFoundException anfe) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
            }
        }
    }

    /**
     * Passes whatever is in the text field, possibly an empty string, to the listener. The
     * listener given to the constructor must not be null.
     */
    private void onSubmitClicked(View v){
        listener.onEmailSubmit(improveText.getText().toString());
    }

    private void showStarRating(){
        starRatingView.setVisibility(View.VISIBLE);
        sendEmailView.setVisibility(View.GONE);
        thanksView.setVisibility(View.GONE);
        titleText.setText(R.string.enjoying_freenet_hotspots);
    }

    private void showImproveFeedback(){
        starRatingView.setVisibility(View.GONE);
        sendEmailView.setVisibility(View.VISIBLE);
        thanksView.setVisibility(View.GONE);
        titleText.setText(R.string.what_can_we_do_better);
    }

    private void showThanks(){
        starRatingView.setVisibility(View.GONE);
        sendEmailView.setVisibility(View.GONE);
        thanksView.setVisibility(View.VISIBLE);
        titleText.setText("");
    }

    /**
     * Public hook for the owner to switch to the thanks panel. Call it only after the dialog has
     * been shown, since the views are bound in onCreate.
     */
    public void setThanks(){
        showThanks();
    }

    /**
     * Implemented by the dialog's owner to receive the feedback text when submit is pressed.
     */
    public interface EmailSubmitListener
    {
        void onEmailSubmit(String message);
    }
}
