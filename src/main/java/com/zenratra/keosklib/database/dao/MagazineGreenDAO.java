/*
 * Stores each magazine's XML blob with its checksum, group, owner, page count and article overview
 * ID in the greenDAO Magazine table, keyed by magazine ID. Insert acts as an upsert by delegating
 * to update when the ID exists. Lookups return the first row for an ID, or null.
 */
package com.zenratra.keosklib.database.dao;

import android.content.Context;

import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.database.interfaces.MagazineInterface;

import database.DaoSession;
import database.Magazine;
import database.MagazineDao;

import java.util.List;

public class MagazineGreenDAO implements MagazineInterface {

	private final MagazineDao mMagazineDao;
	/**
	 * Holds the magazine built by the latest fresh insert.
	 */
	private Magazine mMagazine;
	
	public MagazineGreenDAO(DatabaseHelperInterface databaseHelper, Context context) {
		DaoSession session = databaseHelper.getConnectionGreenDao(context);
		mMagazineDao = session.getMagazineDao();
	}
	
	@Override
	public long insert(long checksum, int groupID,String magID,	byte[] magXml, int ownerID, int pages, long articleOverviewID) {
		
		// Upsert: an existing magID is updated in place and 0 is returned, and articleOverviewID
		// is then left unchanged; otherwise the new row ID is returned.
		Magazine magazine = select(magID);
		if (magazine != null) {
			update(checksum, groupID, magID, magXml, ownerID, pages);
			return 0;
		}
		else {
			mMagazine = new Magazine(checksum, groupID, magID, magXml, ownerID, pages, articleOverviewID);
			return mMagazineDao.insert(mMagazine);
		}
	}

	@Override
	public Magazine select(String magId) {
		// Only the first match is returned, or null when nothing matches.
		List<Magazine> magazines = mMagazineDao.queryBuilder().where(MagazineDao.Properties.MagID.eq(magId)).list();
		if (magazines != null && !magazines.isEmpty()) {
			return magazines.get(0);
		} else {
			return null;
		}
	}

	@Override
	public List<Magazine> selectAll() {
		return mMagazineDao.queryBuilder().list();
	}
	
	@Override
	public void update(long checksum, int groupID, String magID, byte[] xml, int ownerID, int pages) {
		// Silently does nothing when magID is not stored.
		Magazine magazine = select(magID);
		if (magazine != null) {
			magazine.setChecksum(checksum);
			magazine.setGroupID(groupID);
			magazine.setMagXML(xml);
			magazine.setOwnerID(ownerID);
			magazine.setPages(pages);
			// The magazine ID and article overview ID keep their stored values.
			mMagazineDao.update(magazine);
		}
	}

	@Override
	public int updateArticleOverviewID(String magId, long articleOverviewId) {
		// Sets only the overview ID; returns 0 whether or not the magazine exists.
		Magazine magazine = select(magId);
		if (magazine != null) {
			magazine.setArticleOverviewID(articleOverviewId);
			mMagazineDao.update(magazine);
		}
		return 0;
	}

	@Override
	public int delete(String magID) {
		// Deletes every row for this ID in one statement and always reports 0.
		mMagazineDao.queryBuilder().where(MagazineDao.Properties.MagID.eq(magID)).buildDelete().executeDeleteWithoutDetachingEntities();
		return 0;
	}

}
