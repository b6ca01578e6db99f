/*
 * Defines the database schema at version 1 and knows each DAO class of this package.
 * createAllTables and dropAllTables run every DAO's static table methods against a raw
 * SQLiteDatabase. OpenHelper connects them to Android's SQLiteOpenHelper, and DevOpenHelper
 * handles an upgrade by dropping and recreating everything. The constructor registers every DAO
 * class with AbstractDaoMaster, building the configuration map that each newSession call passes to
 * a DaoSession.
 */
package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1): knows all DAOs.
*/
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to SQLiteOpenHelper as the database version. Raising it makes existing databases go
     * through onUpgrade on next open.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        // Creates sixteen tables, one per DAO; with ifNotExists true, tables already present are
        // left as they are.
        BookmarkDao.createTable(db, ifNotExists);
        CategoryXMLDao.createTable(db, ifNotExists);
        DownloadDao.createTable(db, ifNotExists);
        FavoriteDao.createTable(db, ifNotExists);
        ImportDao.createTable(db, ifNotExists);
        MagListXMLDao.createTable(db, ifNotExists);
        MagazineDao.createTable(db, ifNotExists);
        MagazineCoverAttributesDao.createTable(db, ifNotExists);
        MagazineViewedDao.createTable(db, ifNotExists);
        OfflineTrackingDao.createTable(db, ifNotExists);
        PurchaseDao.createTable(db, ifNotExists);
        SubscriptionDao.createTable(db, ifNotExists);
        UserDao.createTable(db, ifNotExists);
        TempDao.createTable(db, ifNotExists);
        ArticlesDao.createTable(db, ifNotExists);
        ArticleOverviewDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, a missing table makes the drop fail partway, leaving the remaining
        // tables in place.
        BookmarkDao.dropTable(db, ifExists);
        CategoryXMLDao.dropTable(db, ifExists);
        DownloadDao.dropTable(db, ifExists);
        FavoriteDao.dropTable(db, ifExists);
        ImportDao.dropTable(db, ifExists);
        MagListXMLDao.dropTable(db, ifExists);
        MagazineDao.dropTable(db, ifExists);
        MagazineCoverAttributesDao.dropTable(db, ifExists);
        MagazineViewedDao.dropTable(db, ifExists);
        OfflineTrackingDao.dropTable(db, ifExists);
        PurchaseDao.dropTable(db, ifExists);
        SubscriptionDao.dropTable(db, ifExists);
        UserDao.dropTable(db, ifExists);
        TempDao.dropTable(db, ifExists);
        ArticlesDao.dropTable(db, ifExists);
        ArticleOverviewDao.dropTable(db, ifExists);
    }
    
    /**
     * Abstract because onUpgrade is not implemented here; a concrete subclass must decide how to
     * move data between schema versions.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // onCreate runs only when the database file is new, so plain CREATE TABLE without IF
            // NOT EXISTS cannot meet an existing table.
            createAllTables(db, false);
        }
    }
    
    /** WARNING: Drops all table on Upgrade! Use only during development. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // IF EXISTS tolerates tables missing from the old schema. All stored rows in these
            // tables are discarded before onCreate rebuilds them empty.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    /**
     * Each registerDaoClass adds a DaoConfig for that DAO to daoConfigMap. DaoSession looks up
     * each of the sixteen entries there, so a DAO dropped from this list would make session
     * creation fail.
     */
    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(BookmarkDao.class);
        registerDaoClass(CategoryXMLDao.class);
        registerDaoClass(DownloadDao.class);
        registerDaoClass(FavoriteDao.class);
        registerDaoClass(ImportDao.class);
        registerDaoClass(MagListXMLDao.class);
        registerDaoClass(MagazineDao.class);
        registerDaoClass(MagazineCoverAttributesDao.class);
        registerDaoClass(MagazineViewedDao.class);
        registerDaoClass(OfflineTrackingDao.class);
        registerDaoClass(PurchaseDao.class);
        registerDaoClass(SubscriptionDao.class);
        registerDaoClass(UserDao.class);
        registerDaoClass(TempDao.class);
        registerDaoClass(ArticlesDao.class);
        registerDaoClass(ArticleOverviewDao.class);
    }
    
    public DaoSession newSession() {
        // Uses a session-wide identity scope, so within one session the same key yields the same
        // cached entity object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    /**
     * Lets the caller choose the identity scope, for example one that caches no entities.
     */
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
