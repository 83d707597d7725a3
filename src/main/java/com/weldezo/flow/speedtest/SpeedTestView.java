/*
 * Labelled speed field: a speed text, a label read from the label XML attribute, and an arrow icon
 * that flips and turns orange for upload.
 */
package com.weldezo.flow.speedtest;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.resource.Color;
import app.resource.LayoutIds;
import app.resource.Styleable;
import app.resource.ViewIds;

public class SpeedTestView extends LinearLayout {

    TextView speedText;
    TextView labelText;
    ImageView arrowIcon;

    public SpeedTestView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpeedTestView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(LayoutIds.view_speedtest_field, this, true);
        speedText = findViewById(ViewIds.txtSpeed);
        labelText = findViewById(ViewIds.txtLabel);
        arrowIcon = findViewById(ViewIds.download_arrow);

        // Reads the label attribute; the finally block recycles the TypedArray even if setText
        // throws.
        TypedArray attrArray = context.obtainStyledAttributes(attrs, Styleable.SpeedTestView, defStyleAttr, 0);

        try {
            labelText.setText(attrArray.getString(Styleable.SpeedTestView_label));
        } finally {
            attrArray.recycle();
        }
    }

    public void setArrowImage(boolean down) {
        // Only false changes the arrow, rotating it 180 degrees and tinting it orange; true leaves
        // it as it is, so an arrow already flipped stays flipped.
        if (down == false) {
            arrowIcon.setRotation(180);
            arrowIcon.setColorFilter(ContextCompat.getColor(getContext(), Color.quantum_orange));
        }
    }

    /**
     * Only the two texts change; the arrow and this layout's own enabled flag stay as they were,
     * since super is not called.
     */
    @Override
    public void setEnabled(boolean enabled) {
        speedText.setEnabled(enabled);
        labelText.setEnabled(enabled);
    }

    public void setSpeed(CharSequence speed) {
        speedText.setText(speed);
    }

    /**
     * Colours both texts but not the arrow.
     */
    public void setTextColor(int color) {
        speedText.setTextColor(color);
        labelText.setTextColor(color);
    }
}
