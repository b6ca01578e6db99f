/*
 * Downloads one magazine as a ZIP, extracts it into a per-magazine folder, then loads the
 * extracted files into the local database and reports progress and outcome to a ProgressUpdate.
 * The constructor prepares the folders and downloaders, and downloadMagazine must run first
 * because it sets the cover item that resumeDownload and the completion listener read. The
 * download listener writes byte counters that a Handler-posted runnable reads once a second to
 * publish progress, until the stopped flag is set or its callbacks are removed. On completion the
 * listener moves covers, stores the magazine XML, articles and tiles, deletes the extracted path
 * and reports success or interruption. stopDownload and resumeDownload toggle the shared flags and
 * cancel or restart the transfer.
 */
package com.zenratra.keosklib.magazine.download;

import android.content.Context;
import android.os.Handler;

import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.MagListXMLInterface;
import com.zenratra.keosklib.database.interfaces.MagazineInterface;
import com.zenratra.keosklib.download.AbstractGenericDownloader;
import com.zenratra.keosklib.download.DataDownloadListener;
import com.zenratra.keosklib.download.ImageDownloader;
import com.zenratra.keosklib.download.ZipFileDownloader;
import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.magazine.MagazineXmlDownloader;
import com.zenratra.keosklib.statistics.Statistics;
import com.zenratra.keosklib.tracking.OWATracking;
import com.zenratra.keosklib.util.Encryption;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.util.Util;

import database.Magazine;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.simpleframework.xml.core.Persister;

public class MagazineDownload {
    private static final int PROGRESS_UPDATE_INTERVAL = 1000; // ms
    private static final boolean PROGRESS_CONTINUE_FROM_LAST_FILE =false;

    private final String mMagId;
    private final int mOwnerId;
    private final String mMagTitle;
    private CoverItem mCoverItem;
    /**
     * Expected size passed in; it seeds mTotalBytesToDownload but never changes afterwards.
     */
    private long mMagazineSize;

    private File mArticleDirectory;
    private File mCoverDirectory;
    private File mRootDirectory = null;
    private String mFilepathRoot = null;

    /**
     * Paused is set only when an abort happens without an internet connection; stopped halts the
     * progress loop on its next run; resumeDownload clears both.
     */
    private boolean mMagazineDownloadIsPaused = false;
    private boolean mMagazineDownloadStopped = false;

    //for progress update
    private long mTotalBytesReceived=0;
    /**
     * Denominator for progress; it starts at the given magazine size and only ever grows.
     */
    private long mTotalBytesToDownload;
    /**
     * Created in the constructor, so it posts to the Looper of the thread that built this object,
     * and the progress runnable and its callbacks run there.
     */
    private final Handler mHandler;
    private final ProgressUpdate mUpdate;

    private Context mContext;
    private final String mExternalMagId;
    private ZipFileDownloader mZipFileDownloader;
    private ImageDownloader mCoverImageDownloader;
    private ImageDownloader mArticleCoverImageDownloader;
    private ImageDownloader mImageDownloader;

    /**
     * Builds the magazine root path with a trailing separator, the article viewer folder for this
     * id and the shared covers folder; Paths.getPath can throw MediaNotMountedException, which
     * aborts construction.
     */
    public MagazineDownload(Context context,String magazineTitle,String magId, int ownerId, ProgressUpdate update, long magazinesize,String externalMagId, boolean fullVersionInstalled) throws  Paths.MediaNotMountedException {

        this.mMagTitle=magazineTitle;
        this.mMagId = magId;
        this.mOwnerId = ownerId;
        this.mUpdate = update;
        this.mMagazineSize = magazinesize;
        this.mTotalBytesToDownload = magazinesize; //initial set
        this.mExternalMagId=externalMagId;
        this.mHandler =new Handler();
        this.mContext = context;

        mFilepathRoot = Paths.getPath(mContext, Paths.PathType.MAGAZINE, String.valueOf(this.mMagId)) + File.separator;
        mArticleDirectory=Paths.createFolder(Paths.getPath(mContext, Paths.PathType.MAG_ARTICLE_VIEWER, mMagId));
        mCoverDirectory=Paths.createFolder(Paths.getPath(mContext, Paths.PathType.COVERS, null));
        mRootDirectory=Paths.createFolder(mFilepathRoot);

        //initialize downloader
        mZipFileDownloader=new ZipFileDownloader();
        //set custom pool executor
        LinkedBlockingQueue<Runnable> poolWorkQueue =  new LinkedBlockingQueue<Runnable>();
        // Because the work queue is unbounded, the executor keeps at most its 25 core threads;
        // extra extraction tasks wait in the queue instead of starting threads up to 128.
        ThreadPoolExecutor executor= new ThreadPoolExecutor(25, 128, 1, TimeUnit.SECONDS, poolWorkQueue);
        mZipFileDownloader.setCustomExecutor(executor);

        //TODO: individual caches
        mCoverImageDownloader=new ImageDownloader(false,mCoverDirectory,0,1,-1,null);
        // The three image downloaders target the covers, article viewer and magazine root folders
        // respectively; in this class they are only created here and cancelled in stopDownload.
        mArticleCoverImageDownloader=new ImageDownloader(false,mArticleDirectory,0,1,-1,null);
        mImageDownloader=new ImageDownloader(false,mRootDirectory,0,1,-1,null);
    }

    /**
     * Receives callbacks from the ZIP downloader; per its own comment, completion arrives after
     * extraction, which is why it can read the extracted files.
     */
    private final DataDownloadListener<Void> mFileDownloaderListener = new DataDownloadListener<Void>() {
        @Override
        public void onDownloadStart(final AbstractGenericDownloader.DataDownloaderTask pDataDownloaderTask) {}

        @Override
        public void onBytesReceived(final int pBytesReceivedTotal, final int pBytesToReceiveTotal) {
            // The reported value is already cumulative, so it replaces the counter instead of
            // adding to it.
            mTotalBytesReceived =pBytesReceivedTotal;
            // Example: with a starting size of 5,000,000, a reported total of 5,200,000 raises the
            // denominator to 5,200,000, while a later report of 4,000,000 leaves it there.
            if(mTotalBytesToDownload<pBytesToReceiveTotal){ //use the biggest value for progress calculation
                mTotalBytesToDownload =pBytesToReceiveTotal;
            }
        }

        @Override
        public void onDownloadAbort(final boolean pCancelled, final String pMessage) {
            onFileDownloadAborted(pCancelled);
        }

        //TODO: this isnt' really oncomplete but after extraction
        @Override
        public void onDownloadComplete(final Void pData, final boolean pFromCache, final String pFilepath) {
            // Becomes true only after covers, XML, articles and tiles are all processed; any
            // exception caught below leaves it false, so the download is reported as interrupted.
            boolean stored = false;
            try {
                Log.d("MAGAZINE_DOWNLOADER", "download finished " + pFilepath);
                //TODO add error handling and test update scenario
                //download finished, so move the covers to the correct folder
                String coverDirectory = Paths.getPath(mContext, Paths.PathType.COVERS, null);

                File rootDir = mRootDirectory;
                // Files prefixed COVER_ are renamed into covers/<magId>/ under the shared covers
                // folder; mCoverItem must already be set by downloadMagazine, otherwise the
                // NullPointerException lands in the generic catch.
                for(File file : rootDir.listFiles()) {
                    if(file.getName().startsWith("COVER_")) {
                        file.renameTo(new File(coverDirectory + File.separator + mCoverItem.getMagId() + File.separator + file.getName()));
                    }
                }
                //write xml of magazine to database

                File magazineXmlFile=new File(String.valueOf(mRootDirectory)+File.separator+"xml");
                // The file named xml in the root is decrypted, read into a buffer and parsed with
                // Simple XML; the false argument reads non-strictly, so elements without a
                // matching field do not fail the parse.
                if(magazineXmlFile.exists() && magazineXmlFile.isFile()) {
                    FileInputStream fis = new FileInputStream(magazineXmlFile);
                    InputStream is = Encryption.decryptInputStream(fis); //get decrypted inputstream
                    byte[]buffer=new byte[is.available()];
                    is.read(buffer);
                    fis.close();
                    is.close();
                    // The same decrypted bytes are both parsed here and stored raw in the magazine
                    // row below.
                    InputStream magazineStream=new ByteArrayInputStream(buffer);
                    Persister serializer = new Persister(new MagazineXmlDownloader.CustomEnumMatcher());
                    MagazineContent info = serializer.read(MagazineContent.class, magazineStream, false);
                    info.setUpContentBoxRelations();
                    //check if magazine exists in database and roll over to update
                    MagazineInterface dbMag = DatabaseManager.getInstance().getDAOFactory().getMagazineDAO(mContext);
                    Magazine dbMagazine = dbMag.select(mCoverItem.getMagId());
                    //TODO: don't do it like this - move method response code to checksum changed

                    long newchecksum = Long.parseLong(info.getCrc());
                    // An existing row is rewritten only when the checksum differs, so
                    // re-downloading identical content leaves the row untouched; a missing row is
                    // inserted with a trailing 0.
                    if (dbMagazine != null) { //update only if the checksum changed
                        if (newchecksum != dbMagazine.getChecksum()) {
                            dbMag.update(newchecksum, info.getGroupId(), mCoverItem.getMagId(), buffer, info.getOwnerId(), info.getPageCount());
                        }
                    } else {
                        dbMag.insert(newchecksum, info.getGroupId(), mCoverItem.getMagId(), buffer,info.getOwnerId(),info.getPageCount(),0);
                    }
                    magazineStream.close();
                }

                // 1.store articles overview  2.store articles
                long currentTime = new Date().getTime();
                // All articles and the overview get the single timestamp taken just above; the
                // files come from the full subfolder of the article viewer directory.
                File articleDirectory=new File(mArticleDirectory.getAbsolutePath()+File.separator+"full");
                if(articleDirectory.exists() && articleDirectory.isDirectory()) {
                    File[]files=articleDirectory.listFiles();
                    //first store article overview
                    for(File file: files){
                        String fileName=file.getName();
                        if(fileName.equals("articleList")){
                            FileInputStream fis = new FileInputStream(file);
                            InputStream is = Encryption.decryptInputStream(fis); //get decrypted inputstream
                            byte[]buffer=new byte[is.available()];
                            is.read(buffer);
                            fis.close();
                            is.close();
                            DatabaseFacade.insertOrUpdateArticleOverview(mContext,mCoverItem.getMagId(),buffer,currentTime);
                        }
                    }
                    //then store articles
                    for(File file: files){
                        FileInputStream fis = new FileInputStream(file);
                        InputStream is = Encryption.decryptInputStream(fis); //get decrypted inputstream

                        byte[]buffer=new byte[is.available()];
                        is.read(buffer);
                        fis.close();
                        is.close();
                        String articleId = file.getName();
                        // articleList was already stored in the first pass and articles_text is
                        // never stored; both are still decrypted before this check.
                        if(articleId.equals("articleList") || articleId.equals("articles_text")){ //skip article overview
                            continue;
                        }
                        DatabaseFacade.insertOrUpdateArticles(mContext,mCoverItem.getMagId(),articleId,buffer,currentTime);//TODO: GROUP ID
                    }
                }

                // Each tile file is cached in the MagListXML table under a key shaped like the
                // server URL it would otherwise be fetched from.
                File tileDirectory=new File(mRootDirectory.getAbsolutePath()+File.separator+"tiles");
                if(tileDirectory.exists() && tileDirectory.isDirectory()) {
                    File[]files=tileDirectory.listFiles();


                    MagListXMLInterface mag = DatabaseManager.getInstance().getDAOFactory().getMagListXMLDAO(mContext);

                    for(File file: files){
                        String fileName=file.getName();
                        String key="";
                        // Example: a file named 123 gets the key base +
                        // /clientapi/v1/pdf/123/tiles; only library_items uses the v2 libraryitems
                        // URL built from the magazine's external id.
                        if(fileName.equals("library_items")){
                            key=String.format(Locale.US, Util.getServerUrlBase()+"/clientapi/v2/magazines/%s/libraryitems", mCoverItem.getMagazineExternalId());
                        }else{
                            key=String.format(Locale.US, Util.getServerUrlBase()+"/clientapi/v1/pdf/%s/tiles", fileName);
                        }

                        // Deleting any existing rows for the key before inserting keeps at most
                        // one cached entry per key.
                        if(mag.select(key).size()!=0){
                            mag.delete(key);
                        }
                        FileInputStream fis = new FileInputStream(file);
                        InputStream is = Encryption.decryptInputStream(fis); //get decrypted inputstream

                        byte[]buffer=new byte[is.available()];
                        is.read(buffer);

                        fis.close();

                        is.close();

                        mag.insert(key, buffer,0,new Date(System.currentTimeMillis()));


                    }
                }
                stored = true;
                //delete files afterwards

            } catch (Paths.MediaNotMountedException e) {
                Log.e("MagazineDownloaderException", e.toString(), e);
            } catch (FileNotFoundException e) {
                Log.e("MagazineDownloaderException", e.toString(), e);
            } catch (IOException e) {
                Log.e("MagazineDownloaderException", e.toString(), e);
            }
            catch (Exception e) {
                Log.e("MagazineDownloaderException", e.toString(), e);
            }
            // The ZIP is deleted whether or not storing succeeded; listeners see a completed download
            // only when the magazine was stored, an interrupted one otherwise.
            Paths.deleteFilesAndFolders(mRootDirectory.getAbsolutePath()+ File.separator+pFilepath);
            if (stored) {
                onFileDownloadComplete();
            } else {
                onFileDownloadAborted(false);
            }
        }
    };

    /**
     * Stops the progress loop before reporting, so no further updateProgress follows the
     * completion callback.
     */
    private void onFileDownloadComplete() {
        mHandler.removeCallbacks(mUpdateRunnable);
        // Reports the last cumulative count from onBytesReceived, cast to int, rather than the
        // adjusted total.
        mUpdate.magazineDownloadComplete(mMagId, (int) mTotalBytesReceived);
        Statistics.getInstance().magazineDownloadedEvent(this.mContext, this.mMagId, String.valueOf(this.mOwnerId));
        OWATracking.getInstance().trackEvent(OWATracking.OWATrackingEvent.MAGAZINE_DOWNLOADED, mMagTitle , this.mContext);
    }

    private void onFileDownloadAborted(final boolean pCancelled) {

        // A lost connection marks the download paused and reports an interruption; with a
        // connection, a cancelled download is ignored and keeps the progress loop
        // running.
        if (!Util.checkForInternetConnection()) {
            // This flag is what isDownloadPaused returns; the progress loop is stopped, but the
            // stopped flag stays false.
            mMagazineDownloadIsPaused = true;
            mHandler.removeCallbacks(mUpdateRunnable);
            mUpdate.magazineDownloadInterupted(mMagId);
        } else if (pCancelled) {
            return;
        } else {
            mHandler.removeCallbacks(mUpdateRunnable);
            mUpdate.magazineDownloadInterupted(mMagId);
        }
    }

    /**
     * @return the mMagazineDownloadIsPaused
     */
    public boolean isDownloadPaused() {
        return mMagazineDownloadIsPaused;
    }

    /**
     * Stop the current magazine download
     */
    public void stopDownload(String pMagazineId) {
        // The listener is told before the cancellation, so it hears of the stop even if a cancel
        // callback follows.
        if (mUpdate != null) {
            mUpdate.magazineDownloadStopped(pMagazineId);
        }

        // Setting this flag makes the already scheduled progress runnable return without
        // rescheduling itself, ending the loop within one interval.
        mMagazineDownloadStopped = true;
        //cancel all downloads
        mZipFileDownloader.cancelDownloads(false);
        // All four downloaders are cancelled with the same false argument, including the image
        // downloaders this class never starts.
        mImageDownloader.cancelDownloads(false);
        mCoverImageDownloader.cancelDownloads(false);
        mArticleCoverImageDownloader.cancelDownloads(false);

    }

    /**
     * Resume only the current magazine download
     */
    public void resumeDownload(String pMagazineId) {
        if (mUpdate != null) {
            mUpdate.magazineDownloadRestarted(pMagazineId);
        }

        //should be a resume
        mMagazineDownloadStopped = false;
        mMagazineDownloadIsPaused = false;
        // Reads mCoverItem, so downloadMagazine must have been called before any resume; the whole
        // ZIP is requested and extracted again into the same root.
        String targetUrl = Util.getMagazineZipFileUrl(mCoverItem.getMagazineExternalId());

        //just try to restart
        mZipFileDownloader.downloadAndExtract(targetUrl, mFileDownloaderListener, mRootDirectory);
        // Restarts the progress loop that stopDownload or an abort ended; the byte counter is not
        // reset and is overwritten by the next onBytesReceived.
        mHandler.post(mUpdateRunnable);
    }



    //////////////////////////////////////////////////////////////
    //                                                          //
    //  ---   P R O G R E S S   U P D A T E   H A N D L E R  ---  //
    //                                                          //
    //////////////////////////////////////////////////////////////

    private final Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // The loop runs until the stopped flag is set or removeCallbacks drops the pending
            // post.
            if (!mMagazineDownloadStopped) {
                int byteReceived=(int) mTotalBytesReceived;
                // Clamps the shown progress to the total; example: 5,300,000 received of 5,200,000
                // is reported as 5,200,000.
                if(mTotalBytesReceived > mTotalBytesToDownload){
                    byteReceived=(int) mTotalBytesToDownload;
                }

                mUpdate.updateProgress(mMagId, byteReceived, (int) mTotalBytesToDownload, false);
                // Reschedules itself, giving one update per PROGRESS_UPDATE_INTERVAL on the
                // Handler's thread.
                mHandler.postDelayed(this, PROGRESS_UPDATE_INTERVAL);
            }
        }
    };



    public int getOwnerId() {
        return mOwnerId;
    }


    /**
     * Returns the size given to the constructor, not the possibly larger total used for progress.
     */
    public long getMagazineSize() {
        return mMagazineSize;
    }

    /**
     * The cover item is stored before the download starts because the completion listener and
     * resumeDownload depend on it; progress polling begins before the first bytes arrive.
     */
    public void downloadMagazine(CoverItem pCoverItem) {
        this.mCoverItem=pCoverItem;
        this.mHandler.post(mUpdateRunnable); //start progress update
        String targetUrl = Util.getMagazineZipFileUrl(pCoverItem.getMagazineExternalId());
        mZipFileDownloader.downloadAndExtract(targetUrl, mFileDownloaderListener, mRootDirectory);
    }
}
