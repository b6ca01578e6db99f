package com.zenratra.keosklib.viewer;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.bookmark.BookmarkCustomView;
import com.zenratra.keosklib.bookmark.BookmarkListItem;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.offline.MagazineOfflineCheck;
import com.zenratra.keosklib.serverapi.article.ArticleSummary;
import com.zenratra.keosklib.serverapi.auth.AuthenticationAppSettings;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.viewer.loadmanager.LoadManager;
import com.zenratra.keosklib.viewer.loadprogress.LoadProgressHandler;
import com.zenratra.keosklib.viewer.pages.DoublePageFragment;
import com.zenratra.keosklib.viewer.scrollview.ZoomScrollView;

import database.Bookmark;

import java.io.File;

/**
 * The page viewer: a downloaded issue as spreads in a pager of DoublePageFragments.
 */
public class MagazineViewer extends MagazineOverviewAbstract implements MagazineContainerInterface {

    private static final String LOG_TAG = MagazineViewer.class.getSimpleName();

    private ViewPager mPager;
    private final SparseArray<DoublePageFragment> mFragments = new SparseArray<DoublePageFragment>();
    private final LoadManager mLoadManager = new LoadManager();
    private final LoadManager mDecryptPdfLoadManager = new LoadManager();
    private LoadProgressHandler mLoadProgressHandler;
    private String mMagazinePath;
    private boolean mInZoomTool = false;
    private BookmarkCustomView mBookmarkView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        View rootView = getLayoutInflater().inflate(R.layout.magazine_viewer, null);
        super.onCreate(savedInstanceState, rootView);
        setContentView(rootView);

        mLoadProgressHandler = new LoadProgressHandler(rootView.findViewById(R.id.magazine_viewer_progress));
        try {
            mMagazinePath = Paths.getPath(this, Paths.PathType.MAGAZINE, mCoverItem.getMagId());
        } catch (Paths.MediaNotMountedException e) {
            Log.e(LOG_TAG, "no storage", e);
        }
        mMagazineContent = new MagazineOfflineCheck(this).getMagazineXml(false, mCoverItem.getGroupId(),
                mCoverItem.getMagId(), mCoverItem.getOwnerId(), mCoverItem.getNumPages(), 0);
        if (mMagazineContent == null) {
            if (getIsForSale()) {
                // an unbought issue opens as the article reader's teaser, or else as its buy view
                if (mCoverItem.isArticlesEnabled()) {
                    launchViewerType(ViewerType.SMARTICLE, mCoverItem, returnCurrentMagazinePage(), null);
                } else {
                    showRightMenuWithBuy();
                }
                return;
            }
            Toast.makeText(this, R.string.magazine_not_downloaded, Toast.LENGTH_SHORT).show();
            setResultInfo();
            finish();
            return;
        }

        mPager = (ViewPager) rootView.findViewById(R.id.magazine_viewer_pager);
        mPager.setAdapter(new SpreadAdapter());
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showSpread(position);
            }
        });
        int page = getIntent().getIntExtra("page", -1);
        if (page < 1) {
            page = getPreferencesMagPage(this, mCoverItem.getMagId());
        }
        mPager.setCurrentItem(getPositionOfMagazinePage(page), false);
        mMagazineToolbar.showToolbar();
        AuthenticationAppSettings appSettings = AppConfig.getInstance().getAppSettings();
        if (appSettings != null && appSettings.isBookmarksEnabled()) {
            addBookmarks((ViewGroup) rootView);
        }
        if (getIsForSale()) {
            showRightMenuWithBuy();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLoadManager.stopAllTasks();
        mDecryptPdfLoadManager.stopAllTasks();
    }

    /**
     * The toolbar's bookmarks button shows the panel of this bookmarks over the pages.
     */
    private void addBookmarks(ViewGroup rootView) {
        mBookmarkView = new BookmarkCustomView(this, null);
        mBookmarkView.setBackgroundResource(R.color.colorBookmarksPanelBackground);
        mBookmarkView.hide();
        mBookmarkView.setListener(new BookmarkListItem.BookmarkActionCallback() {
            @Override
            public void bookmarkClicked(Bookmark bookmark, CoverItem coverItem) {
                mBookmarkView.hide();
                jumpToMagazinePage(bookmark.getPage());
            }

            @Override
            public void bookmarkDeleted() {
            }

            @Override
            public void bookmarkAdded() {
            }
        });
        rootView.addView(mBookmarkView);
        mMagazineToolbar.addBookmarksButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBookmarkView.setMagazinePage(mCoverItem.getMagId(), mCoverItem.getTitle(), returnCurrentMagazinePage());
                mBookmarkView.show();
                mBookmarkView.loadData(MagazineViewer.this);
            }
        });
    }

    private class SpreadAdapter extends FragmentStatePagerAdapter {

        SpreadAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public int getCount() {
            return getSpreadCount();
        }

        @Override
        public Fragment getItem(int position) {
            DoublePageFragment fragment = new DoublePageFragment();
            Bundle arguments = new Bundle();
            arguments.putInt("position", position);
            fragment.setArguments(arguments);
            fragment.preload();
            fragment.load();
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            DoublePageFragment fragment = (DoublePageFragment) super.instantiateItem(container, position);
            mFragments.put(position, fragment);
            fragment.setElementsVisible(position == mPager.getCurrentItem());
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            mFragments.remove(position);
            super.destroyItem(container, position, object);
        }
    }

    private void showSpread(int position) {
        for (int i = 0; i < mFragments.size(); i++) {
            mFragments.valueAt(i).setElementsVisible(mFragments.keyAt(i) == position);
        }
    }

    /**
     * As many spreads as DoublePageFragment lays the pages out in.
     */
    private int getSpreadCount() {
        int pageCount = mMagazineContent.getPageCount();
        int subtract = mMagazineContent.getSettings().startsWith2Pages() ? 1 : 0;
        return (pageCount % 2 == 0 ? pageCount / 2 - subtract : pageCount / 2) + 1;
    }

    private int getPositionOfMagazinePage(int page) {
        int position = mMagazineContent.getSettings().startsWith2Pages() ? (page - 1) / 2 : page / 2;
        return Math.max(0, Math.min(position, getSpreadCount() - 1));
    }

    private DoublePageFragment getCurrentFragment() {
        return mFragments.get(mPager.getCurrentItem());
    }

    // ************************************************************************************
    // MagazineContainerInterface

    @Override
    public int getGroupId() {
        return mCoverItem.getGroupId();
    }

    @Override
    public int getPagerCurrentItem() {
        return mPager.getCurrentItem();
    }

    @Override
    public MagazineContent getMagazineContent() {
        return mMagazineContent;
    }

    @Override
    public String getMagazinePath() {
        return mMagazinePath;
    }

    @Override
    public boolean jumpToPage(int position, boolean drawWhenReady) {
        if (position < 0 || position >= getSpreadCount()) {
            return false;
        }
        mPager.setCurrentItem(position, false);
        return true;
    }

    @Override
    public boolean jumpToMagazinePage(int magazinePage) {
        return jumpToPage(getPositionOfMagazinePage(magazinePage), true);
    }

    @Override
    public void openZoomTool(ZoomScrollView.ZoomToolSceneMove zoomToolSceneMove) {
        DoublePageFragment fragment = getCurrentFragment();
        if (fragment != null) {
            // ZoomScrollView never reports this itself
            onZoomToolEntered();
            fragment.openZoomTool(mMagazineToolbar.getHeight(), zoomToolSceneMove);
        }
    }

    @Override
    public void resetScale() {
        DoublePageFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.resetScale();
        }
    }

    @Override
    public boolean isInZoomTool() {
        return mInZoomTool;
    }

    @Override
    public void onZoomToolEntered() {
        mInZoomTool = true;
        mMagazineToolbar.hideToolbar();
    }

    @Override
    public void onZoomToolClosed(boolean isTopLevel) {
        mInZoomTool = false;
    }

    @Override
    public void onZoomToolSceneChanged(String sceneName) {
        Log.d(LOG_TAG, "zoom scene: " + sceneName);
    }

    @Override
    public void onPageSideChanged(boolean leftSide) {
    }

    @Override
    public void scrollToNextPage() {
        jumpToPage(mPager.getCurrentItem() + 1, true);
    }

    @Override
    public void scrollToPreviousPage() {
        jumpToPage(mPager.getCurrentItem() - 1, true);
    }

    @Override
    public String getMagazineExternalMagID() {
        return mCoverItem.getMagazineExternalId();
    }

    @Override
    public void onSingleTapUp(Object event) {
        mMagazineToolbar.toggleToolbar();
    }

    @Override
    public LoadManager getDecryptPdfLoadManager() {
        return mDecryptPdfLoadManager;
    }

    @Override
    public LoadManager getLoadManager() {
        return mLoadManager;
    }

    @Override
    public LoadProgressHandler getLoadProgressHandler() {
        return mLoadProgressHandler;
    }

    @Override
    public void openSmarticleForArticleId(String externalArticleID) {
        launchViewerType(ViewerType.SMARTICLE, mCoverItem, returnCurrentMagazinePage(), externalArticleID);
    }

    @Override
    public boolean getIsForSale() {
        return mCoverItem.isForSale() && !mIsPurchaseRegistered;
    }

    // ************************************************************************************
    // MagazineOverviewAbstract

    @Override
    protected String getCurrentArticleId() {
        return null;
    }

    @Override
    protected String getCurrentArticleTitle() {
        return null;
    }

    @Override
    protected void readMagazine(CoverItem item) {
        readMagazine(item, -1);
    }

    @Override
    protected void readMagazine(CoverItem item, int page) {
        launchViewerType(ViewerType.DEFAULT, item, page, null);
    }

    @Override
    protected void onShowRightMenu() {
    }

    @Override
    public boolean onCloseByBackButton() {
        return false;
    }

    @Override
    public int[] getPagesToCheck() {
        return mPagesToCheck;
    }

    @Override
    public void onArticleSelected(ArticleSummary articleSummary, int position, Drawable drawable) {
        openSmarticleForArticleId(articleSummary.getExternalId());
    }

    @Override
    public void doSwitchViewerActivity(CoverItem item) {
        // the article reader opens the article of the spread on screen
        mPagesToCheck = convertPagerPageToMagazinePage(mPager.getCurrentItem());
        launchViewerType(ViewerType.SMARTICLE, item, returnCurrentMagazinePage(), null);
    }

    @Override
    public void indexFunctionalityAbstract(int pageIndex) {
        jumpToMagazinePage(pageIndex);
    }

    @Override
    public void jumpToPageFunctionAbstract(int pageIndex) {
        jumpToMagazinePage(pageIndex);
    }

    @Override
    public void jumpToArticleFunctionAbstract(String articleId) {
        openSmarticleForArticleId(articleId);
    }

    @Override
    public File getDestinationDir() {
        return mMagazinePath == null ? null : new File(mMagazinePath);
    }

    @Override
    public void showBuy() {
        showRightMenuWithBuy();
    }

    @Override
    public void reloadMagazine() {
        mIsPurchaseRegistered = DatabaseFacade.wasMagazinePurchased(null, this, mCoverItem.getMagId());
        if (mPager == null) {
            // bought before it was downloaded: the storefront offers the download
            setResultInfo();
            finish();
            return;
        }
        mPager.getAdapter().notifyDataSetChanged();
    }

    /**
     * The first page of the spread on screen.
     */
    @Override
    public int returnCurrentMagazinePage() {
        if (mPager == null) {
            return getPreferencesMagPage(this, mCoverItem.getMagId());
        }
        return convertPagerPageToMagazinePage(mPager.getCurrentItem())[0];
    }

    /**
     * The magazine pages of a spread, left and right; -1 where a side holds none. A lone first
     * page counts as the left one.
     */
    @Override
    public int[] convertPagerPageToMagazinePage(int position) {
        int leftIndex = position * 2 - (mMagazineContent.getSettings().startsWith2Pages() ? 0 : 1);
        int rightIndex = leftIndex + 1 < mMagazineContent.getPageCount() ? leftIndex + 1 : -1;
        if (leftIndex < 0) {
            return new int[]{rightIndex + 1, -1};
        }
        return new int[]{leftIndex + 1, rightIndex < 0 ? -1 : rightIndex + 1};
    }

    @Override
    public void onStartTextOnlyActivity() {
    }

    @Override
    public void toggleMenu() {
        mMagazineToolbar.toggleToolbar();
    }

    @Override
    public String[] handleOnShareClick(View shareButton) {
        return null;
    }

    @Override
    public void onMenuButtonPressed() {
        mMagazineToolbar.toggleToolbar();
    }

    @Override
    public void onOrientationChanged(boolean isSideMenuVisible) {
    }
}
