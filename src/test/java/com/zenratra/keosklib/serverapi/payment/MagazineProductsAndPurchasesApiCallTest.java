/*
 * Checks two payment calls against the stub server: the product lookup for a paid issue and the
 * list of purchases. The first test hands MagazineProductsApiCall, through CallRecorder, a
 * CoverItem built from JSON and reads the response CallRecorder keeps. The second starts
 * GetPurchasesApiCall on the thread pool, lets its listener store the response in a field, and
 * polls with Await until that field is set.
 */
package com.zenratra.keosklib.serverapi.payment;

import com.google.gson.Gson;
import com.zenratra.keosklib.Await;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.serverapi.CallRecorder;
import com.zenratra.keosklib.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class MagazineProductsAndPurchasesApiCallTest {

    /**
     * Written by the listener's onCallFinished and read by the Await condition. Being volatile
     * makes the stored response visible to the polling check.
     */
    private volatile GetPurchasesApiCall.GetPurchasesResponse mPurchases;

    @Before
    public void startServer() {
        // The server is started and then reset before every test, so each test begins from the
        // stub's reset state rather than from what an earlier test recorded.
        StubServer.start();
        StubServer.reset();
    }

    @Test
    public void aPaidIssueOffersItsProductItsGroupsSubscriptionAndItsProvider() throws Exception {
        // Only the two magazine ids are given. The assertSame below checks that the response
        // carries back this very object.
        CoverItem cover = new Gson().fromJson("{\"magazine_id\": \"102\", \"magazine_external_id\": \"ext-102\"}", CoverItem.class);
        CallRecorder<MagazineProductsApiCall.MagazineProductsResponse> recorder =
                new CallRecorder<MagazineProductsApiCall.MagazineProductsResponse>().run(new MagazineProductsApiCall(RuntimeEnvironment.getApplication(), cover));

        // The response is read straight after run returns; this test does no waiting of its own.
        MagazineProductsApiCall.MagazineProductsResponse products = recorder.response;
        assertSame(cover, products.getCoverItem());
        assertEquals(2, products.getProducts().size());
        assertEquals("com.zenratra.keosk.issue102", products.getProducts().get(0).getProduct_id());
        assertEquals(11, products.getProducts().get(1).getSubscriptionId());
        assertEquals("extsub", products.getAbo_type());
        assertEquals("pr-1", products.getExtsub().getProviderId());
    }

    @Test
    public void theServerListsThePurchasedIssues() throws Exception {
        // A purchase is recorded before the call, so the single magazine expected below comes from
        // it.
        StubServer.recordPurchase("com.zenratra.keosk.issue201");
        GetPurchasesApiCall call = new GetPurchasesApiCall(RuntimeEnvironment.getApplication(), 0);
        call.setGetPurchasesApiCallListener(new GetPurchasesApiCall.GetPurchasesApiCallListener() {
            @Override
            public void onCallNeedsToBeSentAgain(String urlString, int numberOfRetries) {
            }

            @Override
            public void onCallFinished(String url, GetPurchasesApiCall.GetPurchasesResponse response, int statusCode) {
                mPurchases = response;
            }

            @Override
            public void onCallAborted(String url, boolean doCancel, int statusCode, String errorString) {
            }

            @Override
            public void onCallNeedsToBeSentAgain(String url) {
            }
        });
        call.executeOnThreadPool();
        Await.until("the purchases", new Await.Condition() {
            @Override
            public boolean holds() {
                return mPurchases != null;
            }
        });

        assertEquals(1, mPurchases.getMagazines().size());
        assertEquals("ext-201", mPurchases.getMagazines().get(0).getMagazineExternalId());
        assertEquals(0, mPurchases.getSubscriptions().size());
    }
}
