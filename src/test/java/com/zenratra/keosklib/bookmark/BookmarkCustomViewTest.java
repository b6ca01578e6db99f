/*
 * Tests the bookmark panel against the app's real database. setUp creates a fresh active user and
 * two stored issues with random ids, and the tests insert bookmarks through the bookmark DAO. They
 * then build a BookmarkCustomView, load it and read its rows as "title / detail" strings. One test
 * covers ordering, filtering by user, and the click and delete callbacks; the other covers the
 * empty state.
 */
package com.zenratra.keosklib.bookmark;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.BookmarkInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import database.Bookmark;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The menu's bookmarks panel. The database lives for the whole test run, so each test has its own
 * user and issues.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarkCustomViewTest {

    private Activity mActivity;
    private BookmarkInterface mBookmarks;
    /**
     * Unique per test, so bookmarks left in the shared database by earlier tests belong to other
     * users and don't show up.
     */
    private long mUserId;
    private String mSpring;
    private String mSummer;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mBookmarks = DatabaseManager.getInstance().getDAOFactory().getBookmarkDAO(mActivity);
        mUserId = newActiveUser();
        mSpring = storedIssue("Spring Issue");
        mSummer = storedIssue("Summer Issue");
    }

    private long newActiveUser() {
        // A random app id keeps this user apart from the ones earlier tests created; the active
        // user's id is then read back.
        DatabaseFacade.initUser(new DatabaseFacade.DatabaseResponse(), mActivity, "app-" + UUID.randomUUID());
        return DatabaseFacade.getActiveUserID(mActivity);
    }

    private String storedIssue(String title) {
        String magId = "mag-" + UUID.randomUUID();
        // The random magazine id keeps each test's issues apart. Only the title is checked in the
        // rows below, and the other constructor values are not checked here.
        DatabaseFacade.addMagazineAttribute(mActivity, new CoverItem(magId, 7, title, "About " + title, 6, 1000,
                0L, "xs", "s", "m", "l", "xl", false, "ext-" + magId, "grp-1"));
        return magId;
    }

    /** Bookmarks one page; a few ms apart so their creation times differ. */
    private void bookmark(String magId, long userId, int page) throws InterruptedException {
        mBookmarks.insert(magId, null, userId, page, null, null);
        // If two inserts fell in the same millisecond, the newest-first row order asserted in the
        // test could come out either way.
        Thread.sleep(5);
    }

    private static String row(BookmarkCustomView panel, int index) {
        LinearLayout list = (LinearLayout) panel.findViewById(R.id.bookmark_list);
        // Rows are the list's direct children in display order, each a BookmarkListItem, with
        // index 0 as the top row.
        BookmarkListItem item = (BookmarkListItem) list.getChildAt(index);
        return ((TextView) item.findViewById(R.id.bookmark_list_item_title)).getText() + " / "
                + ((TextView) item.findViewById(R.id.bookmark_list_item_detail)).getText();
    }

    private static int rows(BookmarkCustomView panel) {
        return ((LinearLayout) panel.findViewById(R.id.bookmark_list)).getChildCount();
    }

    @Test
    public void listsTheActiveUsersBookmarksNewestFirstOpensAndDeletesOne() throws Exception {
        bookmark(mSpring, mUserId, 3);
        bookmark(mSummer, mUserId, 5);
        bookmark(mSpring, mUserId, 7);
        // A different user's id: the panel must leave this bookmark out, giving three rows, not
        // four.
        bookmark(mSummer, mUserId + 1000, 2); // someone else's

        BookmarkCustomView panel = new BookmarkCustomView(mActivity, null);
        final Bookmark[] clicked = new Bookmark[1];
        final CoverItem[] clickedCover = new CoverItem[1];
        final int[] deleted = new int[1];
        panel.setListener(new BookmarkListItem.BookmarkActionCallback() {
            public void bookmarkClicked(Bookmark bookmark, CoverItem coverItem) {
                clicked[0] = bookmark;
                clickedCover[0] = coverItem;
            }

            public void bookmarkDeleted() {
                deleted[0]++;
            }

            public void bookmarkAdded() {
            }
        });
        // hasBookmarks already answers correctly before loadData has filled any rows.
        assertTrue(panel.hasBookmarks());
        panel.loadData(mActivity);

        assertEquals(3, rows(panel));
        // Newest first: the pages were bookmarked in the order 3, 5, 7, so the rows read 7, 5, 3
        // across both issues.
        assertEquals("Spring Issue / Page 7", row(panel, 0));
        assertEquals("Summer Issue / Page 5", row(panel, 1));
        assertEquals("Spring Issue / Page 3", row(panel, 2));

        LinearLayout list = (LinearLayout) panel.findViewById(R.id.bookmark_list);
        // Clicking a row hands the listener both the bookmark and its issue's cover, here page 7
        // of the Spring issue.
        list.getChildAt(0).performClick();
        assertEquals(7, clicked[0].getPage());
        assertEquals(mSpring, clickedCover[0].getMagId());

        // Deleting the middle row (Summer, page 5) notifies the listener once and removes the row
        // from the panel without another loadData call.
        list.getChildAt(1).findViewById(R.id.bookmark_list_item_delete).performClick();
        assertEquals(1, deleted[0]);
        assertEquals(2, rows(panel));
        assertEquals("Spring Issue / Page 7", row(panel, 0));
        assertEquals("Spring Issue / Page 3", row(panel, 1));
        // only the other user's bookmark of that issue is left
        assertEquals(1, mBookmarks.selectAll(mSummer).size());
    }

    @Test
    public void withoutBookmarksThePanelSaysSo() {
        BookmarkCustomView panel = new BookmarkCustomView(mActivity, null);
        assertFalse(panel.hasBookmarks());
        panel.loadData(mActivity);

        assertEquals(0, rows(panel));
        // With no bookmarks no rows are added, and the separate empty-state view is shown instead.
        assertEquals(View.VISIBLE, panel.findViewById(R.id.bookmark_empty).getVisibility());
    }
}
