package database;

/**
 * Entity mapped to table "DOWNLOAD".
 */
public class Download {

    /**
     * A primitive, so it is 0 if never set; there is no null user here.
     */
    private long userID;
    /** Not-null value. */
    private String magID;
    /**
     * A primitive; an unset timestamp is 0.
     */
    private long timestamp;

    public Download() {
    }

    /**
     * This entity has no id field, so a saved row cannot be matched back to an object by key.
     */
    public Download(long userID, String magID, long timestamp) {
        this.userID = userID;
        this.magID = magID;
        this.timestamp = timestamp;
    }

    public long getUserID() {
        return userID;
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }

    /** Not-null value. */
    public String getMagID() {
        return magID;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setMagID(String magID) {
        this.magID = magID;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

}
