package com.zenratra.keosklib.database.interfaces;

import android.content.Context;

import database.DaoSession;

/**
 * Gives the greenDAO session every DAO wrapper works on.
 */
public interface DatabaseHelperInterface {

    /**
     * Called from DAO wrapper constructors with the caller's context.
     */
    DaoSession getConnectionGreenDao(Context context);
}
