/*
 * Lays out up to two PageViews side by side in a horizontal LinearLayout, using an empty spacer
 * when one side has no page. setLeftPage and setRightPage only store pages; setUpPages must run
 * afterwards to rebuild the children, and load, unload, getDoublePageConfiguration and the
 * visibility calls act on the views it built. Each built page view reports its loading state
 * through a shared listener to the context's LoadProgressHandler, tagged left or right. Zoom
 * callbacks are passed down to the children that implement ZoomContentInterface, with the visible
 * rectangle shifted into each child's coordinates.
 */
package com.zenratra.keosklib.viewer.pages;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.View;
import android.widget.LinearLayout;

import com.zenratra.keosklib.magazine.MagazinePage;
import com.zenratra.keosklib.magelements.PageView;
import com.zenratra.keosklib.viewer.MagazineContainerInterface;
import com.zenratra.keosklib.viewer.loadmanager.LoadManager;
import com.zenratra.keosklib.viewer.loadprogress.LoadProgressHandler;
import com.zenratra.keosklib.viewer.scrollview.content.ZoomContentInterface;

/**
 * A spread: the left and the right page side by side. A missing page keeps its place empty, so
 * a single cover stays on the right.
 */
public class DoublePageLayout extends LinearLayout implements ZoomContentInterface {

    /**
     * Which pages the spread holds.
     */
    public enum DoublePageConfiguration {
        NONE, LEFT_ONLY, RIGHT_ONLY, BOTH
    }

    private MagazinePage mLeftPage;
    private MagazinePage mRightPage;
    private PageView mLeftPageView;
    private PageView mRightPageView;
    private boolean mLayoutIsVisible = false;

    /**
     * Shared by both page views; the side is decided by identity with mRightPageView, so any other
     * view is reported as the left page. Nothing is reported unless the context implements
     * MagazineContainerInterface and returns a handler.
     */
    private final PageView.PageLoadListener mPageLoadListener = new PageView.PageLoadListener() {
        @Override
        public void onPageLoading(PageView pageView, boolean loading) {
            if (getContext() instanceof MagazineContainerInterface) {
                LoadProgressHandler handler = ((MagazineContainerInterface) getContext()).getLoadProgressHandler();
                if (handler != null) {
                    handler.setPageLoading(pageView == mRightPageView, loading);
                }
            }
        }
    };

    public DoublePageLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public void setLeftPage(MagazinePage page) {
        mLeftPage = page;
    }

    public void setRightPage(MagazinePage page) {
        mRightPage = page;
    }

    /**
     * Builds the page views for the pages set.
     */
    public void setUpPages() {
        // Clears the previous build so repeated calls do not stack children.
        removeAllViews();
        mLeftPageView = mLeftPage != null ? new PageView(getContext(), mLeftPage) : null;
        mRightPageView = mRightPage != null ? new PageView(getContext(), mRightPage) : null;
        // With neither page set, the layout stays empty and both view fields are null.
        if (mLeftPageView == null && mRightPageView == null) {
            return;
        }
        // At least one page exists here, so sizePage is non-null. With only a right page (a
        // cover), the left slot becomes a spacer as wide and tall as that right page, which keeps
        // the cover on the right.
        MagazinePage sizePage = mLeftPage != null ? mLeftPage : mRightPage;
        addPageOrSpace(mLeftPageView, sizePage);
        addPageOrSpace(mRightPageView, sizePage);
    }

    /**
     * A real page gets the load listener before it is added; a missing page is replaced by a plain
     * View sized from sizePage.
     */
    private void addPageOrSpace(PageView pageView, MagazinePage sizePage) {
        if (pageView != null) {
            pageView.setPageLoadListener(mPageLoadListener);
            addView(pageView);
        } else {
            addView(new View(getContext()), new LayoutParams(sizePage.getWidth(), sizePage.getHeight()));
        }
    }

    public void preload() {
        loadPages(LoadManager.WorkerCallable.Priority.PRELOAD);
    }

    public void load() {
        loadPages(LoadManager.WorkerCallable.Priority.LOAD);
    }

    /**
     * Each existing page view is asked to load at the same priority; a null side is skipped.
     */
    private void loadPages(LoadManager.WorkerCallable.Priority priority) {
        if (mLeftPageView != null) {
            mLeftPageView.load(priority);
        }
        if (mRightPageView != null) {
            mRightPageView.load(priority);
        }
    }

    public void unload() {
        if (mLeftPageView != null) {
            mLeftPageView.unload();
        }
        if (mRightPageView != null) {
            mRightPageView.unload();
        }
    }

    /**
     * Derived from the built views, not the stored pages, so it reads NONE until setUpPages has
     * run with at least one page.
     */
    public DoublePageConfiguration getDoublePageConfiguration() {
        if (mLeftPageView != null && mRightPageView != null) {
            return DoublePageConfiguration.BOTH;
        } else if (mLeftPageView != null) {
            return DoublePageConfiguration.LEFT_ONLY;
        } else if (mRightPageView != null) {
            return DoublePageConfiguration.RIGHT_ONLY;
        }
        return DoublePageConfiguration.NONE;
    }

    public void configurationChanged(Configuration newConfig) {
        requestLayout();
    }

    /**
     * Hiding hides both pages from accessibility, but showing unhides nothing; a later
     * onPageChangedInPortrait or setBothPagesVisible(true) does that.
     */
    public void setLayoutIsVisible(boolean visible) {
        mLayoutIsVisible = visible;
        if (!visible) {
            setBothPagesVisible(false);
        }
    }

    /**
     * In portrait only one page is on screen; the other is hidden from accessibility.
     */
    public void onPageChangedInPortrait(boolean rightPage, boolean animate) {
        // When the layout is not visible, both pages stay hidden whichever side is asked for.
        setPageVisible(mLeftPageView, mLayoutIsVisible && !rightPage);
        setPageVisible(mRightPageView, mLayoutIsVisible && rightPage);
    }

    public void setBothPagesVisible(boolean visible) {
        setPageVisible(mLeftPageView, visible);
        setPageVisible(mRightPageView, visible);
    }

    /**
     * Only accessibility changes: AUTO when visible, NO_HIDE_DESCENDANTS otherwise, which hides
     * the page and everything inside it; the view is still drawn.
     */
    private static void setPageVisible(PageView pageView, boolean visible) {
        if (pageView != null) {
            pageView.setImportantForAccessibility(visible ? IMPORTANT_FOR_ACCESSIBILITY_AUTO : IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
    }

    @Override
    public void drawRegion(Rect visibleRect, float scale) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ZoomContentInterface) {
                Rect childRect = new Rect(visibleRect);
                // The child's position is scaled before the shift. For example, visibleRect (0, 0,
                // 2000, 1500) at scale 2 with the right page at left 768 becomes (-1536, 0, 464,
                // 1500) for that page.
                childRect.offset((int) (-child.getLeft() * scale), (int) (-child.getTop() * scale));
                ((ZoomContentInterface) child).drawRegion(childRect, scale);
            }
        }
    }

    @Override
    public void onScaleChanged(float scale) {
        // Spacer views do not implement the interface, so only page views receive the scale.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ZoomContentInterface) {
                ((ZoomContentInterface) child).onScaleChanged(scale);
            }
        }
    }
}
