/*
 * Plain data holder for one SUBSCRIPTION row, with no validation. The no-argument constructor
 * leaves every field at its default, and the full constructor and the getter/setter pairs copy
 * values in and out unchanged.
 */
package database;

/**
 * Entity mapped to table "SUBSCRIPTION".
 */
public class Subscription {

    private Integer priceID;
    private Integer quantity;
    private Integer subscriptionID;
    private String type;
    /**
     * userID is a primitive long, so unlike the boxed Integer fields it can't be null; an instance
     * made with the no-argument constructor holds 0 here.
     */
    private long userID;

    public Subscription() {
    }

    public Subscription(Integer priceID, Integer quantity, Integer subscriptionID, String type, long userID) {
        this.priceID = priceID;
        this.quantity = quantity;
        this.subscriptionID = subscriptionID;
        this.type = type;
        this.userID = userID;
    }

    public Integer getPriceID() {
        return priceID;
    }

    public void setPriceID(Integer priceID) {
        this.priceID = priceID;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public Integer getSubscriptionID() {
        return subscriptionID;
    }

    public void setSubscriptionID(Integer subscriptionID) {
        this.subscriptionID = subscriptionID;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getUserID() {
        return userID;
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }

}
