/*
 * Creates, queries and updates local User rows through the session's UserDao, and tracks which
 * user is active. select builds one query from whichever filters are given. selectActive reads the
 * first row flagged active. setActive rewrites the flag of every user.
 */
package com.zenratra.keosklib.database.dao;

import android.content.Context;

import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.database.interfaces.UserInterface;

import database.User;
import database.UserDao;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/**
 * Local users; exactly one of them is active once the app has authenticated.
 */
public class UserGreenDAO implements UserInterface {

    private final UserDao mUserDao;

    public UserGreenDAO(DatabaseHelperInterface databaseHelper, Context context) {
        mUserDao = databaseHelper.getConnectionGreenDao(context).getUserDao();
    }

    @Override
    public long insert(String appID, String paymentUserID, boolean active) {
        // The null key lets the database assign the ID, which is returned; the two fields after
        // paymentUserID start as null.
        return mUserDao.insert(new User(null, appID, paymentUserID, null, null, active));
    }

    @Override
    public List<User> select(long id, String appID, String email, String paymentUserID) {
        QueryBuilder<User> queryBuilder = mUserDao.queryBuilder();
        // An id of 0 adds no condition, and each further where call is joined with AND, so
        // select(5, "a", null, null) returns users with ID 5 and app ID "a".
        if (id != 0) {
            queryBuilder.where(UserDao.Properties.Id.eq(id));
        }
        if (appID != null) {
            queryBuilder.where(UserDao.Properties.AppID.eq(appID));
        }
        if (email != null) {
            queryBuilder.where(UserDao.Properties.Email.eq(email));
        }
        if (paymentUserID != null) {
            queryBuilder.where(UserDao.Properties.PaymentUserID.eq(paymentUserID));
        }
        return queryBuilder.list();
    }

    @Override
    public User selectActive() {
        // limit(1) stops at the first active row; null means no user is flagged active.
        List<User> users = mUserDao.queryBuilder().where(UserDao.Properties.Active.eq(true)).limit(1).list();
        return users.isEmpty() ? null : users.get(0);
    }

    @Override
    public void update(User user) {
        mUserDao.update(user);
    }

    @Override
    public void setActive(long userId) {
        // All users are loaded, so with users 1, 2 and 3, setActive(2) sets 1 false, 2 true and 3
        // false; an unknown userId leaves every user inactive.
        List<User> users = mUserDao.loadAll();
        for (User user : users) {
            user.setActive(user.getId() == userId);
        }
        // One transaction, so there is never a moment with two active users.
        mUserDao.updateInTx(users);
    }
}
