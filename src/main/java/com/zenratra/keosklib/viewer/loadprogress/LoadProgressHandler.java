package com.zenratra.keosklib.viewer.loadprogress;

import android.view.View;

/**
 * Shows a progress view while a page on screen is still loading. In portrait only one page of
 * the spread is on screen; setRightPageVisible tells which.
 */
public class LoadProgressHandler {

    private final View mProgressView;
    private boolean mRightPageVisible = false;
    private boolean mLeftPageLoading = false;
    private boolean mRightPageLoading = false;

    public LoadProgressHandler(View progressView) {
        mProgressView = progressView;
        // Nothing is loading yet, so this first update hides the progress view.
        update();
    }

    public void setRightPageVisible(boolean rightPageVisible) {
        mRightPageVisible = rightPageVisible;
        update();
    }

    public void setPageLoading(boolean rightPage, boolean loading) {
        if (rightPage) {
            mRightPageLoading = loading;
        } else {
            mLeftPageLoading = loading;
        }
        update();
    }

    private void update() {
        // Only the side on screen counts: a left page still loading shows no progress while the
        // right page is visible.
        boolean loading = mRightPageVisible ? mRightPageLoading : mLeftPageLoading;
        mProgressView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }
}
