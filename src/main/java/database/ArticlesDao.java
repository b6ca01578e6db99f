/*
 * Maps Articles objects to rows of the ARTICLES table through greenDAO's AbstractDao, keyed by the
 * Long id. On writes, bindValues turns an entity into statement parameters. On reads, readKey and
 * the two readEntity methods turn a cursor row back into a key or an entity. After an insert,
 * updateKeyAfterInsert copies the new row id into the entity. The Properties ordinals, the column
 * order in createTable, the bind indices (ordinal plus one) and the cursor offsets must all stay
 * in step, or values land in the wrong columns.
 */
package database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "ARTICLES".
*/
public class ArticlesDao extends AbstractDao<Articles, Long> {

    public static final String TABLENAME = "ARTICLES";

    /**
     * Properties of entity Articles.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 and the only primary-key property; readKey and readEntity read the id from
         * this same column position.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "ID");
        public final static Property MagID = new Property(1, String.class, "magID", false, "MAG_ID");
        public final static Property ExternalID = new Property(2, String.class, "externalID", false, "EXTERNAL_ID");
        public final static Property Json = new Property(3, byte[].class, "json", false, "JSON");
        public final static Property LastUpdateTimestamp = new Property(4, long.class, "lastUpdateTimestamp", false, "LAST_UPDATE_TIMESTAMP");
        /**
         * Typed as java.util.Date but kept in an INTEGER column as epoch milliseconds.
         */
        public final static Property DownloadDate = new Property(5, java.util.Date.class, "downloadDate", false, "DOWNLOAD_DATE");
    }

    public ArticlesDao(DaoConfig config) {
        super(config);
    }
    
    public ArticlesDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false, the CREATE statement fails on a database that already holds this
        // table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // An entity with a null id leaves ID unbound, so SQLite assigns the next AUTOINCREMENT
        // value, and AUTOINCREMENT never reuses an id from a deleted row.
        db.execSQL("CREATE TABLE " + constraint + "'ARTICLES' (" + //
                "'ID' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'MAG_ID' TEXT NOT NULL ," + // 1: magID
                "'EXTERNAL_ID' TEXT NOT NULL ," + // 2: externalID
                "'JSON' BLOB ," + // 3: json
                "'LAST_UPDATE_TIMESTAMP' INTEGER NOT NULL ," + // 4: lastUpdateTimestamp
                "'DOWNLOAD_DATE' INTEGER );"); // 5: downloadDate
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ARTICLES'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Articles entity) {
        // Unbound parameters become NULL only after clearing. Without this, a null json or
        // downloadDate skipped below would keep the value bound for an earlier entity on a reused
        // statement.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // SQLite parameters count from 1, so index 1 is column 0 (ID), and each later index is
            // the property ordinal plus one.
            stmt.bindLong(1, id);
        }
        // MAG_ID and EXTERNAL_ID are NOT NULL and bound without a null check, so a null magID or
        // externalID makes Android's bindString throw IllegalArgumentException.
        stmt.bindString(2, entity.getMagID());
        stmt.bindString(3, entity.getExternalID());

        byte[] json = entity.getJson();
        if (json != null) {
            stmt.bindBlob(4, json);
        }
        // A primitive long is always bound, which satisfies the NOT NULL on LAST_UPDATE_TIMESTAMP;
        // an unset value is stored as 0.
        stmt.bindLong(5, entity.getLastUpdateTimestamp());

        java.util.Date downloadDate = entity.getDownloadDate();
        if (downloadDate != null) {
            // Stored as milliseconds: a Date 1500 ms after the epoch is bound as 1500, and
            // readEntity rebuilds the same Date from it.
            stmt.bindLong(6, downloadDate.getTime());
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Columns are read relative to offset, so with offset 3 the id comes from cursor column 3
        // and magID from column 4.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Articles readEntity(Cursor cursor, int offset) {
        Articles entity = new Articles( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // magID
            cursor.getString(offset + 2), // externalID
            cursor.isNull(offset + 3) ? null : cursor.getBlob(offset + 3), // json
            cursor.getLong(offset + 4), // lastUpdateTimestamp
            cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)) // downloadDate
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Articles entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMagID(cursor.getString(offset + 1));
        entity.setExternalID(cursor.getString(offset + 2));
        entity.setJson(cursor.isNull(offset + 3) ? null : cursor.getBlob(offset + 3));
        entity.setLastUpdateTimestamp(cursor.getLong(offset + 4));
        entity.setDownloadDate(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Articles entity, long rowId) {
        // Copies the SQLite row id into the entity so later updates and deletes address the row
        // just inserted.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Articles entity) {
        // A null entity yields a null key instead of throwing.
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
