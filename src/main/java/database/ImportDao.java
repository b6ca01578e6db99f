/*
 * Maps Import objects to the IMPORT table through the greenDAO base DAO. bindValues writes an
 * entity's four fields into a compiled statement, and the readEntity overloads rebuild or refill
 * an entity from a cursor row. The table has no primary key and the key type is Void, so readKey,
 * getKey and updateKeyAfterInsert all return null and nothing is written back into an entity after
 * an insert. The three text columns are nullable; ORACLE_ID is the one NOT NULL column.
 */
package database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "IMPORT".
*/
public class ImportDao extends AbstractDao<Import, Void> {

    public static final String TABLENAME = "IMPORT";

    /**
     * Properties of entity Import.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Version = new Property(0, String.class, "version", false, "VERSION");
        public final static Property BuildDate = new Property(1, String.class, "buildDate", false, "BUILD_DATE");
        /**
         * Stored as REAL and bound with bindDouble, so oracleId keeps double precision on the way
         * in and out.
         */
        public final static Property OracleId = new Property(2, double.class, "oracleId", false, "ORACLE_ID");
        public final static Property Notes = new Property(3, String.class, "notes", false, "NOTES");
    }

    public ImportDao(DaoConfig config) {
        super(config);
    }
    
    public ImportDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only ORACLE_ID carries NOT NULL, so a row may hold NULL for version, buildDate and notes
        // but always has a number in ORACLE_ID.
        db.execSQL("CREATE TABLE " + constraint + "'IMPORT' (" + //
                "'VERSION' TEXT ," + // 0: version
                "'BUILD_DATE' TEXT ," + // 1: buildDate
                "'ORACLE_ID' REAL NOT NULL ," + // 2: oracleId
                "'NOTES' TEXT );"); // 3: notes
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'IMPORT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Import entity) {
        // Parameters skipped by the null checks below stay NULL after this call. For example, an
        // Import with only notes set binds NULL at 1 and 2, oracleId at 3 and notes at 4.
        stmt.clearBindings();

        String version = entity.getVersion();
        if (version != null) {
            stmt.bindString(1, version);
        }

        String buildDate = entity.getBuildDate();
        if (buildDate != null) {
            stmt.bindString(2, buildDate);
        }
        stmt.bindDouble(3, entity.getOracleId());

        String notes = entity.getNotes();
        if (notes != null) {
            stmt.bindString(4, notes);
        }
    }

    /** @inheritdoc */
    @Override
    public Void readKey(Cursor cursor, int offset) {
        return null;
    }    

    /** @inheritdoc */
    @Override
    public Import readEntity(Cursor cursor, int offset) {
        // getDouble is read without a null check because ORACLE_ID is NOT NULL.
        Import entity = new Import( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // version
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // buildDate
            cursor.getDouble(offset + 2), // oracleId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // notes
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Import entity, int offset) {
        // Refills an existing object in place, column for column, in the same order as the
        // constructor call above.
        entity.setVersion(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setBuildDate(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setOracleId(cursor.getDouble(offset + 2));
        entity.setNotes(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Void updateKeyAfterInsert(Import entity, long rowId) {
        return null;
    }
    
    /** @inheritdoc */
    @Override
    public Void getKey(Import entity) {
        return null;
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
