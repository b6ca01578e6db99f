package com.zenratra.keosklib.database;

import android.content.Context;

import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.database.factory.DAOFactory;
import com.zenratra.keosklib.database.interfaces.MagListXMLInterface;
import com.zenratra.keosklib.serverapi.payment.GetPurchasesApiCall;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import database.Magazine;
import database.Purchase;
import database.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The database as the app uses it. DatabaseManager keeps one open database for the whole test
 * run, so every test works on its own user, magazines and URLs.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseFacadeTest {

    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
    }

    private static String unique(String prefix) {
        return prefix + "-" + UUID.randomUUID();
    }

    private DAOFactory daos() {
        return DatabaseManager.getInstance().getDAOFactory();
    }

    /** The startup's call after authentication, with a fresh app id. */
    private long startWithNewUser() {
        DatabaseFacade.DatabaseResponse response = new DatabaseFacade.DatabaseResponse();
        DatabaseFacade.initUser(response, mContext, unique("app"));
        assertEquals(DatabaseFacade.Status.SUCCESS, response.status);
        return DatabaseFacade.getActiveUserID(mContext);
    }

    @Test
    public void initUserCreatesTheUserOnceAndFindsItAgainAsActiveUser() {
        String appID = unique("app");
        DatabaseFacade.DatabaseResponse response = new DatabaseFacade.DatabaseResponse();
        DatabaseFacade.initUser(response, mContext, appID);
        assertEquals(DatabaseFacade.Status.SUCCESS, response.status);
        User user = DatabaseFacade.getActiveUser(response, mContext);
        assertEquals(DatabaseFacade.Status.SUCCESS, response.status);
        assertEquals(appID, user.getAppID());
        assertEquals((long) user.getId(), DatabaseFacade.getActiveUserID(mContext));

        // Another app id makes another user active; the first one's id comes back to it.
        DatabaseFacade.initUser(null, mContext, unique("app"));
        assertTrue(user.getId() != DatabaseFacade.getActiveUserID(mContext));
        DatabaseFacade.initUser(null, mContext, appID);
        assertEquals((long) user.getId(), DatabaseFacade.getActiveUserID(mContext));
        assertEquals(1, daos().getUserDAO(mContext).select(0, appID, null, null).size());
    }

    @Test
    public void purchasesAnswerWasMagazinePurchasedAndSyncDeletesOnlyRegisteredOnes() {
        startWithNewUser();
        String registeredMag = unique("mag");
        String pendingMag = unique("mag");
        assertFalse(DatabaseFacade.wasMagazinePurchased(null, mContext, registeredMag));

        DatabaseFacade.DatabaseResponse response = new DatabaseFacade.DatabaseResponse();
        DatabaseFacade.addPurchase(response, mContext, "", 0, true, "", "", registeredMag);
        assertEquals(DatabaseFacade.Status.SUCCESS, response.status);
        DatabaseFacade.addPurchase(response, mContext, "EUR", 2.99, false, "product", "receipt", pendingMag);
        assertTrue(DatabaseFacade.wasMagazinePurchased(response, mContext, registeredMag));
        assertTrue(DatabaseFacade.wasMagazinePurchased(response, mContext, pendingMag));

        // Purchase sync: registered purchases go, the server list brings them back.
        DatabaseFacade.deleteRegisteredPurchasesForActiveUser(response, mContext);
        assertEquals(DatabaseFacade.Status.SUCCESS, response.status);
        List<Purchase> purchases = DatabaseFacade.getPurchases(response, mContext);
        assertEquals(DatabaseFacade.Status.SUCCESS, response.status);
        assertEquals(1, purchases.size());
        assertEquals(pendingMag, purchases.get(0).getMagID());
        assertFalse(DatabaseFacade.wasMagazinePurchased(null, mContext, registeredMag));

        // Purchases belong to the user who made them.
        startWithNewUser();
        assertFalse(DatabaseFacade.wasMagazinePurchased(null, mContext, pendingMag));
    }

    @Test
    public void subscriptionsAreRecordedOnceAndAnswerWasSubscriptionPurchased() {
        startWithNewUser();
        GetPurchasesApiCall.Subscription subscription = new GetPurchasesApiCall.Subscription();
        subscription.setId(7);
        subscription.setPrice_id(4242);
        subscription.setQuantity(1);
        subscription.setType("subscription");

        DatabaseFacade.DatabaseResponse response = new DatabaseFacade.DatabaseResponse();
        DatabaseFacade.addSubscription(mContext, response, subscription);
        DatabaseFacade.addSubscription(mContext, response, subscription);
        assertEquals(DatabaseFacade.Status.SUCCESS, response.status);
        assertEquals(1, DatabaseFacade.getSubscriptions(mContext).size());
        assertEquals(Integer.valueOf(4242), DatabaseFacade.getSubscriptions(mContext).get(0).getPriceID());

        assertTrue(DatabaseFacade.wasSubscriptionPurchased(response, products(1, 4242)));
        assertEquals(DatabaseFacade.Status.SUCCESS, response.status);
        assertFalse(DatabaseFacade.wasSubscriptionPurchased(null, products(4243)));
    }

    private static MagazineProductsApiCall.MagazineProductsResponse products(int... subscriptionIds) {
        ArrayList<MagazineProductsApiCall.MagazineProductItem> items = new ArrayList<>();
        for (int subscriptionId : subscriptionIds) {
            MagazineProductsApiCall.MagazineProductItem item = new MagazineProductsApiCall.MagazineProductItem();
            item.setSubscriptionId(subscriptionId);
            items.add(item);
        }
        MagazineProductsApiCall.MagazineProductsResponse response = new MagazineProductsApiCall.MagazineProductsResponse();
        response.setProducts(items);
        return response;
    }

    @SuppressWarnings("deprecation")
    private static CoverItem cover(String magId, String title, long publishTimestamp) {
        return new CoverItem(magId, 3, title, "About " + title, 24, 1000, publishTimestamp, "xs", "s", "m", "l", "xl",
                true, "ext-" + magId, "group");
    }

    @Test
    public void downloadRowsWithCoverAttributesGiveTheDownloadedCoverItems() {
        long userId = startWithNewUser();
        String older = unique("mag");
        String newer = unique("mag");
        String notDownloaded = unique("mag");
        // What CoverManager stores on a download request, and the download record when it ends.
        DatabaseFacade.addMagazineAttribute(mContext, cover(older, "Older", 100));
        DatabaseFacade.addMagazineAttribute(mContext, cover(newer, "Newer", 200));
        DatabaseFacade.addMagazineAttribute(mContext, cover(notDownloaded, "Shop only", 300));
        daos().getDownloadDAO(mContext).insert(userId, older, 1);
        daos().getDownloadDAO(mContext).insert(userId, newer, 2);

        DatabaseFacade.DatabaseResponse response = new DatabaseFacade.DatabaseResponse();
        CoverItemList downloaded = DatabaseFacade.getDownloadedCoverItems(response, mContext);
        assertEquals(DatabaseFacade.Status.SUCCESS, response.status);
        assertEquals(2, downloaded.getCoverItems().size());
        CoverItem first = downloaded.getCoverItems().get(0);
        assertEquals(newer, first.getMagId());
        assertEquals("Newer", first.getTitle());
        assertEquals("ext-" + newer, first.getMagazineExternalId());
        assertEquals("group", first.getGroupExternalId());
        assertEquals("m", first.getMediumCoverUrl());
        assertEquals(older, downloaded.getCoverItems().get(1).getMagId());
    }

    @Test
    public void urlResponseCacheStoresAndReturnsABodyByUrl() {
        String url = "https://localhost/clientapi/v1/magazines/branded_app/list_size?" + unique("q");
        MagListXMLInterface cache = daos().getMagListXMLDAO(mContext);
        Date stored = new Date();
        cache.insert(url, "42".getBytes(), 0, stored);

        assertEquals(1, cache.select(url).size());
        assertArrayEquals("42".getBytes(), cache.select(url).get(0).getXml());
        assertEquals(stored, cache.select(url).get(0).getDownloadDate());
        assertTrue(cache.select(url + "&other").isEmpty());
        cache.delete(url);
        assertTrue(cache.select(url).isEmpty());
    }

    @Test
    public void articlesAndTheirOverviewAreInsertedUpdatedAndDeletedForAnIssue() {
        String magId = unique("mag");
        String articleId = unique("article");
        DatabaseFacade.insertOrUpdateArticleOverview(mContext, magId, "overview 1".getBytes(), 1);
        DatabaseFacade.insertOrUpdateArticles(mContext, magId, articleId, "article 1".getBytes(), 1);
        Magazine magazine = daos().getMagazineDAO(mContext).select(magId);
        long overviewId = magazine.getArticleOverviewID();
        assertArrayEquals("overview 1".getBytes(), magazine.getArticleOverview().getJson());
        assertNotNull(magazine.getArticleOverview().getDownloadDate());
        assertArrayEquals("article 1".getBytes(), daos().getArticlesDAO(mContext).select(articleId).getJson());

        DatabaseFacade.insertOrUpdateArticleOverview(mContext, magId, "overview 2".getBytes(), 2);
        DatabaseFacade.insertOrUpdateArticles(mContext, magId, articleId, "article 2".getBytes(), 2);
        magazine = daos().getMagazineDAO(mContext).select(magId);
        assertEquals(overviewId, magazine.getArticleOverviewID());
        assertArrayEquals("overview 2".getBytes(), magazine.getArticleOverview().getJson());
        assertEquals(2, daos().getArticlesDAO(mContext).select(articleId).getLastUpdateTimestamp());
        assertArrayEquals("article 2".getBytes(), daos().getArticlesDAO(mContext).select(articleId).getJson());

        DatabaseFacade.deleteArticles(mContext, magId);
        assertNull(daos().getArticlesDAO(mContext).select(articleId));
        assertNull(daos().getMagazineDAO(mContext).select(magId).getArticleOverview());
    }

    @Test
    public void failingCallsReportStatusAndMessageInsteadOfThrowing() {
        startWithNewUser();
        DatabaseFacade.DatabaseResponse response = new DatabaseFacade.DatabaseResponse();
        DatabaseFacade.updateUser(response, mContext, Long.MAX_VALUE, null, null, null, null, "payment-user");
        assertEquals(DatabaseFacade.Status.FAILURE, response.status);
        assertTrue(response.message.contains(String.valueOf(Long.MAX_VALUE)));

        // A purchase from the server without a magazine id cannot be stored.
        response = new DatabaseFacade.DatabaseResponse();
        DatabaseFacade.addPurchase(response, mContext, "", 0, true, "", "", null);
        assertEquals(DatabaseFacade.Status.FAILURE, response.status);
        assertNotNull(response.message);
        assertTrue(DatabaseFacade.getPurchases(null, mContext).isEmpty());
    }
}
