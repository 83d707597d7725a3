/*
 * Speedometer view that turns a bit rate into an angle for a needle and a progress arc. setSpeed
 * maps bps onto ten 10,000,000-wide bands by linear interpolation, from -88 degrees at zero to 90
 * at 100,000,000. It rotates both views there, animated over one second or at once. resetView puts
 * the needle at the zero angle and the arc at -178 and restores the download colour; the colour
 * methods switch between accent for download and orange for upload.
 */
package com.weldezo.flow.speedtest;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.resource.Color;
import app.resource.LayoutIds;
import app.resource.ViewIds;

public class DashboardSpeedView extends FrameLayout {
    ImageView needle;
    FrameLayout progress;

    public DashboardSpeedView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DashboardSpeedView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, LayoutIds.view_dashboard_speed, this);
        needle = findViewById(ViewIds.needle);
        progress = findViewById(ViewIds.progress);
    }

    /**
     * Maps y from y1..y2 onto x1..x2; the fixed bands in setSpeed never pass equal y1 and y2. E.g.
     * 25,000,000 in the third band gives -54 + 5,000,000 * 18 / 10,000,000 = -45.
     */
    private float interpolate(float x1,float x2,float y1,float y2, float y) {
        // Linear interpolation : X = X1 + (Y-Y1)*(X2-X1)/(Y2-Y1)
        return x1 + (y-y1)*(x2-x1)/(y2-y1);
    }

    public void changeColorToDownload() {
        needle.setColorFilter(ContextCompat.getColor(getContext(), Color.colorAccent));
        // Tints the arc's background drawable, so progress must have a background in the layout.
        progress.getBackground().setTint(ContextCompat.getColor(getContext(), Color.colorAccent));
    }

    public void changeColorToUpload() {
        needle.setColorFilter(ContextCompat.getColor(getContext(), Color.quantum_orange));
        progress.getBackground().setTint(ContextCompat.getColor(getContext(), Color.quantum_orange));
    }

    public void resetView() {
        // -88 is the angle setSpeed gives for zero bps, so a reset matches a zero reading.
        progress.setRotation(-178);
        needle.setRotation(-88);
        changeColorToDownload();
    }

    public void setSpeed(double bps, boolean animation) {
        double speed = (bps);
        float rotation = 0;

        float x1, x2, y1, y2 = 0;

        // The first band spans 16 degrees and the rest 18; speed is compared as a double but
        // interpolated as a float.
        if (speed <= 10000000) {
            x1 = -88;
            x2 = -72;
            y1 = 0;
            y2 = 10000000;
            rotation = interpolate(x1, x2, y1, y2, (float)speed);
        } else if (speed <= 20000000) {
            x1 = -72;
            x2 = -54;
            y1 = 10000000;
            y2 = 20000000;
            rotation = interpolate(x1, x2, y1, y2, (float)speed);
        } else if (speed <= 30000000) {
            x1 = -54;
            x2 = -36;
            y1 = 20000000;
            y2 = 30000000;
            rotation = interpolate(x1, x2, y1, y2, (float)speed);
        } else if (speed <= 40000000) {
            x1 = -36;
            x2 = -18;
            y1 = 30000000;
            y2 = 40000000;
            rotation = interpolate(x1, x2, y1, y2, (float)speed);
        } else if (speed <= 50000000) {
            x1 = -18;
            x2 = 0;
            y1 = 40000000;
            y2 = 50000000;
            rotation = interpolate(x1, x2, y1, y2, (float)speed);
        } else if (speed <= 60000000) {
            x1 = 0;
            x2 = 18;
            y1 = 50000000;
            y2 = 60000000;
            rotation = interpolate(x1, x2, y1, y2, (float)speed);
        } else if (speed <= 70000000) {
            x1 = 18;
            x2 = 36;
            y1 = 60000000;
            y2 = 70000000;
            rotation = interpolate(x1, x2, y1, y2, (float)speed);
        } else if (speed <= 80000000) {
            x1 = 36;
            x2 = 54;
            y1 = 70000000;
            y2 = 80000000;
            rotation = interpolate(x1, x2, y1, y2, (float)speed);
        } else if (speed <= 90000000) {
            x1 = 54;
            x2 = 72;
            y1 = 80000000;
            y2 = 90000000;
            rotation = interpolate(x1, x2, y1, y2, (float)speed);
        } else {
            x1 = 72;
            x2 = 90;
            y1 = 90000000;
            y2 = 100000000;
            rotation = interpolate(x1, x2, y1, y2, (float)speed);
        }

        needle.clearAnimation();
        // Rotating by the difference from the current angle ends the needle at the target angle; a
        // duration of 0 jumps there.
        needle.animate().rotationBy(rotation - needle.getRotation()).setDuration(animation ? 1000 : 0).start();
        progress.clearAnimation();
        // The arc's delta is measured against the needle's rotation rather than its own.
        progress.animate().rotationBy(rotation - needle.getRotation()).setDuration(animation ? 1000 : 0).start();
    }
}
