/*
 * A bound service that runs server calls on the AsyncTask thread pool and hands their results to
 * the single registered listener. A client binds, gets the instance through CoverTasksBinder,
 * registers with addListener, then calls a download method. Each download method builds an API
 * call, attaches an anonymous listener that reads mListener only when a result arrives, and starts
 * the call. So a result arriving after removeListener is dropped, and a listener swapped in
 * meanwhile receives the earlier request's result. Requests the call reports as needing to be sent
 * again are ignored.
 */
package com.zenratra.keosklib.cover;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.overview.BrandedAppCoversApiCall;
import com.zenratra.keosklib.serverapi.overview.CoverInfoApiCall;
import com.zenratra.keosklib.serverapi.overview.CoverListResponse;
import com.zenratra.keosklib.serverapi.overview.GroupCoversApiCall;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads covers, a group's issues, one cover's info and a magazine's products from the server and
 * reports each result on the main thread to its one listener.
 */
public class CoverTasksService extends Service {

    /**
     * Each download has a finished and an aborted callback. The aborted ones carry whether the
     * connection failed; the products one also carries the cover that was asked for.
     */
    public interface CoverTasksListener {

        void onBrandedCoversDownloadFinished(CoverItemList covers);

        void onBrandedCoversDownloadAborted(boolean connectionFailed);

        void onCoverInfoDownloadFinished(CoverItem coverItem);

        void onCoverInfoDownloadAborted(boolean connectionFailed);

        void onPreviousIssuesCoversDownloadFinished(CoverItemList covers);

        void onPreviousIssuesCoversDownloadAborted(boolean connectionFailed);

        void onMagazineProductsReceived(MagazineProductsApiCall.MagazineProductsResponse magazineProductsResponse);

        void onMagazineProductsDownloadAborted(boolean connectionFailed, CoverItem coverItem);
    }

    /**
     * A local binder that returns this service instance directly, so clients must run in the same
     * process.
     */
    public class CoverTasksBinder extends Binder {
        public CoverTasksService getService() {
            return CoverTasksService.this;
        }
    }

    /**
     * One binder instance is shared by all bindings.
     */
    private final IBinder mBinder = new CoverTasksBinder();

    private CoverTasksListener mListener;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * START_NOT_STICKY means the system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // nothing runs without a request from a bound client
        return START_NOT_STICKY;
    }

    /**
     * There is one listener slot: the new listener replaces the old one, and null detaches.
     */
    public void addListener(CoverTasksListener listener) {
        mListener = listener;
    }

    /**
     * The slot is cleared only when the caller is the current listener, so a stale client cannot
     * detach a newer one.
     */
    public void removeListener(CoverTasksListener listener) {
        if (mListener == listener) {
            mListener = null;
        }
    }

    /**
     * Loads count covers from offset (count 0 = all) of the branded app's list, the category
     * the storefront passes as (-1, "-1"); the server has no other category, so both ids are
     * not sent.
     */
    public void downloadCovers(int categoryId, String categoryExternalId, int offset, int count) {
        BrandedAppCoversApiCall call = new BrandedAppCoversApiCall(this, offset, count);
        call.setListener(new AbstractGenericAPICall.GenericApiCallListener<CoverListResponse>() {
            @Override
            public void onCallFinished(String url, CoverListResponse response, int statusCode) {
                if (mListener != null) {
                    // The server's list is wrapped in a CoverItemList whose selected index starts
                    // at 0.
                    mListener.onBrandedCoversDownloadFinished(new CoverItemList(response.getMagazines()));
                }
            }

            @Override
            public void onCallAborted(String url, boolean connectionFailed, int statusCode, String errorString) {
                if (mListener != null) {
                    mListener.onBrandedCoversDownloadAborted(connectionFailed);
                }
            }

            @Override
            public void onCallNeedsToBeSentAgain(String url) {
            }
        });
        // The task is not kept, so it cannot be cancelled from here.
        call.executeOnThreadPool();
    }

    /**
     * Loads count issues from offset (count 0 = all) of a group, newest first; with
     * excludeLatestIssue the group's newest issue is left out, leaving only its earlier ones.
     */
    public void downloadPreviousIssuesCovers(String groupId, int offset, int count, final boolean excludeLatestIssue) {
        GroupCoversApiCall call = new GroupCoversApiCall(this, groupId, offset, count);
        call.setListener(new AbstractGenericAPICall.GenericApiCallListener<CoverListResponse>() {
            @Override
            public void onCallFinished(String url, CoverListResponse response, int statusCode) {
                // Copied so that dropping the first entry leaves the response's own list
                // unchanged.
                List<CoverItem> covers = new ArrayList<CoverItem>(response.getMagazines());
                // With excludeLatestIssue, three returned issues become the last two. An empty
                // answer stays empty instead of failing on remove(0).
                if (excludeLatestIssue && !covers.isEmpty()) {
                    covers.remove(0);
                }
                if (mListener != null) {
                    mListener.onPreviousIssuesCoversDownloadFinished(new CoverItemList(covers));
                }
            }

            @Override
            public void onCallAborted(String url, boolean connectionFailed, int statusCode, String errorString) {
                if (mListener != null) {
                    mListener.onPreviousIssuesCoversDownloadAborted(connectionFailed);
                }
            }

            @Override
            public void onCallNeedsToBeSentAgain(String url) {
            }
        });
        call.executeOnThreadPool();
    }

    public void downloadCoverInfo(String magazineExternalId) {
        CoverInfoApiCall call = new CoverInfoApiCall(this, magazineExternalId);
        call.setListener(new AbstractGenericAPICall.GenericApiCallListener<CoverItem>() {
            @Override
            public void onCallFinished(String url, CoverItem coverItem, int statusCode) {
                if (mListener != null) {
                    mListener.onCoverInfoDownloadFinished(coverItem);
                }
            }

            @Override
            public void onCallAborted(String url, boolean connectionFailed, int statusCode, String errorString) {
                if (mListener != null) {
                    mListener.onCoverInfoDownloadAborted(connectionFailed);
                }
            }

            @Override
            public void onCallNeedsToBeSentAgain(String url) {
            }
        });
        call.executeOnThreadPool();
    }

    /**
     * Unlike the other downloads, the abort report names the cover, through the captured
     * coverItem.
     */
    public void downloadMagazineProduct(final CoverItem coverItem) {
        MagazineProductsApiCall call = new MagazineProductsApiCall(this, coverItem);
        call.setListener(new AbstractGenericAPICall.GenericApiCallListener<MagazineProductsApiCall.MagazineProductsResponse>() {
            @Override
            public void onCallFinished(String url, MagazineProductsApiCall.MagazineProductsResponse response, int statusCode) {
                // a null answer is followed by onCallAborted
                if (response != null && mListener != null) {
                    mListener.onMagazineProductsReceived(response);
                }
            }

            @Override
            public void onCallAborted(String url, boolean doCancel, int statusCode, String errorString) {
                // The second parameter here is named doCancel. It is combined with the status into
                // the connection flag: doCancel true or status 0 gives true, while status 500 with
                // doCancel false gives false.
                if (mListener != null) {
                    // no status: the request never got an answer
                    mListener.onMagazineProductsDownloadAborted(doCancel || statusCode <= 0, coverItem);
                }
            }

            @Override
            public void onCallNeedsToBeSentAgain(String url) {
            }
        });
        call.executeOnThreadPool();
    }
}
