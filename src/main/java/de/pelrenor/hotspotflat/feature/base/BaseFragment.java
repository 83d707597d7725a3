/*
 * Base fragment that binds its annotated view fields when the view is created and unbinds them
 * when the view is destroyed, so subclasses that call super get their views only while a view
 * exists.
 */
package de.pelrenor.hotspotflat.feature.base;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.trello.rxlifecycle.components.support.RxFragment;

public class BaseFragment extends RxFragment {

    private Unbinder unbinder;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binds to the given root view, because the fragment's own view is not yet the lookup
        // source here.
        unbinder = ButterKnife.bind(this, view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        unbinder.unbind();
    }
}
