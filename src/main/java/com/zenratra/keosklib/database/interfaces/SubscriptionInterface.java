package com.zenratra.keosklib.database.interfaces;

/**
 * Subscriptions per user; they are read through User.getSubscriptionList().
 */
public interface SubscriptionInterface {

    long insert(Integer priceID, Integer quantity, Integer subscriptionID, String type, long userID);

    /**
     * Both the user and the subscription ID must match.
     */
    void delete(long userId, Integer subscriptionID);
}
