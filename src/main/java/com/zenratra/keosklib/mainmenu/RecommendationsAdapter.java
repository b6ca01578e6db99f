/*
 * Adapter that shows each recommendation as a row with title, description, an icon and a download
 * button that opens the recommendation's link. onBindViewHolder fills the texts, passes the link
 * to setAppUrlString, which stores it for the click handler and shows the button only for links
 * with a scheme, then asks one shared ImageDownloader to load the icon. Every icon download uses
 * the same listener, which replaces the finished bitmap with a rounded copy.
 */
package com.zenratra.keosklib.mainmenu;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.download.ImageDownloader;
import com.zenratra.keosklib.serverapi.auth.AuthenticationAppSettings;
import com.zenratra.keosklib.util.Paths;

import java.io.File;
import java.util.List;

public class RecommendationsAdapter extends RecyclerView.Adapter<RecommendationsAdapter.RecommendationsViewHolder> {

    //<editor-fold desc="RecommendationsViewHolder">
    public class RecommendationsViewHolder extends RecyclerView.ViewHolder {

        public ImageView mImageView;
        public TextView mTitleView;
        public TextView mDescriptionView;
        private TextView mButtonView;
        /**
         * Set on each bind and read only when the button is clicked, so a recycled holder opens
         * the link of its current row.
         */
        private String mAppUrlString;

        public RecommendationsViewHolder(View view) {
            super(view);
            mImageView = (ImageView) view.findViewById(R.id.recommendation_image_view);
            mTitleView = (TextView) view.findViewById(R.id.recommendation_title);
            mDescriptionView = (TextView) view.findViewById(R.id.recommendation_description);

            mButtonView = (TextView) view.findViewById(R.id.recommendation_download_button);
            mButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent appLinkIntent = new Intent(Intent.ACTION_VIEW);
                    appLinkIntent.setData(Uri.parse(mAppUrlString));
                    // Uses the adapter's context, which can start an activity because it is the
                    // hosting Activity. A link that no app handles opens nothing.
                    try {
                        mContext.startActivity(appLinkIntent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * A null link, or one such as a bare word with no colon, yields no scheme and hides the
         * button.
         */
        public void setAppUrlString(String urlString) {
            mAppUrlString = urlString;

            boolean urlIsValid = false;
            // Uri.parse does not check syntax, so a link counts as valid only when it has a
            // scheme; an empty one has none.
            if ((urlString != null) && (Uri.parse(urlString).getScheme() != null)) urlIsValid = true;

            // Both branches are needed because holders are recycled: a row without a link must
            // hide a button left visible by an earlier row, and GONE also frees its space.
            if (urlIsValid) {
                mButtonView.setVisibility(View.VISIBLE);
            } else {
                mButtonView.setVisibility(View.GONE);
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="Members">
    private List<AuthenticationAppSettings.Recommendation> mRecommendations;
    private Context mContext;
    private ImageDownloader mImageDownloader;
    /**
     * A single listener instance serves every row; it works only on the ImageView passed to
     * onDownloadFinished, so it holds no per-row state.
     */
    private ImageDownloader.SimpleImageDownloadListener mListener;
    //</editor-fold>

    //<editor-fold desc="Initialization">
    public RecommendationsAdapter(List<AuthenticationAppSettings.Recommendation> recommendations, Context context) {
        mRecommendations = recommendations;
        mContext = context;

        File coverFolder = null;
        try {
            // If storage is not mounted the failure is only logged and the downloader gets a null
            // folder.
            coverFolder = Paths.createFolder(Paths.getPath(context, Paths.PathType.COVERS, null));
        } catch (Paths.MediaNotMountedException e) {
            e.printStackTrace();
        }
        mImageDownloader = new ImageDownloader(true, coverFolder, 17, 30, -1, null);
        mListener = new ImageDownloader.SimpleImageDownloadListener() {
            // Start and abort need no handling here; the view is left as the downloader left it.
            @Override
            public void onDownloadStarted() {}

            @Override
            public void onDownloadFinished(ImageView imageView) {
                // Set round corners relative to the image width
                Bitmap originalBitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                // The cast requires the downloader to have set a BitmapDrawable on the view before
                // calling this.
                RoundedBitmapDrawable roundedImgDrawable = RoundedBitmapDrawableFactory.create(mContext.getResources(), originalBitmap);
                // The radius is a fifth of the bitmap width, so a 120 px wide icon gets 24 px
                // corners.
                roundedImgDrawable.setCornerRadius(originalBitmap.getWidth() * 0.2F);
                imageView.setImageBitmap(null);
                imageView.setImageDrawable(roundedImgDrawable);
            }

            @Override
            public void onDownloadAborted(boolean connError, String reason) {}
        };
    }
    //</editor-fold>

    //<editor-fold desc="Visualization">
    @Override
    public RecommendationsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recommendation_item, parent, false);
        return new RecommendationsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecommendationsViewHolder holder, int position) {
        // Position indexes the recommendations list as given; the list is never replaced after
        // construction.
        AuthenticationAppSettings.Recommendation recommendation = mRecommendations.get(position);
        holder.mTitleView.setText(recommendation.getRecommendation_title());
        holder.mDescriptionView.setText(recommendation.getRecommendation_description());
        // The link is set on every bind so the button's visibility always matches the row being
        // shown.
        holder.setAppUrlString(recommendation.getRecommendation_play_store_link());

        // Load icon image
        mImageDownloader.downloadImage(recommendation.getRecommendation_icon(), holder.mImageView, null, null, mListener, 0);
    }

    @Override
    public int getItemCount() {
        return mRecommendations.size();
    }
    //</editor-fold>
}
