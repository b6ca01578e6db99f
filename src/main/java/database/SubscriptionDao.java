/*
 * Maps Subscription objects to rows of the SUBSCRIPTION table through the greenDAO AbstractDao
 * base class, which calls the hooks overridden here. bindValues fills an insert or update
 * statement from an entity, and both readEntity methods turn a cursor row back into one. The table
 * has no primary key, so every key hook returns null and the key type is Void. The Properties
 * ordinals, the CREATE TABLE column order, the bind indices and the cursor offsets must all change
 * together. The per-user query is built once, lazily, and then reused.
 */
package database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/**
 * DAO for table "SUBSCRIPTION".
*/
public class SubscriptionDao extends AbstractDao<Subscription, Void> {

    public static final String TABLENAME = "SUBSCRIPTION";

    /**
     * Properties of entity Subscription.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 4 are the column positions the cursor offsets in readEntity rely on, and
         * the false argument marks no property as primary key.
         */
        public final static Property PriceID = new Property(0, Integer.class, "priceID", false, "PRICE_ID");
        public final static Property Quantity = new Property(1, Integer.class, "quantity", false, "QUANTITY");
        public final static Property SubscriptionID = new Property(2, Integer.class, "subscriptionID", false, "SUBSCRIPTION_ID");
        public final static Property Type = new Property(3, String.class, "type", false, "TYPE");
        /**
         * UserID is a primitive long matching the NOT NULL column, so it is always bound and read,
         * while the Integer and String fields may be null.
         */
        public final static Property UserID = new Property(4, long.class, "userID", false, "USER_ID");
    }

    /**
     * Cached query for _queryUser_SubscriptionList, created on first use under the DAO's lock and
     * reused by later calls.
     */
    private Query<Subscription> user_SubscriptionListQuery;

    public SubscriptionDao(DaoConfig config) {
        super(config);
    }
    
    public SubscriptionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it on
        // an existing schema does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'SUBSCRIPTION' (" + //
                "'PRICE_ID' INTEGER," + // 0: priceID
                "'QUANTITY' INTEGER," + // 1: quantity
                "'SUBSCRIPTION_ID' INTEGER," + // 2: subscriptionID
                "'TYPE' TEXT," + // 3: type
                "'USER_ID' INTEGER NOT NULL );"); // 4: userID
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SUBSCRIPTION'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Subscription entity) {
        // The statement is reused between entities and a null field skips its bind below, so
        // without clearing, the previous entity's value would stay at that index and be written
        // again.
        stmt.clearBindings();
 
        Integer priceID = entity.getPriceID();
        if (priceID != null) {
            // SQLite bind indices start at 1, so property ordinal n goes to index n + 1.
            stmt.bindLong(1, priceID);
        }
 
        Integer quantity = entity.getQuantity();
        if (quantity != null) {
            stmt.bindLong(2, quantity);
        }
 
        Integer subscriptionID = entity.getSubscriptionID();
        if (subscriptionID != null) {
            stmt.bindLong(3, subscriptionID);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(4, type);
        }
        stmt.bindLong(5, entity.getUserID());
    }

    /** @inheritdoc */
    @Override
    public Void readKey(Cursor cursor, int offset) {
        // There is no key column to read, so the key is always null.
        return null;
    }    

    /** @inheritdoc */
    @Override
    public Subscription readEntity(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row; the isNull checks keep a
        // SQL NULL as a Java null instead of reading it as a number.
        Subscription entity = new Subscription( //
            cursor.isNull(offset + 0) ? null : cursor.getInt(offset + 0), // priceID
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // quantity
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // subscriptionID
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // type
            cursor.getLong(offset + 4) // userID
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Subscription entity, int offset) {
        // Same mapping as the constructor-based readEntity, but it overwrites every field of an
        // existing object, including setting fields to null.
        entity.setPriceID(cursor.isNull(offset + 0) ? null : cursor.getInt(offset + 0));
        entity.setQuantity(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setSubscriptionID(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setType(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUserID(cursor.getLong(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected Void updateKeyAfterInsert(Subscription entity, long rowId) {
        // Without a key column there is nothing to copy the new row id into.
        return null;
    }
    
    /** @inheritdoc */
    @Override
    public Void getKey(Subscription entity) {
        return null;
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "user_SubscriptionList" to-many relationship of User. */
    public List<Subscription> _queryUser_SubscriptionList(long userID) {
        // The lock lets only one thread build the shared query; afterwards the field is only read.
        synchronized (this) {
            if (user_SubscriptionListQuery == null) {
                QueryBuilder<Subscription> queryBuilder = queryBuilder();
                // eq(null) leaves a parameter slot that setParameter(0, ...) fills on each call,
                // so one built query serves every user ID.
                queryBuilder.where(Properties.UserID.eq(null));
                user_SubscriptionListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives the calling thread its own Query instance, so setting the
        // parameter here does not clash with other threads using the cached query.
        Query<Subscription> query = user_SubscriptionListQuery.forCurrentThread();
        query.setParameter(0, userID);
        return query.list();
    }

}
