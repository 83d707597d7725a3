// Stands in for ViewBinderHelper of SwipeRevealLayout (com.chauthai.swipereveallayout), which is not
// served: remembers, by a key of the caller's, whether each row was left open, so that a recycled
// layout shows the state of the row it is bound to.
package com.chauthai.swipereveallayout;

import java.util.HashMap;
import java.util.Map;

public class ViewBinderHelper {

    private final Map<String, Boolean> openedByKey = new HashMap<>();

    public void bind(SwipeRevealLayout layout, String id) {
        layout.setStateListener(null);
        Boolean opened = openedByKey.get(id);
        if (opened != null && opened) {
            layout.open(false);
        } else {
            layout.close(false);
        }
        layout.setStateListener((l, isOpened) -> openedByKey.put(id, isOpened));
    }
}
