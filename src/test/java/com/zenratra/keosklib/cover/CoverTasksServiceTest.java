/*
 * Robolectric tests that call CoverTasksService's load methods directly against the stub server
 * and read the results from a RecordingListener added in setUp. Each load answers asynchronously,
 * so tests poll with Await until the matching listener field is set or the abort count reaches the
 * expected number. The listener keeps only the last result of each kind and counts aborts of every
 * kind in one counter. tearDown switches the server's failure mode off again.
 */
package com.zenratra.keosklib.cover;

import com.zenratra.keosklib.Await;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall;
import com.zenratra.keosklib.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/**
 * The storefront's background loads, through the service CoverManager binds.
 */
@RunWith(RobolectricTestRunner.class)
public class CoverTasksServiceTest {

    private CoverTasksService mService;
    private RecordingListener mListener;

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        // setupService creates the service as Android would, before the listener is registered.
        mService = Robolectric.setupService(CoverTasksService.class);
        mListener = new RecordingListener();
        mService.addListener(mListener);
    }

    @After
    public void tearDown() {
        StubServer.setFailing(false);
    }

    private static String extIds(CoverItemList covers) {
        // Joins external ids with commas in list order, e.g. "ext-102,ext-201". An empty list
        // gives "".
        StringBuilder ids = new StringBuilder();
        for (CoverItem cover : covers.getCoverItems()) {
            ids.append(ids.length() == 0 ? "" : ",").append(cover.getMagazineExternalId());
        }
        return ids.toString();
    }

    @Test
    public void loadsTheFirstCoversOfTheStorefrontListNewestFirst() throws Exception {
        // The last two arguments become offset=0 and count=2 in the request query, so only the
        // first two issues, ext-102 and ext-201, come back.
        mService.downloadCovers(-1, "-1", 0, 2);
        Await.until("covers", new Await.Condition() {
            public boolean holds() {
                return mListener.mCovers != null;
            }
        });

        assertEquals("ext-102,ext-201", extIds(mListener.mCovers));
        CoverItem summer = mListener.mCovers.getCoverItems().get(0);
        assertEquals("Summer Issue", summer.getTitle());
        assertEquals(6, summer.getNumPages());
        assertEquals(1, summer.getGroupId());
        assertEquals("Monthly", summer.getGroupTitle());
        // The large cover URL is built from the stub's base URL, the covers path and the magazine
        // id 102.
        assertEquals(StubServer.BASE_URL + "/clientapi/v1/covers/mag_102/COVER_large", summer.getLargeCoverUrl());
        // the copy the viewer gets needs every field the constructor copies
        assertEquals("Summer Issue", new CoverItem(summer).getTitle());
        // The stub records each request to the branded_app endpoint. The first one must carry the
        // paging parameters.
        List<Map<String, String>> sent = StubServer.recordedRequests("/clientapi/v1/magazines/branded_app");
        assertEquals("offset=0&count=2", sent.get(0).get("query"));
    }

    @Test
    public void loadsAllIssuesOfAGroupAndOneCoversInfo() throws Exception {
        // With false, group 1 yields all its issues, ext-102 then ext-101. The cover info for
        // ext-201 loads alongside it.
        mService.downloadPreviousIssuesCovers("1", 0, 0, false);
        mService.downloadCoverInfo("ext-201");
        Await.until("group covers and cover info", new Await.Condition() {
            public boolean holds() {
                return mListener.mGroupCovers != null && mListener.mCoverInfo != null;
            }
        });

        assertEquals("ext-102,ext-101", extIds(mListener.mGroupCovers));
        assertEquals("Garden Special", mListener.mCoverInfo.getTitle());
        assertEquals("201", mListener.mCoverInfo.getMagId());
    }

    @Test
    public void leavingOutTheLatestIssueKeepsOnlyTheEarlierOnes() throws Exception {
        // true drops the group's latest issue, ext-102, leaving only ext-101.
        mService.downloadPreviousIssuesCovers("1", 0, 0, true);
        Await.until("group covers", new Await.Condition() {
            public boolean holds() {
                return mListener.mGroupCovers != null;
            }
        });

        assertEquals("ext-101", extIds(mListener.mGroupCovers));
    }

    @Test
    public void loadsTheProductsOfAnIssue() throws Exception {
        // A CoverItem fetched from the server is used, and the products response must refer back
        // to an item equal to it.
        final CoverItem summer = coverFromServer("ext-102");
        mService.downloadMagazineProduct(summer);
        Await.until("products", new Await.Condition() {
            public boolean holds() {
                return mListener.mProducts != null;
            }
        });

        assertEquals("com.zenratra.keosk.issue102", mListener.mProducts.getProducts().get(0).getProduct_id());
        assertEquals(summer, mListener.mProducts.getCoverItem());
    }

    @Test
    public void aFailingServerIsReportedAsAnAbortNotAsAConnectionFailure() throws Exception {
        StubServer.setFailing(true);
        // With the server failing, each of the three loads must abort once, and none with
        // connectionFailed set.
        mService.downloadCovers(-1, "-1", 0, 30);
        mService.downloadPreviousIssuesCovers("1", 0, 0, false);
        mService.downloadCoverInfo("ext-101");
        Await.until("three aborts", new Await.Condition() {
            public boolean holds() {
                return mListener.mAborts == 3;
            }
        });

        assertFalse(mListener.mAnyConnectionFailed);
        assertNull(mListener.mCovers);
    }

    @Test
    public void anUnknownIssueOrGroupIsAnAbort() throws Exception {
        // An unknown external id and an unknown group each produce an abort, never a finished
        // callback.
        mService.downloadCoverInfo("ext-999");
        mService.downloadPreviousIssuesCovers("99", 0, 0, false);
        Await.until("two aborts", new Await.Condition() {
            public boolean holds() {
                return mListener.mAborts == 2;
            }
        });

        assertNull(mListener.mCoverInfo);
        assertNull(mListener.mGroupCovers);
    }

    /**
     * mCoverInfo is never reset, so a second call in the same test would return the first result
     * at once.
     */
    private CoverItem coverFromServer(String extId) throws Exception {
        mService.downloadCoverInfo(extId);
        Await.until("cover info", new Await.Condition() {
            public boolean holds() {
                return mListener.mCoverInfo != null;
            }
        });
        return mListener.mCoverInfo;
    }

    /**
     * Keeps the last result of each callback kind. All four abort callbacks go into the one shared
     * counter.
     */
    private static class RecordingListener implements CoverTasksService.CoverTasksListener {

        CoverItemList mCovers;
        CoverItemList mGroupCovers;
        CoverItem mCoverInfo;
        MagazineProductsApiCall.MagazineProductsResponse mProducts;
        int mAborts;
        boolean mAnyConnectionFailed;

        private void aborted(boolean connectionFailed) {
            mAborts++;
            // |= keeps the flag true once any abort has reported a connection failure.
            mAnyConnectionFailed |= connectionFailed;
        }

        public void onBrandedCoversDownloadFinished(CoverItemList covers) {
            mCovers = covers;
        }

        public void onBrandedCoversDownloadAborted(boolean connectionFailed) {
            aborted(connectionFailed);
        }

        public void onCoverInfoDownloadFinished(CoverItem coverItem) {
            mCoverInfo = coverItem;
        }

        public void onCoverInfoDownloadAborted(boolean connectionFailed) {
            aborted(connectionFailed);
        }

        public void onPreviousIssuesCoversDownloadFinished(CoverItemList covers) {
            mGroupCovers = covers;
        }

        public void onPreviousIssuesCoversDownloadAborted(boolean connectionFailed) {
            aborted(connectionFailed);
        }

        public void onMagazineProductsReceived(MagazineProductsApiCall.MagazineProductsResponse response) {
            mProducts = response;
        }

        public void onMagazineProductsDownloadAborted(boolean connectionFailed, CoverItem coverItem) {
            // The coverItem of an aborted product load is not kept; the abort is only counted.
            aborted(connectionFailed);
        }
    }
}
