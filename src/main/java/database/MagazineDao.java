/*
 * Maps Magazine objects to rows of the MAGAZINE table and back. Rows are keyed by the text column
 * MAG_ID, not by an SQLite row id. createTable and dropTable manage the schema, and bindValues
 * fills an insert or update statement from an entity. readEntity and readKey turn a cursor row
 * back into an entity or key, while updateKeyAfterInsert and getKey give the greenDAO base class
 * the key it tracks. Property n always sits at cursor column offset + n and at statement parameter
 * n + 1, so the table, the binding and the reading must change together.
 */
package database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "MAGAZINE".
*/
public class MagazineDao extends AbstractDao<Magazine, String> {

    public static final String TABLENAME = "MAGAZINE";

    /**
     * Properties of entity Magazine.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals 0 to 6 fix the column order of the CREATE TABLE statement and the positions
         * used when binding and reading; only MagID is flagged as the primary key.
         */
        public final static Property Checksum = new Property(0, long.class, "checksum", false, "CHECKSUM");
        public final static Property GroupID = new Property(1, int.class, "groupID", false, "GROUP_ID");
        public final static Property MagID = new Property(2, String.class, "magID", true, "MAG_ID");
        public final static Property MagXML = new Property(3, byte[].class, "magXML", false, "MAG_XML");
        public final static Property OwnerID = new Property(4, int.class, "ownerID", false, "OWNER_ID");
        public final static Property Pages = new Property(5, int.class, "pages", false, "PAGES");
        public final static Property ArticleOverviewID = new Property(6, long.class, "articleOverviewID", false, "ARTICLE_OVERVIEW_ID");
    }

    /**
     * Set only by the two-argument constructor; with the one-argument constructor it stays null,
     * and attachEntity hands null to each entity.
     */
    private DaoSession daoSession;

    public MagazineDao(DaoConfig config) {
        super(config);
    }
    
    public MagazineDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'MAGAZINE' (" + //
                "'CHECKSUM' INTEGER NOT NULL ," + // 0: checksum
                "'GROUP_ID' INTEGER NOT NULL ," + // 1: groupID
                "'MAG_ID' TEXT PRIMARY KEY NOT NULL ," + // 2: magID
                "'MAG_XML' BLOB ," + // 3: magXML
                "'OWNER_ID' INTEGER NOT NULL ," + // 4: ownerID
                "'PAGES' INTEGER NOT NULL ," + // 5: pages
                "'ARTICLE_OVERVIEW_ID' INTEGER NOT NULL );"); // 6: articleOverviewID
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'MAGAZINE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Magazine entity) {
        // The statement is reused between entities, so old bindings are cleared first; a null
        // magID or magXML then leaves its parameter NULL instead of keeping the previous entity's
        // value.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getChecksum());
        stmt.bindLong(2, entity.getGroupID());

        String magID = entity.getMagID();
        // A null magID leaves parameter 3 NULL, which the NOT NULL constraint on MAG_ID rejects
        // when the row is written.
        if (magID != null) {
            stmt.bindString(3, magID);
        }

        byte[] magXML = entity.getMagXML();
        if (magXML != null) {
            stmt.bindBlob(4, magXML);
        }
        stmt.bindLong(5, entity.getOwnerID());
        stmt.bindLong(6, entity.getPages());
        stmt.bindLong(7, entity.getArticleOverviewID());
    }

    @Override
    protected void attachEntity(Magazine entity) {
        super.attachEntity(entity);
        // Runs after the base class has attached the entity; the session handed over is null when
        // this DAO was built without one.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads the key from column offset + 2 with no null check; for offset 0 that is the third
        // selected column, MAG_ID.
        return cursor.getString(offset + 2);
    }    

    /** @inheritdoc */
    @Override
    public Magazine readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow the property ordinals, so column offset + n feeds property
        // n; only MAG_ID and MAG_XML are checked for NULL, because the other columns are NOT NULL
        // in the schema.
        Magazine entity = new Magazine( //
            cursor.getLong(offset + 0), // checksum
            cursor.getInt(offset + 1), // groupID
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // magID
            cursor.isNull(offset + 3) ? null : cursor.getBlob(offset + 3), // magXML
            cursor.getInt(offset + 4), // ownerID
            cursor.getInt(offset + 5), // pages
            cursor.getLong(offset + 6) // articleOverviewID
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Magazine entity, int offset) {
        entity.setChecksum(cursor.getLong(offset + 0));
        entity.setGroupID(cursor.getInt(offset + 1));
        entity.setMagID(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMagXML(cursor.isNull(offset + 3) ? null : cursor.getBlob(offset + 3));
        entity.setOwnerID(cursor.getInt(offset + 4));
        entity.setPages(cursor.getInt(offset + 5));
        entity.setArticleOverviewID(cursor.getLong(offset + 6));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(Magazine entity, long rowId) {
        // MAG_ID is a text key supplied by the caller, so the SQLite row id is ignored and the
        // entity's own magID stays the key after insert.
        return entity.getMagID();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(Magazine entity) {
        if(entity != null) {
            return entity.getMagID();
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
