/*
 * Holds one FAVORITE row, a userID paired with a magID; the no-argument constructor leaves userID
 * at 0 and magID null until the setters run.
 */
package database;

/**
 * Entity mapped to table "FAVORITE".
 */
public class Favorite {

    private int userID;
    private String magID;

    public Favorite() {
    }

    public Favorite(int userID, String magID) {
        this.userID = userID;
        this.magID = magID;
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public String getMagID() {
        return magID;
    }

    public void setMagID(String magID) {
        this.magID = magID;
    }

}
