/*
 * Stores the cover metadata of each magazine (counts, flags, publish timestamp, five cover image
 * URLs and external ID) in the greenDAO MagazineCoverAttributes table, one row per magazine ID.
 * Insert replaces an existing row by deleting it first. Update edits the first stored row in
 * place. The read methods return one magazine, all of them, or a set sorted by publish time.
 */
package com.zenratra.keosklib.database.dao;

import android.content.Context;

import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.database.interfaces.MagazineCoverAttributesInterface;

import database.MagazineCoverAttributes;
import database.MagazineCoverAttributesDao;

import java.util.List;

public class MagazineCoverAttributesGreenDAO implements MagazineCoverAttributesInterface {

	private final MagazineCoverAttributesDao mMagazineCoverAttributesDao;
	/**
	 * Holds the entity built by the latest insert.
	 */
	private MagazineCoverAttributes mMagazineCoverAttributes;
	
	public MagazineCoverAttributesGreenDAO(DatabaseHelperInterface databaseHelper, Context context) {
		mMagazineCoverAttributesDao = databaseHelper.getConnectionGreenDao(context).getMagazineCoverAttributesDao();
	}
	
	@Override
	public long insert(int audio, long bytes, String details, int downloads, int galleries, int groupID, boolean hasEarlierIssues, boolean hasIndex, boolean isForSale, int links, String magID,	int ownerID, int pages, long publishTimestamp, String title, int videos, String xsmallCover, String smallCover, String mediumCover, String largeCover, String xlargeCover, String external, String extra, boolean hasArticles, int articleCount) {

		// Replace semantics: a second insert for the same magID deletes the old row before adding
		// the new one, so select(magID) keeps returning at most one row.
		List<MagazineCoverAttributes> magazineList = select(magID);
		if (magazineList.size() > 0) {
			// Magazine is already contained in database and has to be deleted
			delete(magID);
		}
		
		// Arguments must follow the constructor's parameter order exactly, since many neighbours
		// share a type and a swap would compile silently.
		mMagazineCoverAttributes = new MagazineCoverAttributes(
				audio,
				bytes,
				details,
				downloads,
				galleries, 
				groupID,
				hasEarlierIssues, 
				hasIndex,
				isForSale,
				links,
				magID, 
				ownerID,
				pages,
				publishTimestamp,
				title, 
				videos, 
				xsmallCover,
				smallCover,
				mediumCover,
				largeCover,
				xlargeCover,
				external,
				extra,
				hasArticles,
				articleCount);
		
		return mMagazineCoverAttributesDao.insert(mMagazineCoverAttributes);
	}

	@Override
	public List<MagazineCoverAttributes> select(String magId) {
		return mMagazineCoverAttributesDao.queryBuilder().where(MagazineCoverAttributesDao.Properties.MagID.eq(magId)).list();
	}

	@Override
	public int update(int audio, long bytes, String details, int downloads, int galleries, int groupID, boolean hasEarlierIssues, boolean hasIndex, boolean isForSale, int links, String magID, int ownerID, int pages, long publishTimestamp, String title, int videos, String xsmallCover, String smallCover, String mediumCover, String largeCover, String xlargeCover, String external, boolean hasArticles, int articleCount) {

		// Only the first row for magID is changed; with no row nothing is written. Either way 0 is
		// returned.
		List<MagazineCoverAttributes> magList = select(magID);
		MagazineCoverAttributes mag = null;

		if(magList.size() > 0) {
			mag = magList.get(0);
		}
		
		if (mag != null) {
			mag.setAudio(audio);
			mag.setBytes(bytes);
			mag.setDetails(details);
			mag.setDownloads(downloads);
			mag.setGalleries(galleries);
			mag.setGroupID(groupID);
			mag.setHasEarlierIssues(hasEarlierIssues);
			mag.setHasIndex(hasIndex);
			// The magazine ID is never changed here, and the extra field that insert takes is not
			// a parameter of update, so it keeps its stored value.
			mag.setForSale(isForSale);
			mag.setLinks(links);
			mag.setOwnerID(ownerID);
			mag.setPages(pages);
			mag.setPublishTimestamp(publishTimestamp);
			mag.setTitle(title);
			mag.setVideos(videos);
			mag.setXsmallCoverUrl(xsmallCover);
			mag.setSmallCoverUrl(smallCover);
			mag.setMediumCoverUrl(mediumCover);
			mag.setLargeCoverUrl(largeCover);
			mag.setXlargeCoverUrl(xlargeCover);
			mag.setMagExtID(external);
			mag.setHasArticles(hasArticles);
			mag.setArticleCount(articleCount);
			// Writes every column of the changed entity back under its key.
			mMagazineCoverAttributesDao.update(mag);
		}
		return 0;
	}

	@Override
	public void delete(String magID) {
		// Removes all rows for this magazine ID; insert relies on it to keep one row per magazine.
		mMagazineCoverAttributesDao.queryBuilder().where(MagazineCoverAttributesDao.Properties.MagID.eq(magID)).buildDelete().executeDeleteWithoutDetachingEntities();
	}

	@Override
	public List<MagazineCoverAttributes> selectAll() {
		return mMagazineCoverAttributesDao.queryBuilder().list();
	}

	@Override
	public List<MagazineCoverAttributes> selectByIds(String[] mags) {
		// The cast to Object[] makes the String array serve as the varargs list, one IN value per
		// ID, instead of a single element. Results come back newest publish timestamp first.
		return mMagazineCoverAttributesDao.queryBuilder().where(MagazineCoverAttributesDao.Properties.MagID.in((Object[])mags)).orderDesc(MagazineCoverAttributesDao.Properties.PublishTimestamp).list();
	}

}
