/*
 * Stores page bookmarks per magazine through the greenDAO BookmarkDao taken from the helper's
 * session. Reads filter by magazine ID and page, sort newest first by creation, or return one row
 * per magazine.
 */
package com.zenratra.keosklib.database.dao;

import android.content.Context;
import android.database.Cursor;

import com.zenratra.keosklib.database.interfaces.BookmarkInterface;
import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;

import database.Bookmark;
import database.BookmarkDao;

import java.util.ArrayList;
import java.util.List;

public class BookmarkGreenDAO implements BookmarkInterface {

	private final BookmarkDao mBookmarkDAO;
	/**
	 * Holds the bookmark built by the latest insert call.
	 */
	private Bookmark mBookmark;
	
	public BookmarkGreenDAO(DatabaseHelperInterface databaseHelper, Context context) {
		mBookmarkDAO = databaseHelper.getConnectionGreenDao(context).getBookmarkDao();
	}
	
	@Override
	public long insert(String magID, String overviewImageSrc, Long userID, int pageno, String extTitle, String extraContent) {
		// The id is passed as null so the database assigns one; insert returns that new row id.
		mBookmark = new Bookmark(null, userID, overviewImageSrc, pageno, magID, extTitle, extraContent);
		return mBookmarkDAO.insert(mBookmark);
	}

	@Override
	public List<Bookmark> select(String magID, int pageno) {
		return mBookmarkDAO.queryBuilder()
				.where(BookmarkDao.Properties.MagID.eq(magID), BookmarkDao.Properties.Page.eq(pageno)).list();
	}

	@Override
	public List<Bookmark> selectAll(String magID) {
		return mBookmarkDAO.queryBuilder().where(BookmarkDao.Properties.MagID.eq(magID)).orderDesc(BookmarkDao.Properties.CREATION).list();
	}

	@Override
	public List<Bookmark> selectAllDistinct() {
		List<Bookmark> bookmarks = new ArrayList<Bookmark>();
		// GROUP BY on the magazine ID column yields one row per magazine; which bookmark of each
		// group SQLite returns is not specified by the query.
		Cursor c = mBookmarkDAO.getDatabase().rawQuery("SELECT * FROM " + mBookmarkDAO.getTablename() + " GROUP BY " + BookmarkDao.Properties.MagID.columnName, null);
		try {
			while (c.moveToNext()) {
				// Offset 0 fits because SELECT * returns the table's columns in the order
				// readEntity expects.
				bookmarks.add(mBookmarkDAO.readEntity(c, 0));
			}
		} finally {
			c.close();
		}
		return bookmarks;
	}

	@Override
	public List<Bookmark> hasBookmarks() {
		// Yields at most one element, the newest bookmark; an empty list means none exist.
		return mBookmarkDAO.queryBuilder().orderDesc(BookmarkDao.Properties.CREATION).limit(1).list();
	}

	@Override
	public int update(String magID, int pageno, String extTitle) {
		// At least one bookmark must match magID and pageno; otherwise get(0) throws. Only the
		// first match is renamed, and 0 is returned either way.
		List<Bookmark> list = select(magID, pageno);
		long id = list.get(0).getId();
		Bookmark bookmark = mBookmarkDAO.load(id);
		bookmark.setName(extTitle);
		mBookmarkDAO.update(bookmark);
		return 0;
	}

	@Override
	public int delete(Long id) {
		 // Bulk delete by primary key; any Bookmark objects already held in memory stay attached
		 // to the session.
		 mBookmarkDAO.queryBuilder().where(BookmarkDao.Properties.Id.eq(id)).buildDelete().executeDeleteWithoutDetachingEntities();
		return 0;
	}
}
