package com.evmevia.rollin.views;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page when the list is scrolled near its end. The first page (1) is the one
 * already loaded, so onLoadMore receives 2, 3, ... until resetState starts over.
 */
public abstract class EndLessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    // Items left below the last visible one when the next page is requested.
    private static final int VISIBLE_THRESHOLD = 5;
    private static final int STARTING_PAGE_INDEX = 1;

    private int currentPage = STARTING_PAGE_INDEX;
    // Item count after the last load, to see when the requested page has arrived.
    private int previousTotalItemCount = 0;
    // True while waiting for the requested page.
    private boolean loading = true;

    private final LinearLayoutManager layoutManager;

    public EndLessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
        int totalItemCount = layoutManager.getItemCount();

        // The list was cleared: start over.
        if (totalItemCount < previousTotalItemCount) {
            currentPage = STARTING_PAGE_INDEX;
            previousTotalItemCount = totalItemCount;
            if (totalItemCount == 0) {
                loading = true;
            }
        }

        // The requested page arrived.
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }

        if (!loading && lastVisibleItemPosition + VISIBLE_THRESHOLD > totalItemCount) {
            currentPage++;
            onLoadMore(currentPage, totalItemCount, view);
            loading = true;
        }
    }

    /**
     * Call when a new search replaces the list.
     */
    public void resetState() {
        this.currentPage = STARTING_PAGE_INDEX;
        this.previousTotalItemCount = 0;
        this.loading = true;
    }

    /**
     * Call when the requested page did not arrive, so that the next scroll asks for it again.
     */
    public void pageFailed() {
        currentPage--;
        loading = false;
    }

    /**
     * Loads the given page (2 and up) of the list.
     */
    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);
}
