package com.zenratra.keosklib.magelements;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenratra.keosklib.magazine.MagazinePage;
import com.zenratra.keosklib.util.Encryption;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.viewer.MagazineContainerInterface;
import com.zenratra.keosklib.viewer.loadmanager.LoadManager;
import com.zenratra.keosklib.viewer.scrollview.content.ZoomContentInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * One magazine page at its size in page pixels: an ImageView showing the page image, read from
 * the encrypted files through the container's decrypt LoadManager.
 */
public class PageView extends ViewGroup implements ZoomContentInterface {

    private static final String LOG_TAG = PageView.class.getSimpleName();

    private final MagazinePage mPage;
    private final ImageView mImageView;
    private LoadManager.LoadManagerTask mLoadTask;
    private boolean mLoaded = false;
    private float mScale = 1.0F;

    /**
     * Told when the page image starts and ends loading.
     */
    public interface PageLoadListener {
        void onPageLoading(PageView pageView, boolean loading);
    }

    private PageLoadListener mPageLoadListener;

    public PageView(Context context, MagazinePage page) {
        super(context);
        mPage = page;
        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        mImageView.setBackgroundColor(Color.WHITE);
        addView(mImageView);
    }



    public void setPageLoadListener(PageLoadListener listener) {
        mPageLoadListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = mPage.getWidth();
        int height = mPage.getHeight();
        mImageView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        mImageView.layout(0, 0, right - left, bottom - top);
    }

    /**
     * Reads and shows the page image unless it is shown or being read.
     */
    public void load(LoadManager.WorkerCallable.Priority priority) {
        if (mLoaded || mLoadTask != null || !(getContext() instanceof MagazineContainerInterface)) {
            return;
        }
        MagazineContainerInterface container = (MagazineContainerInterface) getContext();
        final File imageFile = new File(container.getMagazinePath(), mPage.getImage());
        notifyLoading(true);
        mLoadTask = container.getDecryptPdfLoadManager().executeLoadWorker(new LoadManager.WorkerCallable(priority) {
            @Override
            public Object doInBackground() {
                return readBitmap(imageFile);
            }

            @Override
            public void doOnMainThread(Object result) {
                mLoadTask = null;
                if (result != null) {
                    mImageView.setImageBitmap((Bitmap) result);
                    mLoaded = true;
                }
                notifyLoading(false);
            }
        });
    }

    public void unload() {
        if (mLoadTask != null) {
            ((MagazineContainerInterface) getContext()).getDecryptPdfLoadManager().removeLoadWorker(mLoadTask);
            mLoadTask = null;
            notifyLoading(false);
        }
        mImageView.setImageDrawable(null);
        mLoaded = false;
    }

    private void notifyLoading(boolean loading) {
        if (mPageLoadListener != null) {
            mPageLoadListener.onPageLoading(this, loading);
        }
    }

    private static Bitmap readBitmap(File imageFile) {
        InputStream in = null;
        try {
            in = Encryption.decryptInputStream(new FileInputStream(imageFile));
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.e(LOG_TAG, "page image unreadable: " + imageFile + " " + e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * The part of the page to zoom to for a double tap at x, y (page coordinates at the current
     * scale): half the page's width and height around the tap, kept inside the page; in the same
     * scaled units.
     */
    public Rect getSmartZoomRect(int x, int y) {
        int width = (int) (mPage.getWidth() * mScale);
        int height = (int) (mPage.getHeight() * mScale);
        int left = Math.max(0, Math.min(x - width / 4, width - width / 2));
        int top = Math.max(0, Math.min(y - height / 4, height - height / 2));
        return new Rect(left, top, left + width / 2, top + height / 2);
    }

    @Override
    public void drawRegion(Rect visibleRect, float scale) {
        mScale = scale;
    }

    @Override
    public void onScaleChanged(float scale) {
        mScale = scale;
    }
}
