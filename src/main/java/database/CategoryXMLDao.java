/*
 * Maps CategoryXML objects to the CATEGORY_XML table through greenDAO's AbstractDao, with Void as
 * the key type. The table has no primary key, so the key methods read and return nothing, and rows
 * cannot be found by key. bindValues and readEntity move the two columns between entity and row by
 * ordinal.
 */
package database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "CATEGORY_XML".
*/
public class CategoryXMLDao extends AbstractDao<CategoryXML, Void> {

    public static final String TABLENAME = "CATEGORY_XML";

    /**
     * Properties of entity CategoryXML.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Neither property is a primary key (fourth argument false), matching a table with no key
         * column.
         */
        public final static Property UrlString = new Property(0, String.class, "urlString", false, "URL_STRING");
        public final static Property Xml = new Property(1, byte[].class, "xml", false, "XML");
    }

    public CategoryXMLDao(DaoConfig config) {
        super(config);
    }
    
    public CategoryXMLDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // No PRIMARY KEY and no UNIQUE constraint, so inserting the same URL twice stores two
        // rows.
        db.execSQL("CREATE TABLE " + constraint + "'CATEGORY_XML' (" + //
                "'URL_STRING' TEXT ," + // 0: urlString
                "'XML' BLOB );"); // 1: xml
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CATEGORY_XML'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, CategoryXML entity) {
        // Clearing keeps a null urlString or xml from reusing a value bound for an earlier entity
        // on the same statement.
        stmt.clearBindings();

        String urlString = entity.getUrlString();
        if (urlString != null) {
            stmt.bindString(1, urlString);
        }

        byte[] xml = entity.getXml();
        if (xml != null) {
            // The byte array is bound as a BLOB unchanged; null leaves XML NULL.
            stmt.bindBlob(2, xml);
        }
    }

    /** @inheritdoc */
    @Override
    public Void readKey(Cursor cursor, int offset) {
        // Every row reads as having no key, whatever the cursor holds.
        return null;
    }    

    /** @inheritdoc */
    @Override
    public CategoryXML readEntity(Cursor cursor, int offset) {
        // Reads URL_STRING at offset and XML at offset+1, turning NULL columns into null fields.
        CategoryXML entity = new CategoryXML( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // urlString
            cursor.isNull(offset + 1) ? null : cursor.getBlob(offset + 1) // xml
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CategoryXML entity, int offset) {
        entity.setUrlString(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setXml(cursor.isNull(offset + 1) ? null : cursor.getBlob(offset + 1));
     }
    
    /** @inheritdoc */
    @Override
    protected Void updateKeyAfterInsert(CategoryXML entity, long rowId) {
        // The rowId SQLite assigned is discarded because the entity has no field to hold it.
        return null;
    }
    
    /** @inheritdoc */
    @Override
    public Void getKey(CategoryXML entity) {
        // Returns null for any entity, including a null one.
        return null;
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
