/*
 * Maps MagazineViewed objects to rows of MAGAZINE_VIEWED, whose ID is an autoincrement integer
 * key. bindValues writes an entity into a statement, and readEntity and readKey read a cursor row
 * back. updateKeyAfterInsert copies the row id SQLite assigned into the entity. Property n sits at
 * cursor column offset + n and at statement parameter n + 1, and the date travels as a long of
 * epoch milliseconds.
 */
package database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "MAGAZINE_VIEWED".
*/
public class MagazineViewedDao extends AbstractDao<MagazineViewed, Long> {

    public static final String TABLENAME = "MAGAZINE_VIEWED";

    /**
     * Properties of entity MagazineViewed.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals 0 to 3 give the column order used by createTable, bindValues and both
         * readEntity methods.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "ID");
        public final static Property MagID = new Property(1, String.class, "magID", false, "MAG_ID");
        public final static Property Date = new Property(2, java.util.Date.class, "date", false, "DATE");
        public final static Property UserID = new Property(3, long.class, "userID", false, "USER_ID");
    }

    public MagazineViewedDao(DaoConfig config) {
        super(config);
    }
    
    public MagazineViewedDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'MAGAZINE_VIEWED' (" + //
                "'ID' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'MAG_ID' TEXT ," + // 1: magID
                "'DATE' INTEGER ," + // 2: date
                "'USER_ID' INTEGER NOT NULL );"); // 3: userID
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'MAGAZINE_VIEWED'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, MagazineViewed entity) {
        // Clearing first matters because null id, magID or date fields skip their bind call; each
        // cleared parameter then goes in as NULL rather than as the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        // Leaving ID NULL on insert lets SQLite assign the next autoincrement value, which
        // updateKeyAfterInsert then stores in the entity.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String magID = entity.getMagID();
        if (magID != null) {
            stmt.bindString(2, magID);
        }

        java.util.Date date = entity.getDate();
        if (date != null) {
            // The date is stored as milliseconds since the epoch. For example, a Date whose
            // getTime() is 1500 goes in as 1500, and readEntity rebuilds it with new Date(1500).
            stmt.bindLong(3, date.getTime());
        }
        stmt.bindLong(4, entity.getUserID());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public MagazineViewed readEntity(Cursor cursor, int offset) {
        MagazineViewed entity = new MagazineViewed( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // magID
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // date
            cursor.getLong(offset + 3) // userID
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, MagazineViewed entity, int offset) {
        // Refills an existing object in place, so each nullable column that is NULL sets its field
        // to null rather than leaving the old value.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMagID(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDate(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setUserID(cursor.getLong(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(MagazineViewed entity, long rowId) {
        // Writes the row id SQLite assigned back into the entity, so later getKey calls and
        // updates use it.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(MagazineViewed entity) {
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
