package com.zenratra.keosklib.download;

/**
 * Receives the progress and the result of a download of an AbstractGenericDownloader.
 */
public interface DataDownloadListener<T> {

    /**
     * Receives the task running this download.
     */
    void onDownloadStart(AbstractGenericDownloader<T>.DataDownloaderTask task);

    void onBytesReceived(int bytesReceived, int bytesTotal);

    /**
     * @param fromCache true when the data came from the memory cache
     */
    void onDownloadComplete(T data, boolean fromCache, String fileName);

    /**
     * ImageDownloader passes cancelled and message on to its own listener.
     */
    void onDownloadAbort(boolean cancelled, String message);
}
