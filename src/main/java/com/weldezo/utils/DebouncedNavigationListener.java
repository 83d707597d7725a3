/*
 * Applies the same per-item debounce to bottom navigation selections: each item's last selection
 * uptime is kept in a weak map, and only a selection more than the interval after the previous one
 * reaches onDebouncedClick, whose result becomes the listener's result.
 */
package com.weldezo.utils;

import android.os.SystemClock;
import android.view.MenuItem;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Map;
import java.util.WeakHashMap;

public abstract class DebouncedNavigationListener implements BottomNavigationView.OnNavigationItemSelectedListener {
    private final long debounceIntervalMillis;
    private Map<MenuItem, Long> lastClickTimes;

    public DebouncedNavigationListener(long debounceIntervalMillis) {
        this.debounceIntervalMillis = debounceIntervalMillis;
        lastClickTimes = new WeakHashMap<>();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        Long previousClickTime = lastClickTimes.get(menuItem);
        long currentTime = SystemClock.uptimeMillis();

        lastClickTimes.put(menuItem, currentTime);
        if (previousClickTime == null || Math.abs(currentTime - previousClickTime) > debounceIntervalMillis) {
            return onDebouncedClick(menuItem);
        }

        // A suppressed selection returns false, which tells the navigation view not to mark the
        // item as selected.
        return false;
    }

    public abstract boolean onDebouncedClick(MenuItem menuItem);

}
