/*
 * Maps Favorite objects to the FAVORITE table through the greenDAO base DAO. bindValues fills a
 * compiled statement from an entity, and both readEntity overloads fill one from a cursor row
 * starting at a column offset. There is no primary key and the key type is Void, so every key hook
 * returns null. MAG_ID is the only nullable column, and the null checks on both paths let a null
 * magID reach the database as NULL and come back as null.
 */
package database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "FAVORITE".
*/
public class FavoriteDao extends AbstractDao<Favorite, Void> {

    public static final String TABLENAME = "FAVORITE";

    /**
     * Properties of entity Favorite.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Typed int, so the INTEGER column is written through bindLong, which widens the value,
         * and read back with getInt.
         */
        public final static Property UserID = new Property(0, int.class, "userID", false, "USER_ID");
        public final static Property MagID = new Property(1, String.class, "magID", false, "MAG_ID");
    }

    public FavoriteDao(DaoConfig config) {
        super(config);
    }
    
    public FavoriteDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'FAVORITE' (" + //
                "'USER_ID' INTEGER NOT NULL ," + // 0: userID
                "'MAG_ID' TEXT );"); // 1: magID
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'FAVORITE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Favorite entity) {
        // Clearing first means that when magID is null and the bind below is skipped, parameter 2
        // goes to the database as NULL rather than a value left from an earlier bind.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getUserID());

        String magID = entity.getMagID();
        if (magID != null) {
            stmt.bindString(2, magID);
        }
    }

    /** @inheritdoc */
    @Override
    public Void readKey(Cursor cursor, int offset) {
        return null;
    }    

    /** @inheritdoc */
    @Override
    public Favorite readEntity(Cursor cursor, int offset) {
        // The isNull check maps a NULL MAG_ID straight to a null magID.
        Favorite entity = new Favorite( //
            cursor.getInt(offset + 0), // userID
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // magID
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Favorite entity, int offset) {
        entity.setUserID(cursor.getInt(offset + 0));
        entity.setMagID(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
     }
    
    /** @inheritdoc */
    @Override
    protected Void updateKeyAfterInsert(Favorite entity, long rowId) {
        return null;
    }
    
    /** @inheritdoc */
    @Override
    public Void getKey(Favorite entity) {
        return null;
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
