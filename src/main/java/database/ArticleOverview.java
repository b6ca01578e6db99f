/*
 * Plain data holder for one row of ARTICLE_OVERVIEW, read and written by ArticleOverviewDao. Its
 * fields correspond one to one with the table columns, and id stays null until an insert assigns
 * the row id.
 */
package database;

/**
 * Entity mapped to table "ARTICLE_OVERVIEW".
 */
public class ArticleOverview {

    /**
     * Nullable, so an unsaved entity has no key yet.
     */
    private Long id;
    /** Not-null value. */
    private String magID;
    /**
     * Raw bytes stored as a BLOB; may be null.
     */
    private byte[] json;
    private long timestamp;
    /**
     * Stored as epoch milliseconds; null leaves the column empty.
     */
    private java.util.Date downloadDate;

    public ArticleOverview() {
    }

    public ArticleOverview(Long id, String magID, byte[] json, long timestamp, java.util.Date downloadDate) {
        this.id = id;
        this.magID = magID;
        this.json = json;
        this.timestamp = timestamp;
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

    public byte[] getJson() {
        return json;
    }

    public void setJson(byte[] json) {
        this.json = json;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public java.util.Date getDownloadDate() {
        return downloadDate;
    }

    public void setDownloadDate(java.util.Date downloadDate) {
        this.downloadDate = downloadDate;
    }

}
