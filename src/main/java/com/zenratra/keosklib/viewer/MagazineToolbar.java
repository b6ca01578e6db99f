package com.zenratra.keosklib.viewer;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenratra.keosklib.R;

/**
 * The viewers' bar over the issue: close, the title and the switch between pages and
 * articles. A tap on the issue shows or hides it, unless it is held on screen.
 */
public class MagazineToolbar extends LinearLayout {

    public interface MagazineToolbarListener {
        void onCloseClicked();

        void onSwitchViewerClicked();
    }

    private boolean mCanHideToolbar = true;

    public MagazineToolbar(Context context, String title, boolean canSwitchViewer, final MagazineToolbarListener listener) {
        super(context);
        setId(R.id.magazine_toolbar);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(getResources().getColor(R.color.colorMagazineToolbar));
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        Button closeButton = new Button(context);
        closeButton.setId(R.id.magazine_toolbar_close);
        closeButton.setText(R.string.close);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCloseClicked();
            }
        });
        addView(closeButton);

        TextView titleView = new TextView(context);
        titleView.setId(R.id.magazine_toolbar_title);
        titleView.setText(title);
        titleView.setTextColor(getResources().getColor(R.color.colorMagazineToolbarText));
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        if (canSwitchViewer) {
            Button switchButton = new Button(context);
            switchButton.setId(R.id.magazine_toolbar_switch);
            switchButton.setText(R.string.magazine_toolbar_switch);
            switchButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onSwitchViewerClicked();
                }
            });
            addView(switchButton);
        }
    }

    /**
     * The page viewer's bookmarks button.
     */
    public void addBookmarksButton(OnClickListener listener) {
        Button bookmarksButton = new Button(getContext());
        bookmarksButton.setId(R.id.magazine_toolbar_bookmarks);
        bookmarksButton.setText(R.string.magazine_toolbar_bookmarks);
        bookmarksButton.setOnClickListener(listener);
        addView(bookmarksButton);
    }

    public void showToolbar() {
        setVisibility(VISIBLE);
    }

    public void hideToolbar() {
        if (mCanHideToolbar) {
            setVisibility(GONE);
        }
    }

    public void toggleToolbar() {
        if (getVisibility() == VISIBLE) {
            hideToolbar();
        } else {
            showToolbar();
        }
    }

    /**
     * While the toolbar may not hide, it stays on screen.
     */
    public void setCanHideToolbar(boolean canHideToolbar) {
        mCanHideToolbar = canHideToolbar;
        if (!canHideToolbar) {
            showToolbar();
        }
    }

    /**
     * After a jump the bar gets out of the way of the issue.
     */
    public void hideOpenedViews() {
        hideToolbar();
    }
}
