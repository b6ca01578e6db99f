/*
 * Builds one bookmark row: the cover's title, a detail line, and two click handlers. A tap on the
 * row only reports the bookmark and its cover to the callback. The delete button removes the
 * bookmark from the database itself and then tells the callback, which in the panel reloads the
 * whole list. A null callback is allowed; the delete still happens, just without notice.
 */
package com.zenratra.keosklib.bookmark;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.database.DatabaseManager;

import database.Bookmark;

/**
 * One row of the bookmarks panel: the issue, the page or article, and a delete button. A tap on
 * the row opens the bookmark.
 */
public class BookmarkListItem extends LinearLayout {

    /**
     * Implemented by the panel that owns the rows; the row itself never calls bookmarkAdded.
     */
    public interface BookmarkActionCallback {

        void bookmarkClicked(Bookmark bookmark, CoverItem coverItem);

        void bookmarkDeleted();

        void bookmarkAdded();
    }

    public BookmarkListItem(Context context, final Bookmark bookmark, final CoverItem coverItem,
                            final BookmarkActionCallback callback) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.bookmark_list_item, this, true);

        TextView title = (TextView) findViewById(R.id.bookmark_list_item_title);
        TextView detail = (TextView) findViewById(R.id.bookmark_list_item_detail);
        title.setText(coverItem.getTitle());
        // an article bookmark is named after its article, a page bookmark by its page
        if (bookmark.getArticleId() != null && bookmark.getName() != null) {
            detail.setText(bookmark.getName());
        } else {
            // A page bookmark fills its page number into the format string; for example page 12
            // gives that string with 12 inserted.
            detail.setText(context.getString(R.string.bookmarks_panel_page, bookmark.getPage()));
        }

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.bookmarkClicked(bookmark, coverItem);
                }
            }
        });

        findViewById(R.id.bookmark_list_item_delete).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deleted by id before the callback runs, so a reload in bookmarkDeleted no longer
                // finds the bookmark.
                DatabaseManager.getInstance().getDAOFactory().getBookmarkDAO(getContext()).delete(bookmark.getId());
                if (callback != null) {
                    callback.bookmarkDeleted();
                }
            }
        });
    }
}
