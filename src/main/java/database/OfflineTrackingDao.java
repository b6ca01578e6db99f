/*
 * Maps OfflineTracking objects to the OFFLINE_TRACKING table, whose only constraint is the
 * autoincrement integer ID. bindValues copies an entity into an insert or update statement, and
 * readEntity and readKey rebuild an entity or key from a cursor row. updateKeyAfterInsert writes
 * the assigned row id back. Every column except ID is nullable, so each field is bound only when
 * non-null and read back as null when its column is NULL. Property n lives at cursor column offset
 * + n and at statement parameter n + 1.
 */
package database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "OFFLINE_TRACKING".
*/
public class OfflineTrackingDao extends AbstractDao<OfflineTracking, Long> {

    public static final String TABLENAME = "OFFLINE_TRACKING";

    /**
     * Properties of entity OfflineTracking.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals 0 to 5 are the column order shared by createTable, bindValues and both
         * readEntity methods; renumbering one means changing all of them.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "ID");
        public final static Property OwnerID = new Property(1, String.class, "ownerID", false, "OWNER_ID");
        public final static Property MagID = new Property(2, String.class, "magID", false, "MAG_ID");
        public final static Property EventType = new Property(3, String.class, "eventType", false, "EVENT_TYPE");
        public final static Property Date = new Property(4, java.util.Date.class, "date", false, "DATE");
        public final static Property Content = new Property(5, String.class, "content", false, "CONTENT");
    }

    public OfflineTrackingDao(DaoConfig config) {
        super(config);
    }
    
    public OfflineTrackingDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Every column but ID accepts NULL, matching the entity's object-typed fields; DATE is an
        // INTEGER holding epoch milliseconds.
        db.execSQL("CREATE TABLE " + constraint + "'OFFLINE_TRACKING' (" + //
                "'ID' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'OWNER_ID' TEXT ," + // 1: ownerID
                "'MAG_ID' TEXT ," + // 2: magID
                "'EVENT_TYPE' TEXT ," + // 3: eventType
                "'DATE' INTEGER ," + // 4: date
                "'CONTENT' TEXT );"); // 5: content
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'OFFLINE_TRACKING'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, OfflineTracking entity) {
        // Required because skipped binds for null fields would otherwise leave the previous
        // entity's values in the reused statement; cleared parameters are written as NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves ID NULL, so SQLite assigns the next autoincrement value on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String ownerID = entity.getOwnerID();
        if (ownerID != null) {
            stmt.bindString(2, ownerID);
        }

        String magID = entity.getMagID();
        if (magID != null) {
            stmt.bindString(3, magID);
        }

        String eventType = entity.getEventType();
        if (eventType != null) {
            stmt.bindString(4, eventType);
        }

        java.util.Date date = entity.getDate();
        if (date != null) {
            // Stored as epoch milliseconds, so a getTime() of 2000 is bound as 2000 and read back
            // as new Date(2000).
            stmt.bindLong(5, date.getTime());
        }

        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(6, content);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The isNull check turns a NULL key column into a null key instead of a number.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public OfflineTracking readEntity(Cursor cursor, int offset) {
        // Arguments follow property order; with offset 3, for example, the id comes from column 3
        // and the content from column 8.
        OfflineTracking entity = new OfflineTracking( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // ownerID
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // magID
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // eventType
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)), // date
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // content
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, OfflineTracking entity, int offset) {
        // Overwrites every field of the given object, setting each nullable one to null when its
        // column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setOwnerID(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMagID(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setEventType(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDate(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
        entity.setContent(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(OfflineTracking entity, long rowId) {
        // Copies the SQLite row id into the entity so it carries its key after insert.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(OfflineTracking entity) {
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
