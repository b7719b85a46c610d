/*
 * Carries no arguments, so any paging state lives with the listener.
 */
package com.callerix.magg.view;

/**
 * Called by a list adapter when its list has been scrolled near the end and more rows should be
 * fetched.
 */
public interface OnLoadMoreListener {
    void onLoadMore();
}
