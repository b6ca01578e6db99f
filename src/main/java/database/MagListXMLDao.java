/*
 * Maps MagListXML objects to the MAG_LIST_XML table through the greenDAO base DAO. bindValues
 * writes an entity into a compiled statement, and the readEntity overloads read it back from a
 * cursor row starting at an offset. Two conversions happen on the way: the byte array goes to a
 * BLOB column as is, and the Date goes to an INTEGER column as the milliseconds from getTime,
 * returning through new Date(long). The table has no primary key and the key type is Void, so all
 * key hooks return null.
 */
package database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "MAG_LIST_XML".
*/
public class MagListXMLDao extends AbstractDao<MagListXML, Void> {

    public static final String TABLENAME = "MAG_LIST_XML";

    /**
     * Properties of entity MagListXML.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property UrlString = new Property(0, String.class, "urlString", false, "URL_STRING");
        public final static Property Xml = new Property(1, byte[].class, "xml", false, "XML");
        public final static Property PagesCount = new Property(2, long.class, "pagesCount", false, "PAGES_COUNT");
        /**
         * Declared as java.util.Date, but the column created for it is INTEGER and holds
         * milliseconds.
         */
        public final static Property DownloadDate = new Property(3, java.util.Date.class, "downloadDate", false, "DOWNLOAD_DATE");
    }

    public MagListXMLDao(DaoConfig config) {
        super(config);
    }
    
    public MagListXMLDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'MAG_LIST_XML' (" + //
                "'URL_STRING' TEXT ," + // 0: urlString
                "'XML' BLOB ," + // 1: xml
                "'PAGES_COUNT' INTEGER NOT NULL ," + // 2: pagesCount
                "'DOWNLOAD_DATE' INTEGER );"); // 3: downloadDate
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'MAG_LIST_XML'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, MagListXML entity) {
        // Resets all four parameters to NULL, so a null urlString, xml or downloadDate skipped
        // below is stored as NULL instead of a value from an earlier bind.
        stmt.clearBindings();

        String urlString = entity.getUrlString();
        if (urlString != null) {
            stmt.bindString(1, urlString);
        }

        byte[] xml = entity.getXml();
        if (xml != null) {
            stmt.bindBlob(2, xml);
        }
        // pagesCount is primitive and its column NOT NULL, so it is always bound.
        stmt.bindLong(3, entity.getPagesCount());

        java.util.Date downloadDate = entity.getDownloadDate();
        if (downloadDate != null) {
            // The date is stored as epoch milliseconds; a Date 1000 ms after the epoch is written
            // as 1000 and read back as new Date(1000).
            stmt.bindLong(4, downloadDate.getTime());
        }
    }

    /** @inheritdoc */
    @Override
    public Void readKey(Cursor cursor, int offset) {
        return null;
    }    

    /** @inheritdoc */
    @Override
    public MagListXML readEntity(Cursor cursor, int offset) {
        // Checking isNull first keeps a NULL DOWNLOAD_DATE as null instead of building a Date from
        // getLong's result.
        MagListXML entity = new MagListXML( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // urlString
            cursor.isNull(offset + 1) ? null : cursor.getBlob(offset + 1), // xml
            cursor.getLong(offset + 2), // pagesCount
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)) // downloadDate
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, MagListXML entity, int offset) {
        entity.setUrlString(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setXml(cursor.isNull(offset + 1) ? null : cursor.getBlob(offset + 1));
        entity.setPagesCount(cursor.getLong(offset + 2));
        entity.setDownloadDate(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
     }
    
    /** @inheritdoc */
    @Override
    protected Void updateKeyAfterInsert(MagListXML entity, long rowId) {
        return null;
    }
    
    /** @inheritdoc */
    @Override
    public Void getKey(MagListXML entity) {
        return null;
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
