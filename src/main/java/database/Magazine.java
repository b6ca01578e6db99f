/*
 * Holds one MAGAZINE row and lazily resolves its articleOverviewID to an ArticleOverview through
 * the DaoSession set by __setDaoSession. getArticleOverview caches the loaded object together with
 * the ID it was loaded for and reloads only when articleOverviewID has changed since. Calling
 * setArticleOverviewID is therefore enough to make the next call fetch the new target. An entity
 * without a session still returns its cached result for an unchanged ID but throws once a load is
 * needed.
 */
package database;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table "MAGAZINE".
 */
public class Magazine {

    private long checksum;
    private int groupID;
    private String magID;
    private byte[] magXML;
    private int ownerID;
    private int pages;
    private long articleOverviewID;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    private ArticleOverview articleOverview;
    /**
     * The articleOverviewID that articleOverview was loaded for; null means no load has happened
     * yet.
     */
    private Long articleOverview__resolvedKey;

    public Magazine() {
    }

    public Magazine(long checksum, int groupID, String magID, byte[] magXML, int ownerID, int pages, long articleOverviewID) {
        this.checksum = checksum;
        this.groupID = groupID;
        this.magID = magID;
        this.magXML = magXML;
        this.ownerID = ownerID;
        this.pages = pages;
        this.articleOverviewID = articleOverviewID;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public long getChecksum() {
        return checksum;
    }

    public void setChecksum(long checksum) {
        this.checksum = checksum;
    }

    public int getGroupID() {
        return groupID;
    }

    public void setGroupID(int groupID) {
        this.groupID = groupID;
    }

    public String getMagID() {
        return magID;
    }

    public void setMagID(String magID) {
        this.magID = magID;
    }

    public byte[] getMagXML() {
        return magXML;
    }

    public void setMagXML(byte[] magXML) {
        this.magXML = magXML;
    }

    public int getOwnerID() {
        return ownerID;
    }

    public void setOwnerID(int ownerID) {
        this.ownerID = ownerID;
    }

    public int getPages() {
        return pages;
    }

    public void setPages(int pages) {
        this.pages = pages;
    }

    public long getArticleOverviewID() {
        return articleOverviewID;
    }

    public void setArticleOverviewID(long articleOverviewID) {
        this.articleOverviewID = articleOverviewID;
    }

    /** To-one relationship, resolved on first access; null while articleOverviewID matches no row (0 = none). */
    public ArticleOverview getArticleOverview() {
        long __key = this.articleOverviewID;
        // Example: after a load for ID 5 the cache key is 5, so setArticleOverviewID(7) makes the
        // keys differ here and the next call loads ID 7.
        if (articleOverview__resolvedKey == null || !articleOverview__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ArticleOverviewDao targetDao = daoSession.getArticleOverviewDao();
            ArticleOverview articleOverviewNew = targetDao.load(__key);
            // The load runs outside the lock; only the two assignments are synchronized, so the
            // object and its key change as a pair.
            synchronized (this) {
                articleOverview = articleOverviewNew;
                articleOverview__resolvedKey = __key;
            }
        }
        return articleOverview;
    }

}
