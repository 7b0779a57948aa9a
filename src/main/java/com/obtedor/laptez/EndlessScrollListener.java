/*
 * Watches a NestedScrollView and calls the abstract two-argument onScrollChange with the layout
 * manager's first visible position and item count once a downward scroll can go no further.
 */
package com.obtedor.laptez;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;

/** Tells when a scroll view holding a list has been scrolled to its bottom. */
public abstract class EndlessScrollListener implements NestedScrollView.OnScrollChangeListener {
    protected LinearLayoutManager layoutManager;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Only downward movement counts. canScrollVertically(1) being false means the bottom edge
        // has been reached, so an upward scroll that ends at the bottom fires nothing.
        if (scrollY > oldScrollY && !v.canScrollVertically(1)) {
            onScrollChange(layoutManager.findFirstVisibleItemPosition(), layoutManager.getItemCount());
        }
    }

    public abstract void onScrollChange(int firstVisibleItem, int totalItemCount);
}
