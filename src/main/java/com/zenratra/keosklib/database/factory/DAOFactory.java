/*
 * Creates the DAO wrapper for each table interface, each one built on the DatabaseHelperInterface
 * passed to getDAOFactory. Nothing is cached: every getter call builds a fresh wrapper. The shown
 * wrappers fetch their DAOs from getConnectionGreenDao(context) inside their constructors. Whether
 * separate calls share one session therefore depends on what the helper returns for each context.
 */
package com.zenratra.keosklib.database.factory;

import android.content.Context;

import com.zenratra.keosklib.database.dao.ArticlesGreenDAO;
import com.zenratra.keosklib.database.dao.BookmarkGreenDAO;
import com.zenratra.keosklib.database.dao.CategoryXMLGreenDAO;
import com.zenratra.keosklib.database.dao.DownloadGreenDAO;
import com.zenratra.keosklib.database.dao.FavoritesGreenDAO;
import com.zenratra.keosklib.database.dao.ImportGreenDAO;
import com.zenratra.keosklib.database.dao.MagListXMLGreenDAO;
import com.zenratra.keosklib.database.dao.MagazineCoverAttributesGreenDAO;
import com.zenratra.keosklib.database.dao.MagazineGreenDAO;
import com.zenratra.keosklib.database.dao.MagazineViewedGreenDAO;
import com.zenratra.keosklib.database.dao.OfflineTrackingDAO;
import com.zenratra.keosklib.database.dao.PurchaseGreenDAO;
import com.zenratra.keosklib.database.dao.SubscriptionGreenDAO;
import com.zenratra.keosklib.database.dao.TempGreenDAO;
import com.zenratra.keosklib.database.dao.UserGreenDAO;
import com.zenratra.keosklib.database.interfaces.ArticlesInterface;
import com.zenratra.keosklib.database.interfaces.BookmarkInterface;
import com.zenratra.keosklib.database.interfaces.CategoryXMLInterface;
import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.database.interfaces.DownloadInterface;
import com.zenratra.keosklib.database.interfaces.FavoritesInterface;
import com.zenratra.keosklib.database.interfaces.ImportInterface;
import com.zenratra.keosklib.database.interfaces.MagListXMLInterface;
import com.zenratra.keosklib.database.interfaces.MagazineCoverAttributesInterface;
import com.zenratra.keosklib.database.interfaces.MagazineInterface;
import com.zenratra.keosklib.database.interfaces.MagazineViewedInterface;
import com.zenratra.keosklib.database.interfaces.OfflineTrackingInterface;
import com.zenratra.keosklib.database.interfaces.PurchaseInterface;
import com.zenratra.keosklib.database.interfaces.SubscriptionInterface;
import com.zenratra.keosklib.database.interfaces.TempInterface;
import com.zenratra.keosklib.database.interfaces.UserInterface;

/**
 * Hands out the greenDAO backed DAO wrappers; all of them share the session of one helper.
 */
public class DAOFactory {

    /**
     * The factory's only state; every wrapper it makes receives this same helper.
     */
    private final DatabaseHelperInterface mDatabaseHelper;

    /**
     * Private, so instances come only from getDAOFactory.
     */
    private DAOFactory(DatabaseHelperInterface databaseHelper) {
        mDatabaseHelper = databaseHelper;
    }

    /**
     * Builds a new factory on every call, so two calls with the same helper give two factory
     * objects over that helper.
     */
    public static DAOFactory getDAOFactory(DatabaseHelperInterface databaseHelper) {
        return new DAOFactory(databaseHelper);
    }

    public BookmarkInterface getBookmarkDAO(Context context) {
        // A new wrapper on every call, bound to the given context and this factory's helper.
        return new BookmarkGreenDAO(mDatabaseHelper, context);
    }

    public CategoryXMLInterface getCategoryXMLDAO(Context context) {
        // Like the other getters, this passes the context straight to the wrapper's constructor
        // without keeping it.
        return new CategoryXMLGreenDAO(mDatabaseHelper, context);
    }

    public DownloadInterface getDownloadDAO(Context context) {
        // Returns a fresh wrapper; callers that need it repeatedly can keep the instance.
        return new DownloadGreenDAO(mDatabaseHelper, context);
    }

    public FavoritesInterface getFavoritesDAO(Context context) {
        // A new wrapper each time, built on the same helper as all the others.
        return new FavoritesGreenDAO(mDatabaseHelper, context);
    }

    public ImportInterface getImportDAO(Context context) {
        // Built the same way as the other wrappers, from the helper and the caller's context.
        return new ImportGreenDAO(mDatabaseHelper, context);
    }

    public MagListXMLInterface getMagListXMLDAO(Context context) {
        // The returned wrapper serves the URL-keyed response cache through the shared helper.
        return new MagListXMLGreenDAO(mDatabaseHelper, context);
    }

    public MagazineInterface getMagazineDAO(Context context) {
        // Each call gives a separate magazine wrapper over the helper given to this factory.
        return new MagazineGreenDAO(mDatabaseHelper, context);
    }

    public MagazineCoverAttributesInterface getMagazineCoverAttributesDAO(Context context) {
        // Same pattern: one new wrapper per call, with the helper and context passed in.
        return new MagazineCoverAttributesGreenDAO(mDatabaseHelper, context);
    }

    public MagazineViewedInterface getMagazineViewedDAO(Context context) {
        // Builds a fresh viewing-history wrapper from the helper and context.
        return new MagazineViewedGreenDAO(mDatabaseHelper, context);
    }

    public OfflineTrackingInterface getOfflineTrackingDAO(Context context) {
        // OfflineTrackingDAO is the one class here without Green in its name; it is built from the
        // helper and context like the rest.
        return new OfflineTrackingDAO(mDatabaseHelper, context);
    }

    public PurchaseInterface getPurchaseDAO(Context context) {
        // A new purchase wrapper over the shared helper on every call.
        return new PurchaseGreenDAO(mDatabaseHelper, context);
    }

    public SubscriptionInterface getSubscriptionDAO(Context context) {
        // The returned wrapper offers only insert and delete.
        return new SubscriptionGreenDAO(mDatabaseHelper, context);
    }

    public UserInterface getUserDAO(Context context) {
        // The returned wrapper's setActive rewrites all users in one transaction.
        return new UserGreenDAO(mDatabaseHelper, context);
    }

    public TempInterface getTempDAO(Context context) {
        // A fresh pending-download wrapper on every call.
        return new TempGreenDAO(mDatabaseHelper, context);
    }

    public ArticlesInterface getArticlesDAO(Context context) {
        // The articles wrapper takes both the article DAO and the overview DAO from a single
        // session lookup.
        return new ArticlesGreenDAO(mDatabaseHelper, context);
    }
}
