/*
 * Adapter that shows downloaded cover items as rows with a title, a cover image fetched through
 * one shared ImageDownloader, and a delete action. Tapping a cover sends a local open broadcast
 * and finishes the hosting activity; delete asks for confirmation, sends a local delete broadcast
 * and, 100 ms later, asks the hosting DownloadsActivity to reload. The context passed in is cast
 * to Activity and to DownloadsActivity in these handlers, so it must be that activity.
 */
package com.zenratra.keosklib.mainmenu;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.download.ImageDownloader;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.Paths;

import java.io.File;
import java.util.List;

public class DownloadsAdapter extends RecyclerView.Adapter<DownloadsAdapter.DownloadsViewHolder> {

    //<editor-fold desc="DownloadsViewHolder">
    public class DownloadsViewHolder extends RecyclerView.ViewHolder {

        public ImageView mImageView;
        public TextView mTitleView;
        public TextView mDeleteView;
        public CoverItem mCoverItem;
        public Context mContext;

        public DownloadsViewHolder(View itemView) {
            super(itemView);
            mImageView = (ImageView) itemView.findViewById(R.id.downloads_image_view);
            mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.DOWNLOADEDISSUES_COVER_CLICK, null, 0, null);

                    // Send intent to open cover
                    Intent openCoverIntent = new Intent("cover_manager_action_open");
                    openCoverIntent.addCategory("cover_manager_category");
                    openCoverIntent.putExtra("cover_manager_cover_item", mCoverItem);
                    // Local broadcasts reach only receivers registered in this app that match both
                    // the action and the category added above.
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(openCoverIntent);

                    ((Activity) mContext).finish();
                }
            });
            mTitleView = (TextView) itemView.findViewById(R.id.downloads_title);
            mDeleteView = (TextView) itemView.findViewById(R.id.downloads_delete);
            mDeleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tracking happens before the dialog shows, so a delete that is then cancelled
                    // is still recorded.
                    TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.DOWNLOADEDISSUES_DELETE_CLICK, null, 0, null);

                    // Display confirmation popup
                    AlertDialog.Builder popupBuilder = new AlertDialog.Builder(mContext);
                    popupBuilder.setMessage(R.string.DeleteMagazineQuestionKey);
                    popupBuilder.setPositiveButton(R.string.OkKey, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Send intent to delete cover
                            Intent deleteCoverIntent = new Intent("cover_manager_action_delete");
                            deleteCoverIntent.addCategory("cover_manager_category");
                            deleteCoverIntent.putExtra("cover_manager_cover_item", mCoverItem);
                            // sendBroadcast only queues delivery on the main thread, so the reload
                            // is posted 100 ms later on a handler for the clicking thread instead
                            // of running at once.
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(deleteCoverIntent);

                            // Update list after a short delay
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ((DownloadsActivity) mContext).reloadList();
                                }
                            }, 100);
                        }
                    });
                    // Cancel does nothing beyond the dismissal the dialog performs on any button
                    // press; only OK sends the delete.
                    popupBuilder.setNegativeButton(R.string.CancelKey, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Dismiss popup
                        }
                    });
                    popupBuilder.show();
                }
            });
        }
    }
    //</editor-fold>

    //<editor-fold desc="Members">
    private List<CoverItem> mCoverItems;
    /**
     * One downloader serves every row; its arguments are fixed here and not changed later.
     */
    private ImageDownloader mImageDownloader;
    private Context mContext;
    //</editor-fold>

    //<editor-fold desc="Initialization">
    public DownloadsAdapter(List<CoverItem> coverItems, Context context) {
        mCoverItems = coverItems;
        mContext = context;

        // Download covers
        File coverFolder = null;
        try {
            // If storage is not mounted the exception is only logged, coverFolder stays null and
            // the downloader is built with a null folder.
            coverFolder = Paths.createFolder(Paths.getPath(context, Paths.PathType.COVERS, null));
        } catch (Paths.MediaNotMountedException e) {
            e.printStackTrace();
        }
        mImageDownloader = new ImageDownloader(true, coverFolder, 17, 30, -1, null);
    }
    //</editor-fold>

    //<editor-fold desc="Visualization">
    public void updateList(List<CoverItem> coverItems) {
        // Replaces the list reference rather than copying it and rebinds every visible row.
        mCoverItems = coverItems;
        notifyDataSetChanged();
    }

    @Override
    public DownloadsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets the parent's layout params apply while leaving
        // attachment to RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.downloads_item, parent, false);
        return new DownloadsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DownloadsViewHolder holder, int position) {
        // Position indexes mCoverItems directly, so getItemCount must match the list last given to
        // the constructor or updateList.
        CoverItem coverItem = mCoverItems.get(position);
        holder.mTitleView.setText(coverItem.getTitle());
        holder.mContext = mContext;
        holder.mCoverItem = coverItem;

        // Load cover image
        mImageDownloader.downloadImage(coverItem.getMediumCoverUrl(), holder.mImageView, null, null, null, 0);
    }

    @Override
    public int getItemCount() {
        return mCoverItems.size();
    }
    //</editor-fold>
}
