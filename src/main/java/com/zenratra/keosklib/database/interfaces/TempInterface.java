package com.zenratra.keosklib.database.interfaces;

import database.Temp;

import java.util.List;

/**
 * Pending downloads, one row per magazine.
 */
public interface TempInterface {

    /**
     * Replaces any pending row for the same magazine.
     */
    long insert(String magId, int ownerId, long downloadSize);

    /** All pending downloads when magId is null. */
    List<Temp> select(String magId);

    void delete(String magId);
}
