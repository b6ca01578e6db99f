/*
 * A callback contract through which the overview fragments and views reach their host activity.
 * They ask it for covers, report read, download, stop, unload and buy taps, and drive fragment
 * changes, paging and the menu. MagazineOverviewInterface carries the other direction, and its
 * setDataSource hands over an implementation of this interface.
 */
package com.zenratra.keosklib.cover.interfaces;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.zenratra.keosklib.cover.AbstractDefaultViewFragment;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverItemList;

import java.util.ArrayList;

/**
 * What the overview screen asks of the storefront activity: covers, downloads, reading, products
 * and menu actions.
 */
public interface MagazineOverviewDatasource {

    Activity getActivity();

    void downloadPartialBrandedAppCovers(int initialCoversNumber, boolean showLoading);

    int getMagazineNumberInCategory();

    CoverItemList createCoverItemList(AbstractDefaultViewFragment.TypeOfFragment type);

    /**
     * NewStorefrontDefaultView uses this list whenever it is non-null, in preference to the list
     * pushed to it.
     */
    ArrayList<String> getDownloadInProgressList();

    void toggleMenu();

    /**
     * Also the fallback of the storefront view's buy button when no single-issue price is known.
     */
    void onReadMagazineRequest(CoverItem coverItem);

    void onReadSmarticleRequest(CoverItem coverItem, String articleId);

    /**
     * The storefront view redraws right after this call, so the buttons switch to Stop once the
     * issue appears in getDownloadInProgressList.
     */
    void onDownloadButtonPressed(CoverItem coverItem);

    void onStopButtonPressed(CoverItem coverItem);

    void onUnloadButtonPressed(CoverItem coverItem);

    void onBuyButtonPressed(CoverItem coverItem);

    void onMagazineProductRequested(CoverItem coverItem, boolean showLoading);

    void onShowGroupPressed(String groupId);

    void onArticleIndexRequest(CoverItem coverItem);

    void runPendingDownloads();

    void setFragmentType(AbstractDefaultViewFragment.TypeOfFragment type);

    void setDefaultViewFragment(AbstractDefaultViewFragment fragment);

    void popRemainingFragments();

    void replaceFragments(Fragment fragment, boolean replace);

    void setCategoryTitle(String title);

    void onGridStateChanged(boolean isGrid);

    int getCurrentPage();

    void showMenuToggleButton();

    void hideMenuToggleButton();

    void onZoomToolClicked();

    void onStartTextOnlyActivity();

    void setStartActivityFromArchive(boolean flag);
}
