/*
 * Declares purchase storage per user and magazine with a registered flag: delete removes a user's
 * purchases by that flag, and selectUnregisteredPurchases lists the unregistered ones.
 */
package com.zenratra.keosklib.database.interfaces;

import database.Purchase;

import java.util.List;

/**
 * Purchases per user and magazine.
 */
public interface PurchaseInterface {

    long insert(String magID, double price, int quantity, boolean isRegistered, String currency, String transactionID, long userID, String swype);

    Purchase select(long userId, String magId);

    List<Purchase> selectAll(long userId);

    void update(Purchase purchase);

    void delete(long userId, boolean isRegistered);

    List<Purchase> selectUnregisteredPurchases();
}
