package com.zenratra.keosklib.database.dao;

import android.content.Context;

import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.database.interfaces.TempInterface;

import database.Temp;
import database.TempDao;

import java.util.List;

/**
 * Pending downloads: a row is kept from the download request until the download ends.
 */
public class TempGreenDAO implements TempInterface {

    private final TempDao mTempDao;

    public TempGreenDAO(DatabaseHelperInterface databaseHelper, Context context) {
        mTempDao = databaseHelper.getConnectionGreenDao(context).getTempDao();
    }

    /**
     * Replaces an earlier row of the same magazine, so a magazine is pending at most once.
     */
    @Override
    public long insert(String magId, int ownerId, long downloadSize) {
        // Runs first so the insert never meets a row of the same magazine.
        delete(magId);
        return mTempDao.insert(new Temp(magId, ownerId, downloadSize));
    }

    @Override
    public List<Temp> select(String magId) {
        // Null means every pending download, not a filter on a null ID.
        if (magId == null) {
            return mTempDao.queryBuilder().list();
        }
        return mTempDao.queryBuilder().where(TempDao.Properties.MagID.eq(magId)).list();
    }

    @Override
    public void delete(String magId) {
        // A query delete: Temp objects loaded before, including through select, stay in the
        // session after their rows are gone.
        mTempDao.queryBuilder().where(TempDao.Properties.MagID.eq(magId)).buildDelete().executeDeleteWithoutDetachingEntities();
    }
}
