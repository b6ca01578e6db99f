package com.zenratra.keosklib.cover.newstorefront;

import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall;

import java.util.List;

/**
 * Lists providers by group name; tapping a row hands its provider to the owning ProvidersActivity.
 */
public class ProvidersAdapter extends RecyclerView.Adapter<ProvidersAdapter.ProvidersViewHolder> {

    private List<MagazineProductsApiCall.MagazineProductExtsub> mProviders;
    private ProvidersActivity mActivity;

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class ProvidersViewHolder extends RecyclerView.ViewHolder {

        public TextView mTextView;
        /**
         * Filled in by onBindViewHolder; it stays null until the holder is bound for the first
         * time.
         */
        public MagazineProductsApiCall.MagazineProductExtsub mProvider = null;

        public ProvidersViewHolder(TextView textView) {
            super(textView);
            mTextView = textView;

            mTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads mProvider when the tap happens, not when the holder was built, so a
                    // recycled holder reports whatever item was bound to it last.
                    mActivity.showLoginView(mProvider);
                }
            });
        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public ProvidersAdapter(List<MagazineProductsApiCall.MagazineProductExtsub> dataset, ProvidersActivity activity) {
        mProviders = dataset;
        mActivity = activity;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ProvidersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // inflate the cardView
        View cardView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.providers_item, parent, false);

        // Create a new views
        ProvidersViewHolder vh = new ProvidersViewHolder((TextView) cardView);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ProvidersViewHolder holder, int position) {

        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        MagazineProductsApiCall.MagazineProductExtsub provider = mProviders.get(position);

        // Must be set on every bind, because holders get recycled between positions and the click
        // handler reads this field.
        holder.mProvider = provider;
        holder.mTextView.setText(provider.getGroup_name());
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mProviders.size();
    }
}
