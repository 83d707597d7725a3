/*
 * Lets clicks through to onDebouncedClick only when the previous click on the same view was more
 * than the interval ago, tracking times per view in a weak map so collected views drop out.
 */
package com.weldezo.utils;

import android.os.SystemClock;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

public abstract class DebouncedClickListener implements View.OnClickListener {
    private final long debounceIntervalMillis;
    private Map<View, Long> lastClickTimes;

    public DebouncedClickListener(long debounceIntervalMillis) {
        this.debounceIntervalMillis = debounceIntervalMillis;
        lastClickTimes = new WeakHashMap<>();
    }

    @Override
    public void onClick(View v) {
        Long previousClickTime = lastClickTimes.get(v);
        long currentTime = SystemClock.uptimeMillis();
        // The time is stored even for suppressed clicks, so with a 500 ms interval, taps every 300
        // ms fire only the first.
        lastClickTimes.put(v, currentTime);

        if (previousClickTime == null || Math.abs(currentTime - previousClickTime) > debounceIntervalMillis) {
            onDebouncedClick(v);
        }

    }

    public abstract boolean onDebouncedClick(View v);

}
