/*
 * Downloads a ZIP archive into a cache directory and then unpacks its entries into that same
 * directory. downloadAndExtract passes a wrapping listener to the inherited download machinery,
 * which creates a ZipDownloadTask through forceCreateDownloadTask. That task's doInBackground
 * fetches the file in up to ten tries, appending to the partial file whenever the server answers
 * with a partial response, and then calls extractZipData. Progress runs over twice the content
 * length: the first half counts downloaded bytes and the second half the compressed sizes of the
 * extracted entries. Every extractor hands each entry to unzipEntry, which checks the entry's path
 * and writes the entry's bytes through Encryption.getEncryptedOutputStream.
 */
package com.zenratra.keosklib.download;

import android.os.Process;

import com.zenratra.keosklib.util.Encryption;
import com.zenratra.keosklib.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipFileDownloader extends AbstractGenericDownloader<byte[]> {
    private static final String LOG_TAG = ZipFileDownloader.class.getName();

    public ZipFileDownloader() {
        super(false, null, 0, -1, 0, null, true);
    }

    /**
     * The listener never receives the archive bytes: completion is reported with null data, and
     * only the cache flag, the file name, the abort and progress are passed through.
     */
    public void downloadAndExtract(String url, final DataDownloadListener<?> listener, File cacheDir) {
        // The inner listener only relays progress, completion and abort, so the caller's listener
        // can be of any data type.
        download(url, new BaseDataDownloadListener<byte[]>() {
            @Override
            public void onBytesReceived(int bytesReceived, int totalBytes) {
                listener.onBytesReceived(bytesReceived, totalBytes);
            }

            @Override
            public void onDownloadComplete(byte[] bytes, boolean fromCache, String fileName) {
                listener.onDownloadComplete(null, fromCache, fileName);
            }

            @Override
            public void onDownloadAbort(boolean abortRequested, String message) {
                listener.onDownloadAbort(abortRequested, message);
            }
        }, cacheDir, null, DataDownloaderTask.PRIORITY_DEFAULT);
    }

    @Override
    protected byte[] deserializeDataFromFile(File file) {
        // A cached archive always yields null here, so no data object is ever built from the file
        // itself.
        return null;
    }

    @Override
    protected byte[] deserializeDataFromByteArray(byte[] bytes) {
        // Downloaded bytes are passed through unchanged.
        return bytes;
    }

    @Override
    protected void serializeDataToStream(byte[] bytes, byte[] byteArray, OutputStream stream) throws IOException {
        // nop
    }

    @Override
    protected DataDownloaderTask forceCreateDownloadTask(String url, DataDownloadListener<byte[]> callback, File cacheDir, int threadPriority) {
        // Every task created for this downloader is a ZipDownloadTask, so the generic base runs
        // the resume-and-extract logic below instead of its own.
        return new ZipDownloadTask(url, callback, cacheDir, threadPriority);
    }

    private class ZipDownloadTask extends DataDownloaderTask {

        public ZipDownloadTask(String url, DataDownloadListener<byte[]> callback, File cacheDir, int threadPriority) {
            super(url, callback, true, cacheDir, threadPriority);
        }

        @Override
        protected byte[] doInBackground(String... params) {
            // The priority is applied to the worker thread that runs this method.
            Process.setThreadPriority(mThreadPriority);
            // file: URLs are never fetched or extracted; the result is null.
            if (mUrl.startsWith(FILE_URL_PREFIX)) {
                return null;
            }

            //attempt to download data from the internet
            URL url;
            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            HttpURLConnection urlConnection = null;

            try {
                url = new URL(mUrl);
                // completeSize holds the first response's content length, and resumeOffset holds
                // the number of bytes already on disk that later tries skip.
                int completeSize = 0;
                int currentTry = 0;
                int uncompressedSide = 0;
                int resumeOffset = 0;

                while (true) {
                    currentTry++;
                    try {
                        // Plain http URLs are opened without resume values, while other URLs also
                        // pass the offset and size to launchUrlConnection.
                        if (url.toString().startsWith("http://")) {
                            urlConnection = launchHttpUrlConnection(url, 10);
                        } else {
                            urlConnection = launchUrlConnection(url, 10, resumeOffset, uncompressedSide);
                        }
                        if (urlConnection == null) {
                            return null;
                        }

                        //assign file name
                        if (params[1] != null) {
                            mFilename = params[1];
                        } else {
                            // looked up without regard to case, as header names are
                            String contentDisposition = urlConnection.getHeaderField("Content-Disposition");
                            if (contentDisposition != null) {
                                // For "attachment; filename=pack.zip" the text after '=' is
                                // "pack.zip". getName also drops any directory part, so
                                // "a/b/pack.zip" gives "pack.zip". When there is no '=', indexOf
                                // returns -1 and the whole header value is used.
                                int index = contentDisposition.indexOf("=");
                                mFilename = new File(contentDisposition.substring(index + 1)).getName();
                            } else {
                                // A null name makes the check after this try end the loop.
                                mFilename = null;
                            }
                        }

                        inputStream = urlConnection.getInputStream();
                        // a whole answer (plain http, or a server that ignores the range) is written
                        // from the start
                        if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                            resumeOffset = 0;
                        }
                        //append if something was already downloaded
                        if (resumeOffset > 0) {
                            outputStream = new FileOutputStream(mFileCacheDir.getAbsolutePath() + "/" + mFilename, true);
                        } else {
                            outputStream = new FileOutputStream(mFileCacheDir.getAbsolutePath() + "/" + mFilename);
                        }

                        //the content length is taken from the first response only
                        if (completeSize == 0) {
                            // getContentLength gives -1 when the length is unknown. With -1 the
                            // end check is met at once (resumeOffset >= -1), and the completeSize
                            // <= 0 branch then returns null without extracting.
                            completeSize = urlConnection.getContentLength();

                            // After the first response this value stays equal to completeSize and
                            // is sent with each resumed request.
                            uncompressedSide = completeSize;
                        }

                        //read and copy from the input stream; the total covers download and extraction
                        copyAndPublishProgress(inputStream, outputStream, completeSize * 2, resumeOffset);
                        // this try's connection is done with; a short file is fetched on a new one
                        inputStream.close();
                        urlConnection.disconnect();
                    } catch (IOException e) {
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (Exception closeException) {
                                //ignore
                            }
                        }
                        if (outputStream != null) {
                            try {
                                outputStream.flush();
                                outputStream.close();
                            } catch (Exception closeException) {
                                //ignore
                            }
                        }

                        // wait a little before connecting again
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException any) {
                            // An interrupted pause is only logged, and the loop goes on to its
                            // next try.
                            Log.w(LOG_TAG, "Error wile waiting for retry.", any);
                        }
                    }

                    File cacheFile = null;
                    if (mFilename != null) {
                        cacheFile = new File(mFileCacheDir.getAbsolutePath() + "/" + mFilename);
                    }
                    if (cacheFile != null) {
                        // The resume offset is the size of what is already on disk, so the next
                        // request asks only for the remainder and the file is opened in append
                        // mode when the server answers with it.
                        resumeOffset = (int) (cacheFile.length());
                    }

                    //finished when the file is complete, no filename is available or the task is
                    //cancelled; a try that failed before the content length was known is repeated
                    if ((completeSize != 0 && resumeOffset >= completeSize) || mFilename == null || isCancelled()) {
                        break;
                    }
                    // This caps the loop at ten tries, whether or not the file is complete.
                    if (currentTry >= 10) {
                        break;
                    }
                }

                //extract once the download loop has ended
                if (!isCancelled() && mFileCacheDir != null && completeSize > 0) {
                    // Extraction starts even when the loop gave up after ten tries with a partial
                    // file; a truncated archive then fails inside extractZipData, whose exception
                    // makes the task report failure.
                    extractZipData(completeSize);
                } else {
                    // Without a known positive length there is nothing to extract, so the result
                    // is null.
                    if (completeSize <= 0) {
                        return null;
                    }
                }
                // The result is a non-null two-byte array; the listener in downloadAndExtract
                // discards it and reports null.
                return new byte[] {0, 0};
            } catch (IOException e) {
                // Every failure path stores its message in mErrorMessage and falls through to the
                // null result at the end.
                Log.w(LOG_TAG, "I/O error while retrieving data from " + mUrl, e);
                mErrorMessage = e.getMessage();
            } catch (IllegalStateException e) {
                mErrorMessage = e.getMessage();
            } catch (Exception e) {
                mErrorMessage = e.getMessage();
            } catch (OutOfMemoryError e) {
                // OutOfMemoryError is an Error rather than an Exception, so it needs its own catch
                // to record its message.
                mErrorMessage = e.getMessage();
            } finally {
                // This closes whatever the last try left open, on success and on failure alike.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        //ignore
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception e) {
                        //ignore
                    }
                }
            }

            return null;
        }

        protected static final int BUFFER_SIZE = 1024;

        /**
         * Progress starts from the given offset, so bytes already on disk count too. For example,
         * resuming at 400 of 1000 and reading 100 bytes publishes 500 of 2000.
         */
        protected void copyAndPublishProgress(InputStream in, OutputStream out, int totalSize, int offset) throws IOException {
            int count;
            byte[] buffer = new byte[BUFFER_SIZE];
            count = in.read(buffer);
            // Copying stops at the end of the stream or as soon as the task is cancelled; a
            // cancelled copy leaves a partial file on disk.
            while (!isCancelled() && count != -1) {
                out.write(buffer, 0, count);
                offset += count;
                // Progress is only published when the base task enables it.
                if (mPublishProgress) {
                    publishProgress(offset, totalSize);
                }
                count = in.read(buffer);
            }

            // The output stream is closed here, so each try opens a fresh stream on the cache
            // file.
            out.flush();
            out.close();
        }

        /**
         * The second half of the progress range starts at completeSize. With completeSize 1000 and
         * entries compressed to 300 and 700 bytes, it publishes 1300/2000 and then 2000/2000, each
         * before that entry is written.
         */
        public void extractZipData(int completeSize) throws IOException {
            InputStream inputStream;
            ZipInputStream zipInputStream = null;
            //read and extract the zip
            try {
                FileInputStream fis = new FileInputStream(mFileCacheDir.getAbsolutePath() + "/" + mFilename);
                inputStream = new BufferedInputStream(fis);
                zipInputStream = new ZipInputStream(inputStream);
                ZipEntry ze = zipInputStream.getNextEntry();
                int uncompressedDoneTotal = completeSize;
                final int uncompressedSide = completeSize * 2;
                while (ze != null) {
                    uncompressedDoneTotal += ze.getCompressedSize();
                    publishProgress(uncompressedDoneTotal, uncompressedSide);
                    unzipEntry(zipInputStream, ze, mFileCacheDir);
                    ze = zipInputStream.getNextEntry();
                }
            } catch (Exception e) {
                Log.w(LOG_TAG, "Failed to extract ZIP file to " + mFileCacheDir.getPath());
                throw e;
            } finally {
                if (zipInputStream != null) {
                    try {
                        zipInputStream.close();
                    } catch (IOException e) {
                        Log.w(LOG_TAG, "Failed to close ZIP file input stream!");
                    }
                }
            }
        }

    }

    /**
     * Extracts an archive already stored in the directory. Any failure is only logged, so callers
     * cannot tell whether extraction finished.
     */
    public static void extractZipDataToDirectory(File directory, String filename) {
        InputStream inputStream = null;
        ZipInputStream zipInputStream = null;
        //read and extract the zip
        try {
            FileInputStream fis = new FileInputStream(directory.getAbsolutePath() + "/" + filename);
            inputStream = new BufferedInputStream(fis);
            zipInputStream = new ZipInputStream(inputStream);
            ZipEntry ze = zipInputStream.getNextEntry();
            while (ze != null) {
                unzipEntry(zipInputStream, ze, directory);
                ze = zipInputStream.getNextEntry();
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "Failed to extract ZIP file to " + directory.getPath());
        } finally {
            if (zipInputStream != null) {
                try {
                    zipInputStream.close();
                } catch (IOException e) {
                    Log.w(LOG_TAG, "Failed to close ZIP file input stream!");
                }
            }
        }
    }

    /**
     * Same loop as above, but it reads the archive from bytes in memory instead of from a file.
     */
    private static void extractZipDataToDirectory(byte[] bytes, File directory) {
        ZipInputStream zipInputStream = null;
        //read and extract the zip
        try {
            zipInputStream = new ZipInputStream(new ByteArrayInputStream(bytes));
            ZipEntry ze = zipInputStream.getNextEntry();
            while (ze != null) {
                unzipEntry(zipInputStream, ze, directory);
                ze = zipInputStream.getNextEntry();
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "Failed to extract ZIP file to " + directory.getPath());
        } finally {
            if (zipInputStream != null) {
                try {
                    zipInputStream.close();
                } catch (IOException e) {
                    Log.w(LOG_TAG, "Failed to close ZIP file input stream!");
                }
            }
        }
    }

    private static void unzipEntry(ZipInputStream zipInputStream, ZipEntry zipEntry, File directory) throws IOException {
        final File entry = new File(directory, zipEntry.getName());
        // Canonical paths resolve ".." segments. An entry "../x" under /c resolves to /x, which
        // neither equals /c nor starts with "/c/", so it is skipped. Adding the separator keeps
        // "/c2/x" from matching "/c".
        final String directoryPath = directory.getCanonicalPath();
        final String entryPath = entry.getCanonicalPath();
        if (!entryPath.equals(directoryPath) && !entryPath.startsWith(directoryPath + File.separator)) {
            // skip entries that would be written outside the target directory
            return;
        }
        if (zipEntry.isDirectory()) {
            createDir(entry);
        } else {
            // Archives need not list directory entries before their files, so each file's parent
            // is created on demand.
            createDir(entry.getParentFile());
            BufferedOutputStream outputStream = null;
            try {
                final byte[] buffer = new byte[1024];
                // Each entry's bytes pass through Encryption.getEncryptedOutputStream before
                // reaching the file. Closing the buffered stream flushes it and closes the stream
                // chain it wraps.
                outputStream = new BufferedOutputStream(Encryption.getEncryptedOutputStream(new FileOutputStream(entry)), buffer.length);
                int count;
                // read returns -1 at the end of the current entry, not the end of the archive, so
                // the caller's loop can move on to the next entry.
                while ((count = zipInputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, count);
                }
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        Log.w(LOG_TAG, "Failed to close output stream to " + entry.getPath());
                    }
                }
            }
        }
    }

    private static void createDir(File dir) throws IOException {
        if (dir.exists()) {
            return;
        }
        // mkdirs returning false throws an IOException, which stops the calling extractor; the
        // public static extractor only logs it.
        if (!dir.mkdirs()) {
            throw new IOException("Failed to create entry dir " + dir.getPath());
        }
    }

}
