package com.zenratra.keosklib.download;

/**
 * A DataDownloadListener that ignores every call; subclasses override what they need.
 */
public class BaseDataDownloadListener<T> implements DataDownloadListener<T> {

    /**
     * Every method here is empty, so an override need not call super.
     */
    @Override
    public void onDownloadStart(AbstractGenericDownloader<T>.DataDownloaderTask task) {
    }

    @Override
    public void onBytesReceived(int bytesReceived, int bytesTotal) {
    }

    @Override
    public void onDownloadComplete(T data, boolean fromCache, String fileName) {
    }

    @Override
    public void onDownloadAbort(boolean cancelled, String message) {
    }
}
