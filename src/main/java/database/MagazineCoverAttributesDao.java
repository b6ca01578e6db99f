/*
 * Maps MagazineCoverAttributes objects to the MAGAZINE_COVER_ATTRIBUTES table through the greenDAO
 * base DAO, keyed by the String magID held in the MAG_ID TEXT PRIMARY KEY column. bindValues
 * writes all 25 properties into a compiled statement, and the two readEntity overloads rebuild or
 * refill an entity from a cursor row. readKey, getKey and updateKeyAfterInsert hand the base class
 * the magID wherever it needs a key. Property ordinals, CREATE TABLE column order, cursor offsets
 * (offset + ordinal) and bind indices (ordinal + 1) must stay in step, since every mapping is
 * positional. Booleans travel as 1 or 0 in INTEGER columns, and the two boxed fields keep null as
 * SQL NULL.
 */
package database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "MAGAZINE_COVER_ATTRIBUTES".
*/
public class MagazineCoverAttributesDao extends AbstractDao<MagazineCoverAttributes, String> {

    public static final String TABLENAME = "MAGAZINE_COVER_ATTRIBUTES";

    /**
     * Properties of entity MagazineCoverAttributes.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Audio = new Property(0, int.class, "audio", false, "AUDIO");
        public final static Property Bytes = new Property(1, long.class, "bytes", false, "BYTES");
        public final static Property Details = new Property(2, String.class, "details", false, "DETAILS");
        public final static Property Downloads = new Property(3, int.class, "downloads", false, "DOWNLOADS");
        public final static Property Galleries = new Property(4, int.class, "galleries", false, "GALLERIES");
        public final static Property GroupID = new Property(5, int.class, "groupID", false, "GROUP_ID");
        public final static Property HasEarlierIssues = new Property(6, boolean.class, "hasEarlierIssues", false, "HAS_EARLIER_ISSUES");
        public final static Property HasIndex = new Property(7, boolean.class, "hasIndex", false, "HAS_INDEX");
        public final static Property ForSale = new Property(8, boolean.class, "forSale", false, "FOR_SALE");
        public final static Property Links = new Property(9, int.class, "links", false, "LINKS");
        /**
         * The fourth argument true marks magID as the primary key property; it is the only
         * property marked so.
         */
        public final static Property MagID = new Property(10, String.class, "magID", true, "MAG_ID");
        public final static Property OwnerID = new Property(11, int.class, "ownerID", false, "OWNER_ID");
        public final static Property Pages = new Property(12, int.class, "pages", false, "PAGES");
        public final static Property PublishTimestamp = new Property(13, long.class, "publishTimestamp", false, "PUBLISH_TIMESTAMP");
        public final static Property Title = new Property(14, String.class, "title", false, "TITLE");
        public final static Property Videos = new Property(15, int.class, "videos", false, "VIDEOS");
        public final static Property XsmallCoverUrl = new Property(16, String.class, "xsmallCoverUrl", false, "XSMALL_COVER_URL");
        public final static Property SmallCoverUrl = new Property(17, String.class, "smallCoverUrl", false, "SMALL_COVER_URL");
        public final static Property MediumCoverUrl = new Property(18, String.class, "mediumCoverUrl", false, "MEDIUM_COVER_URL");
        public final static Property LargeCoverUrl = new Property(19, String.class, "largeCoverUrl", false, "LARGE_COVER_URL");
        public final static Property XlargeCoverUrl = new Property(20, String.class, "xlargeCoverUrl", false, "XLARGE_COVER_URL");
        public final static Property MagExtID = new Property(21, String.class, "magExtID", false, "MAG_EXT_ID");
        public final static Property GroupExternalId = new Property(22, String.class, "groupExternalId", false, "GROUP_EXTERNAL_ID");
        /**
         * Boxed types here match the nullable HAS_ARTICLES and ARTICLE_COUNT columns, unlike the
         * primitive boolean and int properties above, whose columns are NOT NULL.
         */
        public final static Property HasArticles = new Property(23, Boolean.class, "hasArticles", false, "HAS_ARTICLES");
        public final static Property ArticleCount = new Property(24, Integer.class, "articleCount", false, "ARTICLE_COUNT");
    }

    public MagazineCoverAttributesDao(DaoConfig config) {
        super(config);
    }
    
    public MagazineCoverAttributesDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false the statement is a plain CREATE TABLE and fails when the table
        // already exists; true adds "IF NOT EXISTS " and makes a repeat call a no-op.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // MAG_ID is declared PRIMARY KEY NOT NULL, so a plain INSERT of a row whose MAG_ID is NULL
        // or repeats an existing value fails in SQLite.
        db.execSQL("CREATE TABLE " + constraint + "'MAGAZINE_COVER_ATTRIBUTES' (" + //
                "'AUDIO' INTEGER NOT NULL ," + // 0: audio
                "'BYTES' INTEGER NOT NULL ," + // 1: bytes
                "'DETAILS' TEXT ," + // 2: details
                "'DOWNLOADS' INTEGER NOT NULL ," + // 3: downloads
                "'GALLERIES' INTEGER NOT NULL ," + // 4: galleries
                "'GROUP_ID' INTEGER NOT NULL ," + // 5: groupID
                "'HAS_EARLIER_ISSUES' INTEGER NOT NULL ," + // 6: hasEarlierIssues
                "'HAS_INDEX' INTEGER NOT NULL ," + // 7: hasIndex
                "'FOR_SALE' INTEGER NOT NULL ," + // 8: forSale
                "'LINKS' INTEGER NOT NULL ," + // 9: links
                "'MAG_ID' TEXT PRIMARY KEY NOT NULL ," + // 10: magID
                "'OWNER_ID' INTEGER NOT NULL ," + // 11: ownerID
                "'PAGES' INTEGER NOT NULL ," + // 12: pages
                "'PUBLISH_TIMESTAMP' INTEGER NOT NULL ," + // 13: publishTimestamp
                "'TITLE' TEXT ," + // 14: title
                "'VIDEOS' INTEGER NOT NULL ," + // 15: videos
                "'XSMALL_COVER_URL' TEXT ," + // 16: xsmallCoverUrl
                "'SMALL_COVER_URL' TEXT ," + // 17: smallCoverUrl
                "'MEDIUM_COVER_URL' TEXT ," + // 18: mediumCoverUrl
                "'LARGE_COVER_URL' TEXT ," + // 19: largeCoverUrl
                "'XLARGE_COVER_URL' TEXT ," + // 20: xlargeCoverUrl
                "'MAG_EXT_ID' TEXT ," + // 21: magExtID
                "'GROUP_EXTERNAL_ID' TEXT ," + // 22: groupExternalId
                "'HAS_ARTICLES' INTEGER ," + // 23: hasArticles
                "'ARTICLE_COUNT' INTEGER );"); // 24: articleCount
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists true a missing table is no error; dropping the table removes all its
        // stored rows with it.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'MAGAZINE_COVER_ATTRIBUTES'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, MagazineCoverAttributes entity) {
        // Resets every parameter to NULL, so the nullable fields whose binds are skipped below
        // reach the database as NULL instead of keeping the previous entity's values.
        stmt.clearBindings();
        // Each property with ordinal n binds at index n + 1 because statement parameters count
        // from 1: audio, ordinal 0, goes to index 1.
        stmt.bindLong(1, entity.getAudio());
        stmt.bindLong(2, entity.getBytes());

        String details = entity.getDetails();
        if (details != null) {
            stmt.bindString(3, details);
        }
        stmt.bindLong(4, entity.getDownloads());
        stmt.bindLong(5, entity.getGalleries());
        stmt.bindLong(6, entity.getGroupID());
        // Booleans are written as 1L or 0L; a true hasEarlierIssues stores 1 in
        // HAS_EARLIER_ISSUES.
        stmt.bindLong(7, entity.getHasEarlierIssues() ? 1L: 0L);
        stmt.bindLong(8, entity.getHasIndex() ? 1L: 0L);
        stmt.bindLong(9, entity.getForSale() ? 1L: 0L);
        stmt.bindLong(10, entity.getLinks());

        // When magID is null, index 11 stays NULL, which the NOT NULL primary key column refuses;
        // callers need a magID before saving.
        String magID = entity.getMagID();
        if (magID != null) {
            stmt.bindString(11, magID);
        }
        // Primitive int and long fields always bind, since they cannot be null and their columns
        // are NOT NULL.
        stmt.bindLong(12, entity.getOwnerID());
        stmt.bindLong(13, entity.getPages());
        stmt.bindLong(14, entity.getPublishTimestamp());

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(15, title);
        }
        stmt.bindLong(16, entity.getVideos());

        // The five cover URLs bind one after another to indices 17 to 21, xsmall to xlarge, and
        // each stays NULL when absent.
        String xsmallCoverUrl = entity.getXsmallCoverUrl();
        if (xsmallCoverUrl != null) {
            stmt.bindString(17, xsmallCoverUrl);
        }

        String smallCoverUrl = entity.getSmallCoverUrl();
        if (smallCoverUrl != null) {
            stmt.bindString(18, smallCoverUrl);
        }

        String mediumCoverUrl = entity.getMediumCoverUrl();
        if (mediumCoverUrl != null) {
            stmt.bindString(19, mediumCoverUrl);
        }

        String largeCoverUrl = entity.getLargeCoverUrl();
        if (largeCoverUrl != null) {
            stmt.bindString(20, largeCoverUrl);
        }

        String xlargeCoverUrl = entity.getXlargeCoverUrl();
        if (xlargeCoverUrl != null) {
            stmt.bindString(21, xlargeCoverUrl);
        }

        // magExtID and groupExternalId are ordinary nullable text columns, not keys.
        String magExtID = entity.getMagExtID();
        if (magExtID != null) {
            stmt.bindString(22, magExtID);
        }

        String groupExternalId = entity.getGroupExternalId();
        if (groupExternalId != null) {
            stmt.bindString(23, groupExternalId);
        }

        // A null hasArticles leaves index 24 NULL, so the three states true, false and unset are
        // stored as 1, 0 and NULL.
        Boolean hasArticles = entity.getHasArticles();
        if (hasArticles != null) {
            // hasArticles is unboxed only after the null check above, so it cannot throw here.
            stmt.bindLong(24, hasArticles ? 1L: 0L);
        }

        Integer articleCount = entity.getArticleCount();
        if (articleCount != null) {
            // articleCount unboxes to int and widens to long; a null articleCount leaves index 25
            // NULL, distinct from a stored 0.
            stmt.bindLong(25, articleCount);
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the MAG_ID column, ordinal 10, read from offset + 10 without a null check
        // because the column is NOT NULL.
        return cursor.getString(offset + 10);
    }    

    /** @inheritdoc */
    @Override
    public MagazineCoverAttributes readEntity(Cursor cursor, int offset) {
        // Arguments are passed in constructor order, each read from offset plus its ordinal, so
        // with offset 0 title comes from column 14 and articleCount from column 24.
        MagazineCoverAttributes entity = new MagazineCoverAttributes( //
            cursor.getInt(offset + 0), // audio
            cursor.getLong(offset + 1), // bytes
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // details
            cursor.getInt(offset + 3), // downloads
            cursor.getInt(offset + 4), // galleries
            cursor.getInt(offset + 5), // groupID
            cursor.getShort(offset + 6) != 0, // hasEarlierIssues
            cursor.getShort(offset + 7) != 0, // hasIndex
            cursor.getShort(offset + 8) != 0, // forSale
            cursor.getInt(offset + 9), // links
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // magID
            cursor.getInt(offset + 11), // ownerID
            cursor.getInt(offset + 12), // pages
            cursor.getLong(offset + 13), // publishTimestamp
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // title
            cursor.getInt(offset + 15), // videos
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // xsmallCoverUrl
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // smallCoverUrl
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // mediumCoverUrl
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // largeCoverUrl
            cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // xlargeCoverUrl
            cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // magExtID
            cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // groupExternalId
            cursor.isNull(offset + 23) ? null : cursor.getShort(offset + 23) != 0, // hasArticles
            cursor.isNull(offset + 24) ? null : cursor.getInt(offset + 24) // articleCount
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, MagazineCoverAttributes entity, int offset) {
        // Refills an existing entity in place with the same per-column conversions as the
        // constructor call above, including isNull checks for every nullable column and getShort
        // != 0 for the flags.
        entity.setAudio(cursor.getInt(offset + 0));
        entity.setBytes(cursor.getLong(offset + 1));
        entity.setDetails(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDownloads(cursor.getInt(offset + 3));
        entity.setGalleries(cursor.getInt(offset + 4));
        entity.setGroupID(cursor.getInt(offset + 5));
        // Any nonzero stored value reads as true; only a stored 0 gives false.
        entity.setHasEarlierIssues(cursor.getShort(offset + 6) != 0);
        entity.setHasIndex(cursor.getShort(offset + 7) != 0);
        entity.setForSale(cursor.getShort(offset + 8) != 0);
        entity.setLinks(cursor.getInt(offset + 9));
        // magID is read with an isNull check here, while readKey reads the same column without
        // one.
        entity.setMagID(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setOwnerID(cursor.getInt(offset + 11));
        entity.setPages(cursor.getInt(offset + 12));
        entity.setPublishTimestamp(cursor.getLong(offset + 13));
        entity.setTitle(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setVideos(cursor.getInt(offset + 15));
        entity.setXsmallCoverUrl(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setSmallCoverUrl(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setMediumCoverUrl(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setLargeCoverUrl(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setXlargeCoverUrl(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setMagExtID(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setGroupExternalId(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        // The isNull check comes before getShort, so a NULL HAS_ARTICLES yields null rather than
        // false and keeps the unset state.
        entity.setHasArticles(cursor.isNull(offset + 23) ? null : cursor.getShort(offset + 23) != 0);
        // Likewise, a NULL ARTICLE_COUNT stays null instead of becoming 0.
        entity.setArticleCount(cursor.isNull(offset + 24) ? null : cursor.getInt(offset + 24));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(MagazineCoverAttributes entity, long rowId) {
        // The rowId from the insert is ignored: the key is the text magID the entity already
        // carries, not SQLite's row ID.
        return entity.getMagID();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(MagazineCoverAttributes entity) {
        // A null entity yields a null key instead of a NullPointerException; an entity with a null
        // magID also yields null.
        if(entity != null) {
            // This is the same value updateKeyAfterInsert returns, so the key seen after an insert
            // and the key of a loaded entity agree.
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
