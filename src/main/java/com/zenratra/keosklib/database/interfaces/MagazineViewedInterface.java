/*
 * Declares viewing records with magazine ID, date and user ID; update takes only the magazine ID,
 * and all records can be read or deleted at once.
 */
package com.zenratra.keosklib.database.interfaces;

import database.MagazineViewed;

import java.util.Date;
import java.util.List;

/**
 * Viewing history of magazines.
 */
public interface MagazineViewedInterface {

    long insert(String magId, Date insertDate, long userId);

    List<MagazineViewed> select(String magId);

    int update(String magId);

    int delete(String key, String primaryKey, String[] keyValues);

    List<MagazineViewed> selectAll();

    void deleteAll();
}
