// Stands in for Alerter (com.tapadoo.alerter), which is not served: an alert banner, built from the
// app's own layout, laid over the top of the activity's window and taken away again after a while.
package com.tapadoo.alerter;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public final class Alerter {

    private static final long DURATION = 3000L;

    private final Activity activity;

    private final FrameLayout alert;

    private final View layoutContainer;

    private Alerter(Activity activity, int layoutId) {
        this.activity = activity;
        alert = new FrameLayout(activity);
        layoutContainer = LayoutInflater.from(activity).inflate(layoutId, alert, false);
        alert.addView(layoutContainer);
    }

    public static Alerter create(Activity activity, int layoutId) {
        return new Alerter(activity, layoutId);
    }

    public Alerter setBackgroundResource(int resource) {
        alert.setBackgroundResource(resource);
        return this;
    }

    public View getLayoutContainer() {
        return layoutContainer;
    }

    public Alerter setOnClickListener(View.OnClickListener listener) {
        alert.setOnClickListener(listener);
        return this;
    }

    public void show() {
        if (activity.isFinishing()) {
            return;
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The banner appears and goes away with no animation in this stub, unlike Alerter, which
        // slides it in from the top and back out.
        decor.addView(alert, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        alert.postDelayed(() -> {
            if (alert.getParent() != null) {
                ((ViewGroup) alert.getParent()).removeView(alert);
            }
        }, DURATION);
    }
}
