/*
 * Calls loadMoreItems from RecyclerView scroll events once the visible window comes within 20
 * items of the adapter's end, asking the subclass through isLoading and isLastPage whether a load
 * is allowed.
 */
package com.weldezo.utils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    private LinearLayoutManager layoutManager;

    protected EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract boolean isLastPage();

    public abstract boolean isLoading();

    protected abstract void loadMoreItems();

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        super.onScrolled(view, dx, dy);

        int visibleItemCount = layoutManager.getChildCount();
        int totalItemCount = layoutManager.getItemCount();
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

        // For example, 10 visible items from position 75 of 100 gives 105 >= 100, so it loads;
        // position -1 means nothing is visible and is skipped.
        if (!isLoading() && !isLastPage() && visibleItemCount + firstVisibleItemPosition + 20 >= totalItemCount && firstVisibleItemPosition >= 0) {
            loadMoreItems();
        }
    }

}
