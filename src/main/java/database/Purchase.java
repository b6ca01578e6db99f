/*
 * Holds one row of PURCHASE: an optional id, a magazine id, a price, a quantity, a registered
 * flag, a currency, a transaction id, a user id and a swype value. PurchaseDao reads and writes it
 * through the nine-argument constructor, whose parameter order matches the column order, and
 * through the getters and setters. When id was null, PurchaseDao sets it after insert. magID must
 * be set before saving, because PurchaseDao binds it without a null check. With the no-argument
 * constructor, the primitive fields start at zero or false.
 */
package database;

/**
 * Entity mapped to table "PURCHASE".
 */
public class Purchase {

    /**
     * Left null for a new row so the database assigns it; PurchaseDao then writes the assigned row
     * id here.
     */
    private Long id;
    /** Not-null value. */
    private String magID;
    private double price;
    private int quantity;
    /**
     * PurchaseDao stores this as the integer 1 for true and 0 for false.
     */
    private boolean registered;
    private String currency;
    private String transactionID;
    private long userID;
    private String swype;

    public Purchase() {
    }

    public Purchase(Long id, String magID, double price, int quantity, boolean registered, String currency, String transactionID, long userID, String swype) {
        this.id = id;
        this.magID = magID;
        this.price = price;
        this.quantity = quantity;
        this.registered = registered;
        this.currency = currency;
        this.transactionID = transactionID;
        this.userID = userID;
        this.swype = swype;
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

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public boolean getRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getTransactionID() {
        return transactionID;
    }

    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    public long getUserID() {
        return userID;
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }

    public String getSwype() {
        return swype;
    }

    public void setSwype(String swype) {
        this.swype = swype;
    }

}
