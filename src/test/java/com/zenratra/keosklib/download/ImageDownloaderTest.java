package com.zenratra.keosklib.download;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ImageDownloaderTest {

    private final List<String> mEvents = new ArrayList<String>();

    private final ImageDownloader.SimpleImageDownloadListener mListener = new ImageDownloader.SimpleImageDownloadListener() {
        @Override
        public void onDownloadStarted() {
            mEvents.add("started");
        }

        @Override
        public void onDownloadFinished(ImageView imageView) {
            mEvents.add("finished");
        }

        @Override
        public void onDownloadAborted(boolean cancelled, String message) {
            mEvents.add("aborted");
        }
    };

    private void waitForEvents(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (mEvents.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void loadedImageIsShownAsBitmapDrawableAndAMissingOneAsTheErrorDrawable() throws Exception {
        File cacheDir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "images");
        cacheDir.mkdirs();
        Files.copy(new File("stubs/server/data/issues/ext-101/pages/1.png").toPath(), new File(cacheDir, "page.png").toPath());
        ImageDownloader downloader = new ImageDownloader(true, cacheDir, 10, 30, -1, null);
        ImageView imageView = new ImageView(RuntimeEnvironment.getApplication());
        ColorDrawable error = new ColorDrawable(Color.RED);

        downloader.downloadImage(AbstractGenericDownloader.FILE_URL_PREFIX + "page.png", imageView, new ColorDrawable(Color.GRAY), error, mListener, 0);
        waitForEvents(2);

        assertEquals("[started, finished]", mEvents.toString());
        assertTrue(imageView.getDrawable() instanceof BitmapDrawable);
        assertEquals(60, ((BitmapDrawable) imageView.getDrawable()).getBitmap().getWidth());

        downloader.downloadImage(AbstractGenericDownloader.FILE_URL_PREFIX + "missing.png", imageView, null, error, mListener, 0);
        waitForEvents(4);

        assertEquals("[started, finished, started, aborted]", mEvents.toString());
        assertTrue(imageView.getDrawable() == error);
    }

    @Test
    public void downloadThatTheFullPoolRejectsIsAborted() throws Exception {
        // one thread, busy, and no queue
        final CountDownLatch busy = new CountDownLatch(1);
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
        executor.execute(new Runnable() {
            public void run() {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    // ends
                }
            }
        });
        ImageDownloader downloader = new ImageDownloader(false, RuntimeEnvironment.getApplication().getCacheDir(), 0, 30, -1, null);
        downloader.setCustomExecutor(executor);

        downloader.downloadImage(AbstractGenericDownloader.FILE_URL_PREFIX + "page.png", null, null, null, mListener, 0);
        waitForEvents(2);
        busy.countDown();
        executor.shutdown();

        assertEquals("[started, aborted]", mEvents.toString());
    }
}
