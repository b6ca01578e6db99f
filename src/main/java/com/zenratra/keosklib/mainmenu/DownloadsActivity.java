/*
 * Screen listing downloaded cover items, read from the database on creation, in a grid of one
 * column in portrait and three otherwise, with each item pushed right by a left inset computed
 * from the parent width. The adapter built here receives this activity as its context, opens or
 * deletes covers through broadcasts, and calls reloadList after a delete so the grid is read again
 * from the database. The close button records a tracking event before finishing.
 */
package com.zenratra.keosklib.mainmenu;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.tracking.TrackingManager;

public class DownloadsActivity extends Activity {

    //<editor-fold desc="Members">
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private DownloadsAdapter mAdapter;
    //</editor-fold>

    //<editor-fold desc="Initialization">
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloads);

        // Load downloaded cover items
        CoverItemList downloadedCoverItems = DatabaseFacade.getDownloadedCoverItems(null, this);

        mRecyclerView = (RecyclerView) findViewById(R.id.downloads_recycler_view);
        // The span count is set from the current orientation on every layout pass, before the
        // parent lays out children, so a rotation that re-lays out the grid switches between one
        // and three columns without a new manager.
        mLayoutManager = new GridLayoutManager(this, 1) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    setSpanCount(1);
                } else {
                    setSpanCount(3);
                }
                super.onLayoutChildren(recycler, state);
            }
        };
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new DownloadsAdapter(downloadedCoverItems.getCoverItems(), this);
        mRecyclerView.setAdapter(mAdapter);

        // Space items horizontally based on screen orientation
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // The cast holds because the manager set on this RecyclerView is a
                // GridLayoutManager.
                final GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
                final int numColumns = layoutManager.getSpanCount();

                if (numColumns == 0) {
                    super.getItemOffsets(outRect, view, parent, state);
                } else {
                    int position = parent.getChildViewHolder(view).getAdapterPosition(); // item position

                    int col = position % layoutManager.getSpanCount();
                    int width = parent.getWidth();

                    final int itemDecorationWidth = 233;
                    // Free width is split into numColumns+1 gaps and the left inset grows with the
                    // column: width 1080 with 3 columns gives (1080-699)/4 = 95, so columns 0, 1
                    // and 2 get 0, 31 and 63.
                    int spacePerSide = (width - numColumns * itemDecorationWidth) / (numColumns + 1);
                    int leftSpace = spacePerSide * col / numColumns;

                    outRect.left = leftSpace;
                }
            }
        });
    }
    //</editor-fold>

    //<editor-fold desc="Interaction">
    public void closeButtonClicked(View view) {
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.DOWNLOADEDISSUES_CLOSE_CLICK, null, 0, null);
        finish();
    }
    //</editor-fold>

    //<editor-fold desc="Visualization">
    public void reloadList() {
        // Runs a fresh database query and hands the new list to the adapter, which rebinds every
        // row.
        CoverItemList downloadedCoverItems = DatabaseFacade.getDownloadedCoverItems(null, this);
        mAdapter.updateList(downloadedCoverItems.getCoverItems());
    }
    //</editor-fold>
}
