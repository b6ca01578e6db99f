/*
 * Adds and removes a user's subscription rows through the SubscriptionDao of the helper's session.
 * insert stores the subscription fields with the user ID, and delete removes every row that
 * matches both the user and the subscription ID with one SQL delete.
 */
package com.zenratra.keosklib.database.dao;

import android.content.Context;

import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.database.interfaces.SubscriptionInterface;

import database.Subscription;
import database.SubscriptionDao;

/**
 * Subscriptions of each user. The table has no key, so rows are replaced by delete and insert.
 */
public class SubscriptionGreenDAO implements SubscriptionInterface {

    private final SubscriptionDao mSubscriptionDao;

    public SubscriptionGreenDAO(DatabaseHelperInterface databaseHelper, Context context) {
        mSubscriptionDao = databaseHelper.getConnectionGreenDao(context).getSubscriptionDao();
    }

    @Override
    public long insert(Integer priceID, Integer quantity, Integer subscriptionID, String type, long userID) {
        // No key argument is passed, so the returned value is the SQLite row ID.
        return mSubscriptionDao.insert(new Subscription(priceID, quantity, subscriptionID, type, userID));
    }

    @Override
    public void delete(long userId, Integer subscriptionID) {
        // The bulk delete runs as SQL without loading rows, so Subscription entities already held
        // in the session cache stay there.
        mSubscriptionDao.queryBuilder().where(SubscriptionDao.Properties.UserID.eq(userId),
                SubscriptionDao.Properties.SubscriptionID.eq(subscriptionID)).buildDelete().executeDeleteWithoutDetachingEntities();
    }
}
