/*
 * Scroll listener that counts how many times the list's row count has grown. It asks the subclass
 * for more rows whenever the last row is on screen. onScrollEvent runs first on every scroll
 * callback.
 */
package com.belmelia.soln.cnzmcq.adapter;

import android.widget.AbsListView;

/**
 * Calls onScrollEvent on every scroll and onLoadMore whenever the last row is on screen.
 */
public abstract class Endless implements AbsListView.OnScrollListener {
    private int currentPage = 0;
    private int previousTotalItemCount = 0;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        onScrollEvent();
        // A smaller count means the data was replaced, so counting restarts. Each growth adds one
        // page. From zero, a first callback with 20 rows sets currentPage to 1, and onLoadMore
        // then gets page 2.
        if (totalItemCount < previousTotalItemCount) {
            currentPage = 0;
        } else if (totalItemCount > previousTotalItemCount) {
            currentPage++;
        }
        previousTotalItemCount = totalItemCount;
        if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
            onLoadMore(currentPage + 1, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public abstract void onLoadMore(int page, int totalItemsCount);

    public abstract void onScrollEvent();
}
