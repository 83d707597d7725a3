/*
 * Declares no members; it only gives FilterView.FilterEventListener a name in this package.
 */
package com.weldezo.flow.finder.filter;

import com.weldezo.view.FilterView;

public interface FilterListener extends FilterView.FilterEventListener {
}
