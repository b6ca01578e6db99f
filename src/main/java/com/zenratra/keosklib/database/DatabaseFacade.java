/*
 * Wraps the DAOs of the DatabaseManager's factory in static calls for users, purchases,
 * subscriptions, cover metadata and articles. Every call fetches its DAO afresh through factory(),
 * and the purchase, subscription and download calls first look up the active user, failing with
 * "no active user" when none is set. So initUser, insertDefaultUser with makeActive, or
 * setActiveUserID must run before them. Each exception is caught and logged, then becomes FAILURE
 * in the DatabaseResponse and a neutral return value (null, -1, false or an empty list). Calls
 * that take no response only log.
 */
package com.zenratra.keosklib.database;

import android.content.Context;

import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.database.factory.DAOFactory;
import com.zenratra.keosklib.database.interfaces.ArticlesInterface;
import com.zenratra.keosklib.database.interfaces.MagazineInterface;
import com.zenratra.keosklib.database.interfaces.SubscriptionInterface;
import com.zenratra.keosklib.database.interfaces.UserInterface;
import com.zenratra.keosklib.serverapi.payment.GetPurchasesApiCall;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall;
import com.zenratra.keosklib.util.Log;

import database.ArticleOverview;
import database.Articles;
import database.Download;
import database.Magazine;
import database.MagazineCoverAttributes;
import database.Purchase;
import database.Subscription;
import database.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The database calls of the app that span several tables or need the active user. Calls that take
 * a DatabaseResponse report their outcome in it (null: not reported) and never throw.
 */
public final class DatabaseFacade {

    /**
     * Tag for every log line written here, including those of calls that take no DatabaseResponse.
     */
    private static final String LOG_TAG = "DatabaseFacade";

    /** getActiveUserID while there is no active user. */
    private static final long NO_USER_ID = -1;

    public enum Status {
        SUCCESS,
        FAILURE
    }

    /**
     * Filled in by report: status and message stay null until a call sets them, and message is
     * null on SUCCESS.
     */
    public static class DatabaseResponse {
        public Status status;
        public String message;

        public DatabaseResponse() {
        }
    }

    /**
     * Static helpers only, so no instance is ever made.
     */
    private DatabaseFacade() {
    }

    /**
     * Looked up on each use, so every call works on whatever factory the DatabaseManager holds at
     * that moment.
     */
    private static DAOFactory factory() {
        return DatabaseManager.getInstance().getDAOFactory();
    }

    /**
     * A null response is allowed: the outcome is then dropped, and the caller learns only from the
     * return value.
     */
    private static void report(DatabaseResponse response, Status status, String message) {
        if (response != null) {
            response.status = status;
            response.message = message;
        }
    }

    /**
     * The message carries the call name and the exception's toString, for example "initUser
     * failed: java.lang.IllegalStateException: ..."; the stack trace goes only to the log.
     */
    private static void fail(DatabaseResponse response, String call, Exception e) {
        String message = call + " failed: " + e;
        Log.e(LOG_TAG, message, e);
        report(response, Status.FAILURE, message);
    }

    /**
     * May return null when no user is active; callers test for that before using the id.
     */
    private static User activeUser(Context context) {
        return factory().getUserDAO(context).selectActive();
    }

    // Users

    /**
     * Makes the user with this app ID the active one, and creates it first if there is none.
     */
    public static void initUser(DatabaseResponse response, Context context, String appID) {
        try {
            UserInterface users = factory().getUserDAO(context);
            // Id 0 matches any id, so this finds users by app ID alone. If several share the app
            // ID, the first one returned is reused rather than adding another.
            List<User> known = users.select(0, appID, null, null);
            // A new user gets no payment user ID and is inserted inactive; activation happens on
            // the next line for both branches.
            long userId = known.isEmpty() ? users.insert(appID, null, false) : known.get(0).getId();
            users.setActive(userId);
            report(response, Status.SUCCESS, null);
        } catch (Exception e) {
            fail(response, "initUser", e);
        }
    }

    public static void insertDefaultUser(DatabaseResponse response, Context context, String appID, String paymentUserID, boolean makeActive) {
        try {
            UserInterface users = factory().getUserDAO(context);
            // Inserts unconditionally, so calling this twice with the same appID leaves two rows.
            long userId = users.insert(appID, paymentUserID, false);
            if (makeActive) {
                users.setActive(userId);
            }
            report(response, Status.SUCCESS, null);
        } catch (Exception e) {
            fail(response, "insertDefaultUser", e);
        }
    }

    /**
     * Changes the given fields of a user; null leaves a field as it is.
     */
    public static void updateUser(DatabaseResponse response, Context context, long userId, String appID, String name, String email, Boolean active, String paymentUserID) {
        try {
            UserInterface users = factory().getUserDAO(context);
            // Looks the user up by id alone; the lookup yields nothing for an unknown id, which is
            // reported as FAILURE rather than thrown.
            List<User> found = users.select(userId, null, null, null);
            if (found.isEmpty()) {
                report(response, Status.FAILURE, "no user with id " + userId);
                return;
            }
            User user = found.get(0);
            if (appID != null) {
                user.setAppID(appID);
            }
            if (name != null) {
                user.setName(name);
            }
            if (email != null) {
                user.setEmail(email);
            }
            if (paymentUserID != null) {
                user.setPaymentUserID(paymentUserID);
            }
            // Deactivation is written as a field of the loaded user and stored by the update
            // below; null leaves the flag untouched.
            if (Boolean.FALSE.equals(active)) {
                user.setActive(false);
            }
            users.update(user);
            // Activation goes through the DAO's setActive and comes after update, so the row
            // written from the copy loaded earlier is already stored when activation runs.
            if (Boolean.TRUE.equals(active)) {
                users.setActive(userId);
            }
            report(response, Status.SUCCESS, null);
        } catch (Exception e) {
            fail(response, "updateUser", e);
        }
    }

    /**
     * The first user matching every given criterion (id 0 and null match any), or null.
     */
    public static User selectUser(DatabaseResponse response, Context context, long id, String appID, String email, String paymentUserID) {
        try {
            // Matches by the same rules as initUser's lookup: 0 and null act as wildcards, so
            // passing all wildcards returns the first stored user.
            List<User> found = factory().getUserDAO(context).select(id, appID, email, paymentUserID);
            // SUCCESS covers the no-match case too; a null return with SUCCESS means nothing
            // matched, with FAILURE it means the query threw.
            report(response, Status.SUCCESS, null);
            return found.isEmpty() ? null : found.get(0);
        } catch (Exception e) {
            fail(response, "selectUser", e);
            return null;
        }
    }

    public static User getActiveUser(DatabaseResponse response, Context context) {
        try {
            User user = activeUser(context);
            // Unlike selectUser, a missing active user counts as FAILURE here.
            if (user == null) {
                report(response, Status.FAILURE, "no active user");
            } else {
                report(response, Status.SUCCESS, null);
            }
            return user;
        } catch (Exception e) {
            fail(response, "getActiveUser", e);
            return null;
        }
    }

    /**
     * The id of the active user, or -1 if there is none.
     */
    public static long getActiveUserID(Context context) {
        try {
            User user = activeUser(context);
            // Returns the sentinel both when nobody is active and when the lookup throws, so
            // callers cannot tell these apart.
            return user != null ? user.getId() : NO_USER_ID;
        } catch (Exception e) {
            Log.e(LOG_TAG, "getActiveUserID failed: " + e, e);
            return NO_USER_ID;
        }
    }

    public static void setActiveUserID(Context context, long userId) {
        try {
            // Errors are only logged; the caller gets no sign that activation failed.
            factory().getUserDAO(context).setActive(userId);
        } catch (Exception e) {
            Log.e(LOG_TAG, "setActiveUserID failed: " + e, e);
        }
    }

    // Purchases and subscriptions of the active user

    /**
     * Records one purchase of the magazine for the active user.
     */
    public static void addPurchase(DatabaseResponse response, Context context, String currency, double price, boolean registered, String productID, String receipt, String magId) {
        try {
            User user = activeUser(context);
            if (user == null) {
                report(response, Status.FAILURE, "no active user");
                return;
            }
            // Quantity is fixed at 1; every call adds a new row, so recording the same magazine
            // twice gives two purchases.
            factory().getPurchaseDAO(context).insert(magId, price, 1, registered, currency, productID, user.getId(), receipt);
            report(response, Status.SUCCESS, null);
        } catch (Exception e) {
            fail(response, "addPurchase", e);
        }
    }

    /**
     * Deletes the purchases the server has registered, before they are synchronized again;
     * purchases still waiting for registration stay.
     */
    public static void deleteRegisteredPurchasesForActiveUser(DatabaseResponse response, Context context) {
        try {
            User user = activeUser(context);
            if (user == null) {
                report(response, Status.FAILURE, "no active user");
                return;
            }
            // The true flag selects the registered rows, leaving unregistered ones for the next
            // registration attempt.
            factory().getPurchaseDAO(context).delete(user.getId(), true);
            report(response, Status.SUCCESS, null);
        } catch (Exception e) {
            fail(response, "deleteRegisteredPurchasesForActiveUser", e);
        }
    }

    /**
     * The purchases of the active user, registered or not; empty on failure.
     */
    public static List<Purchase> getPurchases(DatabaseResponse response, Context context) {
        try {
            User user = activeUser(context);
            if (user == null) {
                report(response, Status.FAILURE, "no active user");
                return new ArrayList<Purchase>();
            }
            // Lists rows of the active user only; purchases of other stored users are not
            // included.
            List<Purchase> purchases = factory().getPurchaseDAO(context).selectAll(user.getId());
            report(response, Status.SUCCESS, null);
            return purchases;
        } catch (Exception e) {
            fail(response, "getPurchases", e);
            return new ArrayList<Purchase>();
        }
    }

    /**
     * Whether the active user has a purchase of the magazine, registered or not.
     */
    public static boolean wasMagazinePurchased(DatabaseResponse response, Context context, String magId) {
        try {
            User user = activeUser(context);
            if (user == null) {
                report(response, Status.FAILURE, "no active user");
                return false;
            }
            // The DAO's select returns a purchase row or null, so any stored row of that magazine
            // for this user counts.
            boolean purchased = factory().getPurchaseDAO(context).select(user.getId(), magId) != null;
            report(response, Status.SUCCESS, null);
            return purchased;
        } catch (Exception e) {
            fail(response, "wasMagazinePurchased", e);
            return false;
        }
    }

    /**
     * Stores a subscription of the active user; an earlier row with the same subscription id is
     * replaced, so each purchase sync records it once.
     */
    public static void addSubscription(Context context, DatabaseResponse response, GetPurchasesApiCall.Subscription subscription) {
        try {
            User user = activeUser(context);
            if (user == null) {
                report(response, Status.FAILURE, "no active user");
                return;
            }
            SubscriptionInterface subscriptions = factory().getSubscriptionDAO(context);
            // Deleting first by user and subscription id keeps one row per subscription, so a
            // repeated sync does not pile up duplicates.
            subscriptions.delete(user.getId(), subscription.getId());
            // The row keeps the price id, which wasSubscriptionPurchased later compares against
            // product subscription ids.
            subscriptions.insert(subscription.getPrice_id(), subscription.getQuantity(), subscription.getId(), subscription.getType(), user.getId());
            report(response, Status.SUCCESS, null);
        } catch (Exception e) {
            fail(response, "addSubscription", e);
        }
    }

    /**
     * The subscriptions of the active user; empty if there is none or on failure.
     */
    public static List<Subscription> getSubscriptions(Context context) {
        try {
            User user = activeUser(context);
            if (user == null) {
                return new ArrayList<Subscription>();
            }
            // Clears the list the user object holds, so the following get reads the stored
            // subscriptions again and sees rows added since the user was loaded.
            user.resetSubscriptionList();
            return user.getSubscriptionList();
        } catch (Exception e) {
            Log.e(LOG_TAG, "getSubscriptions failed: " + e, e);
            return new ArrayList<Subscription>();
        }
    }

    /**
     * Whether the active user holds a subscription to one of the products: a product's
     * subscription id equals the price id of a stored subscription. With no Context, this works on
     * the database that an earlier call opened.
     */
    public static boolean wasSubscriptionPurchased(DatabaseResponse response, MagazineProductsApiCall.MagazineProductsResponse productsResponse) {
        try {
            // Passes null as Context, which the DAO lookup has to accept on an already opened
            // database.
            User user = activeUser(null);
            if (user == null) {
                report(response, Status.FAILURE, "no active user");
                return false;
            }
            // Resets the held list so subscriptions added by addSubscription in this session are
            // included.
            user.resetSubscriptionList();
            List<Subscription> subscriptions = user.getSubscriptionList();
            // SUCCESS is set once the subscriptions are read, whether or not a match is found; the
            // boolean return carries the answer.
            report(response, Status.SUCCESS, null);
            // A response without products yields false.
            if (productsResponse.getProducts() != null) {
                for (MagazineProductsApiCall.MagazineProductItem product : productsResponse.getProducts()) {
                    for (Subscription subscription : subscriptions) {
                        // Nested loops stop at the first match; with P products and S
                        // subscriptions, at most P times S comparisons run.
                        if (subscription.getPriceID() != null && product.getSubscriptionId() == subscription.getPriceID()) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } catch (Exception e) {
            fail(response, "wasSubscriptionPurchased", e);
            return false;
        }
    }

    // Covers and downloads

    /**
     * Stores the cover's metadata, replacing an earlier row of the same magazine.
     */
    public static void addMagazineAttribute(Context context, CoverItem coverItem) {
        try {
            // The argument order must follow the DAO's insert signature exactly; many neighbouring
            // parameters share a type, so a swap would store values in the wrong columns without
            // any error.
            factory().getMagazineCoverAttributesDAO(context).insert(coverItem.getAudio(), coverItem.getDownloadSize(),
                    coverItem.getDescription(), coverItem.getDownload(), coverItem.getGallery(), coverItem.getGroupId(),
                    coverItem.hasEarlierIssues(), coverItem.hasIndex(), coverItem.isForSale(), coverItem.getLink(),
                    coverItem.getMagId(), coverItem.getOwnerId(), coverItem.getNumPages(), coverItem.getPublishTimestamp(),
                    coverItem.getTitle(), coverItem.getVideo(), coverItem.getXSmallCoverUrl(), coverItem.getSmallCoverUrl(),
                    coverItem.getMediumCoverUrl(), coverItem.getLargeCoverUrl(), coverItem.getXLargeCoverUrl(),
                    coverItem.getMagazineExternalId(), coverItem.getGroupExternalId(), coverItem.isArticlesEnabled(),
                    coverItem.getArticleCount());
        } catch (Exception e) {
            // Failures are only logged, so a cover whose metadata failed to store is simply absent
            // from later downloaded-cover lists.
            Log.e(LOG_TAG, "addMagazineAttribute failed: " + e, e);
        }
    }

    /**
     * The covers of the active user's downloaded magazines that have stored metadata, newest
     * first; empty on failure.
     */
    public static CoverItemList getDownloadedCoverItems(DatabaseResponse response, Context context) {
        List<CoverItem> coverItems = new ArrayList<CoverItem>();
        try {
            User user = activeUser(context);
            if (user == null) {
                report(response, Status.FAILURE, "no active user");
                return new CoverItemList(coverItems);
            }
            // Only downloads of the active user are read; another stored user's downloads stay
            // invisible.
            List<Download> downloads = factory().getDownloadDAO(context).selectAllForThisUserId(user.getId());
            // An empty download list skips the attribute query and yields an empty list with
            // SUCCESS.
            if (!downloads.isEmpty()) {
                String[] magIds = new String[downloads.size()];
                for (int i = 0; i < magIds.length; i++) {
                    magIds[i] = downloads.get(i).getMagID();
                }
                // Downloads whose magazine has no stored attributes produce no cover, so the
                // result can be shorter than the download list.
                for (MagazineCoverAttributes attributes : factory().getMagazineCoverAttributesDAO(context).selectByIds(magIds)) {
                    coverItems.add(new CoverItem(attributes));
                }
            }
            report(response, Status.SUCCESS, null);
        } catch (Exception e) {
            fail(response, "getDownloadedCoverItems", e);
        }
        // Also reached after an exception, returning the covers gathered up to that point.
        return new CoverItemList(coverItems);
    }

    // Articles

    /**
     * Stores the article overview of a magazine (creating an empty magazine row if needed) and
     * links the magazine to it; its download date is now.
     */
    public static void insertOrUpdateArticleOverview(Context context, String magId, byte[] json, long timestamp) {
        try {
            MagazineInterface magazines = factory().getMagazineDAO(context);
            ArticlesInterface articles = factory().getArticlesDAO(context);
            Magazine magazine = magazines.select(magId);
            if (magazine == null) {
                // Creates a placeholder magazine with zeros and no second text value, only so the
                // overview has a row to link to.
                magazines.insert(0, 0, magId, null, 0, 0, 0);
                // Read again because insert does not hand back the entity, and its
                // getArticleOverview is needed below.
                magazine = magazines.select(magId);
            }
            ArticleOverview overview = magazine.getArticleOverview();
            if (overview != null) {
                overview.setJson(json);
                overview.setTimestamp(timestamp);
                overview.setDownloadDate(new Date());
                // Updates the existing overview in place, so the magazine's link to it stays
                // valid.
                articles.updateOverview(overview);
            } else {
                long overviewId = articles.insertOverview(magId, json, timestamp, new Date());
                // A new overview gets its own id, which must be written into the magazine row or
                // getArticleOverview would not find it.
                magazines.updateArticleOverviewID(magId, overviewId);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "insertOrUpdateArticleOverview failed: " + e, e);
        }
    }

    /**
     * Stores an article by its external ID, replacing the stored copy; its download date is now.
     */
    public static void insertOrUpdateArticles(Context context, String magId, String articleExternalId, byte[] json, long lastUpdateTimestamp) {
        try {
            ArticlesInterface articles = factory().getArticlesDAO(context);
            // Looked up by external ID only, so the same external ID under another magazine is
            // found too and moved to magId below.
            Articles article = articles.select(articleExternalId);
            if (article != null) {
                article.setMagID(magId);
                article.setJson(json);
                article.setLastUpdateTimestamp(lastUpdateTimestamp);
                article.setDownloadDate(new Date());
                articles.update(article);
            } else {
                articles.insert(magId, articleExternalId, json, lastUpdateTimestamp, new Date());
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "insertOrUpdateArticles failed: " + e, e);
        }
    }

    /**
     * Deletes the articles and the article overview of a magazine.
     */
    public static void deleteArticles(Context context, String magId) {
        // Failures are only logged; a failure part way through can leave the articles deleted
        // while the overview or its link remains.
        try {
            ArticlesInterface articles = factory().getArticlesDAO(context);
            articles.delete(magId);
            articles.deleteOverview(magId);
            // Resets the magazine's overview link to 0 after the overview row is gone, so the
            // magazine no longer points to a deleted overview.
            factory().getMagazineDAO(context).updateArticleOverviewID(magId, 0);
        } catch (Exception e) {
            Log.e(LOG_TAG, "deleteArticles failed: " + e, e);
        }
    }
}
