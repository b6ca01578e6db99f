package com.zenratra.keosklib.database.interfaces;

import database.User;

import java.util.List;

/**
 * Local users, each with its app ID; one of them is the active user.
 */
public interface UserInterface {

    /**
     * Leaves other users' active flags as they are; use setActive to keep one active.
     */
    long insert(String appID, String paymentUserID, boolean active);

    /** Users matching every given criterion; an id of 0 and null values match any. */
    List<User> select(long id, String appID, String email, String paymentUserID);

    /** The active user, or null. */
    User selectActive();

    void update(User user);

    /** Makes this user the only active one. */
    void setActive(long userId);
}
