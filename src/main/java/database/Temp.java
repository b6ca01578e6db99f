package database;

/**
 * Entity mapped to table "TEMP".
 */
public class Temp {

    /** Not-null value. */
    private String magID;
    private int ownerID;
    private long size;

    public Temp() {
    }

    /**
     * magID is not checked for null here; a null one fails only when TempDao binds it with
     * bindString.
     */
    public Temp(String magID, int ownerID, long size) {
        this.magID = magID;
        this.ownerID = ownerID;
        this.size = size;
    }

    /** Not-null value. */
    public String getMagID() {
        return magID;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setMagID(String magID) {
        this.magID = magID;
    }

    public int getOwnerID() {
        return ownerID;
    }

    public void setOwnerID(int ownerID) {
        this.ownerID = ownerID;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

}
