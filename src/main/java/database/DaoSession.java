/*
 * Builds one DAO instance per table for a single session over a shared SQLiteDatabase. From the
 * master's configuration map, it clones each DAO's DaoConfig and gives the clone an identity scope
 * of the requested type. It then creates the DAOs on those clones and registers each under its
 * entity class with AbstractDaoSession. All DAOs in a session share that session's database, while
 * their entity caches stay separate from those of other sessions.
 */
package database;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies of the master's configurations, each carrying this session's own identity
     * scope.
     */
    private final DaoConfig bookmarkDaoConfig;
    private final DaoConfig categoryXMLDaoConfig;
    private final DaoConfig downloadDaoConfig;
    private final DaoConfig favoriteDaoConfig;
    private final DaoConfig importDaoConfig;
    private final DaoConfig magListXMLDaoConfig;
    private final DaoConfig magazineDaoConfig;
    private final DaoConfig magazineCoverAttributesDaoConfig;
    private final DaoConfig magazineViewedDaoConfig;
    private final DaoConfig offlineTrackingDaoConfig;
    private final DaoConfig purchaseDaoConfig;
    private final DaoConfig subscriptionDaoConfig;
    private final DaoConfig userDaoConfig;
    private final DaoConfig tempDaoConfig;
    private final DaoConfig articlesDaoConfig;
    private final DaoConfig articleOverviewDaoConfig;

    /**
     * Created once in the constructor and returned unchanged by the getters, so repeated calls
     * hand back the same DAO.
     */
    private final BookmarkDao bookmarkDao;
    private final CategoryXMLDao categoryXMLDao;
    private final DownloadDao downloadDao;
    private final FavoriteDao favoriteDao;
    private final ImportDao importDao;
    private final MagListXMLDao magListXMLDao;
    private final MagazineDao magazineDao;
    private final MagazineCoverAttributesDao magazineCoverAttributesDao;
    private final MagazineViewedDao magazineViewedDao;
    private final OfflineTrackingDao offlineTrackingDao;
    private final PurchaseDao purchaseDao;
    private final SubscriptionDao subscriptionDao;
    private final UserDao userDao;
    private final TempDao tempDao;
    private final ArticlesDao articlesDao;
    private final ArticleOverviewDao articleOverviewDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        // The base class keeps the database that all DAOs of this session write to.
        super(db);

        // Cloning gives this session its own identity scope. Without the clone, initIdentityScope
        // would alter the master's shared config and leak cached entities between sessions. A DAO
        // class missing from the map makes get return null and the clone throw
        // NullPointerException.
        bookmarkDaoConfig = daoConfigMap.get(BookmarkDao.class).clone();
        // With the Session scope type, loading the same key twice in this session returns the same
        // object; other types change that caching.
        bookmarkDaoConfig.initIdentityScope(type);

        categoryXMLDaoConfig = daoConfigMap.get(CategoryXMLDao.class).clone();
        categoryXMLDaoConfig.initIdentityScope(type);

        downloadDaoConfig = daoConfigMap.get(DownloadDao.class).clone();
        downloadDaoConfig.initIdentityScope(type);

        favoriteDaoConfig = daoConfigMap.get(FavoriteDao.class).clone();
        favoriteDaoConfig.initIdentityScope(type);

        importDaoConfig = daoConfigMap.get(ImportDao.class).clone();
        importDaoConfig.initIdentityScope(type);

        magListXMLDaoConfig = daoConfigMap.get(MagListXMLDao.class).clone();
        magListXMLDaoConfig.initIdentityScope(type);

        magazineDaoConfig = daoConfigMap.get(MagazineDao.class).clone();
        magazineDaoConfig.initIdentityScope(type);

        magazineCoverAttributesDaoConfig = daoConfigMap.get(MagazineCoverAttributesDao.class).clone();
        magazineCoverAttributesDaoConfig.initIdentityScope(type);

        magazineViewedDaoConfig = daoConfigMap.get(MagazineViewedDao.class).clone();
        magazineViewedDaoConfig.initIdentityScope(type);

        offlineTrackingDaoConfig = daoConfigMap.get(OfflineTrackingDao.class).clone();
        offlineTrackingDaoConfig.initIdentityScope(type);

        purchaseDaoConfig = daoConfigMap.get(PurchaseDao.class).clone();
        purchaseDaoConfig.initIdentityScope(type);

        subscriptionDaoConfig = daoConfigMap.get(SubscriptionDao.class).clone();
        subscriptionDaoConfig.initIdentityScope(type);

        userDaoConfig = daoConfigMap.get(UserDao.class).clone();
        userDaoConfig.initIdentityScope(type);

        tempDaoConfig = daoConfigMap.get(TempDao.class).clone();
        tempDaoConfig.initIdentityScope(type);

        articlesDaoConfig = daoConfigMap.get(ArticlesDao.class).clone();
        articlesDaoConfig.initIdentityScope(type);

        articleOverviewDaoConfig = daoConfigMap.get(ArticleOverviewDao.class).clone();
        articleOverviewDaoConfig.initIdentityScope(type);

        // The DAOs are built only after every config exists, and each receives this session so it
        // can reach the session's other DAOs.
        bookmarkDao = new BookmarkDao(bookmarkDaoConfig, this);
        categoryXMLDao = new CategoryXMLDao(categoryXMLDaoConfig, this);
        downloadDao = new DownloadDao(downloadDaoConfig, this);
        favoriteDao = new FavoriteDao(favoriteDaoConfig, this);
        importDao = new ImportDao(importDaoConfig, this);
        magListXMLDao = new MagListXMLDao(magListXMLDaoConfig, this);
        magazineDao = new MagazineDao(magazineDaoConfig, this);
        magazineCoverAttributesDao = new MagazineCoverAttributesDao(magazineCoverAttributesDaoConfig, this);
        magazineViewedDao = new MagazineViewedDao(magazineViewedDaoConfig, this);
        offlineTrackingDao = new OfflineTrackingDao(offlineTrackingDaoConfig, this);
        purchaseDao = new PurchaseDao(purchaseDaoConfig, this);
        subscriptionDao = new SubscriptionDao(subscriptionDaoConfig, this);
        userDao = new UserDao(userDaoConfig, this);
        tempDao = new TempDao(tempDaoConfig, this);
        articlesDao = new ArticlesDao(articlesDaoConfig, this);
        articleOverviewDao = new ArticleOverviewDao(articleOverviewDaoConfig, this);

        // Maps each entity class to its DAO, so generic session calls such as insert(entity) or
        // load(class, key) pick the matching DAO by the entity's class.
        registerDao(Bookmark.class, bookmarkDao);
        registerDao(CategoryXML.class, categoryXMLDao);
        registerDao(Download.class, downloadDao);
        registerDao(Favorite.class, favoriteDao);
        registerDao(Import.class, importDao);
        registerDao(MagListXML.class, magListXMLDao);
        registerDao(Magazine.class, magazineDao);
        registerDao(MagazineCoverAttributes.class, magazineCoverAttributesDao);
        registerDao(MagazineViewed.class, magazineViewedDao);
        registerDao(OfflineTracking.class, offlineTrackingDao);
        registerDao(Purchase.class, purchaseDao);
        registerDao(Subscription.class, subscriptionDao);
        registerDao(User.class, userDao);
        registerDao(Temp.class, tempDao);
        registerDao(Articles.class, articlesDao);
        registerDao(ArticleOverview.class, articleOverviewDao);
    }
    

    /**
     * Returns the DAO bound to this session's config and identity scope, not one shared with other
     * sessions.
     */
    public BookmarkDao getBookmarkDao() {
        return bookmarkDao;
    }

    public CategoryXMLDao getCategoryXMLDao() {
        return categoryXMLDao;
    }

    public DownloadDao getDownloadDao() {
        return downloadDao;
    }

    public FavoriteDao getFavoriteDao() {
        return favoriteDao;
    }

    public ImportDao getImportDao() {
        return importDao;
    }

    public MagListXMLDao getMagListXMLDao() {
        return magListXMLDao;
    }

    public MagazineDao getMagazineDao() {
        return magazineDao;
    }

    public MagazineCoverAttributesDao getMagazineCoverAttributesDao() {
        return magazineCoverAttributesDao;
    }

    public MagazineViewedDao getMagazineViewedDao() {
        return magazineViewedDao;
    }

    public OfflineTrackingDao getOfflineTrackingDao() {
        return offlineTrackingDao;
    }

    public PurchaseDao getPurchaseDao() {
        return purchaseDao;
    }

    public SubscriptionDao getSubscriptionDao() {
        return subscriptionDao;
    }

    public UserDao getUserDao() {
        return userDao;
    }

    public TempDao getTempDao() {
        return tempDao;
    }

    /**
     * The ArticlesDao here caches Articles by id within this session only.
     */
    public ArticlesDao getArticlesDao() {
        return articlesDao;
    }

    /**
     * Like every getter in this class, returns the single instance made in the constructor.
     */
    public ArticleOverviewDao getArticleOverviewDao() {
        return articleOverviewDao;
    }

}
