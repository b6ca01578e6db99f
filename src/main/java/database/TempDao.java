/*
 * Maps Temp objects to rows of the TEMP table for greenDAO's AbstractDao. The static methods
 * create and drop the table, and bindValues writes an entity's three fields into a statement in
 * column order. The readEntity overloads build a new Temp from a cursor row or refill an existing
 * one. The table has no primary key, so readKey, updateKeyAfterInsert and getKey all return null
 * and the Void key type carries nothing.
 */
package database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "TEMP".
*/
public class TempDao extends AbstractDao<Temp, Void> {

    public static final String TABLENAME = "TEMP";

    /**
     * Properties of entity Temp.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first Property argument is the column's ordinal, and it must match both the column
         * order in createTable and the cursor offsets read below: MAG_ID is 0, OWNER_ID 1 and SIZE
         * 2.
         */
        public final static Property MagID = new Property(0, String.class, "magID", false, "MAG_ID");
        public final static Property OwnerID = new Property(1, int.class, "ownerID", false, "OWNER_ID");
        public final static Property Size = new Property(2, long.class, "size", false, "SIZE");
    }

    public TempDao(DaoConfig config) {
        super(config);
    }
    
    public TempDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'TEMP' (" + //
                "'MAG_ID' TEXT NOT NULL ," + // 0: magID
                "'OWNER_ID' INTEGER NOT NULL ," + // 1: ownerID
                "'SIZE' INTEGER NOT NULL );"); // 2: size
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'TEMP'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Temp entity) {
        stmt.clearBindings();
        // Statement parameters are 1-based, so each index is one above its Property ordinal.
        stmt.bindString(1, entity.getMagID());
        stmt.bindLong(2, entity.getOwnerID());
        stmt.bindLong(3, entity.getSize());
    }

    /** @inheritdoc */
    @Override
    public Void readKey(Cursor cursor, int offset) {
        return null;
    }    

    /** @inheritdoc */
    @Override
    public Temp readEntity(Cursor cursor, int offset) {
        // offset lets the caller place this entity's columns anywhere in a wider row: with offset
        // 4, magID comes from column 4 and size from column 6.
        Temp entity = new Temp( //
            cursor.getString(offset + 0), // magID
            cursor.getInt(offset + 1), // ownerID
            cursor.getLong(offset + 2) // size
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Temp entity, int offset) {
        entity.setMagID(cursor.getString(offset + 0));
        entity.setOwnerID(cursor.getInt(offset + 1));
        entity.setSize(cursor.getLong(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected Void updateKeyAfterInsert(Temp entity, long rowId) {
        return null;
    }
    
    /** @inheritdoc */
    @Override
    public Void getKey(Temp entity) {
        return null;
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
