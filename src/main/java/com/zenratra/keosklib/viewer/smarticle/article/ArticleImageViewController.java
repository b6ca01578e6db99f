package com.zenratra.keosklib.viewer.smarticle.article;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.zenratra.keosklib.download.ImageDownloader;
import com.zenratra.keosklib.serverapi.article.ArticleCoverImageInfo;
import com.zenratra.keosklib.serverapi.article.ArticleItem;
import com.zenratra.keosklib.util.Log;

import java.io.File;

/**
 * Loads one article image into its ImageView. The view is the controller's own until another is
 * set; the item or cover info tells which image it is.
 */
public class ArticleImageViewController {

    private static final String LOG_TAG = ArticleImageViewController.class.getSimpleName();

    private static final String CACHE_FOLDER = "article_images";
    private static final int FADE_DURATION = 300;

    private final ImageDownloader mImageDownloader;
    private ImageView mImageView;
    private String mImageUrl;
    private ArticleItem mArticleItem;
    private ArticleCoverImageInfo mArticleCoverImageInfo;
    private float mFadeInAlpha = 1f;
    private boolean mFadeInAnimated = false;

    /**
     * This view is only a default; setImageView replaces it, as ImageGallery does with its
     * inflated view.
     */
    public ArticleImageViewController(Context context) {
        mImageView = new ImageView(context);
        // Images are kept in the app's cache folder, named after their URL's last segment
        File cacheDir = new File(context.getCacheDir(), CACHE_FOLDER);
        // mkdirs also returns false when the folder already exists, so its result would tell
        // nothing here.
        cacheDir.mkdirs();
        mImageDownloader = new ImageDownloader(false, cacheDir, 0, 1, -1, null);
    }

    public void setImageView(ImageView imageView) {
        mImageView = imageView;
    }

    public ImageView getImageView() {
        return mImageView;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public void setArticleItem(ArticleItem articleItem) {
        mArticleItem = articleItem;
    }

    public ArticleItem getArticleItem() {
        return mArticleItem;
    }

    public void setArticleCoverImageInfo(ArticleCoverImageInfo articleCoverImageInfo) {
        mArticleCoverImageInfo = articleCoverImageInfo;
    }

    public ArticleCoverImageInfo getArticleCoverImageInfo() {
        return mArticleCoverImageInfo;
    }

    /**
     * The loaded image is shown with the given alpha (0..1), faded in over 300 ms when animated.
     */
    public void fadeInImageAfterLoadedToAlpha(float alpha, boolean animated) {
        // Only stored: it acts on the next image that finishes loading, so it is set before
        // downloadImage.
        mFadeInAlpha = alpha;
        mFadeInAnimated = animated;
    }

    /**
     * Loads the image URL into the view. What the view shows stays there until the image has come.
     */
    public void downloadImage() {
        // The URL and view are read when this is called; a later setImageUrl or setImageView does
        // not move a download already started.
        mImageDownloader.downloadImage(mImageUrl, mImageView, null, null, new ImageDownloader.SimpleImageDownloadListener() {
            @Override
            public void onDownloadStarted() {
            }

            @Override
            public void onDownloadFinished(ImageView imageView) {
                // The drawable is faded, not the view, so the view's own alpha stays as it is.
                fadeIn(imageView.getDrawable());
            }

            @Override
            public void onDownloadAborted(boolean cancelled, String message) {
                // Cancelled downloads are not logged; only other failures are.
                if (!cancelled) {
                    Log.w(LOG_TAG, "article image not loaded: " + mImageUrl + " " + message);
                }
            }
        }, 0);
    }

    public void stopImageDownload() {
        // Each controller has its own downloader, so this cancels only this controller's
        // downloads.
        mImageDownloader.cancelDownloads(false);
    }

    private void fadeIn(final Drawable drawable) {
        // Alpha 0..1 becomes drawable alpha 0..255; for example, 0.5 gives 128 (127.5 rounded up).
        final int toAlpha = Math.round(mFadeInAlpha * 255);
        if (!mFadeInAnimated) {
            drawable.setAlpha(toAlpha);
            return;
        }
        // Animates from fully transparent up to toAlpha over FADE_DURATION, setting each step on
        // the drawable itself.
        ValueAnimator animator = ValueAnimator.ofInt(0, toAlpha);
        animator.setDuration(FADE_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                drawable.setAlpha((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }
}
