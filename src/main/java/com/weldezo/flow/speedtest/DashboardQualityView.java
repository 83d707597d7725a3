/*
 * Custom view that shows a quality result as a run of highlighted icons. It inflates three rows,
 * email, web and rec, each an icon followed by four dots, plus a player icon: sixteen image views
 * in all. setSpeedQuality posts one highlight every 100 ms along that order and stops earlier for
 * lower qualities: EMAIL lights 1 view, WEB 6, VOICE 11 and VIDEO all 16. resetView dims all
 * sixteen at once; highlights never dim, so views lit by an earlier run stay lit until it is
 * called.
 */
package com.weldezo.flow.speedtest;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.resource.Color;
import app.resource.LayoutIds;
import app.resource.ViewIds;

import com.weldezo.model.SpeedQuality;

public class DashboardQualityView extends FrameLayout {
    /**
     * Filled in the constructor by view id; a missing id leaves the field null, and dimming or
     * highlighting it would then throw.
     */
    ImageView recDot4;
    ImageView recDot3;
    ImageView recDot2;
    ImageView recDot1;
    ImageView recIcon;
    ImageView webDot4;
    ImageView webDot3;
    ImageView webDot2;
    ImageView webDot1;
    ImageView webIcon;
    ImageView emailDot4;
    ImageView emailDot3;
    ImageView emailDot2;
    ImageView emailDot1;
    ImageView emailIcon;
    ImageView playerIcon;

    /**
     * Constructor used when inflating from XML; it forwards with no default style attribute.
     */
    public DashboardQualityView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DashboardQualityView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout is attached as children of this view, so the lookups below search it.
        inflate(context, LayoutIds.view_dashboard_quality, this);

        emailIcon = findViewById(ViewIds.st_email);
        emailDot1 = findViewById(ViewIds.st_email_dot_1);
        emailDot2 = findViewById(ViewIds.st_email_dot_2);
        emailDot3 = findViewById(ViewIds.st_email_dot_3);
        emailDot4 = findViewById(ViewIds.st_email_dot_4);

        webIcon = findViewById(ViewIds.st_web);
        webDot1 = findViewById(ViewIds.st_web_dot_1);
        webDot2 = findViewById(ViewIds.st_web_dot_2);
        webDot3 = findViewById(ViewIds.st_web_dot_3);
        webDot4 = findViewById(ViewIds.st_web_dot_4);

        recIcon = findViewById(ViewIds.st_rec);
        recDot1 = findViewById(ViewIds.st_rec_dot_1);
        recDot2 = findViewById(ViewIds.st_rec_dot_2);
        recDot3 = findViewById(ViewIds.st_rec_dot_3);
        recDot4 = findViewById(ViewIds.st_rec_dot_4);

        playerIcon = findViewById(ViewIds.st_player);
    }

    /**
     * Each highlight method wraps highlightView for one view. Its suffix names the setSpeedQuality
     * branch that posts it, and several share a target, such as emailDot2 for the Video, Voice and
     * Web suffixes.
     */
    private void highlightEmailDot2Video() {
        highlightView(emailDot2);
    }

    private void highlightEmailDot3Video() {
        highlightView(emailDot3);
    }


    private void highlightEmailDot4Video() {
        highlightView(emailDot4);
    }

    private void highlightWebIconVideo() {
        highlightView(webIcon);
    }

    private void highlightWebDot1Video() {
        highlightView(webDot1);
    }

    private void highlightWebDot2Video() {
        highlightView(webDot2);
    }

    private void highlightWebDot3Video() {
        highlightView(webDot3);
    }

    private void highlightWebDot4Video() {
        highlightView(webDot4);
    }

    private void highlightRecIconVideo() {
        highlightView(recIcon);
    }

    private void highlightRecDot1Video() {
        highlightView(recDot1);
    }

    private void highlightEmailDot2Web() {
        highlightView(emailDot2);
    }

    private void highlightRecDot2Video() {
        highlightView(recDot2);
    }

    private void highlightRecDot3Video() {
        highlightView(recDot3);
    }

    /**
     * Posted only by the EMAIL branch, as its single step.
     */
    private void highlightEmailIcon() {
        highlightView(emailIcon);
    }

    private void highlightRecDot4Video() {
        highlightView(recDot4);
    }

    private void highlightEmailIconWeb() {
        highlightView(emailIcon);
    }

    /**
     * The VIDEO branch's last step at 1600 ms, and the only step that reaches the player icon.
     */
    private void highlightPlayerIcon() {
        highlightView(playerIcon);
    }

    private void highlightEmailDot3Voice() {
        highlightView(emailDot3);
    }

    private void highlightEmailDot3Web() {
        highlightView(emailDot3);
    }

    private void highlightEmailDot4Voice() {
        highlightView(emailDot4);
    }

    private void highlightEmailDot4Web() {
        highlightView(emailDot4);
    }

    private void highlightWebIconVoice() {
        highlightView(webIcon);
    }

    /**
     * Last step of the WEB branch at 600 ms, after the whole email row.
     */
    private void highlightWebIconFinal() {
        highlightView(webIcon);
    }

    private void highlightWebDot1Voice() {
        highlightView(webDot1);
    }

    private void highlightEmailIconVoice() {
        highlightView(emailIcon);
    }

    private void highlightWebDot2Voice() {
        highlightView(webDot2);
    }

    private void highlightEmailDot1Voice() {
        highlightView(emailDot1);
    }

    private void highlightWebDot3Voice() {
        highlightView(webDot3);
    }

    private void highlightEmailDot2Voice() {
        highlightView(emailDot2);
    }

    private void highlightWebDot4Voice() {
        highlightView(webDot4);
    }

    // Sets the initial state of the view.
    private void dimView(ImageView view) {
        view.setColorFilter(ContextCompat.getColor(getContext(), Color.colorPrimaryLightGray));
    }

    /**
     * setColorFilter with a colour replaces any earlier filter, so a highlight overrides a dim and
     * a dim overrides a highlight.
     */
    private void highlightView(ImageView view) {
        view.setColorFilter(ContextCompat.getColor(getContext(), Color.colorAccent));
    }

    /**
     * Last step of the VOICE branch at 1100 ms, so VOICE leaves the rec dots and the player dim.
     */
    private void highlightRecIconVoice() {
        highlightView(recIcon);
    }

    private void highlightEmailIconVideo() {
        highlightView(emailIcon);
    }

    private void highlightEmailDot1Video() {
        highlightView(emailDot1);
    }

    private void highlightEmailDot1Web() {
        highlightView(emailDot1);
    }

    /**
     * Highlight steps already posted are not removed, so a reset during a running sequence is
     * followed by the remaining highlights.
     */
    public void resetView() {
        dimView(emailIcon);
        dimView(emailDot1);
        dimView(emailDot2);
        dimView(emailDot3);
        dimView(emailDot4);
        dimView(webIcon);
        dimView(webDot1);
        dimView(webDot2);
        dimView(webDot3);
        dimView(webDot4);
        dimView(recIcon);
        dimView(recDot1);
        dimView(recDot2);
        dimView(recDot3);
        dimView(recDot4);
        dimView(playerIcon);
    }

    public void setSpeedQuality(SpeedQuality quality) {
        // A null quality makes the switch throw NullPointerException before anything is posted.
        switch (quality) {
            case VIDEO:
                // Each step gets its own Handler on the calling thread's Looper, so this must run
                // on a thread with a Looper, normally the UI thread. Delays rise by 100 ms so the
                // steps run in order, e.g. VIDEO's sixteenth step lands at 1600 ms.
                new Handler().postDelayed(() -> highlightEmailIconVideo(), 100);
                new Handler().postDelayed(() -> highlightEmailDot1Video(), 200);
                new Handler().postDelayed(() -> highlightEmailDot2Video(), 300);
                new Handler().postDelayed(() -> highlightEmailDot3Video(), 400);
                new Handler().postDelayed(() -> highlightEmailDot4Video(), 500);
                new Handler().postDelayed(() -> highlightWebIconVideo(), 600);
                new Handler().postDelayed(() -> highlightWebDot1Video(), 700);
                new Handler().postDelayed(() -> highlightWebDot2Video(), 800);
                new Handler().postDelayed(() -> highlightWebDot3Video(), 900);
                new Handler().postDelayed(() -> highlightWebDot4Video(), 1000);
                new Handler().postDelayed(() -> highlightRecIconVideo(), 1100);
                new Handler().postDelayed(() -> highlightRecDot1Video(), 1200);
                new Handler().postDelayed(() -> highlightRecDot2Video(), 1300);
                new Handler().postDelayed(() -> highlightRecDot3Video(), 1400);
                new Handler().postDelayed(() -> highlightRecDot4Video(), 1500);
                new Handler().postDelayed(() -> highlightPlayerIcon(), 1600);
                break;
            case VOICE:
                // Same timing as VIDEO but with eleven steps, ending on the rec icon at 1100 ms.
                new Handler().postDelayed(() -> highlightEmailIconVoice(), 100);
                new Handler().postDelayed(() -> highlightEmailDot1Voice(), 200);
                new Handler().postDelayed(() -> highlightEmailDot2Voice(), 300);
                new Handler().postDelayed(() -> highlightEmailDot3Voice(), 400);
                new Handler().postDelayed(() -> highlightEmailDot4Voice(), 500);
                new Handler().postDelayed(() -> highlightWebIconVoice(), 600);
                new Handler().postDelayed(() -> highlightWebDot1Voice(), 700);
                new Handler().postDelayed(() -> highlightWebDot2Voice(), 800);
                new Handler().postDelayed(() -> highlightWebDot3Voice(), 900);
                new Handler().postDelayed(() -> highlightWebDot4Voice(), 1000);
                new Handler().postDelayed(() -> highlightRecIconVoice(), 1100);
                break;
            case WEB:
                // Six steps: the email row, then the web icon at 600 ms; the web dots stay dim.
                new Handler().postDelayed(() -> highlightEmailIconWeb(), 100);
                new Handler().postDelayed(() -> highlightEmailDot1Web(), 200);
                new Handler().postDelayed(() -> highlightEmailDot2Web(), 300);
                new Handler().postDelayed(() -> highlightEmailDot3Web(), 400);
                new Handler().postDelayed(() -> highlightEmailDot4Web(), 500);
                new Handler().postDelayed(() -> highlightWebIconFinal(), 600);
                break;
            case EMAIL:
                // A single step lights the email icon after 100 ms.
                new Handler().postDelayed(() -> highlightEmailIcon(), 100);
                break;
            default:
                // Reached by any SpeedQuality constant that has no branch above.
                throw new IllegalStateException("Unexpected value: " + quality);
        }
    }
}
