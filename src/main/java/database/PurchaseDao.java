/*
 * Maps Purchase objects to the PURCHASE table, which has an autoincrement integer ID. bindValues
 * fills an insert or update statement, and readEntity and readKey rebuild an entity or key from a
 * cursor row. updateKeyAfterInsert stores the row id SQLite assigned. Property n is at cursor
 * column offset + n and at statement parameter n + 1. MAG_ID, PRICE, QUANTITY, REGISTERED and
 * USER_ID are NOT NULL, and the boolean registered is kept as an integer 1 or 0.
 */
package database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "PURCHASE".
*/
public class PurchaseDao extends AbstractDao<Purchase, Long> {

    public static final String TABLENAME = "PURCHASE";

    /**
     * Properties of entity Purchase.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals 0 to 8 fix the column order used by createTable, bindValues and both readEntity
         * methods.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "ID");
        public final static Property MagID = new Property(1, String.class, "magID", false, "MAG_ID");
        public final static Property Price = new Property(2, double.class, "price", false, "PRICE");
        public final static Property Quantity = new Property(3, int.class, "quantity", false, "QUANTITY");
        public final static Property Registered = new Property(4, boolean.class, "registered", false, "REGISTERED");
        public final static Property Currency = new Property(5, String.class, "currency", false, "CURRENCY");
        public final static Property TransactionID = new Property(6, String.class, "transactionID", false, "TRANSACTION_ID");
        public final static Property UserID = new Property(7, long.class, "userID", false, "USER_ID");
        public final static Property Swype = new Property(8, String.class, "swype", false, "SWYPE");
    }

    public PurchaseDao(DaoConfig config) {
        super(config);
    }
    
    public PurchaseDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // PRICE is REAL, written and read as a double, and REGISTERED is INTEGER because SQLite
        // has no boolean column type.
        db.execSQL("CREATE TABLE " + constraint + "'PURCHASE' (" + //
                "'ID' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'MAG_ID' TEXT NOT NULL ," + // 1: magID
                "'PRICE' REAL NOT NULL ," + // 2: price
                "'QUANTITY' INTEGER NOT NULL ," + // 3: quantity
                "'REGISTERED' INTEGER NOT NULL ," + // 4: registered
                "'CURRENCY' TEXT ," + // 5: currency
                "'TRANSACTION_ID' TEXT ," + // 6: transactionID
                "'USER_ID' INTEGER NOT NULL ," + // 7: userID
                "'SWYPE' TEXT );"); // 8: swype
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PURCHASE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Purchase entity) {
        // Needed because a null id, currency, transactionID or swype skips its bind; the cleared
        // parameter is then NULL instead of a value left from the last entity bound.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id leaves ID NULL, so SQLite picks the next autoincrement value.
            stmt.bindLong(1, id);
        }
        // magID is bound with no null check, so the caller must set it before saving;
        // SQLiteStatement.bindString rejects a null value with an IllegalArgumentException.
        stmt.bindString(2, entity.getMagID());
        stmt.bindDouble(3, entity.getPrice());
        stmt.bindLong(4, entity.getQuantity());
        // true is stored as 1 and false as 0.
        stmt.bindLong(5, entity.getRegistered() ? 1L: 0L);

        String currency = entity.getCurrency();
        if (currency != null) {
            stmt.bindString(6, currency);
        }

        String transactionID = entity.getTransactionID();
        if (transactionID != null) {
            stmt.bindString(7, transactionID);
        }
        stmt.bindLong(8, entity.getUserID());

        String swype = entity.getSwype();
        if (swype != null) {
            stmt.bindString(9, swype);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Purchase readEntity(Cursor cursor, int offset) {
        // Arguments follow property order. registered is true for any non-zero value in column
        // offset + 4, so 1 reads as true and 0 as false. magID is read without a null check
        // because its column is NOT NULL.
        Purchase entity = new Purchase( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // magID
            cursor.getDouble(offset + 2), // price
            cursor.getInt(offset + 3), // quantity
            cursor.getShort(offset + 4) != 0, // registered
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // currency
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // transactionID
            cursor.getLong(offset + 7), // userID
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // swype
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Purchase entity, int offset) {
        // Refills an existing Purchase in place; nullable columns that are NULL set their fields
        // to null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMagID(cursor.getString(offset + 1));
        entity.setPrice(cursor.getDouble(offset + 2));
        entity.setQuantity(cursor.getInt(offset + 3));
        entity.setRegistered(cursor.getShort(offset + 4) != 0);
        entity.setCurrency(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setTransactionID(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setUserID(cursor.getLong(offset + 7));
        entity.setSwype(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Purchase entity, long rowId) {
        // Writes the assigned row id into the entity and returns it as the key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Purchase entity) {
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
