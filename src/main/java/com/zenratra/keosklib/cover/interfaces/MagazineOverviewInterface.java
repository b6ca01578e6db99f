/*
 * The calls through which the activity hands results to the overview screen: cover lists, download
 * states for each issue, product and article-index answers, and ads. setDataSource links the
 * screen back to the activity's MagazineOverviewDatasource. Download events name the issue by
 * magId, which the screen compares against CoverItem.getMagId to find the affected cover.
 */
package com.zenratra.keosklib.cover.interfaces;

import android.content.Context;

import com.zenratra.keosklib.cover.AbstractDefaultViewFragment;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.serverapi.article.ArticlesOverviewApiCall;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall;

import java.util.ArrayList;
import java.util.List;

/**
 * What the storefront activity tells the overview screen: new covers, download states, products,
 * ads and the article index.
 */
public interface MagazineOverviewInterface {

    CoverItemList requestCoverItems();

    void setDataSource(MagazineOverviewDatasource datasource);

    void dataSetChanged(AbstractDefaultViewFragment.TypeOfFragment typeOfFragment);

    void setTypeOfFragment(AbstractDefaultViewFragment.TypeOfFragment typeOfFragment);

    int getSelectedPosition();

    boolean onBackPressed();

    void onCoverflowDownload(CoverItemList coverItemList);

    void onUndevidedCoverflowDownload(CoverItemList coverItemList);

    void onRefreshRequest();

    void onRefreshRequestWithContext(Context context);

    void downloadInProgressList(ArrayList<String> downloadsInProgressList);

    void downloadFailedNoInternetConnection(String magId);

    void downloadFailedXmlCorrupt(String magId);

    void downloadFinished(String magId);

    void downloadStopped(String magId);

    void onUnloadFinished(String magId);

    /**
     * NewStorefrontDefaultView's counterpart stores progress and max per magId and sets them as
     * the bar's progress and maximum.
     */
    void onUpdateProgress(String magId, int progress, int max, boolean startProgressBar);

    void onGroupCoversDownloadFinished(CoverItemList coverItemList);

    void onGroupCoversDownloadFailed();

    // "Recived" is the name the callers use
    void onMagazineProductsRecived(MagazineProductsApiCall.MagazineProductsResponse response);

    /**
     * Carries the cover that was asked for, since an aborted call has no response to name it.
     */
    void onMagazineProductsDownloadAborted(CoverItem coverItem);

    void onArticleIndexDownloadFinished(ArticlesOverviewApiCall.ArticlesOverviewResponse downloadResponse);

    void onArticleIndexCallNeedsToBeSentAgain();

    void onArticleIndexDownloadFailed();

    /** Ad image URLs; null or empty shows none. */
    void setAdsList(List<String> ads);

    void showEpaperList();

    void showCurrentIssue();
}
