/*
 * Maps ArticleOverview to the ARTICLE_OVERVIEW table through greenDAO's AbstractDao. createTable
 * and dropTable manage the schema; bindValues writes an entity's fields to statement slots 1 to 5,
 * and the readEntity variants read them back from a cursor starting at an offset. After an insert,
 * the new row id is written back into the entity as its key. The Property ordinals, column order,
 * bind slots and cursor offsets must all line up.
 */
package database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "ARTICLE_OVERVIEW".
*/
public class ArticleOverviewDao extends AbstractDao<ArticleOverview, Long> {

    public static final String TABLENAME = "ARTICLE_OVERVIEW";

    /**
     * Properties of entity ArticleOverview.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals 0 to 4 match the column order in createTable, the cursor offsets in readEntity
         * and the bind slots minus one; changing one means changing all of them.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "ID");
        public final static Property MagID = new Property(1, String.class, "magID", false, "MAG_ID");
        public final static Property Json = new Property(2, byte[].class, "json", false, "JSON");
        public final static Property Timestamp = new Property(3, long.class, "timestamp", false, "TIMESTAMP");
        public final static Property DownloadDate = new Property(4, java.util.Date.class, "downloadDate", false, "DOWNLOAD_DATE");
    }

    public ArticleOverviewDao(DaoConfig config) {
        super(config);
    }
    
    public ArticleOverviewDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists set, creating a table that already exists does nothing instead of
        // failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'ARTICLE_OVERVIEW' (" + //
                "'ID' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'MAG_ID' TEXT NOT NULL ," + // 1: magID
                "'JSON' BLOB ," + // 2: json
                "'TIMESTAMP' INTEGER NOT NULL ," + // 3: timestamp
                "'DOWNLOAD_DATE' INTEGER );"); // 4: downloadDate
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ARTICLE_OVERVIEW'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ArticleOverview entity) {
        // Clearing first makes every skipped bind below NULL rather than a value left over from
        // the previous entity.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves the ID column NULL, so SQLite assigns a new key on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // magID must be non-null: bindString rejects null, matching the NOT NULL column.
        stmt.bindString(2, entity.getMagID());

        byte[] json = entity.getJson();
        if (json != null) {
            stmt.bindBlob(3, json);
        }
        stmt.bindLong(4, entity.getTimestamp());

        java.util.Date downloadDate = entity.getDownloadDate();
        if (downloadDate != null) {
            // The date is stored as milliseconds; readEntity turns it back into a Date.
            stmt.bindLong(5, downloadDate.getTime());
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column at the given offset.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ArticleOverview readEntity(Cursor cursor, int offset) {
        // The offset lets the entity be read from a cursor whose columns start later; a NULL in a
        // nullable column becomes null rather than 0 or an empty array.
        ArticleOverview entity = new ArticleOverview( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // magID
            cursor.isNull(offset + 2) ? null : cursor.getBlob(offset + 2), // json
            cursor.getLong(offset + 3), // timestamp
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)) // downloadDate
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ArticleOverview entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        // MAG_ID is NOT NULL, so no null check is made.
        entity.setMagID(cursor.getString(offset + 1));
        entity.setJson(cursor.isNull(offset + 2) ? null : cursor.getBlob(offset + 2));
        entity.setTimestamp(cursor.getLong(offset + 3));
        entity.setDownloadDate(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ArticleOverview entity, long rowId) {
        // ID is an INTEGER PRIMARY KEY, so the SQLite row id is the key itself.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ArticleOverview entity) {
        // A null entity yields a null key rather than an exception.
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
