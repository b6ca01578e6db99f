/*
 * Maps User objects to the USER table and back for greenDAO's AbstractDao, using the
 * auto-incremented ID column as the Long key. bindValues turns an entity into statement
 * parameters, and readKey and both readEntity methods rebuild one from a cursor row.
 * updateKeyAfterInsert writes the row id SQLite assigned back into the entity. When a DaoSession
 * is passed in, attachEntity hands it to each attached entity so User can load its subscriptions
 * lazily.
 */
package database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "USER".
*/
public class UserDao extends AbstractDao<User, Long> {

    public static final String TABLENAME = "USER";

    /**
     * Properties of entity User.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Only Id is flagged as the primary key, through the fourth argument. The ordinals 0 to 5
         * are the cursor offsets and, plus one, the statement parameter indexes below.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "ID");
        public final static Property AppID = new Property(1, String.class, "appID", false, "APP_ID");
        public final static Property PaymentUserID = new Property(2, String.class, "paymentUserID", false, "PAYMENT_USER_ID");
        public final static Property Name = new Property(3, String.class, "name", false, "NAME");
        public final static Property Email = new Property(4, String.class, "email", false, "EMAIL");
        public final static Property Active = new Property(5, boolean.class, "active", false, "ACTIVE");
    }

    /**
     * Stays null when the single-argument constructor is used, and attachEntity then gives each
     * entity a null session.
     */
    private DaoSession daoSession;

    public UserDao(DaoConfig config) {
        super(config);
    }
    
    public UserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'USER' (" + //
                "'ID' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'APP_ID' TEXT NOT NULL ," + // 1: appID
                "'PAYMENT_USER_ID' TEXT ," + // 2: paymentUserID
                "'NAME' TEXT ," + // 3: name
                "'EMAIL' TEXT ," + // 4: email
                "'ACTIVE' INTEGER NOT NULL );"); // 5: active
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'USER'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, User entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves parameter 1 unbound, which SQLite treats as NULL, so an insert lets the
        // AUTOINCREMENT column pick the next id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getAppID());

        String paymentUserID = entity.getPaymentUserID();
        if (paymentUserID != null) {
            stmt.bindString(3, paymentUserID);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }

        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(5, email);
        }
        // ACTIVE is stored as an integer, with true as 1 and false as 0; readEntity maps any
        // nonzero value back to true.
        stmt.bindLong(6, entity.getActive() ? 1L: 0L);
    }

    @Override
    protected void attachEntity(User entity) {
        super.attachEntity(entity);
        // Without this session, User.getSubscriptionList throws its detached-entity exception
        // instead of querying.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL in the key column gives a null key rather than the 0 that a plain getLong would
        // return.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public User readEntity(Cursor cursor, int offset) {
        User entity = new User( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // appID
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // paymentUserID
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // name
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // email
            cursor.getShort(offset + 5) != 0 // active
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, User entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAppID(cursor.getString(offset + 1));
        entity.setPaymentUserID(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setEmail(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setActive(cursor.getShort(offset + 5) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(User entity, long rowId) {
        // rowId is the id SQLite assigned, which for an INTEGER PRIMARY KEY column is the new ID
        // itself; the third insert into a fresh table sets id 3.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(User entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
