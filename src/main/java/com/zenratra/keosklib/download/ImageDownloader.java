/*
 * Specializes AbstractGenericDownloader for Bitmap data and adds downloadImage, which binds a
 * download to an ImageView. The view is tagged with its URL before the download starts, and each
 * callback compares that tag again before touching the view, so a view reused for another URL
 * keeps its new image. The cache file holds the raw downloaded bytes, which BitmapFactory decodes
 * again when they are read from a file or a byte array.
 */
package com.zenratra.keosklib.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.zenratra.keosklib.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Downloads images into ImageViews, with memory and file caching.
 */
public class ImageDownloader extends AbstractGenericDownloader<Bitmap> {

    private static final String LOG_TAG = ImageDownloader.class.getSimpleName();

    /**
     * Simpler callbacks for callers that only need start, success on a given view and abort;
     * downloadImage adapts them from DataDownloadListener.
     */
    public interface SimpleImageDownloadListener {
        void onDownloadStarted();

        void onDownloadFinished(ImageView imageView);

        void onDownloadAborted(boolean cancelled, String message);
    }

    /**
     * Passes false as the last base-class argument; every other setting comes from the caller.
     */
    public ImageDownloader(boolean useMemoryCache, File cacheDir, int memoryCacheSize, int delayBeforePurge, int maxCacheFileAge, String cacheFileExtension) {
        super(useMemoryCache, cacheDir, memoryCacheSize, delayBeforePurge, maxCacheFileAge, cacheFileExtension, false);
    }

    /**
     * Shows the placeholder, then the downloaded image as a BitmapDrawable, or the error drawable
     * when the download fails. A view reused for another url meanwhile is left alone.
     *
     * @param threadPriority priority of the download thread, 0 for the default
     */
    public void downloadImage(final String url, final ImageView imageView, Drawable placeholder, final Drawable errorDrawable,
            final SimpleImageDownloadListener listener, int threadPriority) {
        if (imageView != null) {
            // The tag records which URL this view currently wants; a later call with another URL
            // overwrites it, and isStillWanted checks it.
            imageView.setTag(url);
            if (placeholder != null) {
                imageView.setImageDrawable(placeholder);
            }
        }

        // Progress callbacks fall through to BaseDataDownloadListener's empty methods; only start,
        // completion and abort are handled.
        download(url, new BaseDataDownloadListener<Bitmap>() {
            @Override
            public void onDownloadStart(AbstractGenericDownloader<Bitmap>.DataDownloaderTask task) {
                if (listener != null) {
                    listener.onDownloadStarted();
                }
            }

            @Override
            public void onDownloadComplete(Bitmap bitmap, boolean fromCache, String fileName) {
                // With no view, the bitmap is dropped and the listener is not called; if the tag
                // now holds another URL, the result is discarded.
                if (imageView == null || !isStillWanted(imageView, url)) {
                    return;
                }
                // Passing the view's Resources lets BitmapDrawable scale the bitmap for the screen
                // density.
                imageView.setImageDrawable(new BitmapDrawable(imageView.getResources(), bitmap));
                if (listener != null) {
                    listener.onDownloadFinished(imageView);
                }
            }

            @Override
            public void onDownloadAbort(boolean cancelled, String message) {
                // Unlike completion, an abort is logged and passed to the listener even when the
                // view has moved on to another URL.
                Log.d(LOG_TAG, "image download aborted: " + url + " " + message);
                if (imageView != null && errorDrawable != null && isStillWanted(imageView, url)) {
                    imageView.setImageDrawable(errorDrawable);
                }
                if (listener != null) {
                    listener.onDownloadAborted(cancelled, message);
                }
            }
        }, null, threadPriority);
    }

    private static boolean isStillWanted(ImageView imageView, String url) {
        Object tag = imageView.getTag();
        // A null tag matches only a null url; otherwise the strings are compared, so tag "a.png"
        // with url "b.png" gives false.
        return tag == null ? url == null : tag.equals(url);
    }

    @Override
    protected void serializeDataToStream(Bitmap data, byte[] byteData, OutputStream out) throws IOException {
        // The downloaded bytes are kept as they came
        out.write(byteData);
    }

    @Override
    protected Bitmap deserializeDataFromFile(File file) {
        // decodeFile returns null when the file cannot be decoded, so the result can be a null
        // Bitmap.
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    @Override
    protected Bitmap deserializeDataFromByteArray(byte[] byteArray) {
        // Decodes the whole array; decodeByteArray returns null for data it cannot decode.
        return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
    }
}
