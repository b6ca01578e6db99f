/*
 * Maps Download objects to rows of the DOWNLOAD table through the greenDAO base DAO. The base DAO
 * calls bindValues to write an entity into a compiled statement and readEntity to build one from a
 * cursor row. The table has no primary key and the key type is Void, so every key hook returns
 * null and no row is addressed by key. Properties ordinals, CREATE TABLE column order, bind
 * indices and cursor offsets must stay aligned: ordinal n is cursor column offset + n and bind
 * index n + 1.
 */
package database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "DOWNLOAD".
*/
public class DownloadDao extends AbstractDao<Download, Void> {

    public static final String TABLENAME = "DOWNLOAD";

    /**
     * Properties of entity Download.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The primaryKey flag is false for all three properties, matching a table with no key
         * column.
         */
        public final static Property UserID = new Property(0, long.class, "userID", false, "USER_ID");
        public final static Property MagID = new Property(1, String.class, "magID", false, "MAG_ID");
        public final static Property Timestamp = new Property(2, long.class, "timestamp", false, "TIMESTAMP");
    }

    public DownloadDao(DaoConfig config) {
        super(config);
    }
    
    public DownloadDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement begins "CREATE TABLE IF NOT EXISTS 'DOWNLOAD' (", so
        // running it against an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'DOWNLOAD' (" + //
                "'USER_ID' INTEGER NOT NULL ," + // 0: userID
                "'MAG_ID' TEXT NOT NULL ," + // 1: magID
                "'TIMESTAMP' INTEGER NOT NULL );"); // 2: timestamp
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'DOWNLOAD'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Download entity) {
        stmt.clearBindings();
        stmt.bindLong(1, entity.getUserID());
        // magID is bound without a null check, so each Download must carry a non-null magID before
        // it is saved; the MAG_ID column is NOT NULL as well.
        stmt.bindString(2, entity.getMagID());
        stmt.bindLong(3, entity.getTimestamp());
    }

    /** @inheritdoc */
    @Override
    public Void readKey(Cursor cursor, int offset) {
        return null;
    }    

    /** @inheritdoc */
    @Override
    public Download readEntity(Cursor cursor, int offset) {
        // Reads the three columns by position from offset; with offset 0, timestamp comes from
        // column 2.
        Download entity = new Download( //
            cursor.getLong(offset + 0), // userID
            cursor.getString(offset + 1), // magID
            cursor.getLong(offset + 2) // timestamp
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Download entity, int offset) {
        entity.setUserID(cursor.getLong(offset + 0));
        entity.setMagID(cursor.getString(offset + 1));
        entity.setTimestamp(cursor.getLong(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected Void updateKeyAfterInsert(Download entity, long rowId) {
        return null;
    }
    
    /** @inheritdoc */
    @Override
    public Void getKey(Download entity) {
        return null;
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
