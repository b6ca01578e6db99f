package com.zenratra.keosklib.bookmark;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.factory.DAOFactory;
import com.zenratra.keosklib.database.interfaces.BookmarkInterface;

import database.Bookmark;
import database.MagazineCoverAttributes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The bookmarks panel: the active user's bookmarks, newest first, each to open or delete. In a
 * viewer it lists the open issue's and adds its page.
 */
public class BookmarkCustomView extends LinearLayout {

    private BookmarkListItem.BookmarkActionCallback mListener;

    private LinearLayout mList;

    private View mEmptyText;

    private View mMagazineHeader;

    /**
     * Null until setMagazinePage is called. Null means the panel lists the bookmarks of every
     * issue.
     */
    private String mMagID;

    private String mTitle;

    /**
     * Stays 0 until setMagazinePage is called.
     */
    private int mPage;

    public BookmarkCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.bookmark_custom_view, this, true);
        mList = (LinearLayout) findViewById(R.id.bookmark_list);
        mEmptyText = findViewById(R.id.bookmark_empty);
        mMagazineHeader = findViewById(R.id.bookmark_magazine_header);
        findViewById(R.id.bookmark_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        findViewById(R.id.bookmark_add).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addBookmark();
            }
        });
    }

    public void setListener(BookmarkListItem.BookmarkActionCallback listener) {
        mListener = listener;
    }

    /** The header naming the open issue; off where the panel lists every issue's bookmarks. */
    public void setMagazineHeaderVisibility(boolean visible) {
        mMagazineHeader.setVisibility(visible ? VISIBLE : GONE);
    }

    /** In a viewer: the open issue and its page on screen, which the header's add button bookmarks. */
    public void setMagazinePage(String magID, String title, int page) {
        mMagID = magID;
        mTitle = title;
        mPage = page;
    }

    /**
     * Bookmarks the page unless it has a bookmark already; the list reloads before the listener
     * hears of it.
     */
    private void addBookmark() {
        BookmarkInterface bookmarks = DatabaseManager.getInstance().getDAOFactory().getBookmarkDAO(getContext());
        // The lookup is by issue and page, so a second tap on add for the same page does nothing.
        if (!bookmarks.select(mMagID, mPage).isEmpty()) {
            return;
        }
        // The bookmark is stored under the active user, with the title from setMagazinePage.
        bookmarks.insert(mMagID, null, DatabaseFacade.getActiveUserID(getContext()), mPage, mTitle, null);
        loadData(getContext());
        if (mListener != null) {
            mListener.bookmarkAdded();
        }
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public boolean hasBookmarks() {
        // The mMagID filter is not applied here, so this counts the active user's bookmarks in
        // every issue.
        return !activeUserBookmarks(getContext()).isEmpty();
    }

    /**
     * Fills the list anew. A row's delete removes the bookmark and reloads the list before the
     * listener hears of it.
     */
    public void loadData(final Context context) {
        // The rows are rebuilt from scratch each time, and all of them share one rowCallback.
        mList.removeAllViews();
        BookmarkListItem.BookmarkActionCallback rowCallback = new BookmarkListItem.BookmarkActionCallback() {
            @Override
            public void bookmarkClicked(Bookmark bookmark, CoverItem coverItem) {
                if (mListener != null) {
                    mListener.bookmarkClicked(bookmark, coverItem);
                }
            }

            @Override
            public void bookmarkDeleted() {
                // The list reloads before the listener is told, so a hasBookmarks call from the
                // listener already sees the deletion.
                loadData(context);
                if (mListener != null) {
                    mListener.bookmarkDeleted();
                }
            }

            @Override
            public void bookmarkAdded() {
                loadData(context);
                if (mListener != null) {
                    mListener.bookmarkAdded();
                }
            }
        };
        for (BookmarkEntry entry : activeUserBookmarks(context)) {
            // in a viewer, the open issue's bookmarks only
            if (mMagID == null || mMagID.equals(entry.mBookmark.getMagID())) {
                mList.addView(new BookmarkListItem(context, entry.mBookmark, entry.mCoverItem, rowCallback));
            }
        }
        // The empty text shows when the filter leaves no row, even if other issues have bookmarks.
        mEmptyText.setVisibility(mList.getChildCount() == 0 ? VISIBLE : GONE);
    }

    /**
     * The active user's bookmarks, newest first. A bookmark is listed only while its issue's
     * cover is stored, since the issue is opened from it.
     */
    private static List<BookmarkEntry> activeUserBookmarks(Context context) {
        List<BookmarkEntry> entries = new ArrayList<BookmarkEntry>();
        long userId = DatabaseFacade.getActiveUserID(context);
        DAOFactory daoFactory = DatabaseManager.getInstance().getDAOFactory();
        BookmarkInterface bookmarks = daoFactory.getBookmarkDAO(context);
        // one row per issue, then each issue's bookmarks
        for (Bookmark issue : bookmarks.selectAllDistinct()) {
            List<MagazineCoverAttributes> attributes = daoFactory.getMagazineCoverAttributesDAO(context).select(issue.getMagID());
            if (attributes.isEmpty()) {
                continue;
            }
            // The issue's first attribute row gives one CoverItem, which all of that issue's
            // bookmarks share.
            CoverItem coverItem = new CoverItem(attributes.get(0));
            for (Bookmark bookmark : bookmarks.selectAll(issue.getMagID())) {
                // getUserID is boxed, and == against a long unboxes it. Without the null check, a
                // bookmark with no user would throw here instead of being skipped.
                if (bookmark.getUserID() != null && bookmark.getUserID() == userId) {
                    entries.add(new BookmarkEntry(bookmark, coverItem));
                }
            }
        }
        Collections.sort(entries, new Comparator<BookmarkEntry>() {
            @Override
            public int compare(BookmarkEntry a, BookmarkEntry b) {
                // b is compared with a, so the newest bookmark comes first.
                return creation(b).compareTo(creation(a));
            }
        });
        return entries;
    }

    private static Date creation(BookmarkEntry entry) {
        Date creation = entry.mBookmark.getCreation();
        // A missing creation date counts as the epoch, so such bookmarks sort last.
        return creation != null ? creation : new Date(0);
    }

    private static class BookmarkEntry {

        final Bookmark mBookmark;
        final CoverItem mCoverItem;

        BookmarkEntry(Bookmark bookmark, CoverItem coverItem) {
            mBookmark = bookmark;
            mCoverItem = coverItem;
        }
    }
}
