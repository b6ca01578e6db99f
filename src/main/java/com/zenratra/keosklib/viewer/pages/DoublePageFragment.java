/*
 * Shows one magazine spread of up to two pages inside a zoomable scroll view and passes the view's
 * scroll, tap and zoom-tool events on to the hosting activity. onCreate reads the spread position,
 * onCreateView builds the views once through initialize, and onDestroyView unloads them and drops
 * them. Calls to preload or load that arrive before the views exist are stored as flags and run in
 * onStart. initialize turns the position into page indices, collects the zoom scenes of both
 * pages, and computes the two-bit indicators and the first/last flags. The hosting activity must
 * implement MagazineContainerInterface, because most callbacks cast getActivity() to it.
 */
package com.zenratra.keosklib.viewer.pages;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.magazine.MagazinePage;
import com.zenratra.keosklib.magazine.MagazinePageScene;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Util;
import com.zenratra.keosklib.viewer.MagazineContainerInterface;
import com.zenratra.keosklib.viewer.elements.MagazineElement;
import com.zenratra.keosklib.viewer.scrollview.ZoomScrollView;
import com.zenratra.keosklib.viewer.scrollview.content.ZoomContentFrameLayout;
import com.zenratra.keosklib.viewer.scrollview.content.ZoomSceneObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays a magazine double page.
 */

public class DoublePageFragment extends Fragment
{
    /**
     * Spread index in the pager; saved under "position" and turned into page indices in
     * initialize.
     */
    private int mPosition;
    private ZoomScrollView mZoomScrollView;
    private MagazineContent mMagContent;

    /**
     * Set by setElementsVisible even before views exist; onVisiblePageChanged only drives the
     * layout while this is true.
     */
    private boolean mIsFragmentVisible;
    private DoublePageLayout mDoublePageLayout;
    private ZoomContentFrameLayout mContainerFrameLayout;

    /**
     * Zoom scenes of the left page followed by those of the right page; handed as a whole to the
     * scroll view, and hasZoomScenes checks its size.
     */
    private ArrayList<ZoomSceneObject> mPageScenesList;

    /**
     * Two-bit indicators: 2 for the left page plus 1 for the right page, so 3 means both pages, 0
     * neither.
     */
    private int mZoomToolVersionValue;
    private int mTextPageVersionsValue;
    private int mSmarticleButtonVersionValue;
    /**
     * Side last reported by onVisiblePageChanged, reapplied when elements become visible in
     * portrait.
     */
    private boolean mIsRightPageVisible;

    //is set if preload or load is requested but the views are not yet created
    private boolean mLoadRequested = false;
    /**
     * Both flags are consumed and cleared in onStart.
     */
    private boolean mPreloadRequested = false;

    /**
     * One instance, so the removeListener call in onDestroyView removes the same object that
     * initialize added.
     */
    private final ZoomScrollListener mZoomScrollListener = new ZoomScrollListener();

    /**
     * Count of pages actually placed on this spread (0 to 2); updateScale picks the portrait scale
     * by whether it is 2.
     */
    private int mNrOfPages = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Checked here once; later methods cast getActivity() to this interface without checking.
        if(!(getActivity() instanceof MagazineContainerInterface))
        {
            throw new RuntimeException("Activity must implement the MagazineContainerInterface.");
        }

        // Arguments win over saved state; with neither, the position stays 0.
        Bundle args = getArguments();
        if(args != null)
        {
            mPosition = getArguments().getInt("position");
        }
        else if(savedInstanceState != null)
        {
            mPosition = savedInstanceState.getInt("position");
        }

        mIsFragmentVisible = false;

        mIsRightPageVisible = false;

        if(mPageScenesList == null)
        {
            mPageScenesList = new ArrayList<ZoomSceneObject>();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // After onDestroyView nulls the scroll view, the next onCreateView builds all views again.
        if(mZoomScrollView == null)
        {
            initialize(mPosition, getActivity());
        }
        return mZoomScrollView;
    }

    @Override
    public void onDestroyView()
    {
        // Unloading comes before the references are dropped, so the page layout and the scroll
        // view can still release their content.
        unload();

        mZoomScrollView.removeListener(mZoomScrollListener);
        mDoublePageLayout = null;
        mZoomScrollView = null;

        super.onDestroyView();
    }

    @Override
    public void onStart()
    {
        Log.v("memory", "start view: " + mPosition);

        //run the preload and load that were requested before the views existed
        if(mPreloadRequested)
        {
            // By onStart, onCreateView has run initialize, so the layout and scroll view exist;
            // preload runs before load, as in the direct calls.
            mDoublePageLayout.preload();
            mZoomScrollView.setContentLayout(mContainerFrameLayout);
            mPreloadRequested = false;

        }

        if(mLoadRequested)
        {
            mDoublePageLayout.load();
            mLoadRequested = false;
        }


        super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Read back in onCreate only when no arguments are present.
        outState.putInt("position", mPosition);
        super.onSaveInstanceState(outState);
    }

    /**
     * Initialize the views: the container view and the sub views and sets the pages.
     * @param position
     */
    public void initialize(  final int position, final Activity activity)
    {
        // initialize zoom scroll view
        mZoomScrollView = new ZoomScrollView(activity);
        // Covers initialize being called before onCreate has created the list.
        if(mPageScenesList == null)
        {
            mPageScenesList = new ArrayList<ZoomSceneObject>();
        }
        // A view built again (e.g. the pager brings the spread back) lists the scenes anew.
        mPageScenesList.clear();

        mZoomScrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mZoomScrollView.setBackgroundColor(Color.TRANSPARENT);

        // create and add container frame layout
        mContainerFrameLayout = new ZoomContentFrameLayout(activity);

        // Wrap content so the container takes the size of the page layout inside it.
        mContainerFrameLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // create and add the double page layout
        mDoublePageLayout = new DoublePageLayout(activity);

        // The page layout is the first child; views added later through addElementOrContentBoxView
        // stack above it unless it is brought to the front.
        mContainerFrameLayout.addView(mDoublePageLayout);


        // Reset because initialize runs again each time the views are rebuilt.
        mNrOfPages = 0;



        mMagContent = ((MagazineContainerInterface)activity).getMagazineContent();

        // Position 3 gives pages 6 and 7; without a two-page start both shift down by one to 5 and
        // 6, so position 0 gives -1 and 0 and shows only the right page.
        int leftPageIndex = position * 2;
        int rightPageIndex = leftPageIndex + 1;

        int leftPageObjects = 0;
        int rightPageObjects = 0;

        boolean showTextPageLeft = false;
        boolean showTextPageRight = false;

        boolean showArticleButtonLeft = false;
        boolean showArticleButtonRight = false;

        if(mMagContent != null)
        {
            if(!mMagContent.getSettings().startsWith2Pages())
            {
                leftPageIndex--;
                rightPageIndex--;
            }

            // With 7 pages and a two-page start, position 3 gives left 6 and right 7; 7 is not
            // below 7, so the right index becomes -1 and only the left page is set.
            if(rightPageIndex >= mMagContent.getPageCount())
            {
                rightPageIndex = -1;
            }

            // Bounds are checked against the page list size, so an index of -1 or past the list
            // leaves this side empty and uncounted.
            if(leftPageIndex > -1 && leftPageIndex < mMagContent.getPageList().size())
            {
                MagazinePage page = mMagContent.getPageList().get(leftPageIndex);

                // set the bitmap left
                mDoublePageLayout.setLeftPage(page);

                //scenes
                List<MagazinePageScene> scenes = page.getScenesList();

                // A non-null scene list marks the side for the zoom tool even if it is empty.
                if(scenes != null)
                {
                    leftPageObjects = 1;

                    for(int i = 0; i < scenes.size(); i++)
                    {
                        MagazinePageScene scene = scenes.get(i);

                        // The label is 1-based, e.g. "2/5" for the second of five scenes on
                        // this page.
                        mPageScenesList.add(new ZoomSceneObject(page.getPageNumber(), scene, ZoomSceneObject.Page.LEFT, (i + 1) + "/" + (scenes.size())));
                    }
                }

                showTextPageLeft = page.showTexts();
                showArticleButtonLeft = page.hasArticle();

                // Counts the page for updateScale.
                mNrOfPages++;
            }

            if(rightPageIndex > -1 && rightPageIndex < mMagContent.getPageList().size())
            {
                MagazinePage page = mMagContent.getPageList().get(rightPageIndex);

                // set the bitmap right
                mDoublePageLayout.setRightPage(page);

                //scenes
                List<MagazinePageScene> scenes = page.getScenesList();

                if(scenes != null)
                {
                    rightPageObjects = 1;

                    for(int i = 0; i < scenes.size(); i++)
                    {
                        MagazinePageScene scene = scenes.get(i);

                        mPageScenesList.add(new ZoomSceneObject(page.getPageNumber(), scene, ZoomSceneObject.Page.RIGHT, (i + 1) + "/" + (scenes.size())));
                    }
                }

                showTextPageRight = page.showTexts();
                showArticleButtonRight = page.hasArticle();

                mNrOfPages++;
            }

            // Passes the same setting that decided the index shift above.
            mZoomScrollView.setStartsWith2Pages(mMagContent.getSettings().startsWith2Pages());

            // The list itself is passed, and the scroll view keeps it; it is cleared and refilled
            // in place when initialize runs again.
            mZoomScrollView.setZoomScenes(mPageScenesList);

            // Called after both sides are set, so the layout sees the final left and right pages.
            mDoublePageLayout.setUpPages();

            // Text on the left page only gives 2, right only gives 1, both give 3.
            mTextPageVersionsValue = 0;

            if(showTextPageLeft)
            {
                mTextPageVersionsValue += 2;
            }

            if(showTextPageRight)
            {
                mTextPageVersionsValue += 1;
            }

            mZoomToolVersionValue = 0;

            if(leftPageObjects != 0)
            {
                mZoomToolVersionValue += 2;
            }

            if(rightPageObjects != 0)
            {
                mZoomToolVersionValue += 1;
            }

            mSmarticleButtonVersionValue = 0;

            if(showArticleButtonLeft)
            {
                mSmarticleButtonVersionValue += 2;
            }

            if(showArticleButtonRight)
            {
                mSmarticleButtonVersionValue += 1;
            }
        }


        // lastFragment is the highest spread position: 10 pages with a two-page start give 10/2 -
        // 1 = 4 (pages 8 and 9); without it, 5 (page 9 alone); 9 pages give 4 either way.
        if(mMagContent != null)
        {
            int numberPages = mMagContent.getPageCount();

            int subtract = mMagContent.getSettings().startsWith2Pages() ? 1 : 0;
            int lastFragment = 0;
            if(numberPages % 2 == 0)
            {
                lastFragment = (numberPages / 2) - subtract;
            }
            else
            {
                lastFragment = (numberPages / 2);
            }

            // Positions between the first and the last call neither setter.
            if(position == 0 && position == lastFragment)
            {
                mZoomScrollView.setIsFirstPage(true);
                mZoomScrollView.setIsLastPage(true);
            }
            else if(position == 0)
            {
                mZoomScrollView.setIsFirstPage(true);
                mZoomScrollView.setIsLastPage(false);
            }
            else if(position == lastFragment)
            {
                mZoomScrollView.setIsFirstPage(false);
                mZoomScrollView.setIsLastPage(true);
            }
        }

        // Paired with removeListener in onDestroyView.
        mZoomScrollView.addListener(mZoomScrollListener);

        //sets the scale through the configuration
        updateScale(activity.getResources().getConfiguration());
    }

    public int getZoomToolPagesIndicator()
    {
        return mZoomToolVersionValue;
    }

    public int getSmarticleButtonIndicator()
    {
        return mSmarticleButtonVersionValue;
    }

    public int getTextOnlyPagesIndicator()
    {
        return mTextPageVersionsValue;
    }

    /**
     * Returns false while no views exist.
     */
    public boolean checkIsRightPage()
    {
        if(mZoomScrollView != null)
        {
            return mZoomScrollView.checkIsRightPage();
        }
        else
        {
            return false;
        }
    }

    /**
     * Notification that the window has changed the orientation.
     */
    public void onConfigurationChangeOccured(boolean onScaleChange)
    {
        if(mZoomScrollView != null)
        {
            mZoomScrollView.onConfigurationChangedOccured(onScaleChange);
        }
    }

    public DoublePageLayout.DoublePageConfiguration getDoublePageConfiguration()
    {
        return mDoublePageLayout.getDoublePageConfiguration();
    }

    public float getScale()
    {
        return mZoomScrollView.getScale();
    }

    public int getContentTopPadding()
    {
        if(mZoomScrollView != null)
        {
            return mZoomScrollView.getContentTopPadding();
        }
        else
        {
            return 0;
        }
    }

    public int getContentLeftPadding()
    {
        if(mZoomScrollView != null)
        {
            return mZoomScrollView.getContentLeftPadding();
        }
        else
        {
            return 0;
        }
    }

    public void configurationChanged(Configuration newConfig)
    {
        // The layout is updated before the scale is recomputed for the new configuration.
        mDoublePageLayout.configurationChanged(newConfig);

        updateScale(newConfig);
    }

    public void setMagazineContent(MagazineContent magazineContent)
    {
        // initialize reads the content from the activity again and replaces this value.
        mMagContent = magazineContent;
    }

    /**
     * Loads the double page layout.
     */
    public void load()
    {
        // Without views the request is kept and run in onStart.
        if(mDoublePageLayout != null)
        {
            mDoublePageLayout.load();
        }
        else
        {
            mLoadRequested = true;
        }
    }

    public void preload()
    {
        // Both views are needed, because preloading also attaches the container as the scroll
        // view's content.
        if(mDoublePageLayout != null && mZoomScrollView != null)
        {
            mDoublePageLayout.preload();
            mZoomScrollView.setContentLayout(mContainerFrameLayout);
        }
        else
        {
            mPreloadRequested = true;
        }
    }

    public void unload()
    {
        if(mDoublePageLayout != null)
        {
            mDoublePageLayout.unload();
        }
        if(mZoomScrollView != null)
        {
            // Detaches the container so the scroll view holds no content until the next preload.
            mZoomScrollView.setContentLayout(null);
        }
    }

    /**
     * Makes the touchable elements visible.
     */
    public void setElementsVisible(boolean visible)
    {
        mIsFragmentVisible = visible;

        if(mDoublePageLayout != null)
        {
            mDoublePageLayout.setLayoutIsVisible(visible);

            // In portrait, showing elements shows only the side last reported and tells the load
            // progress handler; in other cases both pages follow the visible flag.
            if(Util.deviceIsInPortrait(getActivity()) && visible)
            {
                mDoublePageLayout.onPageChangedInPortrait(mIsRightPageVisible, false);
                ((MagazineContainerInterface) getActivity()).getLoadProgressHandler().setRightPageVisible(mIsRightPageVisible);
            }
            else
            {
                mDoublePageLayout.setBothPagesVisible(visible);
            }
        }

    }

    public boolean getElementsVisible()
    {
        return mIsFragmentVisible;
    }

    /**
     * Sets the page scroll values for a portrait second page.
     */
    public void setPageScrollValues()
    {
        // A negative screen x means the spread starts left of the screen edge, so half the
        // measured width is passed as the horizontal scroll.
        int[] location = new int[2];
        mZoomScrollView.getLocationOnScreen(location);

        if(location[0] < 0)
        {
            mZoomScrollView.updateScroll(mZoomScrollView.getMeasuredWidth() / 2,0.0f);
        }

    }

    public void scrollToRightPage()
    {
        mZoomScrollView.scrollToRightPage(true);
    }

    public void scrollToLeftPage()
    {
        mZoomScrollView.scrollToRightPage(false);
    }

    public void setRightPage()
    {
        mZoomScrollView.setShowRightPage(true);
    }

    public void setLeftPage()
    {
        mZoomScrollView.setShowLeftPage(true);
    }

    public void resetScale()
    {
        mZoomScrollView.rescale(false);
    }


    public void addElementOrContentBoxView(final View view, final int zOrder)
    {
        // A view can have only one parent, so it is detached first; clearing the disappearing
        // children drops any removal animation still held by the old parent.
        ViewGroup parent = (ViewGroup)view.getParent();
        if(parent != null)
        {
            parent.removeView(view);
            parent.clearDisappearingChildren();
        }

        // The z order travels with the view as a tag under R.id.z_order.
        view.setTag(R.id.z_order, zOrder);

        mContainerFrameLayout.addView(view);

        // An element that is not above the magazine is placed beneath it by bringing the page
        // layout to the front.
        if(view instanceof MagazineElement && ((MagazineElement) view).isAboveMagazine() == false)
        {
            mContainerFrameLayout.bringChildToFront(mDoublePageLayout);
        }
    }

    //SCENES

    /**
     * Closes the zoom tool screen.
     */
    public void closeZoomTool(boolean animate)
    {
        mZoomScrollView.closeZoomTool(animate, true);
    }

    public boolean hasZoomScenes()
    {
        // False for a spread whose pages have no non-empty scene lists.
        if(mPageScenesList != null && mPageScenesList.size() > 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public void openZoomTool(int posIndex, ZoomScrollView.ZoomToolSceneMove toolSceneMove)
    {
        mZoomScrollView.openZoomTool(posIndex, toolSceneMove);
    }

    /**
     * Move to the next Zoom scene.
     */
    public void zoomToNextZoomScene()
    {
        mZoomScrollView.zoomToNextZoomScene(ZoomScrollView.ZoomToolSceneMove.MOVE_NEXT);
    }

    public void zoomToPreviousZoomScene()
    {
        // Same scroll-view method, with MOVE_PREVIOUS as the direction.
        mZoomScrollView.zoomToNextZoomScene(ZoomScrollView.ZoomToolSceneMove.MOVE_PREVIOUS);
    }

    /**
     * Sets the scaling configuration according to the device and orientation.
     */
    private void updateScale(Configuration newConfig)
    {
        // Landscape always uses 34; portrait uses 48 only for a two-page spread, otherwise 34;
        // other orientations skip the rescale.
        switch(newConfig.orientation)
        {
            case Configuration.ORIENTATION_LANDSCAPE:
             {
                 mZoomScrollView.setInitialScale((byte) 34);
                 mZoomScrollView.rescale(true);
            }
            break;

            case Configuration.ORIENTATION_PORTRAIT:
            {
                if(mNrOfPages == 2)
                {
                    mZoomScrollView.setInitialScale((byte) 48);
                }
                else
                {
                    mZoomScrollView.setInitialScale((byte) 34);
                }

                mZoomScrollView.rescale(true);
            }
            break;
        }

        // Runs for every orientation, after any rescale.
        mZoomScrollView.setShowLeftPage(true);
    }

    public ZoomScrollView getZoomScrollView()
    {
        return mZoomScrollView;
    }
    /**
     * Forwards ZoomScrollView callbacks to the hosting activity.
     */
    private class ZoomScrollListener implements ZoomScrollView.ZoomScrollViewListener
    {

        @Override
        public void onSingleTapUp(final ZoomScrollView contentBoxView)
        {
            ((MagazineContainerInterface)getActivity()).onSingleTapUp(contentBoxView);
        }
        /**
         * Settle events are ignored.
         */
        @Override
        public void onSettle(final String settle)
        {
        }

        @Override
        public void onDominantPageChanged(boolean rightPage)
        {
            ((MagazineContainerInterface)getActivity()).onPageSideChanged(rightPage);

            ((MagazineContainerInterface)getActivity()).getLoadProgressHandler().setRightPageVisible(rightPage);
        }

        @Override
        public void onVisiblePageChanged(boolean rightPage)
        {
            // The layout is only updated while elements are visible, but the side is always
            // recorded so setElementsVisible can apply it later.
            if(mIsFragmentVisible)
            {
                mDoublePageLayout.onPageChangedInPortrait(rightPage, false);
            }

            mIsRightPageVisible = rightPage;
        }

        @Override
        public void scrollToPreviousPage()
        {
            ((MagazineContainerInterface)getActivity()).scrollToPreviousPage();
        }

        @Override
        public void scrollToNextPage()
        {
            ((MagazineContainerInterface)getActivity()).scrollToNextPage();
        }

        @Override
        public void onZoomToolEntered()
        {
            ((MagazineContainerInterface)getActivity()).onZoomToolEntered();
        }

        @Override
        public void onZoomToolSceneChanged(String sceneName)
        {
            ((MagazineContainerInterface)getActivity()).onZoomToolSceneChanged(sceneName);
        }

        @Override
        public void onZoomToolClosed(boolean correctAlpha)
        {
            ((MagazineContainerInterface)getActivity()).onZoomToolClosed(correctAlpha);
        }

        @Override
        public void openZoomTool(ZoomScrollView.ZoomToolSceneMove toolSceneMove)
        {
            ((MagazineContainerInterface) getActivity()).openZoomTool(toolSceneMove);
        }

        @Override
        public boolean isInZoomTool()
        {
            // The answer comes from the activity, which tracks zoom-tool state across spreads.
            return ((MagazineContainerInterface) getActivity()).isInZoomTool();
        }
    }
}
