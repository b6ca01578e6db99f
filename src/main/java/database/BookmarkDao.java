/*
 * Maps Bookmark objects to the BOOKMARK table for greenDAO's AbstractDao, keyed by a Long id that
 * SQLite assigns on insert. bindValues turns an entity into insert or update parameters, and the
 * two readEntity methods rebuild one from a cursor row starting at a given offset.
 * updateKeyAfterInsert copies the new row id back into the entity. Property ordinals,
 * createTable's column order, bind indices (ordinal plus one) and cursor offsets must match
 * exactly; reordering one without the others shifts every value into the wrong field.
 */
package database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "BOOKMARK".
*/
public class BookmarkDao extends AbstractDao<Bookmark, Long> {

    public static final String TABLENAME = "BOOKMARK";

    /**
     * Properties of entity Bookmark.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0, the primary key; the ordinal doubles as the cursor column offset used in
         * readKey and readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "ID");
        public final static Property UserID = new Property(1, Long.class, "userID", false, "USER_ID");
        public final static Property OverviewImageSrc = new Property(2, String.class, "overviewImageSrc", false, "OVERVIEW_IMAGE_SRC");
        /**
         * Typed int, so this is the one property besides the key that is never null in an entity.
         */
        public final static Property Page = new Property(3, int.class, "page", false, "PAGE");
        public final static Property MagID = new Property(4, String.class, "magID", false, "MAG_ID");
        public final static Property Name = new Property(5, String.class, "name", false, "NAME");
        public final static Property ExtraContent = new Property(6, String.class, "extraContent", false, "EXTRA_CONTENT");
        public final static Property ArticleId = new Property(7, String.class, "articleId", false, "ARTICLE_ID");
        /**
         * Refers to the CREATION column, which holds epoch milliseconds rather than a date string.
         */
        public final static Property CREATION = new Property(8, java.util.Date.class, "creation", false, "CREATION");
    }

    public BookmarkDao(DaoConfig config) {
        super(config);
    }
    
    public BookmarkDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false, creating over an existing BOOKMARK table raises an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only PAGE is NOT NULL beyond the key, so every other field may be stored as NULL. A null
        // id on insert lets AUTOINCREMENT pick a new, never-reused value.
        db.execSQL("CREATE TABLE " + constraint + "'BOOKMARK' (" + //
                "'ID' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'USER_ID' INTEGER ," + // 1: userID
                "'OVERVIEW_IMAGE_SRC' TEXT ," + // 2: overviewImageSrc
                "'PAGE' INTEGER NOT NULL ," + // 3: page
                "'MAG_ID' TEXT ," + // 4: magID
                "'NAME' TEXT ," + // 5: name
                "'EXTRA_CONTENT' TEXT ," + // 6: extraContent
                "'ARTICLE_ID' TEXT ," + // 7: articleId
                "'CREATION' INTEGER );"); // 8: creation
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'BOOKMARK'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Bookmark entity) {
        // Clearing first makes each parameter skipped below NULL. Without it, a reused statement
        // would keep the previous bookmark's value for that column.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Parameter indices start at 1, so ID (ordinal 0) binds at 1 and CREATION (ordinal 8)
            // at 9.
            stmt.bindLong(1, id);
        }

        // Each nullable field is bound only when present; a null leaves its parameter NULL after
        // the clear above.
        Long userID = entity.getUserID();
        if (userID != null) {
            stmt.bindLong(2, userID);
        }

        String overviewImageSrc = entity.getOverviewImageSrc();
        if (overviewImageSrc != null) {
            stmt.bindString(3, overviewImageSrc);
        }
        // Bound unconditionally because page is an int and PAGE is NOT NULL.
        stmt.bindLong(4, entity.getPage());

        String magID = entity.getMagID();
        if (magID != null) {
            stmt.bindString(5, magID);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(6, name);
        }

        String extraContent = entity.getExtraContent();
        if (extraContent != null) {
            stmt.bindString(7, extraContent);
        }

        String articleId = entity.getArticleId();
        if (articleId != null) {
            stmt.bindString(8, articleId);
        }

        java.util.Date creation = entity.getCreation();
        if (creation != null) {
            // Stored as milliseconds: a Date 2000 ms after the epoch is bound as 2000 and read
            // back by readEntity as the same Date.
            stmt.bindLong(9, creation.getTime());
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Returns null when the ID column is NULL, so a row without a key yields no key object.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Bookmark readEntity(Cursor cursor, int offset) {
        // Reads columns offset through offset+8 in property order. With offset 0, page comes from
        // column 3 and creation from column 8.
        Bookmark entity = new Bookmark( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // userID
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // overviewImageSrc
            cursor.getInt(offset + 3), // page
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // magID
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // name
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // extraContent
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // articleId
            cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)) // creation
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Bookmark entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserID(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setOverviewImageSrc(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        // getInt without a null check relies on PAGE being NOT NULL.
        entity.setPage(cursor.getInt(offset + 3));
        entity.setMagID(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setExtraContent(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setArticleId(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setCreation(cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Bookmark entity, long rowId) {
        // Stores the id SQLite assigned so the entity can later be updated or deleted by key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Bookmark entity) {
        // A null entity gives a null key instead of a NullPointerException.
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
