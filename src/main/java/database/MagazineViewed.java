/*
 * Holds one row of MAGAZINE_VIEWED: an optional id, a magazine id, a date and a user id.
 * MagazineViewedDao reads and writes it through the four-argument constructor and the getters and
 * setters, and it fills id after an insert when id was null.
 */
package database;

/**
 * Entity mapped to table "MAGAZINE_VIEWED".
 */
public class MagazineViewed {

    private Long id;
    private String magID;
    private java.util.Date date;
    private long userID;

    public MagazineViewed() {
    }

    public MagazineViewed(Long id, String magID, java.util.Date date, long userID) {
        this.id = id;
        this.magID = magID;
        this.date = date;
        this.userID = userID;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMagID() {
        return magID;
    }

    public void setMagID(String magID) {
        this.magID = magID;
    }

    public java.util.Date getDate() {
        return date;
    }

    public void setDate(java.util.Date date) {
        this.date = date;
    }

    public long getUserID() {
        return userID;
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }

}
