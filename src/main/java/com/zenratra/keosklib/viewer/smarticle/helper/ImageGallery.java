package com.zenratra.keosklib.viewer.smarticle.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.serverapi.article.ArticleItem;
import com.zenratra.keosklib.viewer.smarticle.article.ArticleImageViewController;

import java.util.List;

/**
 * An article's gallery (item type 4): shows its child images one at a time in one ImageView,
 * stepped through with previous / next under a "1 / n" counter.
 */
public class ImageGallery extends LinearLayout {

    private static final String LOG_TAG = ImageGallery.class.getSimpleName();

    private ImageView mImageView;
    private TextView mPreviousView;
    private TextView mNextView;
    private TextView mCounterView;
    private ArticleImageViewController mImageViewController;
    private List<ArticleItem> mImageItems;
    private int mCurrentIndex = 0;

    public ImageGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // These ids must exist in the inflated layout; a missing previous or next view fails at
        // setOnClickListener below.
        mImageView = (ImageView) findViewById(R.id.image_gallery_image);
        mPreviousView = (TextView) findViewById(R.id.image_gallery_previous);
        mNextView = (TextView) findViewById(R.id.image_gallery_next);
        mCounterView = (TextView) findViewById(R.id.image_gallery_counter);

        mImageViewController = new ArticleImageViewController(getContext());
        // The controller loads into the gallery's inflated ImageView instead of the one it made
        // itself.
        mImageViewController.setImageView(mImageView);

        // A tap past either end does nothing, because showImage rejects indexes out of range.
        mPreviousView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showImage(mCurrentIndex - 1);
            }
        });
        mNextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showImage(mCurrentIndex + 1);
            }
        });
    }

    /**
     * Shows the gallery's first image; its child items are the images.
     */
    public void setArticleItem(ArticleItem galleryItem) {
        // An empty list leaves the image, counter and buttons as they were, since showImage(0)
        // returns at once.
        mImageItems = galleryItem.getItems();
        showImage(0);
    }

    public ImageView getImageView() {
        return mImageView;
    }

    /**
     * The image item shown now, or null before a gallery was set.
     */
    public ArticleItem getCurrentArticleItem() {
        // Also null for a gallery with no images.
        if (mImageItems == null || mImageItems.isEmpty()) {
            return null;
        }
        return mImageItems.get(mCurrentIndex);
    }

    private void showImage(int index) {
        // An out-of-range index changes nothing, which is how the buttons stop at the ends.
        if (mImageItems == null || index < 0 || index >= mImageItems.size()) {
            return;
        }
        // The index and item change before the download, so getCurrentArticleItem already names
        // the new image while it loads.
        mCurrentIndex = index;
        ArticleItem item = mImageItems.get(index);

        // The old image goes at once, so a tap while loading does not open it for the new item
        mImageView.setImageDrawable(null);
        mImageViewController.setArticleItem(item);
        mImageViewController.setImageUrl(item.getUrl());
        mImageViewController.downloadImage();

        // The counter is 1-based: the third of five images passes 3 and 5 to the string.
        mCounterView.setText(getContext().getString(R.string.image_gallery_counter, index + 1, mImageItems.size()));
        // INVISIBLE, not GONE, so the buttons keep their space and the counter does not shift at
        // the ends.
        mPreviousView.setVisibility(index > 0 ? View.VISIBLE : View.INVISIBLE);
        mNextView.setVisibility(index < mImageItems.size() - 1 ? View.VISIBLE : View.INVISIBLE);
    }
}
