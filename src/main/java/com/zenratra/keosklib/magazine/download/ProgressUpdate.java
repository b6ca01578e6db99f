package com.zenratra.keosklib.magazine.download;

/**
 * Progress and outcome of an issue download, reported on the main thread.
 */
public interface ProgressUpdate {

    /** Bytes so far of the total, where the total counts the download and the extraction. */
    void updateProgress(String magId, int current, int max, boolean startProgressBar);

    /**
     * Unlike an interruption, a stop ends the download. MagazineDownloadService starts a stopped
     * issue anew, not where it left off.
     */
    void magazineDownloadStopped(String magId);

    void magazineDownloadRestarted(String magId);

    /** The download failed or the connection was lost; it can be started again. */
    void magazineDownloadInterupted(String magId);

    void magazineDownloadComplete(String magId, int bytesReceived);
}
