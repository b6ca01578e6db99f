/*
 * Shows one article inside a host activity that must implement SmarticleContainerInterface: it
 * fetches the article's content, turns each content item into a view stacked in a scrolling list,
 * and lets the reader tap an image to see it fullscreen. The host drives it through preload(),
 * load(), setVisible() and unload(). Preload and load queue workers on the host's LoadManager, and
 * the content download reports back through ArticleContentResponseListener. That listener calls
 * load() again once content has arrived, so views are built only when a load was asked for and
 * content exists. Flags such as mLoaded, mUnloaded and mViewsAdded are shared by these paths and
 * keep each step from running twice or after an unload, while the fullscreen flag and image URL
 * survive recreation through the saved instance state.
 */
package com.zenratra.keosklib.viewer.smarticle.article;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.appcompat.widget.AppCompatTextView;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.newstorefront.payment.PaymentHandler;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.article.ArticleContent;
import com.zenratra.keosklib.serverapi.article.ArticleContentApiCall;
import com.zenratra.keosklib.serverapi.article.ArticleCoverImageInfo;
import com.zenratra.keosklib.serverapi.article.ArticleItem;
import com.zenratra.keosklib.serverapi.article.ArticleSummary;
import com.zenratra.keosklib.serverapi.article.SectionAttributes;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.CustomFonts;
import com.zenratra.keosklib.util.Util;
import com.zenratra.keosklib.util.animation.AbstractLoadingAnimation;
import com.zenratra.keosklib.viewer.MagazineViewerBuyView;
import com.zenratra.keosklib.viewer.gallery.GalleryZoomImageView;
import com.zenratra.keosklib.viewer.loadmanager.LoadManager;
import com.zenratra.keosklib.viewer.smarticle.SmarticleContainerInterface;
import com.zenratra.keosklib.viewer.smarticle.helper.HtmlHelper;
import com.zenratra.keosklib.viewer.smarticle.helper.ImageGallery;
import com.zenratra.keosklib.viewer.smarticle.helper.YoutubeView;

import java.util.ArrayList;
import java.util.List;

/**
 * Must be hosted by an activity implementing SmarticleContainerInterface; onCreateView, preload
 * and load each throw a RuntimeException otherwise, and unload casts the activity to that
 * interface.
 */
public class ArticleFragment extends Fragment {

    private static final String LOG_TAG = ArticleFragment.class.getSimpleName();

    /**
     * Length in milliseconds of the fullscreen image fade in and fade out.
     */
    private static final int ANIM_DURATION = 300;
    private static final int TITLE_TEXT_SIZE = 45;
    /**
     * Bundle keys under which onSaveInstanceState stores the fullscreen flag and image URL;
     * onCreateView reads them back.
     */
    private static final String IS_FULL_SCREEN_TAG = "mIsFullScreen";
    private static final String FULL_SCREEN_IMAGE_LINK_TAG = "mFullScreenImageLink";

    /**
     * Bound to the looper of the thread that constructs the fragment; used to delay the rescale
     * after a configuration change and to post the fullscreen teardown after a fade-out.
     */
    private final Handler mHandler = new Handler();

    private FrameLayout mArticleView;
    private AppCompatTextView mDeckView;
    private AppCompatTextView mTitleView;
    private AppCompatTextView mAuthorView;
    private AppCompatTextView mSectionView;
    private RelativeLayout mCoverImageContainer;
    private AppCompatTextView mCoverImageCaptionView;
    private ImageView mCoverImageView;
    private LinearLayout mArticleItemsContainer;
    private FrameLayout mFullscreenImageContainer;

    /**
     * One controller per article image, cover included; downloadImages starts them all, and unload
     * stops, blanks and forgets them.
     */
    private ArrayList<ArticleImageViewController> mImageViewControllers;
    /**
     * Drives the single fullscreen image view; its drawable is copied from a tapped image and
     * cleared whenever fullscreen is left.
     */
    private ArticleImageViewController mFullscreenImageViewController;
    /**
     * Both values are saved across recreation; the URL lets onCreateView download the fullscreen
     * image again, because the copied drawable is not kept in the bundle.
     */
    private boolean mIsInFullscreen = false;
    private String mFullscreenImageUrl = null;

    /**
     * True once load() has been asked for, so a later content response knows to call load() again
     * and build the views; unload clears it.
     */
    private boolean mLoadRequested = false;
    /**
     * Set at the start of load() so repeat calls return early; the content response clears it so
     * that its own load() call gets through.
     */
    private boolean mLoaded = false;
    /**
     * Keeps preload() from running twice until unload resets it.
     */
    private boolean mPreloaded = false;
    /**
     * Set by unload; queued workers and the content response check it and do nothing, so late
     * callbacks do not rebuild a discarded article.
     */
    private boolean mUnloaded = false;
    /**
     * Keeps addViews from building the views twice for the same content.
     */
    private boolean mViewsAdded = false;
    private boolean mVisible = false;
    private ArticleSummary mArticleSummary;
    private CoverItem mCoverItem;
    private Object mCustomTag;
    /**
     * Handles of the queued workers, kept so unload can remove them from the LoadManager before
     * they run.
     */
    private LoadManager.LoadManagerTask mLoadTask;
    private LoadManager.LoadManagerTask mPreloadTask;
    private Drawable mFirstImage;
    private AbstractLoadingAnimation mLoadingIndicator;
    private RelativeLayout mLoadingIndicatorContainer;
    private ArticleContent mArticleContent;
    private NestedScrollView mScrollView;
    private MagazineViewerBuyView mMagazineViewerBuyView;
    /**
     * Counts resends asked for by the content API call; it is reset on any finish or abort.
     */
    private int mAuthentificateRetryCounter = 0;

    public ArticleFragment() {
    }

    public void setArticleSummary(ArticleSummary articleSummary) {
        mArticleSummary = articleSummary;
    }

    public void setCoverItem(final CoverItem coverItem) {
        mCoverItem = coverItem;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The same check is repeated in preload and load because later code casts the activity to
        // this interface.
        if (getActivity() instanceof SmarticleContainerInterface == false) {
            throw new RuntimeException("Activity must implement the SmarticleContainerInterface");
        }

        // On first creation there is no saved state, so fullscreen starts off and the URL is null.
        mIsInFullscreen = savedInstanceState != null ? savedInstanceState.getBoolean(IS_FULL_SCREEN_TAG, false) : false;
        mFullscreenImageUrl = savedInstanceState != null ? savedInstanceState.getString(FULL_SCREEN_IMAGE_LINK_TAG) : null;

        // Inflated with no parent; the returned view is attached by the fragment manager.
        mArticleView = (FrameLayout) inflater.inflate(R.layout.smarticle_article_fragment_layout, null);
        mLoadingIndicatorContainer = (RelativeLayout) mArticleView.findViewById(R.id.article_loading_indicator_container);
        // The loading indicator is created in code and placed into the layout's container;
        // setVisible starts it and buildViews hides it.
        mLoadingIndicator = Util.getLoadingIndicator(getContext());
        mLoadingIndicatorContainer.addView(mLoadingIndicator);

        mScrollView = (NestedScrollView) mArticleView.findViewById(R.id.article_scroll_view);
        mFullscreenImageContainer = (FrameLayout) mArticleView.findViewById(R.id.article_fullscreen_image_container);

        final GalleryZoomImageView fullscreenImageView = (GalleryZoomImageView) mArticleView.findViewById(R.id.article_fullscreen_image);
        fullscreenImageView.setKeepOriginalSize(true);
        fullscreenImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFullscreenImageContainer.getVisibility() == View.VISIBLE) {
                    fadeFullscreenImage(false, true);
                }
            }
        });
        mFullscreenImageViewController = new ArticleImageViewController(getActivity());
        mFullscreenImageViewController.setImageView(fullscreenImageView);

        mArticleItemsContainer = (LinearLayout) mArticleView.findViewById(R.id.article_items_container);
        mSectionView = (AppCompatTextView) mScrollView.findViewById(R.id.article_section);
        mDeckView = (AppCompatTextView) mScrollView.findViewById(R.id.article_deck);
        mTitleView = (AppCompatTextView) mScrollView.findViewById(R.id.article_title);
        // A multiplier below 1 draws the title's lines closer together, here 0.9 of the normal
        // line height.
        mTitleView.setLineSpacing(0f, 0.9f);
        mAuthorView = (AppCompatTextView) mScrollView.findViewById(R.id.article_author);
        mCoverImageContainer = (RelativeLayout) mScrollView.findViewById(R.id.article_cover_image_container);
        mCoverImageCaptionView = (AppCompatTextView) mScrollView.findViewById(R.id.article_cover_image_caption);
        mCoverImageView = (ImageView) mScrollView.findViewById(R.id.article_cover_image);

        mImageViewControllers = new ArrayList<ArticleImageViewController>();

        // A tap on the fullscreen image leaves fullscreen with a fade-out.
        mFullscreenImageViewController.getImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fadeFullscreenImage(false, true);
            }
        });

        // After recreation in fullscreen the copied drawable is gone, so the image is fetched
        // again by its URL and shown at once without animation.
        if (mIsInFullscreen && mFullscreenImageUrl != null) {
            mFullscreenImageViewController.setImageUrl(mFullscreenImageUrl);
            mFullscreenImageViewController.downloadImage();
            fadeFullscreenImage(true, false);
        }

        return mArticleView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved so a recreated fragment can reopen the same image fullscreen; the URL is null
        // whenever fullscreen is off.
        outState.putBoolean(IS_FULL_SCREEN_TAG, mIsInFullscreen);
        outState.putString(FULL_SCREEN_IMAGE_LINK_TAG, mFullscreenImageUrl);
    }

    public ArticleSummary getArticleSummary() {
        return mArticleSummary;
    }

    public void setFirstImage(final Drawable firstImage) {
        mFirstImage = firstImage;
    }

    public void setCustomTag(Object customTag) {
        mCustomTag = customTag;
    }

    public Object getCustomTag() {
        return mCustomTag;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hands the payment handler a callback that looks up this fragment's activity each time it
        // is asked, rather than a fixed activity reference.
        PaymentHandler.getInstance(new PaymentHandler.ActivityPasser() {
            @Override
            public Activity getActivity() {
                return ArticleFragment.this.getActivity();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The rescale runs 100 ms after the change and is skipped if by then the fragment is
        // detached or not loaded.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded() && mLoaded) {
                    updateFullscreenImageViewSize();
                }
            }
        }, 100);

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Queues a PRELOAD-priority worker that starts the content download on the main thread when no
     * content is held yet. It runs once until unload() clears mPreloaded.
     */
    public void preload(final Activity activity, final boolean loadLazy) {
        if (mPreloaded) {
            return;
        }
        mPreloaded = true;

        if (activity instanceof SmarticleContainerInterface == false) {
            throw new RuntimeException("Activity must implement the SmarticleContainerInterface");
        }

        // Clears a previous unload so this worker's callback is not ignored.
        mUnloaded = false;
        LoadManager.WorkerCallable workerCallable = new LoadManager.WorkerCallable(LoadManager.WorkerCallable.Priority.PRELOAD) {
            @Override
            public void doOnMainThread(Object object) {
                // unload may run between queueing and this callback; the check keeps a dropped
                // article from downloading.
                if (mUnloaded) return;
                if (mArticleContent == null) {
                    downloadContent();
                }
            }

            @Override
            public Object doInBackground() {
                return null;
            }
        };
        mPreloadTask = ((SmarticleContainerInterface) activity).getLoadManager().executeLoadWorker(workerCallable);
    }

    /**
     * Queues a LOAD-priority worker that, once content is present, builds the views and starts
     * every image download. If content has not arrived yet, the worker does nothing, and the
     * content response calls load() again because mLoadRequested is set.
     */
    public void load(final Activity activity) {
        if (mLoaded) {
            return;
        }
        mLoaded = true;

        if (activity instanceof SmarticleContainerInterface == false) {
            throw new RuntimeException("Activity must implement the SmarticleContainerInterface");
        }

        mLoadRequested = true;
        LoadManager.WorkerCallable workerCallable = new LoadManager.WorkerCallable(LoadManager.WorkerCallable.Priority.LOAD) {
            @Override
            public void doOnMainThread(Object object) {
                if (mUnloaded) return;
                // Content may still be downloading; in that case ArticleContentResponseListener
                // repeats this path once it arrives.
                if (mArticleContent != null) {
                    addViews();
                    downloadImages();
                }
            }

            @Override
            public Object doInBackground() {
                return null;
            }
        };
        mLoadTask = ((SmarticleContainerInterface) activity).getLoadManager().executeLoadWorker(workerCallable);
    }

    public void load() {
        load(getActivity());
    }

    /**
     * Returns the fragment to its empty state: it resets every load flag, drops the content,
     * removes queued workers, stops image downloads and removes all built views, so a later
     * preload or load starts over. A second call does nothing. It needs an attached activity
     * implementing SmarticleContainerInterface.
     */
    public void unload() {
        if (mUnloaded) {
            return;
        }
        mPreloaded = false;
        mLoaded = false;
        mUnloaded = true;
        mLoadRequested = false;
        mViewsAdded = false;
        mVisible = false;
        mFirstImage = null;
        mArticleContent = null;
        LoadManager loadManager = ((SmarticleContainerInterface) getActivity()).getLoadManager();
        if (mPreloadTask != null) {
            loadManager.removeLoadWorker(mPreloadTask);
            mPreloadTask = null;
        }
        if (mLoadTask != null) {
            loadManager.removeLoadWorker(mLoadTask);
            mLoadTask = null;
        }

        // Drawables are cleared before the views are removed and the controller list is emptied.
        for (ArticleImageViewController controller : mImageViewControllers) {
            controller.stopImageDownload();
            controller.getImageView().setImageDrawable(null);
        }
        mArticleItemsContainer.removeAllViews();
        mImageViewControllers.clear();

        TrackingManager.getInstance();
    }

    /**
     * The loading indicator reacts only while mLoaded is false; once load() has run, it is left as
     * buildViews set it.
     */
    public void setVisible(boolean visible) {
        mVisible = visible;

        if (mLoadingIndicatorContainer != null && !mLoaded) {
            if (visible) {
                mLoadingIndicatorContainer.setVisibility(View.VISIBLE);
                mLoadingIndicator.startAnimation();
            } else {
                mLoadingIndicatorContainer.setVisibility(View.GONE);
                mLoadingIndicator.stopAnimation();
            }
        }

        TrackingManager.getInstance();

        if (visible == false) {
            // leave fullscreen mode when the article becomes invisible
            fadeFullscreenImage(false, false);
        }
    }

    /**
     * Returns true when the back press was used to leave fullscreen, so the caller should not
     * handle it further.
     */
    public boolean handleBackPressed() {
        if (mIsInFullscreen) {
            fadeFullscreenImage(false, true);
            return true;
        }
        return false;
    }

    public String[] handleOnShareClick(View sender) {
        return new String[] {
                null,
                ""
        };
    }

    /**
     * Forces a fresh download. unload clears everything, mUnloaded is then reset so the new
     * response is not ignored, fullscreen is closed, and load() sets mLoadRequested so the
     * response builds the views.
     */
    public void reloadContent() {
        unload();
        mUnloaded = false;
        fadeFullscreenImage(false, false);
        downloadContent();
        load();
    }

    private void downloadContent() {
        // Needs mCoverItem and mArticleSummary set beforehand; each call gets its own
        // ArticleContentResponseListener.
        ArticleContentApiCall contentApiCall = new ArticleContentApiCall(getActivity(), mCoverItem.getMagId(), mArticleSummary.getExternalId());
        contentApiCall.setListener(new ArticleContentResponseListener());
        contentApiCall.executeOnThreadPool();
    }

    private void addViews() {
        if (mViewsAdded) {
            return;
        }
        mViewsAdded = true;
        buildViews();
    }

    /**
     * Fills the header (authors, sections, title, cover) and then appends one view per content
     * item, in order, to mArticleItemsContainer. A buy view is added for teaser content, and the
     * loading indicator is hidden at the end. Expects mArticleContent to be non-null.
     */
    private void buildViews() {
        ArrayList<String> authorNames = mArticleContent.getAuthors();
        if (authorNames != null && authorNames.size() > 0) {
            // A single author is shown trimmed; several are trimmed, blanks are skipped, and the
            // rest are joined with commas, e.g. [" Ann ", "", "Bob"] becomes "Ann, Bob".
            if (authorNames.size() == 1) {
                mAuthorView.setText(authorNames.get(0).trim());
            } else {
                StringBuilder builder = new StringBuilder();
                for (String author : authorNames) {
                    String authorTrimmed = author.trim();
                    if (!authorTrimmed.equals("")) {
                        if (builder.length() > 0) {
                            builder.append(", ");
                        }
                        builder.append(authorTrimmed);
                    }
                }
                mAuthorView.setText(builder.toString());
            }
            mAuthorView.setVisibility(View.VISIBLE);
        }

        ArrayList<String> sectionNames = mArticleContent.getSectionNames();
        if (sectionNames != null && sectionNames.size() > 0) {
            if (sectionNames.size() == 1) {
                mSectionView.setText(sectionNames.get(0).trim());
            } else {
                StringBuilder builder = new StringBuilder();
                for (String section : sectionNames) {
                    String sectionTrimmed = section.trim();
                    if (!sectionTrimmed.equals("")) {
                        // Each non-blank name is followed by the separator, so ["News", "Sport"]
                        // gives "News | Sport | ".
                        builder.append(sectionTrimmed).append(" | ");
                    }
                }
                mSectionView.setText(builder.toString());
            }
            mSectionView.setVisibility(View.VISIBLE);
        }

        // The title stays unset for ads and for null or empty titles.
        if (mArticleContent.getTitle() != null && !"".equals(mArticleContent.getTitle()) && !mArticleContent.isIsAd()) {
            mTitleView.setText(mArticleContent.getSpannableTitle());
        }

        // True once some image occupies the cover slot; after that, images are placed inline.
        boolean foundCoverImage = false;

        if (mArticleContent.getCoverImageItem() != null) {
            String coverImageUrl = mArticleContent.getCoverImageItem().getUrl();
            if (coverImageUrl != null && !coverImageUrl.equals("")) {
                buildImageViewController(mArticleContent.getCoverImageItem(), true);
                foundCoverImage = true;
            }
        }

        List<ArticleItem> items = mArticleContent.getItems();
        if (items != null) {
            for (ArticleItem item : items) {
                // By what each branch builds, type 1 is text, 2 an image, 3 a YouTube view, 4 a
                // gallery and 5 a box of nested items; any other type adds nothing.
                switch (item.getType()) {
                    case 1:
                        String text = item.getText();
                        if (text != null && !text.equals("")) {
                            buildTextView(item.getText(), item.getSemanticElement());
                        }
                        break;
                    case 2:
                        String imageUrl = item.getUrl();
                        if (imageUrl != null && !imageUrl.equals("")) {
                            // The first image takes the cover slot when the content has no cover
                            // image, and its first child becomes the cover caption. Later images
                            // go inline, with their child items rendered as text views below. For
                            // example, with items [image A, image B] and no cover, A is the cover
                            // and B is inline, followed by B's child texts.
                            buildImageViewController(item, !foundCoverImage);
                            if (foundCoverImage && item.getItems() != null && item.getItems().size() > 0) {
                                for (ArticleItem i : item.getItems()) {
                                    buildTextView(i.getText(), i.getSemanticElement());
                                }
                            }
                            foundCoverImage = true;
                        }
                        break;
                    case 3:
                        if (item.isYoutubeOrigin()) {
                            buildYoutubeView(item.getVideoId());
                        }
                        break;
                    case 4:
                        if (item.getItems() != null && item.getItems().size() > 0) {
                            buildGalleryView(item);
                        }
                        break;
                    case 5:
                        if (item.getItems() != null && item.getItems().size() > 0) {
                            buildBoxView(item);
                        }
                        break;
                }
            }
            // A teaser with items gets a buy view at the end of the list; the null check keeps it
            // to one per fragment.
            if (items.size() > 0 && mArticleContent.getAccessType() == ArticleSummary.AccessType.TEASER && mMagazineViewerBuyView == null) {
                final SmarticleContainerInterface smarticleContainer = (SmarticleContainerInterface) getActivity();
                mMagazineViewerBuyView = (MagazineViewerBuyView) getLayoutInflater().inflate(R.layout.magazine_viewer_buy_layout, null);
                mMagazineViewerBuyView.setActivity(getActivity());
                mMagazineViewerBuyView.setCoverItem(smarticleContainer.getCoverItem());

                final PaymentHandler paymentHandler = PaymentHandler.getInstance(new PaymentHandler.ActivityPasser() {
                    @Override
                    public Activity getActivity() {
                        return ArticleFragment.this.getActivity();
                    }
                });
                // Products are passed to the buy view only when the payment handler returns some
                // for this magazine.
                MagazineProductsApiCall.MagazineProductsResponse magazineProductsResponse = paymentHandler.getMagazineProducts(smarticleContainer.getCoverItem().getMagId());
                if (magazineProductsResponse != null) {
                    mMagazineViewerBuyView.setMagazineProducts(magazineProductsResponse);
                }

                mMagazineViewerBuyView.hideCloseButton();
                mMagazineViewerBuyView.setVisibility(View.VISIBLE);
                mArticleItemsContainer.addView(mMagazineViewerBuyView);
            }
        }

        // Hides the indicator that setVisible showed while loading.
        mLoadingIndicator.stopAnimation();
        mLoadingIndicatorContainer.setVisibility(View.GONE);
    }

    /**
     * Appends a box's children to the same flat container in order, recursing into nested boxes.
     * Images inside a box never take the cover slot, and their child items are not rendered.
     */
    private void buildBoxView(final ArticleItem boxItem) {
        if (boxItem.getItems() == null || boxItem.getItems().size() == 0) {
            return;
        }

        for (ArticleItem item : boxItem.getItems()) {
            switch (item.getType()) {
                case 1:
                    String text = item.getText();
                    if (text != null && !text.equals("")) {
                        buildTextView(item.getText(), item.getSemanticElement());
                    }
                    break;
                case 2:
                    String imageUrl = item.getUrl();
                    if (imageUrl != null && !imageUrl.equals("")) {
                        buildImageViewController(item, false);
                    }
                    break;
                case 3:
                    if (item.isYoutubeOrigin()) {
                        buildYoutubeView(item.getVideoId());
                    }
                    break;
                case 4:
                    if (item.getItems() != null && item.getItems().size() > 0) {
                        buildGalleryView(item);
                    }
                    break;
                case 5:
                    if (item.getItems() != null && item.getItems().size() > 0) {
                        buildBoxView(item);
                    }
                    break;
            }
        }
    }

    /**
     * Adds an ImageGallery for the item; a single tap on its image opens the gallery's current
     * image fullscreen.
     */
    private void buildGalleryView(final ArticleItem galleryItem) {
        if (galleryItem.getItems() == null || galleryItem.getItems().size() == 0) {
            return;
        }

        ImageGallery imageGallery = (ImageGallery) LayoutInflater.from(getActivity()).inflate(R.layout.smarticle_image_gallery, null);
        imageGallery.setArticleItem(galleryItem);
        mArticleItemsContainer.addView(imageGallery);

        ImageGalleryClickListener listener = new ImageGalleryClickListener(imageGallery);
        imageGallery.getImageView().setOnTouchListener(listener);
    }

    /**
     * Creates and registers a controller for the item's image. Cover images use the header's cover
     * view and show the first child item's text as a caption; other images are appended inline
     * with a 20 dp top margin. Downloads start later, in downloadImages.
     */
    private ArticleImageViewController buildImageViewController(ArticleItem articleItem, boolean isCoverImage) {
        ArticleImageViewController controller = createImageViewController(isCoverImage, null, articleItem, null, null);
        mImageViewControllers.add(controller);

        if (isCoverImage) {
            mCoverImageContainer.setVisibility(View.VISIBLE);
            if (articleItem.getItems() != null && articleItem.getItems().size() > 0) {
                // Non-breaking spaces become ordinary spaces before parsing, and one trailing
                // newline is cut, so "Caption\n" shows as "Caption".
                SpannableStringBuilder spanned = (SpannableStringBuilder) HtmlHelper.fromHtml(articleItem.getItems().get(0).getText().replace("\u00A0", " "), true, true, false, false);
                if (spanned.length() > 0 && spanned.charAt(spanned.length() - 1) == '\n') {
                    spanned = spanned.replace(spanned.length() - 1, spanned.length(), "");
                }
                mCoverImageCaptionView.setText(spanned);
                mCoverImageCaptionView.setVisibility(View.VISIBLE);
            }
        } else {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = Util.convertDpToPx(getContext(), 20);
            controller.getImageView().setLayoutParams(lp);
            mArticleItemsContainer.addView(controller.getImageView());
        }

        return controller;
    }

    /**
     * Builds a controller from cover-image info plus a URL when both are given, and otherwise from
     * the article item and its URL; the only caller here passes null for both, so the item path is
     * taken.
     */
    private ArticleImageViewController createImageViewController(boolean isCoverImage, Drawable firstImage, ArticleItem articleItem, ArticleCoverImageInfo coverImageInfo, String imageUrl) {
        ArticleImageViewController controller = new ArticleImageViewController(getActivity());

        if (isCoverImage) {
            controller.setImageView(mCoverImageView);
        }

        if (firstImage != null) {
            controller.getImageView().setImageDrawable(firstImage);
        }

        if (coverImageInfo != null && imageUrl != null) {
            controller.setArticleCoverImageInfo(coverImageInfo);
            controller.setImageUrl(imageUrl);
        } else {
            controller.setArticleItem(articleItem);
            controller.setImageUrl(articleItem.getUrl());
        }
        controller.fadeInImageAfterLoadedToAlpha(1f, false);

        ImageView imageView = controller.getImageView();
        // FIT_XY stretches the image to the view's bounds, and the gray background shows while the
        // view has no image.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setBackgroundColor(Color.parseColor("#444444"));

        // Touches go through a GestureDetector so that a confirmed single tap opens the image
        // fullscreen.
        imageView.setOnTouchListener(new ImageClickListener(controller));

        return controller;
    }

    /**
     * Returns the added TextView, or null when nothing was added: for null text, for semantic type
     * 2, which is skipped, or for type 1, which is written into the deck view above the items.
     */
    private TextView buildTextView(String htmlContent, int semanticType) {
        if (htmlContent == null) {
            return null;
        }

        if (semanticType == 2) {
            return null;
        }

        SpannableStringBuilder spanned = (SpannableStringBuilder) HtmlHelper.fromHtml(htmlContent.replace("\u00A0", " "), true, true, false, false);
        if (spanned.length() > 0 && spanned.charAt(spanned.length() - 1) == '\n') {
            spanned = spanned.replace(spanned.length() - 1, spanned.length(), "");
        }

        if (semanticType == 1) {
            mDeckView.setText(spanned);
            mDeckView.setVisibility(View.VISIBLE);
            return null;
        }

        // Defaults are regular sans at 18 sp, or regular serif at 17 sp when the app setting asks
        // for serif; the semantic switch may override them. E.g. type 7 with serif gives bold
        // serif at 17 sp, while type 3 always gives black sans at 24 sp.
        TextView textView = new TextView(getActivity());
        final boolean isUseArticleSerifFont = AppConfig.getInstance().getAppSettings().isArticleSerifFontUsed();
        int padding = Util.dpToPx(25);
        int paddingTop = Util.dpToPx(17);
        int paddingBottom = Util.dpToPx(19);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(lp);
        textView.setBackgroundColor(Color.WHITE);
        textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorArticleText));
        textView.setPadding(padding, paddingTop, padding, paddingBottom);
        // The autolink mask is set before setText, which applies it; the link movement method
        // makes the found links respond to taps.
        textView.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        textView.setLinksClickable(true);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setLineSpacing(0f, 1.1f);
        CustomFonts.CustomFontsType typefaceType = CustomFonts.CustomFontsType.SOURCE_SANS_PRO_REGULAR;
        float fontSize = 18;
        if (isUseArticleSerifFont) {
            typefaceType = CustomFonts.CustomFontsType.ANDADA_REGULAR;
            fontSize = 17;
        }
        switch (semanticType) {
            case 3:
                typefaceType = CustomFonts.CustomFontsType.SOURCE_SANS_PRO_BLACK;
                fontSize = 24;
                break;
            case 4:
                typefaceType = CustomFonts.CustomFontsType.SOURCE_SANS_PRO_BOLD;
                fontSize = 18;
                break;
            case 7:
            case 8:
                typefaceType = isUseArticleSerifFont ? CustomFonts.CustomFontsType.ANDADA_BOLD : CustomFonts.CustomFontsType.SOURCE_SANS_PRO_BOLD;
                break;
            // Types 10 to 12 are styled as small right-aligned captions with their own color and
            // 14 dp vertical padding.
            case 10:
            case 11:
            case 12:
                typefaceType = CustomFonts.CustomFontsType.SOURCE_SANS_PRO_ITALIC;
                fontSize = 12;
                textView.setGravity(Gravity.RIGHT);
                textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorArticleImageCaptionText));
                textView.setPadding(padding, Util.dpToPx(14), padding, Util.dpToPx(14));
                break;
        }
        Typeface typeface = CustomFonts.getCustomFont(getActivity(), typefaceType);
        textView.setTypeface(typeface);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        textView.setText(spanned);

        mArticleItemsContainer.addView(textView);

        return textView;
    }

    private YoutubeView buildYoutubeView(String videoId) {
        YoutubeView youtubeView = new YoutubeView(getActivity(), videoId);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        youtubeView.setLayoutParams(lp);
        mArticleItemsContainer.addView(youtubeView);

        // The container's current width is converted to dp for the player; before the container is
        // laid out, this width is 0.
        int width = mArticleItemsContainer.getWidth();
        youtubeView.load((int) Util.pxToDp(width), null);

        return youtubeView;
    }

    /**
     * Starts downloads for every registered controller, cover image included; load's worker calls
     * it right after the views are built.
     */
    private void downloadImages() {
        for (ArticleImageViewController controller : mImageViewControllers) {
            controller.downloadImage();
        }
    }

    /**
     * There is nothing to rescale while the fullscreen view has no image.
     */
    private void updateFullscreenImageViewSize() {
        if (mFullscreenImageViewController.getImageView().getDrawable() == null) {
            return;
        }
        ((GalleryZoomImageView)mFullscreenImageViewController.getImageView()).rescale();
    }

    /**
     * Shows or hides the fullscreen container, either at once or with a fade of ANIM_DURATION ms.
     * Leaving fullscreen ends by resetting the flag and URL and dropping the image and its item
     * data. Fading in does not set mIsInFullscreen; the tap listeners set it themselves.
     */
    private void fadeFullscreenImage(final boolean fadeIn, boolean animated) {
        if (!animated) {
            if (fadeIn) {
                mFullscreenImageContainer.setVisibility(View.VISIBLE);
            } else {
                mIsInFullscreen = false;
                mFullscreenImageUrl = null;
                mFullscreenImageContainer.setVisibility(View.INVISIBLE);
                mFullscreenImageViewController.getImageView().setImageDrawable(null);
                mFullscreenImageViewController.setArticleCoverImageInfo(null);
                mFullscreenImageViewController.setArticleItem(null);
            }
        } else {
            float fromAlpha = fadeIn ? 0f : 1f;
            float toAlpha = fadeIn ? 1f : 0f;
            // The container is made visible before the fade-in starts so the animation is drawn.
            if (fadeIn) {
                mFullscreenImageContainer.setVisibility(View.VISIBLE);
            }

            AlphaAnimation alphaAnimation = new AlphaAnimation(fromAlpha, toAlpha);
            alphaAnimation.setDuration(ANIM_DURATION);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (fadeIn) {
                        updateFullscreenImageViewSize();
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (!fadeIn) {
                        // The teardown is posted so it runs after the animation callback has
                        // returned.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mIsInFullscreen = false;
                                mFullscreenImageUrl = null;
                                mFullscreenImageContainer.setVisibility(View.INVISIBLE);
                                mFullscreenImageViewController.getImageView().setImageDrawable(null);
                                mFullscreenImageViewController.setArticleCoverImageInfo(null);
                                mFullscreenImageViewController.setArticleItem(null);
                            }
                        });
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            mFullscreenImageContainer.startAnimation(alphaAnimation);
        }
    }

    private void showErrorToast() {
        // A fragment already detached has no activity to show it in.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), R.string.article_load_error_toast, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Pairs an article item with its view and its kind.
     */
    private static class ItemAndView {

        public enum ItemType {
            NONE,
            COVER_IMAGE,
            IMAGE,
            TEXT,
            YOUTUBE,
        }

        private final ArticleItem mItem;
        private final View mView;
        private final ItemType mItemType;

        public ItemAndView(ArticleItem articleItem, View view, ItemType type, ArticleImageViewController articleImageView) {
            mItem = articleItem;
            mView = view;
            mItemType = type;
        }

        public ArticleItem getItem() {
            return mItem;
        }

        public View getView() {
            return mView;
        }

        public ItemType getItemType() {
            return mItemType;
        }

    }

    /**
     * Opens the gallery's current image fullscreen on a confirmed single tap.
     */
    private class ImageGalleryClickListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

        private GestureDetector mDetector;
        private final ImageGallery mImageGallery;

        private View mView;

        public ImageGalleryClickListener(ImageGallery imageGallery) {
            mImageGallery = imageGallery;
            mDetector = new GestureDetector(getActivity(), this);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The touched view is remembered because the gesture callbacks do not receive it.
            mView = v;
            if (mDetector.onTouchEvent(event)) {
                return true;
            }
            return false;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(final MotionEvent event) {
            ImageView imageView = (ImageView) mView;
            // An image without a drawable yet cannot be shown fullscreen, so the tap is not
            // consumed.
            if (imageView.getDrawable() == null) return false;

            // The fullscreen view gets a new drawable built from the same constant state, set to
            // full alpha 255.
            Drawable newDrawable = imageView.getDrawable().getConstantState().newDrawable();
            newDrawable.setAlpha(255);
            mFullscreenImageViewController.getImageView().setImageDrawable(newDrawable);
            mFullscreenImageViewController.setArticleItem(mImageGallery.getCurrentArticleItem());
            fadeFullscreenImage(true, true);
            mIsInFullscreen = true;
            // Falls back to the article summary's cover image URL when the gallery has no current
            // item; onCreateView reloads this URL after recreation.
            mFullscreenImageUrl = mImageGallery.getCurrentArticleItem() != null ? mImageGallery.getCurrentArticleItem().getUrl() : mArticleSummary.getCoverImageUrl();
            return true;
        }

    }

    /**
     * Opens the tapped article image fullscreen on a confirmed single tap.
     */
    private class ImageClickListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

        private GestureDetector mDetector;
        private final ArticleImageViewController mImageViewController;

        private View mView;

        public ImageClickListener(ArticleImageViewController imageViewController) {
            mImageViewController = imageViewController;
            mDetector = new GestureDetector(getActivity(), this);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            mView = v;
            if (mDetector.onTouchEvent(event)) {
                return true;
            }
            return false;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(final MotionEvent event) {
            ImageView imageView = (ImageView) mView;
            if (imageView.getDrawable() == null) return false;

            Drawable newDrawable = imageView.getDrawable().getConstantState().newDrawable();
            newDrawable.setAlpha(255);
            mFullscreenImageViewController.getImageView().setImageDrawable(newDrawable);
            // Cover info and item are both copied so the fullscreen controller describes the same
            // image as the tapped one.
            mFullscreenImageViewController.setArticleCoverImageInfo(mImageViewController.getArticleCoverImageInfo());
            mFullscreenImageViewController.setArticleItem(mImageViewController.getArticleItem());
            fadeFullscreenImage(true, true);
            mIsInFullscreen = true;
            // Falls back to the summary's cover image URL when the tapped controller has no
            // article item.
            mFullscreenImageUrl = mImageViewController.getArticleItem() != null ? mImageViewController.getArticleItem().getUrl() : mArticleSummary.getCoverImageUrl();
            return true;
        }

    }

    private class PurchaseTextSection extends ArticleItem {

        public PurchaseTextSection(int semanticElement, String text, String value, SectionAttributes attributes, String urlDenial) {
        }
    }

    /**
     * Receives the result of one content download; downloadContent creates a new instance for each
     * call.
     */
    private class ArticleContentResponseListener implements AbstractGenericAPICall.GenericApiCallListener<ArticleContentApiCall.ArticleContentResponse> {

        @Override
        public void onCallFinished(String apiCallTag, ArticleContentApiCall.ArticleContentResponse apiCallAnswer, int statusCode) {
            // The counter is reset even when the result is then ignored after an unload.
            mAuthentificateRetryCounter = 0;
            if (mUnloaded) {
                return;
            }
            if (apiCallAnswer != null && apiCallAnswer.getArticleContent() != null) {
                mArticleContent = apiCallAnswer.getArticleContent();
                // Views are built only if a load was requested; otherwise the content is just kept
                // until a later load().
                if (mLoadRequested) {
                    mLoaded = false; // reset so that load() runs the content/view setup again
                    load();
                }
            } else {
                // A null answer, or one without content, shows the error toast and leaves any held
                // content unchanged.
                showErrorToast();
            }

        }

        /**
         * The error toast shows even if the fragment was unloaded meanwhile, while it is attached.
         */
        @Override
        public void onCallAborted(String apiCallTag, boolean invokeGlobalAbort, int statusCode, String errorMessage) {
            showErrorToast();
            mAuthentificateRetryCounter = 0;
        }

        @Override
        public void onCallNeedsToBeSentAgain(String tag) {
            // retry the content download (max 3 times)
            if (mAuthentificateRetryCounter < 3) {
                // With the counter at 0, 1 and 2 the download is sent again and the counter goes
                // up.
                downloadContent();
                mAuthentificateRetryCounter++;
            } else {
                // On the fourth request the counter is 3, so the call is aborted with the internet
                // error message, which shows the toast and resets the counter.
                onCallAborted(tag, true, 0, getString(R.string.internet_error));
            }
        }
    }

}
