/*
 * Shows a magazine issue as a pager of articles. On create it reads the start page and article id
 * from the intent extras, requests the article overview (only while no article list is loaded) and
 * the magazine content XML, then opens an ArticlePagerFragment at the requested article or at the
 * single article covering the pages to check. The overview response listener and the resume and
 * pause callbacks share mPaused and mPausedOverviewResponse, so a response that arrives while
 * paused is replayed on resume. Toolbar requests for navigation, sharing, back and page numbers
 * are forwarded to the current pager fragment when one exists. Failed loads offer a switch to the
 * PDF viewer or finish the activity.
 */
package com.zenratra.keosklib.viewer.smarticle;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.fragment.app.FragmentTransaction;
import android.view.View;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.download.AbstractGenericDownloader;
import com.zenratra.keosklib.download.DataDownloadListener;
import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.magazine.MagazineXmlDownloader;
import com.zenratra.keosklib.offline.MagazineOfflineCheck;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.article.ArticleSummary;
import com.zenratra.keosklib.serverapi.article.ArticlesOverviewApiCall;
import com.zenratra.keosklib.util.CheckForInternetConnection;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.util.Util;
import com.zenratra.keosklib.viewer.MagazineOverviewAbstract;
import com.zenratra.keosklib.viewer.loadmanager.LoadManager;
import com.zenratra.keosklib.viewer.smarticle.article.ArticlePagerFragment;

import java.io.File;

/**
 * The container interface methods here hand out the cover item, load manager, destination folder
 * and pages to check, and take article selection and buy requests.
 */
public class SmarticleActivity extends MagazineOverviewAbstract implements SmarticleContainerInterface {

    /**
     * Intent extra holding an article external id; when set, it takes priority over the
     * "ArticleToOpen" extra.
     */
    public static final String ARTICLE_ID_EXTRA = "ArticleIdExtra";
    /**
     * Replaced in onCreate by the "page" extra, which defaults to 0, so the initial 1 is never
     * read after creation.
     */
    private int mMagazinePage = 1;
    /**
     * Stays null if the media is not mounted, and getDestinationDir then returns null.
     */
    private File mDestinationDir;
    private LoadManager mLoadManager;
    private String mFirstArticleID;
    /**
     * External id of the article to open first; null means the article is chosen by page through
     * checkArticleToOpen.
     */
    private String mArticleToOpen;
    /**
     * True between onPause and onResume; while true, overview responses are parked instead of
     * opening fragments.
     */
    private boolean mPaused;
    /**
     * Holds only the latest response parked while paused; onResume consumes it and clears it.
     */
    private ArticlesOverviewApiCall.ArticlesOverviewResponse mPausedOverviewResponse;
    /**
     * Newest fragment added by openArticle or onArticleSelected; null until then, and the
     * forwarding methods below do nothing while it is null.
     */
    private ArticlePagerFragment mArticlePagerFragment;

    @Override
    @SuppressLint("MissingSuperCall")
    public void onCreate(Bundle savedInstanceState) {
        // Show the layout.
        View rootView = getLayoutInflater().inflate(R.layout.smarticle_base_layout, null);
        // The superclass overload that takes the root view is called instead of the one-argument
        // onCreate, which the lint suppression covers.
        super.onCreate(savedInstanceState, rootView);
        setContentView(rootView);

        mLoadManager = new LoadManager();

        try {
            // On MediaNotMountedException only the stack trace is printed and creation continues
            // without a destination folder.
            mDestinationDir = Paths.createFolder(Paths.getPath(this, Paths.PathType.MAG_ARTICLE_VIEWER, mCoverItem.getMagId()));
        } catch (Paths.MediaNotMountedException e) {
            e.printStackTrace();
        }

        // getExtras() is dereferenced directly, so the launching intent must carry extras.
        mMagazinePage = getIntent().getExtras().getInt("page", 0);

        mFirstArticleID = getIntent().getExtras().getString(ARTICLE_ID_EXTRA);
        // Example: if both extras are set, the ARTICLE_ID_EXTRA value is used and "ArticleToOpen"
        // is ignored.
        mArticleToOpen = mFirstArticleID != null ? mFirstArticleID : getIntent().getExtras().getString("ArticleToOpen");

        //download article overview if not present
        downloadArticlesOverview(mCoverItem.getMagazineExternalId());
        downloadMagazineXml();

        // When a list is already present here, the article is opened at once; otherwise opening is
        // left to ArticlesOverviewResponseListener.
        if (mArticleSummaryList!=null && mArticleSummaryList.getArticles().size() > 0){
            if (mArticleToOpen != null) {
                int articleIndex = 0;
                for (ArticleSummary summary : mArticleSummaryList.getArticles()) {
                    // If no summary matches the id, the loop ends without opening anything.
                    if (summary.getExternalId().equals(mArticleToOpen)){
                        openArticle(articleIndex);
                        break;
                    }
                    articleIndex++;
                }
            } else {
                // checkArticleToOpen returns -1 when no single article matches, and Math.max turns
                // that into the first article.
                openArticle(Math.max(0, checkArticleToOpen(mPagesToCheck)));
            }
        }

        mMagazineToolbar.showToolbar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPaused = false;
        // An overview that arrived while paused is handled now.
        if (mPausedOverviewResponse != null) {
            ArticlesOverviewApiCall.ArticlesOverviewResponse response = mPausedOverviewResponse;
            mPausedOverviewResponse = null;
            // Replayed with a null identifier and request code 0; mPaused is already false, so the
            // listener opens the article this time.
            new ArticlesOverviewResponseListener().onCallFinished(null, response, 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPaused = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the background tasks of this activity's load manager, which the container
        // interface hands out to other code.
        mLoadManager.stopAllTasks();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCloseByBackButton() {
        // Closing by back switches to the PDF viewer at the page of the visible article, or page 0
        // when none is shown.
        doSwitchViewerActivity(mCoverItem);
        return true;
    }

    @Override
    public boolean handleBackPressed() {
        boolean handled = false;
        // The pager fragment gets the back press first; the superclass only handles it while no
        // fragment has been opened.
        if (mArticlePagerFragment != null) {
            handled = mArticlePagerFragment.handleBackPressed();
        } else {
            handled = super.handleBackPressed();
        }

        return (handled);
    }

    @Override
    public CoverItem getCoverItem() {
        return mCoverItem;
    }

    @Override
    public int[] getPagesToCheck() {
        return mPagesToCheck;
    }

    /**
     * Same as openArticle except that the given drawable is passed as the first image and the
     * current article id and title fields are not updated.
     */
    @Override
    public void onArticleSelected(ArticleSummary articleSummary, int position, Drawable drawable) {
        FragmentTransaction ft = startFragmentTransaction();

        mArticlePagerFragment = new ArticlePagerFragment();
        mArticlePagerFragment.setArticleSummaryList(mArticleSummaryList);
        mArticlePagerFragment.setJumptToArticleFirstImage(drawable);
        mArticlePagerFragment.setJumpToArticleIndex(position);


        // add stacks the new fragment in the container; mArticlePagerFragment always points to the
        // newest one.
        ft.add(R.id.fragment_container, mArticlePagerFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commit();
    }

    @Override
    protected String getCurrentArticleId() {
        // Null when no fragment exists or no article is visible in it.
        String articleId = null;

        if (mArticlePagerFragment != null) {
            ArticleSummary summary = mArticlePagerFragment.getVisibleArticleSummary();
            if (summary != null) {
                articleId = summary.getExternalId();
            }
        }

        return articleId;
    }

    @Override
    protected String getCurrentArticleTitle() {
        String articleTitle = null;

        if (mArticlePagerFragment != null) {
            ArticleSummary summary = mArticlePagerFragment.getVisibleArticleSummary();
            if (summary != null) {
                articleTitle = summary.getTitleNonFormatted();
            }
        }

        return articleTitle;
    }

    /**
     * position must be a valid index into the loaded article list; the current id and title are
     * set before the fragment is built.
     */
    public void openArticle(int position) {

        mCurrentArticleId = mArticleSummaryList.getArticles().get(position).getExternalId();
        mCurrentArticleTitle = mArticleSummaryList.getArticles().get(position).getTitleNonFormatted();

        FragmentTransaction ft = startFragmentTransaction();

        mArticlePagerFragment = new ArticlePagerFragment();
        mArticlePagerFragment.setArticleSummaryList(mArticleSummaryList);
        mArticlePagerFragment.setJumptToArticleFirstImage(null);
        mArticlePagerFragment.setJumpToArticleIndex(position);


        ft.add(R.id.fragment_container, mArticlePagerFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commit();
    }

    @Override
    public void doSwitchViewerActivity(CoverItem item) {
        launchViewerType(ViewerType.PDF, item, getCurrentMagazinePageNumber(), null);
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
        if (mArticlePagerFragment != null) {
            mArticlePagerFragment.showArticleWithArticleId(articleId);
        }
        // Opened toolbar views are hidden even when no fragment exists.
        mMagazineToolbar.hideOpenedViews();
    }

    // ************************************************************************************
    // getter

    @Override
    public LoadManager getLoadManager() {
        return mLoadManager;
    }

    @Override
    public File getDestinationDir() {
        return mDestinationDir;
    }

    @Override
    public void showBuy() {
        showRightMenuWithBuy();
    }

    // ************************************************************************************
    // Starting Activity helper methods

    @Override
    protected void readMagazine(CoverItem item) {
        // Page -1 is passed when no page is given.
        launchViewerType(ViewerType.DEFAULT, item, -1, null);
    }

    @Override
    protected void readMagazine(CoverItem item, int page) {
        launchViewerType(ViewerType.DEFAULT, item, page, null);
    }

    @Override
    public void reloadMagazine() {
        //reload articles
        if (mArticlePagerFragment != null) {
            mArticlePagerFragment.reloadArticles();
        }
    }

    private FragmentTransaction startFragmentTransaction() {
        return getSupportFragmentManager().beginTransaction();
    }

    /**
     * pages[0] is the left page and pages[1] the right, with -1 meaning absent. Returns the index
     * of the only article whose fromPage..toPage range holds an available page, otherwise -1.
     * Example: pages {4, 5} with A 1-4 and B 5-8 gives two matches and so -1; pages {6, -1}
     * matches only B and returns 1.
     */
    public int checkArticleToOpen(int[] pages) {
        int rowindex = -1;

        // A null array or both pages absent skips the search and returns -1; the article list is
        // only read past this check.
        if (pages!=null && !(pages[0]==-1 && pages[1]==-1)){
            int articleCounter = 0;

            boolean leftPageAvailable = pages[0]!=-1;
            boolean rightPageAvailable = pages[1]!=-1;

            for (int i = 0; i < mArticleSummaryList.getArticles().size(); i++) {
                ArticleSummary summary = mArticleSummaryList.getArticles().get(i);
                //check for single or double page
                if (leftPageAvailable && rightPageAvailable){
                    // Both tests are joined by OR, so an article spanning both pages is counted
                    // once.
                    if ((summary.getFromPage()<=pages[0] && summary.getToPage()>=pages[0]) || (summary.getFromPage()<=pages[1] && summary.getToPage()>=pages[1])){
                        articleCounter +=1;
                        rowindex = i;
                    }
                } else if (leftPageAvailable) {
                    if ((summary.getFromPage()<=pages[0] && summary.getToPage()>=pages[0])){
                        articleCounter +=1;
                        rowindex = i;
                    }
                } else if (rightPageAvailable){
                    if ((summary.getFromPage()<=pages[1] && summary.getToPage()>=pages[1])){
                        articleCounter +=1;
                        rowindex = i;
                    }
                }

            }

            //use article index only if article is unique
            if (articleCounter != 1){
                rowindex = -1;
            }
        }



        return rowindex;
    }

    private void downloadArticlesOverview(String magazineExternalId) {
        //if overview is not present, get complete overview
        if (mArticleSummaryList==null || mArticleSummaryList.getArticles().size() < 1) {
            // The overload taking a listener is inherited; this wrapper returns without a request
            // when a list already exists.
            downloadArticlesOverview(magazineExternalId, new ArticlesOverviewResponseListener());
        }
    }

    private class ArticlesOverviewResponseListener implements AbstractGenericAPICall.GenericApiCallListener<ArticlesOverviewApiCall.ArticlesOverviewResponse> {

        @Override
        public void onCallFinished(String identifier, ArticlesOverviewApiCall.ArticlesOverviewResponse artResponse, int reqCode) {
            // Reset on every response, before the paused check, so a parked response still clears
            // the retry count.
            mAuthentificateRetryCounter = 0;

            // A response arriving while paused is kept for onResume, so no fragment transaction is
            // committed after onPause; the retry counter is still reset first.
            if (mPaused) {
                mPausedOverviewResponse = artResponse;
                // Returning here also skips stopping the loading animation until the response is
                // replayed in onResume.
                return;
            }

            // A null response, a null list or an empty list goes to the error dialog instead.
            if( artResponse != null && artResponse.getArticleSummaryList() != null && artResponse.getArticleSummaryList().getArticles().size() > 0) {
                if (artResponse.getArticleSummaryList() != null) {
                    mArticleSummaryList = artResponse.getArticleSummaryList();
                }

                // Without a connection, the lost-connection alert is shown only when the download
                // table has no row for the active user and this magazine.
                Util.checkForInternetConnection(new CheckForInternetConnection.InternetConnectionListener() {
                    @Override
                    public void onInternetConnectionCheckFinished(boolean hasConnection) {
                        if (!hasConnection) {
                            if (DatabaseManager.getInstance().getDAOFactory().getDownloadDAO(SmarticleActivity.this)
                                    .select(DatabaseFacade.getActiveUserID(SmarticleActivity.this), getCoverItem().getMagId()).size() == 0) {
                                showInternetConnectionLostAlert(null);
                            }
                        }
                    }
                });

                // Same selection as in onCreate: open the requested article by external id, or the
                // only one on the pages to check, or the first; if no id matches, nothing is opened.
                if (mArticleToOpen != null) {
                    int articleIndex = 0;
                    for (ArticleSummary summary : mArticleSummaryList.getArticles()) {
                        if (summary.getExternalId().equals(mArticleToOpen)) {
                            openArticle(articleIndex);
                            break;
                        }
                        articleIndex++;
                    }
                } else {
                    // An empty list gets the error dialog below, so index 0 exists here.
                    openArticle(Math.max(0, checkArticleToOpen(mPagesToCheck)));
                }
            } else {
                showErrorDialog();
            }

            // Stops the animation on both the success path and the error path.
            Util.stopLoadingAnimation();
        }

        @Override
        public void onCallAborted(String identifier, boolean errorOccurred, int reqCode, String errorMessage) {
            // The dialog decides from the current connection state whether to offer the PDF viewer
            // or the lost-connection alert.
            showErrorDialog();
            mAuthentificateRetryCounter = 0;
            Util.stopLoadingAnimation();
        }

        @Override
        public void onCallNeedsToBeSentAgain(String identifier) {
            // Counts 0, 1 and 2 resend the request; the fourth call aborts with the internet error
            // message.
            if(mAuthentificateRetryCounter < 3) {
                // If a list has been loaded meanwhile, this call sends nothing, but the counter
                // still advances.
                downloadArticlesOverview(mCoverItem.getMagazineExternalId());
                mAuthentificateRetryCounter++;
            } else {
                onCallAborted(identifier, true, 0, getString(R.string.internet_error));
            }
        }
    }

    private void downloadMagazineXml() {
        MagazineXmlDownloader downloader = new MagazineXmlDownloader(getCacheDir(), this, mCoverItem.getMagazineExternalId());
        String magazineContentXmlUrl = Util.getMagazineContentXmlUrl();
        // Example: an issue for sale without a registered purchase gets "teaser"; a registered
        // purchase or an issue not for sale gets "full".
        String magazineAccessType = (!mIsPurchaseRegistered && mCoverItem.isForSale()) ? "teaser" : "full";
        downloader.setMagazineAccessType(magazineAccessType);
        downloader.downloadXml(magazineContentXmlUrl, new DataDownloadListener<MagazineContent>() {
            @Override
            public void onDownloadStart(AbstractGenericDownloader<MagazineContent>.DataDownloaderTask task) {

            }

            @Override
            public void onDownloadComplete(MagazineContent magazineContent, boolean cachedContentExists, String downloadedXml) {
                // Stored in the inherited content field; nothing is opened or refreshed from here.
                mMagazineContent = magazineContent;
            }

            @Override
            public void onDownloadAbort(boolean cachedContentExists, String downloadedXml) {
                DatabaseManager.getInstance().getDAOFactory().getDownloadDAO(SmarticleActivity.this);
                // Falls back to the magazine XML kept locally by MagazineOfflineCheck; if none is
                // found, the content field keeps its previous value.
                MagazineOfflineCheck offlineCheck = new MagazineOfflineCheck(SmarticleActivity.this);
                MagazineContent mag = offlineCheck.getMagazineXml(false, 0, mCoverItem.getMagId(), mCoverItem.getOwnerId(), 0, 0);

                if (mag != null) {
                    mMagazineContent = mag;
                }
            }

            @Override
            public void onBytesReceived(int received, int total) {

            }
        });
    }

    private void jumpToMagazinePage(int pageIndex) {
        if (mArticlePagerFragment != null) {
            mArticlePagerFragment.showArticleWithMagazinePage(pageIndex);
        }
    }

    @Override
    public int returnCurrentMagazinePage() {
        return getCurrentMagazinePageNumber();
    }

    @Override
    public int[] convertPagerPageToMagazinePage(int position) {
        // Each pager position is treated as a single left page, with the right slot marked absent.
        return new int[]{position, -1};
    }

    public int getCurrentMagazinePageNumber() {
        int currentMagazinePageNumber = 0;
        if (mArticlePagerFragment != null) {
            // 0 is returned while no fragment exists.
            currentMagazinePageNumber = mArticlePagerFragment.getVisibleArticleMagazinePageNumber();
        }
        return currentMagazinePageNumber;
    }

    @Override
    public void onStartTextOnlyActivity() {

    }

    @Override
    protected void onShowRightMenu() {
    }

    @Override
    public void toggleMenu() {
    }

    private void showErrorDialog() {
        // With a connection, the dialog offers the PDF viewer or cancel; without one, the
        // lost-connection alert is shown and its dismissal finishes the activity.
        if (Util.checkForInternetConnection()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final AlertDialog errorDialog = builder.create();
            errorDialog.setTitle(R.string.smarticle_load_error_title);
            errorDialog.setMessage(getString(R.string.smarticle_load_error_message));

            // A button press also dismisses the dialog, so the dismiss listener runs after this
            // too and the activity finishes after launching the PDF viewer.
            errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, "PDF", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //do not close if not working, but try pdf
                    doSwitchViewerActivity(mCoverItem);
                }
            });

            errorDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //do nothing -> close it
                    setResultInfo();
                    finish();
                }
            });
            // Back or an outside touch also ends up here, so every way out of the dialog sets the
            // result info and finishes.
            errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    //do nothing -> close it
                    setResultInfo();
                    finish();
                }
            });

            // Not shown while the activity is finishing, so no dialog is attached to a closing
            // window.
            if (!isFinishing()) {
                errorDialog.show();
            }
        } else {
            showInternetConnectionLostAlert(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    //do nothing -> close it
                    setResultInfo();
                    finish();
                }
            });
        }
    }

    @Override
    public String[] handleOnShareClick(View shareButton) {
        String[] links = null;
        //share article
        if (mArticlePagerFragment != null) {
            // Null is returned while no fragment exists.
            links = mArticlePagerFragment.handleOnShareClick(shareButton);
        }
        return links;
    }

    @Override
    public void onSmarticleEndReached() {
    }

    @Override
    public void onMenuButtonPressed() {
        //... not implemented
    }

    @Override
    public void onOrientationChanged(boolean isSideMenuVisible) {
        //... not implemented
    }
}
