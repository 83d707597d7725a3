/*
 * Shared fragment helpers: reading a string resource through the host activity, and hiding the
 * soft keyboard for a view.
 */
package com.weldezo.flow.base;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.trello.rxlifecycle.components.support.RxFragment;

public class BaseFragment extends RxFragment {

    protected String getStringFromResource(int resourceId) {
        return getActivity().getResources().getString(resourceId);
    }

    /**
     * Does nothing when view or context is null or the input method service is unavailable; the
     * flags value 0 asks for no special hide behaviour.
     */
    public void hideKeyboard(View view, Context context) {
        if (view == null || context == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
