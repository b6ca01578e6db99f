/*
 * Drives the storefront's e-paper page from data pushed by the activity. onCoverflowDownload sets
 * the list and the centre cover, and most events (progress, finish, stop, failure, unload,
 * products) end in showCenterCover. showCenterCover recomputes every button from three checks:
 * whether a download runs, whether the issue is stored, and whether it is for sale but not bought.
 * The archive strip is a RecyclerView over the same list, and tapping an item makes it the centre.
 * Prices come from the PaymentHandler supplied by the epaper listener, so the buy button shows a
 * price only after both the product list and the store price have arrived.
 */
package com.zenratra.keosklib.cover.newstorefront.customviews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.AbstractDefaultViewFragment;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.cover.interfaces.MagazineOverviewDatasource;
import com.zenratra.keosklib.cover.newstorefront.interfaces.NewStorefrontEpaperListener;
import com.zenratra.keosklib.cover.newstorefront.payment.PaymentHandler;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.download.ImageDownloader;
import com.zenratra.keosklib.payment.AbstractPaymentService;
import com.zenratra.keosklib.payment.Constants;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Paths;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The storefront's e-paper page: the chosen (centre) cover with its read, download, stop,
 * delete and buy buttons and its download progress, and below it the strip of all covers
 * (the archive) to choose from.
 */
public class NewStorefrontDefaultView extends LinearLayout {

    private static final String LOG_TAG = NewStorefrontDefaultView.class.getSimpleName();

    /**
     * Set after construction. Until then, taps on buttons other than the arrows do nothing, and
     * isDownloading falls back to mDownloadsInProgress.
     */
    private MagazineOverviewDatasource mDatasource;
    /**
     * Supplies the payment handler and receives the centre cover and the print subscription
     * button's visibility. It may stay null, and every use checks for that.
     */
    private NewStorefrontEpaperListener mEpaperListener;

    /**
     * Null until the first list arrives; covers() then returns an empty list.
     */
    private CoverItemList mCoverItemList;
    /**
     * The cover whose details and buttons are shown; while it is null, all of them are hidden.
     */
    private CoverItem mCenterCover;
    /**
     * The list last pushed through downloadInProgressList, used only when the datasource returns
     * none.
     */
    private ArrayList<String> mDownloadsInProgress = new ArrayList<String>();
    // magId -> {progress, max} of running downloads
    private final HashMap<String, int[]> mProgress = new HashMap<String, int[]>();

    private final ImageView mAdImage;
    private final ImageView mCoverImage;
    private final TextView mTitle;
    private final TextView mDescription;
    private final ProgressBar mProgressBar;
    private final Button mReadButton;
    private final Button mDownloadButton;
    private final Button mStopButton;
    private final Button mDeleteButton;
    private final Button mBuyButton;
    private final View mArchiveLeftButton;
    private final View mArchiveRightButton;
    private final RecyclerView mArchive;
    private final LinearLayoutManager mArchiveLayoutManager;
    private final ArchiveAdapter mArchiveAdapter;

    private final ImageDownloader mImageDownloader;
    private final Drawable mPlaceholder;

    public NewStorefrontDefaultView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.new_storefront_default_view, this, true);

        mAdImage = (ImageView) findViewById(R.id.storefront_view_ad);
        mCoverImage = (ImageView) findViewById(R.id.storefront_view_cover);
        mTitle = (TextView) findViewById(R.id.storefront_view_title);
        mDescription = (TextView) findViewById(R.id.storefront_view_description);
        mProgressBar = (ProgressBar) findViewById(R.id.storefront_view_progress);
        mReadButton = (Button) findViewById(R.id.storefront_view_read);
        mDownloadButton = (Button) findViewById(R.id.storefront_view_download);
        mStopButton = (Button) findViewById(R.id.storefront_view_stop);
        mDeleteButton = (Button) findViewById(R.id.storefront_view_delete);
        mBuyButton = (Button) findViewById(R.id.storefront_view_buy);
        mArchiveLeftButton = findViewById(R.id.storefront_view_archive_left);
        mArchiveRightButton = findViewById(R.id.storefront_view_archive_right);
        mArchive = (RecyclerView) findViewById(R.id.storefront_view_archive);

        // Shown while an image loads, when loading fails, and when a cover has no URL.
        mPlaceholder = ContextCompat.getDrawable(context, R.drawable.storefront_cover_placeholder);
        // Stays null when storage is not mounted, and the downloader is then created with a null
        // folder.
        File coversDir = null;
        try {
            coversDir = Paths.createFolder(Paths.getPath(context, Paths.PathType.COVERS, null));
        } catch (Paths.MediaNotMountedException e) {
            Log.e(LOG_TAG, "no folder for cover images: " + e.getMessage());
        }
        // One downloader serves the centre cover, every archive item and the ad image.
        mImageDownloader = new ImageDownloader(true, coversDir, 50, 30, -1, null);

        mArchiveLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        mArchive.setLayoutManager(mArchiveLayoutManager);
        mArchiveAdapter = new ArchiveAdapter();
        mArchive.setAdapter(mArchiveAdapter);
        // The arrows are recomputed on every scroll step, because the visible range changes.
        mArchive.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                setArchiveButtonsVisibility();
            }
        });

        // One listener serves all seven buttons; onButtonClicked tells them apart by identity.
        OnClickListener buttons = new OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClicked(v);
            }
        };
        mReadButton.setOnClickListener(buttons);
        mDownloadButton.setOnClickListener(buttons);
        mStopButton.setOnClickListener(buttons);
        mDeleteButton.setOnClickListener(buttons);
        mBuyButton.setOnClickListener(buttons);
        mArchiveLeftButton.setOnClickListener(buttons);
        mArchiveRightButton.setOnClickListener(buttons);

        // Runs before any centre cover exists, so the page starts with all buttons and the cover
        // image hidden.
        showCenterCover();
    }

    public void setDataSource(MagazineOverviewDatasource datasource) {
        mDatasource = datasource;
    }

    public void setEpaperListener(NewStorefrontEpaperListener listener) {
        mEpaperListener = listener;
    }

    /** A group's issues and the whole list are shown alike here. */
    public void setFragmentType(AbstractDefaultViewFragment.TypeOfFragment type) {
    }

    /**
     * Shows a new list. The centre cover stays if the list still holds it, else it is the first;
     * then the products and prices of the list's covers are fetched.
     */
    public void onCoverflowDownload(CoverItemList coverItemList) {
        // Kept as given; the adapter reads it through covers() on every bind.
        mCoverItemList = coverItemList;
        CoverItem center = null;
        List<CoverItem> covers = covers();
        if (mCenterCover != null) {
            // Matched by magId rather than by identity, because a new list brings new CoverItem
            // objects. If magIds repeat, the last match wins, since the loop does not break.
            for (CoverItem cover : covers) {
                if (cover.getMagId().equals(mCenterCover.getMagId())) {
                    center = cover;
                }
            }
        }
        // Example: the centre was B and the new list is [A, C]; nothing matches, so A becomes the
        // centre. An empty list leaves the centre null and hides the buttons.
        if (center == null && !covers.isEmpty()) {
            center = covers.get(0);
        }
        mArchiveAdapter.notifyDataSetChanged();
        setCenterCover(center);
        setArchiveButtonsVisibility();
        // Products are requested for every cover in the new list, not only for the centre one.
        if (mEpaperListener != null && coverItemList != null) {
            mEpaperListener.downloadMagazineProductsList(coverItemList);
        }
    }

    public void setCenterCover(CoverItem coverItem) {
        // Also reached from an archive tap. The listener hears of the new centre before the strip
        // is rebound to move the selection highlight.
        mCenterCover = coverItem;
        if (mEpaperListener != null) {
            mEpaperListener.setCenterCoverItem(coverItem);
        }
        mArchiveAdapter.notifyDataSetChanged();
        showCenterCover();
    }

    public void archiveScrollToPosition(int position) {
        // Jumps straight to the position, unlike the animated arrow buttons.
        mArchive.scrollToPosition(position);
    }

    /** The arrows show where the strip can scroll to. */
    public void setArchiveButtonsVisibility() {
        int count = covers().size();
        // Both positions are RecyclerView.NO_POSITION (-1) when no item is completely visible;
        // first then fails first > 0, which hides the left arrow.
        int first = mArchiveLayoutManager.findFirstCompletelyVisibleItemPosition();
        int last = mArchiveLayoutManager.findLastCompletelyVisibleItemPosition();
        // Example: 10 covers with items 0 to 3 fully visible give first 0 and last 3, so only the
        // right arrow shows. With one cover or none, both arrows are hidden.
        mArchiveLeftButton.setVisibility(count > 1 && first > 0 ? VISIBLE : GONE);
        // before the strip is laid out nothing counts as visible
        mArchiveRightButton.setVisibility(count > 1 && (last == RecyclerView.NO_POSITION || last < count - 1) ? VISIBLE : GONE);
    }

    // the callers' spelling
    public void setLeftButtonBisibility(boolean visible) {
        // Overrides the computed state only until the next scroll or list change recomputes it.
        mArchiveLeftButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void downloadInProgressList(ArrayList<String> downloadsInProgress) {
        // Kept by reference, so later changes the caller makes to this list are seen here.
        mDownloadsInProgress = downloadsInProgress;
        showCenterCover();
    }

    public void onUpdateProgress(String magId, int progress, int max) {
        // Stored even for issues that are not the centre, so the bar is right if such an issue
        // later becomes the centre.
        mProgress.put(magId, new int[]{progress, max});
        // Only the centre cover shows progress, so updates for other issues need no redraw.
        if (isCenter(magId)) {
            showCenterCover();
        }
    }

    public void downloadFinished(String magId) {
        // Cleared so that a later download of the same issue starts from a zero bar rather than
        // the old value.
        mProgress.remove(magId);
        onRefreshRequest();
    }

    public void downloadStopped(String magId) {
        mProgress.remove(magId);
        onRefreshRequest();
    }

    public void downloadFailedNoInternetConnection(String magId) {
        downloadFailed(magId);
    }

    public void downloadFailedXmlCorrupt(String magId) {
        downloadFailed(magId);
    }

    public void onUnloadFinished(String magId) {
        onRefreshRequest();
    }

    /**
     * Rebinds the strip and recomputes the centre's buttons; the list itself is not reloaded.
     */
    public void onRefreshRequest() {
        mArchiveAdapter.notifyDataSetChanged();
        showCenterCover();
    }

    /** Products of the centre cover may bring its price and its print subscription offer. */
    public void onMagazineProductsReceived(MagazineProductsApiCall.MagazineProductsResponse response) {
        // Products for other covers are ignored here, because only the centre cover shows a price.
        if (response != null && response.getCoverItem() != null && isCenter(response.getCoverItem().getMagId())) {
            showCenterCover();
        }
    }

    /** Shows the first ad image; none for a null or empty list. */
    public void setAdsList(List<String> ads) {
        if (ads == null || ads.isEmpty()) {
            mAdImage.setVisibility(GONE);
        } else {
            mAdImage.setVisibility(VISIBLE);
            // Only the first URL is used, and no placeholder is given.
            mImageDownloader.downloadImage(ads.get(0), mAdImage, null, null, null, 0);
        }
    }

    private void downloadFailed(String magId) {
        mProgress.remove(magId);
        // Both kinds of failure show the same short message before the redraw.
        Toast.makeText(getContext(), R.string.storefront_view_download_failed, Toast.LENGTH_SHORT).show();
        onRefreshRequest();
    }

    /** Loads the image unless the view already shows that one; the placeholder without a URL. */
    private void showCoverImage(String url, ImageView imageView) {
        // Clearing the tag makes any later non-null URL differ from it, so that URL is loaded.
        if (url == null) {
            imageView.setTag(null);
            imageView.setImageDrawable(mPlaceholder);
        } else if (!url.equals(imageView.getTag())) {
            mImageDownloader.downloadImage(url, imageView, mPlaceholder, mPlaceholder, null, 0);
        }
    }

    private List<CoverItem> covers() {
        // A fresh empty list when none is set, so callers can size and iterate it without null
        // checks. Adding to it has no effect on the view.
        return mCoverItemList != null ? mCoverItemList.getCoverItems() : new ArrayList<CoverItem>();
    }

    private boolean isCenter(String magId) {
        return mCenterCover != null && mCenterCover.getMagId().equals(magId);
    }

    private boolean isDownloading(String magId) {
        // The datasource's list wins over the pushed one whenever it returns non-null.
        ArrayList<String> inProgress = mDatasource != null ? mDatasource.getDownloadInProgressList() : null;
        if (inProgress == null) {
            inProgress = mDownloadsInProgress;
        }
        return inProgress != null && inProgress.contains(magId);
    }

    private boolean isDownloaded(String magId) {
        // Queries the stored covers on every call. showCenterCover skips this call while the issue
        // is downloading.
        for (CoverItem cover : DatabaseFacade.getDownloadedCoverItems(null, getContext()).getCoverItems()) {
            if (cover.getMagId().equals(magId)) {
                return true;
            }
        }
        return false;
    }

    /** A for-sale issue nobody bought yet; it can be opened as a preview and bought. */
    private boolean isLocked(CoverItem coverItem) {
        // An issue not for sale is never locked, and a bought one is unlocked.
        return coverItem.isForSale() && !DatabaseFacade.wasMagazinePurchased(null, getContext(), coverItem.getMagId());
    }

    private PaymentHandler paymentHandler() {
        if (mEpaperListener == null) {
            return null;
        }
        // The listener is asked to initialise its handler on every lookup, before the handler is
        // fetched.
        mEpaperListener.initPaymentHandler();
        return mEpaperListener.getmPaymentHandler();
    }

    private void showCenterCover() {
        CoverItem cover = mCenterCover;
        int buttonsVisibility = cover == null ? GONE : VISIBLE;
        mCoverImage.setVisibility(buttonsVisibility);
        if (cover == null) {
            mTitle.setText("");
            mDescription.setText("");
            mProgressBar.setVisibility(GONE);
            mReadButton.setVisibility(GONE);
            mDownloadButton.setVisibility(GONE);
            mStopButton.setVisibility(GONE);
            mDeleteButton.setVisibility(GONE);
            mBuyButton.setVisibility(GONE);
            return;
        }

        mTitle.setText(cover.getTitle());
        mDescription.setText(cover.getDescription());
        showCoverImage(cover.getLargeCoverUrl(), mCoverImage);

        boolean downloading = isDownloading(cover.getMagId());
        // A running download forces downloaded to false, so Delete and Stop never show together.
        boolean downloaded = !downloading && isDownloaded(cover.getMagId());
        boolean locked = isLocked(cover);

        mProgressBar.setVisibility(downloading ? VISIBLE : GONE);
        int[] progress = mProgress.get(cover.getMagId());
        // Without a stored progress pair, the bar shows 0 against its existing maximum.
        if (downloading && progress != null) {
            mProgressBar.setMax(progress[1]);
            mProgressBar.setProgress(progress[0]);
        } else if (downloading) {
            mProgressBar.setProgress(0);
        }
        // Example: while downloading, only the progress bar and Stop show. A locked idle issue
        // shows Read and Buy, plus Delete if it is stored. An unlocked stored issue shows Read and
        // Delete, and an unlocked unstored one shows Read and Download.
        mStopButton.setVisibility(downloading ? VISIBLE : GONE);
        mReadButton.setVisibility(downloading ? GONE : VISIBLE);
        mDownloadButton.setVisibility(!downloading && !downloaded && !locked ? VISIBLE : GONE);
        mDeleteButton.setVisibility(downloaded ? VISIBLE : GONE);
        mBuyButton.setVisibility(!downloading && locked ? VISIBLE : GONE);

        MagazineProductsApiCall.MagazineProductsResponse products = null;
        PaymentHandler handler = paymentHandler();
        if (handler != null) {
            // Null until this issue's products have arrived. They feed both the price and the
            // print subscription button.
            products = handler.getMagazineProducts(cover.getMagId());
        }
        // Only locked issues look for a price; all others keep the plain label.
        SingleIssueOffer offer = locked ? singleIssueOffer(handler, products, cover) : null;
        if (offer != null) {
            // The store's price string is inserted into the label as given.
            mBuyButton.setText(getResources().getString(R.string.storefront_view_buy_price, offer.mProductInfo.productInfo.price));
        } else {
            mBuyButton.setText(R.string.storefront_view_buy);
        }
        if (mEpaperListener != null) {
            // This visibility depends only on whether the centre issue's products carry an extsub
            // entry.
            mEpaperListener.setPakButtonVisibility(products != null && products.getExtsub() != null ? VISIBLE : GONE);
        }
    }

    /**
     * The centre cover's single-issue product with its store price, once both arrived; null
     * before, or when the issue is sold by subscription only.
     */
    private SingleIssueOffer singleIssueOffer(PaymentHandler handler, MagazineProductsApiCall.MagazineProductsResponse products,
                                              CoverItem cover) {
        // An offer needs all three: the handler, the issue's product list, and the store results
        // for the issue.
        if (handler == null || products == null || products.getProducts() == null) {
            return null;
        }
        ArrayList<AbstractPaymentService.ProductInfoResult> productInfos = handler.getProductInfo(cover.getMagId());
        if (productInfos == null) {
            return null;
        }
        // The first single-type product that has a non-empty store price wins, so the order of the
        // product list decides between several.
        for (MagazineProductsApiCall.MagazineProductItem item : products.getProducts()) {
            if (!MagazineProductsApiCall.MagazineProductItem.TYPE_SINGLE.equals(item.getType())) {
                continue;
            }
            for (AbstractPaymentService.ProductInfoResult productInfo : productInfos) {
                if (productInfo.productInfo != null && item.getProduct_id().equals(productInfo.productInfo.productID)
                        && productInfo.productInfo.price != null && !productInfo.productInfo.price.isEmpty()) {
                    return new SingleIssueOffer(item, productInfo);
                }
            }
        }
        return null;
    }

    private void onButtonClicked(View button) {
        if (button == mArchiveLeftButton) {
            // Steps to one item left of the first partly visible item, clamped at 0.
            int first = mArchiveLayoutManager.findFirstVisibleItemPosition();
            mArchive.smoothScrollToPosition(Math.max(0, first - 1));
            return;
        }
        if (button == mArchiveRightButton) {
            int last = mArchiveLayoutManager.findLastVisibleItemPosition();
            // Steps to one past the last partly visible item, clamped to the last cover; for
            // example, with 10 covers and item 9 visible it scrolls to 9.
            mArchive.smoothScrollToPosition(Math.min(covers().size() - 1, last + 1));
            return;
        }
        // The arrows work without a centre cover or datasource; the other buttons need both.
        CoverItem cover = mCenterCover;
        if (cover == null || mDatasource == null) {
            return;
        }
        if (button == mReadButton) {
            mDatasource.onReadMagazineRequest(cover);
        } else if (button == mDownloadButton) {
            mDatasource.onDownloadButtonPressed(cover);
            showCenterCover();
        } else if (button == mStopButton) {
            mDatasource.onStopButtonPressed(cover);
        } else if (button == mDeleteButton) {
            mDatasource.onUnloadButtonPressed(cover);
        } else if (button == mBuyButton) {
            buy(cover);
        }
    }

    /**
     * Buys the single issue at its store price; without one (prices not there yet, or sold by
     * subscription only) the issue opens, and its buy view there offers every way to get it.
     */
    private void buy(CoverItem cover) {
        // Looked up again at tap time instead of reusing the last redraw's result, since prices
        // may have arrived since then.
        PaymentHandler handler = paymentHandler();
        SingleIssueOffer offer = null;
        if (handler != null) {
            offer = singleIssueOffer(handler, handler.getMagazineProducts(cover.getMagId()), cover);
        }
        if (offer == null) {
            // mDatasource cannot be null here, because onButtonClicked checked it before calling
            // buy.
            mDatasource.onReadMagazineRequest(cover);
            return;
        }
        // The magazine id and product id come from the store result, the external id, title and
        // owner from the cover, and the subscription id from the server's product item.
        handler.startPurchase(offer.mProductInfo.magazineID, cover.getMagazineExternalId(), offer.mProductInfo.productInfo.productID,
                cover.getTitle(), offer.mItem.getSubscriptionId(), cover.getOwnerId(), Constants.PurchaseType.SINGLE_ISSUE);
    }

    /**
     * Pairs a server product with its store price result, so buy can use fields from both.
     */
    private static class SingleIssueOffer {

        final MagazineProductsApiCall.MagazineProductItem mItem;
        final AbstractPaymentService.ProductInfoResult mProductInfo;

        SingleIssueOffer(MagazineProductsApiCall.MagazineProductItem item, AbstractPaymentService.ProductInfoResult productInfo) {
            mItem = item;
            mProductInfo = productInfo;
        }
    }

    /** The strip of covers; a tap makes a cover the centre one. */
    private class ArchiveAdapter extends RecyclerView.Adapter<ArchiveViewHolder> {

        @Override
        public ArchiveViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_storefront_archive_item, parent, false);
            return new ArchiveViewHolder(item);
        }

        @Override
        public void onBindViewHolder(ArchiveViewHolder holder, int position) {
            // Reads the current list on each bind, so every list or centre change here calls
            // notifyDataSetChanged.
            final CoverItem cover = covers().get(position);
            holder.mTitle.setText(cover.getTitle());
            // The selected state marks the centre cover in the strip. setCenterCover rebinds all
            // items, so the previous centre loses the mark.
            holder.itemView.setSelected(isCenter(cover.getMagId()));
            // The strip uses the small cover URL; the centre view uses the large one.
            showCoverImage(cover.getSmallCoverUrl(), holder.mCover);
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap changes the centre but does not scroll the strip.
                    setCenterCover(cover);
                }
            });
        }

        @Override
        public int getItemCount() {
            return covers().size();
        }
    }

    /**
     * Holds the item's cover and title views so that binding does not look them up again.
     */
    private static class ArchiveViewHolder extends RecyclerView.ViewHolder {

        final ImageView mCover;
        final TextView mTitle;

        ArchiveViewHolder(View item) {
            super(item);
            mCover = (ImageView) item.findViewById(R.id.storefront_view_archive_item_cover);
            mTitle = (TextView) item.findViewById(R.id.storefront_view_archive_item_title);
        }
    }
}
