/*
 * Hosts a ViewPager that pages through one ArticleFragment per article in the summary list, and
 * keeps track of which page is visible. The pager adapter creates fragments on demand. Its
 * page-change listener does the actual loading and showing of the settled page and its neighbours,
 * records the magazine page, reports swipes and detects an attempt to swipe past the last article.
 * The adapter fields mCurrentPage, mCurrentFragment and the jump and rotation markers are shared
 * between the fragment and its inner adapter. The article list and jump index must be set before
 * onCreateView, because the adapter reads them as soon as it is attached.
 */
package com.zenratra.keosklib.viewer.smarticle.article;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.serverapi.article.ArticleSummary;
import com.zenratra.keosklib.serverapi.article.ArticleSummaryList;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.viewer.MagazineOverviewAbstract;
import com.zenratra.keosklib.viewer.smarticle.SmarticleContainerInterface;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Fragment showing the article view pager and handling its life cycle.
 */
public class ArticlePagerFragment extends Fragment {

    /**
     * Created in onCreateView; any method that reaches the pager before that point fails.
     */
    private ViewPager mViewPager;
    /**
     * Fragment that receives forwarded resume, pause, back and share events; set by getItem when
     * content is loaded and by the listener once a swipe settles.
     */
    private ArticleFragment mCurrentFragment;
    /**
     * Tag (adapter position) of the visible fragment saved before a reload, so getItem can
     * recognise that fragment again; -1 means none pending.
     */
    private int mCurrentFragmentIndex = -1; // used for setting the first article fragment after rotating the device
    /**
     * Filled by getItem only when it recreates the fragment at mCurrentFragmentIndex, and consumed
     * right after the reload in onConfigurationChanged.
     */
    private ArticleFragment mRealCurrentArticle = null; // holds actual fragment when rotating the device
    private ArticleSummaryList mArticleSummaryList;
    /**
     * Stays -1 until the listener reports the first selected page.
     */
    private int mCurrentPage = -1;
    /**
     * Defaults to 0 and is set to -1 by getItem once that position has been created, so the
     * initial load happens only once.
     */
    private int mJumpToArticleIndex = 0;
    private Drawable mJumpToArticleFirstImage;

    public interface ArticlePagerListener {
        void onVisibleArticleChanged(int articleIndex);
    }

    public void setArticleSummaryList(ArticleSummaryList articleSummaryList){
        mArticleSummaryList = articleSummaryList;
    }

    public void setJumptToArticleFirstImage(Drawable drawable){
        mJumpToArticleFirstImage = drawable;
    }

    public void setJumpToArticleIndex(int jumpToArticleIndex){
        mJumpToArticleIndex = jumpToArticleIndex;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (!(this.getActivity() instanceof SmarticleContainerInterface)) {
            throw new RuntimeException("Activity must implement the SmarticleContainerInterface");
        }

        // Inflated without a parent; the caller attaches the returned layout.
        FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.smarticle_article_pager_fragment_layout, null);
        mViewPager = (ViewPager) layout.findViewById(R.id.article_pager);
        mViewPager.setAdapter(new ArticlePagerAdapter(getFragmentManager(), mViewPager));
        // One page on each side is kept alive, which matches the neighbours the listener loads
        // after a swipe.
        mViewPager.setOffscreenPageLimit(1);
        // Moves to the jump position before any page exists, so getItem sees mJumpToArticleIndex
        // on its first call for that position.
        mViewPager.setCurrentItem(mJumpToArticleIndex, false);
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The visible article gets the resume and pause calls from here, not only from its own
        // lifecycle.
        if (mCurrentFragment != null) {
            mCurrentFragment.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mCurrentFragment != null) {
            mCurrentFragment.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mCurrentFragment != null) {
            mCurrentFragment.unload();
            mCurrentFragment = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // store current open fragment
        super.onConfigurationChanged(newConfig);
        if (mCurrentFragment != null) {
            // The custom tag is the adapter position assigned in getItem.
            mCurrentFragmentIndex = (Integer) mCurrentFragment.getCustomTag();
        }
        // getItemPosition returns POSITION_NONE for every fragment, so this recreates all of them,
        // and each one goes through the reload branch of getItem.
        reloadArticles();
        // setting the current article is handled in ArticlePagerAdapter.getItem()
        // by setting the last uncompleted fragment instance of the fragment which is currently visible.
        if (mRealCurrentArticle != null) {
            // Each fragment recreated with content sets mCurrentFragment, so whichever one was
            // created last would otherwise stay current; this puts back the one at the saved
            // position.
            mCurrentFragment = mRealCurrentArticle;
            mRealCurrentArticle = null;
        }
    }

    /**
     * Forwards the back pressed event to the currently visible article fragment.
     *
     * @return Returns true if back pressed has been consumed, false otherwise.
     */
    public boolean handleBackPressed() {
        if (mCurrentFragment != null) {
            return mCurrentFragment.handleBackPressed();
        }
        // With no visible article the back press is left to the caller.
        return false;
    }

    public String[] handleOnShareClick(View swipedView) {
        if (mCurrentFragment != null) {
            return mCurrentFragment.handleOnShareClick(swipedView);
        }
        // Returns null when no article is visible.
        return null;
    }

    /**
     * Returns the page relative to the current active (visible) article.
     *
     * @return Returns the page relative to the current active (visible) article.
     */
    public int getVisibleArticleIndex() {
        return mCurrentPage;
    }

    /**
     * Returns the magazine page relative to the current active (visible) article.
     *
     * @return Returns the magazine page relative to the current active (visible) article.
     */
    public int getVisibleArticleMagazinePageNumber() {
        if (mCurrentFragment != null) {
            ArticleSummary articleSummary = mCurrentFragment.getArticleSummary();
            if (articleSummary != null) {
                return articleSummary.getFromPage();
            }
        }
        // Falls back to page 1 when no article is visible or it has no summary.
        return 1;
    }

    /**
     * Returns an object representing the visible article for the visible article fragment.
     *
     * @return Returns an object representing the visible article for the visible article fragment.
     */
    public ArticleSummary getVisibleArticleSummary() {
        if (mCurrentFragment != null) {
            return mCurrentFragment.getArticleSummary();
        }
        return null;
    }

    /**
     * Switch to the article given by the page number.
     *
     * @param magazinePage magazine page contained in the article to show
     */
    public void showArticleWithMagazinePage(int magazinePage) {
        // Linear search for the first article whose page range includes the given page. For
        // example, with ranges 1-4 and 5-8, page 6 gives index 1. If no range matches, the pager
        // does not move.
        Iterator<ArticleSummary> iterator = mArticleSummaryList.getArticles().iterator();
        int articleIndex = -1;
        boolean isArticleFound = false;
        while (iterator.hasNext()) {
            ArticleSummary articleSummary = iterator.next();
            articleIndex++;
            if (articleSummary.getFromPage() <= magazinePage
                    && articleSummary.getToPage() >= magazinePage) {
                isArticleFound = true;
                break;
            }
        }
        if (isArticleFound) {
            mViewPager.setCurrentItem(articleIndex, true);
        }
    }

    public void showArticleWithArticleId(String articleId) {
        Iterator<ArticleSummary> iterator = mArticleSummaryList.getArticles().iterator();
        int articleIndex = -1;
        boolean isArticleFound = false;
        while (iterator.hasNext()) {
            ArticleSummary articleSummary = iterator.next();
            articleIndex++;
            // The id is compared by equals on the summary's external id, and the first match wins;
            // no match leaves the pager unchanged.
            if (articleSummary.getExternalId().equals(articleId)) {
                isArticleFound = true;
                break;
            }
        }
        if (isArticleFound) {
            mViewPager.setCurrentItem(articleIndex, true);
        }
    }

    /**
     * Forces the article pager adapter to reload the articles.
     */
    public void reloadArticles() {
        // Loaded articles are recreated even when the list itself has not changed, because
        // getItemPosition always reports POSITION_NONE.
        mViewPager.getAdapter().notifyDataSetChanged();
    }

    private class ArticlePagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Positions whose fragments were dropped by getItemPosition; getItem loads these right
         * away instead of waiting for a swipe. Each entry is removed when it is used.
         */
        private final ArrayList<Integer> mReloadFragmentsAtPositions = new ArrayList<Integer>();

        public ArticlePagerAdapter(FragmentManager fm, final ViewPager vPager) {
            super(fm);

            vPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

                private int mPrevPosition = -1;
                private boolean mMagazineEndReached = false;
                private boolean mPageWasReallyChanged = false;

                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    // A selection of the page that is already current is ignored, so settling back
                    // on the same page triggers no reload.
                    if (position != mCurrentPage) {
                        mPageWasReallyChanged = true;
                        mCurrentPage = position;
                    } else {
                        mPageWasReallyChanged = false;
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // Loading waits until the scroll is idle, so pages are not loaded while the
                    // finger is still moving.
                    if (state == ViewPager.SCROLL_STATE_IDLE && mPageWasReallyChanged) {
                        mPageWasReallyChanged = false;

                        if (mCurrentFragment != null) {
                            // The previous article is only hidden here; it is unloaded in
                            // destroyItem.
                            mCurrentFragment.setVisible(false);
                        }

                        // Open current article
                        mCurrentFragment = (ArticleFragment) instantiateItem(vPager, mCurrentPage);
                        // instantiateItem returns the fragment the adapter already holds for this
                        // position, or creates it through getItem.
                        mCurrentFragment.load(getActivity());
                        mCurrentFragment.setVisible(true);
                        MagazineOverviewAbstract.setPreferencesMagPage(getActivity(),
                                ((SmarticleContainerInterface) ArticlePagerFragment.this.getActivity()).getCoverItem().getMagId(),
                                mCurrentFragment.getArticleSummary().getFromPage());

                        // Open adjacent articles as well to prevent them from being reloaded on swiping
                        if (mCurrentPage - 1 >= 0) {
                            ((ArticleFragment) instantiateItem(vPager, mCurrentPage - 1)).load(getActivity());
                        }
                        // Both bounds checks keep neighbour loading inside 0 to getCount() - 1.
                        if (mCurrentPage + 1 < getCount()) {
                            ((ArticleFragment) instantiateItem(vPager, mCurrentPage + 1)).load(getActivity());
                        }
                    }
                }

                @Override
                public void onPageScrolled(int swipedToPosition, float positionOffset, int positionOffsetPixels) {
                    // Check for magazine end: only when a swipe is over and the magazine was flipped
                    if (positionOffset == 0) {
                        // An offset of 0 means the pager is at rest. If it rests on the last index
                        // twice in a row, the user is pulling past the end. mMagazineEndReached
                        // makes sure the container is told only once until the pager leaves that
                        // position.
                        if (mPrevPosition == swipedToPosition
                                && swipedToPosition == getCount() - 1) {
                            if (!mMagazineEndReached) {
                                mMagazineEndReached = true;
                                ((SmarticleContainerInterface) getActivity()).onSmarticleEndReached();
                            }
                        } else {
                            mMagazineEndReached = false;
                        }
                    }

                    // Swipe tracking compares with the previous callback position. Going from 3 to
                    // 4 counts as a next swipe and 4 to 3 as a previous one. The first callback,
                    // with mPrevPosition still -1, counts as a next swipe.
                    if (mPrevPosition != swipedToPosition) {
                        // tracking user article swipes
                        CoverItem coverItem = ((SmarticleContainerInterface) getActivity()).getCoverItem();
                        // Tracking uses the title of the destination article, not the one being
                        // left.
                        ArticleSummary articleSummary = mArticleSummaryList.getArticles().get(swipedToPosition);
                        if (mPrevPosition < swipedToPosition) {
                            TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.ARTICLE_NEXTARTICLE_SWIPE, coverItem, 0, articleSummary.getTitleNonFormatted());
                        } else {
                            TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.ARTICLE_PREVIOUSARTICLE_SWIPE, coverItem, 0, articleSummary.getTitleNonFormatted());
                        }
                    }
                    mPrevPosition = swipedToPosition;
                }
            });
        }

        @Override
        public Fragment getItem(int position) {
            // Only called for positions below getCount(), so the list is non-null here.
            final ArticleSummary articleSummary = mArticleSummaryList.getArticles().get(position);

            final ArticleFragment fragment = new ArticleFragment();
            Bundle bundle = new Bundle();
            // Arguments are kept when the framework recreates the fragment; the setters below only
            // fill this live instance.
            bundle.putSerializable("article_summary", articleSummary);
            bundle.putSerializable("article_coverItem", ((SmarticleContainerInterface) getActivity()).getCoverItem());
            fragment.setArticleSummary(articleSummary);
            fragment.setCoverItem(((SmarticleContainerInterface) getActivity()).getCoverItem());
            fragment.setArguments(bundle);
            // The position is stored as a tag; getItemPosition and onConfigurationChanged read it
            // back.
            fragment.setCustomTag(position);

            boolean loadContent = false;
            // By default the fragment is only preloaded lazily and its content waits for a swipe
            // to settle.
            boolean loadLazy = true;
            Integer positionAsInteger = new Integer(position);
            // The jump target is loaded with lazy preloading, while reloaded positions preload
            // with loadLazy false.
            if (position == mJumpToArticleIndex) {
                loadContent = true;
                loadLazy = true;
                mJumpToArticleIndex = -1;
            } else if (mReloadFragmentsAtPositions.contains(positionAsInteger)) {
                loadContent = true;
                loadLazy = false;
                mReloadFragmentsAtPositions.remove(positionAsInteger);
            }
            fragment.preload(getActivity(), loadLazy);

            if (loadContent) {
                // Marks the fragment that was visible before a reload so onConfigurationChanged
                // can restore it as current.
                if (mCurrentFragmentIndex != -1 && mCurrentFragmentIndex == position) {
                    mRealCurrentArticle = fragment;
                    mCurrentFragmentIndex = -1;
                }
                mCurrentFragment = fragment;
                // The first image is passed to the first fragment that loads content and then
                // cleared, so later fragments do not reuse it.
                fragment.setFirstImage(mJumpToArticleFirstImage);
                mJumpToArticleFirstImage = null;
                fragment.load(getActivity());
                mCurrentFragment.setVisible(true);
                MagazineOverviewAbstract.setPreferencesMagPage(getActivity(),
                        ((SmarticleContainerInterface) ArticlePagerFragment.this.getActivity()).getCoverItem().getMagId(),
                        mCurrentFragment.getArticleSummary().getFromPage());
            }

            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // Every existing fragment is queued for reloading and dropped, so notifyDataSetChanged
            // rebuilds all attached pages.
            mReloadFragmentsAtPositions.add((Integer) ((ArticleFragment) object).getCustomTag());
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ArticleFragment) object).unload();
            // The article is unloaded before the base class removes and saves the fragment.
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            // An empty pager is shown until an article list has been set.
            if (mArticleSummaryList != null) {
                return mArticleSummaryList.getArticles().size();
            } else {
                return 0;
            }
        }
    }
}
