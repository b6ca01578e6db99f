package database;

/**
 * Entity mapped to table "ARTICLES".
 */
public class Articles {

    /**
     * Stays null until the row is inserted. ArticlesDao.updateKeyAfterInsert then writes the
     * generated row id back here.
     */
    private Long id;
    /** Not-null value. */
    private String magID;
    /** Not-null value. */
    private String externalID;
    /**
     * May be null. The JSON column is then left NULL, and reading the row gives null again.
     */
    private byte[] json;
    /**
     * A primitive, so it is 0 if never set. It maps to a NOT NULL column and is always written.
     */
    private long lastUpdateTimestamp;
    /**
     * Stored as milliseconds since the epoch. Null stays NULL in the table and comes back as null.
     */
    private java.util.Date downloadDate;

    public Articles() {
    }

    public Articles(Long id, String magID, String externalID, byte[] json, long lastUpdateTimestamp, java.util.Date downloadDate) {
        this.id = id;
        this.magID = magID;
        this.externalID = externalID;
        this.json = json;
        this.lastUpdateTimestamp = lastUpdateTimestamp;
        this.downloadDate = downloadDate;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /** Not-null value. */
    public String getMagID() {
        return magID;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setMagID(String magID) {
        this.magID = magID;
    }

    /** Not-null value. */
    public String getExternalID() {
        return externalID;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setExternalID(String externalID) {
        this.externalID = externalID;
    }

    public byte[] getJson() {
        return json;
    }

    public void setJson(byte[] json) {
        this.json = json;
    }

    public long getLastUpdateTimestamp() {
        return lastUpdateTimestamp;
    }

    public void setLastUpdateTimestamp(long lastUpdateTimestamp) {
        this.lastUpdateTimestamp = lastUpdateTimestamp;
    }

    public java.util.Date getDownloadDate() {
        return downloadDate;
    }

    public void setDownloadDate(java.util.Date downloadDate) {
        this.downloadDate = downloadDate;
    }

}
