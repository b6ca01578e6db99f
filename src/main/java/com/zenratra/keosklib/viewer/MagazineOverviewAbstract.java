package com.zenratra.keosklib.viewer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.newstorefront.payment.PaymentHandler;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.article.ArticleSummary;
import com.zenratra.keosklib.serverapi.article.ArticleSummaryList;
import com.zenratra.keosklib.serverapi.article.ArticlesOverviewApiCall;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall;
import com.zenratra.keosklib.viewer.smarticle.SmarticleActivity;

import java.io.File;

/**
 * The base of both viewers, the page viewer and the article reader: the issue from the intent,
 * the toolbar, the buy panel, the remembered page and the result the storefront reads on close.
 */
public abstract class MagazineOverviewAbstract extends AppCompatActivity {

    public enum ViewerType {
        DEFAULT, PDF, SMARTICLE
    }

    private static final String PAGE_PREFERENCES_NAME = "MagazinePages";

    private static final int ACTION_LAUNCH_DEFAULT = 3;
    private static final int ACTION_LAUNCH_PDF = 4;
    private static final int ACTION_LAUNCH_SMARTICLE = 5;

    protected CoverItem mCoverItem;
    protected MagazineToolbar mMagazineToolbar;
    protected int[] mPagesToCheck;
    protected ArticleSummaryList mArticleSummaryList;
    protected String mCurrentArticleId;
    protected String mCurrentArticleTitle;
    protected int mAuthentificateRetryCounter = 0;
    protected MagazineContent mMagazineContent;
    protected boolean mIsPurchaseRegistered;

    private MagazineViewerBuyView mBuyView;
    private boolean mOpenMenuArchive;
    private boolean mOpenedFromSwitch;

    /**
     * The page viewer, unless the article reader is asked for.
     */
    public static Intent getMagazineViewerIntent(Context context, CoverItem coverItem) {
        return getMagazineViewerIntent(context, coverItem, ViewerType.DEFAULT);
    }

    public static Intent getMagazineViewerIntent(Context context, CoverItem coverItem, ViewerType viewerType) {
        Class<? extends Activity> viewer = viewerType == ViewerType.SMARTICLE ? SmarticleActivity.class : MagazineViewer.class;
        return new Intent(context, viewer);
    }

    public static void setPreferencesMagPage(Context context, String magId, int page) {
        context.getSharedPreferences(PAGE_PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putInt(magId, page).apply();
    }

    /**
     * The page the reader left the issue at; the first page of an issue not read yet.
     */
    public static int getPreferencesMagPage(Context context, String magId) {
        return context.getSharedPreferences(PAGE_PREFERENCES_NAME, Context.MODE_PRIVATE).getInt(magId, 1);
    }

    /**
     * Reads the issue from the intent and puts the toolbar and the buy panel over the root view.
     */
    protected void onCreate(Bundle savedInstanceState, View rootView) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        mCoverItem = (CoverItem) extras.getSerializable("coverItem");
        mArticleSummaryList = (ArticleSummaryList) extras.getSerializable("articleOverviewList");
        mPagesToCheck = extras.getIntArray("pagesToCheck");
        mOpenMenuArchive = extras.getBoolean("openMenuArchive", false);
        mOpenedFromSwitch = extras.getBoolean("openedFromSwitch", false);
        mIsPurchaseRegistered = DatabaseFacade.wasMagazinePurchased(null, this, mCoverItem.getMagId());

        mBuyView = (MagazineViewerBuyView) getLayoutInflater().inflate(R.layout.magazine_viewer_buy_layout, (ViewGroup) rootView, false);
        mBuyView.setActivity(this);
        mBuyView.setCoverItem(mCoverItem);
        mBuyView.setVisibility(View.GONE);
        ((ViewGroup) rootView).addView(mBuyView);

        mMagazineToolbar = new MagazineToolbar(this, mCoverItem.getTitle(), mCoverItem.isArticlesEnabled(),
                new MagazineToolbar.MagazineToolbarListener() {
                    @Override
                    public void onCloseClicked() {
                        setResultInfo();
                        finish();
                    }

                    @Override
                    public void onSwitchViewerClicked() {
                        doSwitchViewerActivity(mCoverItem);
                    }
                });
        ((ViewGroup) rootView).addView(mMagazineToolbar);
    }

    @Override
    public void onBackPressed() {
        if (!handleBackPressed() && !onCloseByBackButton()) {
            setResultInfo();
            finish();
        }
    }

    /**
     * An open buy panel is closed first.
     */
    public boolean handleBackPressed() {
        if (mBuyView != null && mBuyView.getVisibility() == View.VISIBLE) {
            mBuyView.hide();
            return true;
        }
        return false;
    }

    /**
     * Remembers the page and hands the storefront what it reads when the viewer closes.
     */
    protected void setResultInfo() {
        setResult(RESULT_OK, getResultInfo());
    }

    private Intent getResultInfo() {
        setPreferencesMagPage(this, mCoverItem.getMagId(), returnCurrentMagazinePage());
        Intent result = new Intent();
        result.putExtra("ActionReloadGrid", mIsPurchaseRegistered != DatabaseFacade.wasMagazinePurchased(null, this, mCoverItem.getMagId()));
        result.putExtra("StartActivityFromArchive", mOpenMenuArchive);
        if (mArticleSummaryList != null) {
            result.putExtra("articleOverviewList", mArticleSummaryList);
        }
        return result;
    }

    /**
     * Closes this viewer and has the storefront open the issue in the given one.
     */
    protected void launchViewerType(ViewerType viewerType, CoverItem coverItem, int page, String articleExternalId) {
        Intent result = getResultInfo();
        int action = viewerType == ViewerType.SMARTICLE ? ACTION_LAUNCH_SMARTICLE
                : viewerType == ViewerType.PDF ? ACTION_LAUNCH_PDF : ACTION_LAUNCH_DEFAULT;
        result.putExtra("ActionOnCloseExtra", action);
        result.putExtra("ActionLaunchViewerCoverItem", coverItem);
        result.putExtra("ActionLaunchViewerPage", page);
        result.putExtra("ActionLaunchViewerArticleExternalId", articleExternalId);
        result.putExtra("pagesToCheck", mPagesToCheck);
        result.putExtra("openedFromSwitch", true);
        result.putExtra("ArticleToOpen", articleExternalId);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Slides in the buy panel with the products and store prices.
     */
    protected void showRightMenuWithBuy() {
        onShowRightMenu();
        mMagazineToolbar.setCanHideToolbar(false);
        final PaymentHandler paymentHandler = PaymentHandler.getInstance(new PaymentHandler.ActivityPasser() {
            @Override
            public Activity getActivity() {
                return MagazineOverviewAbstract.this;
            }
        });
        paymentHandler.setPaymentHandlerPurchaseListener(new PaymentHandler.PaymentHandlerPurchaseListener() {
            @Override
            public void onPurchaseSuccess(int subscriptionId) {
                mBuyView.hide();
                reloadMagazine();
            }

            @Override
            public void onProductsReceivedSuccess(String magID) {
                mBuyView.setMagazineProducts(paymentHandler.getMagazineProducts(magID));
            }

            @Override
            public void onProductsReceivedFailed() {
            }
        });
        MagazineProductsApiCall.MagazineProductsResponse products = paymentHandler.getMagazineProducts(mCoverItem.getMagId());
        if (products != null) {
            mBuyView.setMagazineProducts(products);
        } else {
            MagazineProductsApiCall productsCall = new MagazineProductsApiCall(this, mCoverItem);
            productsCall.setListener(new AbstractGenericAPICall.GenericApiCallListener<MagazineProductsApiCall.MagazineProductsResponse>() {
                @Override
                public void onCallFinished(String identifier, MagazineProductsApiCall.MagazineProductsResponse response, int statusCode) {
                    paymentHandler.addMagazineProducts(response);
                    mBuyView.setMagazineProducts(response);
                }

                @Override
                public void onCallAborted(String identifier, boolean errorOccurred, int statusCode, String errorMessage) {
                }

                @Override
                public void onCallNeedsToBeSentAgain(String identifier) {
                }
            });
            productsCall.executeOnThreadPool();
        }
        mBuyView.show();
    }

    protected void downloadArticlesOverview(String magazineExternalId,
                                            AbstractGenericAPICall.GenericApiCallListener<ArticlesOverviewApiCall.ArticlesOverviewResponse> listener) {
        ArticlesOverviewApiCall overviewCall = new ArticlesOverviewApiCall(this, magazineExternalId, mCoverItem.getMagId());
        overviewCall.setListener(listener);
        overviewCall.executeOnThreadPool();
    }

    protected void showInternetConnectionLostAlert(DialogInterface.OnDismissListener onDismissListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.internet_connection_lost_title);
        builder.setMessage(R.string.internet_off);
        builder.setPositiveButton(R.string.ok_btn_label, null);
        builder.setOnDismissListener(onDismissListener);
        if (!isFinishing()) {
            builder.show();
        }
    }

    protected abstract String getCurrentArticleId();

    protected abstract String getCurrentArticleTitle();

    protected abstract void readMagazine(CoverItem coverItem);

    protected abstract void readMagazine(CoverItem coverItem, int page);

    protected abstract void onShowRightMenu();

    public abstract boolean onCloseByBackButton();

    public abstract int[] getPagesToCheck();

    public abstract void onArticleSelected(ArticleSummary articleSummary, int position, Drawable drawable);

    public abstract void doSwitchViewerActivity(CoverItem coverItem);

    public abstract void indexFunctionalityAbstract(int pageIndex);

    public abstract void jumpToPageFunctionAbstract(int pageIndex);

    public abstract void jumpToArticleFunctionAbstract(String articleId);

    public abstract File getDestinationDir();

    public abstract void showBuy();

    public abstract void reloadMagazine();

    public abstract int returnCurrentMagazinePage();

    public abstract int[] convertPagerPageToMagazinePage(int position);

    public abstract void onStartTextOnlyActivity();

    public abstract void toggleMenu();

    public abstract String[] handleOnShareClick(View shareButton);

    public abstract void onMenuButtonPressed();

    public abstract void onOrientationChanged(boolean isSideMenuVisible);
}
