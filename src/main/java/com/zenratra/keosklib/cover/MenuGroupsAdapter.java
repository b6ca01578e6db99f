/*
 * Adapts a list of shop groups to a RecyclerView with one extra leading row. Row 0 stands for all
 * groups and calls showAllGroupsCovers. Row n maps to mGroups.get(n - 1) and calls showGroupCovers
 * with that group's id. The list is held by reference, not copied, so the owner must call a notify
 * method after changing it.
 */
package com.zenratra.keosklib.cover;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.interfaces.MenuGroupsDelegateInterface;
import com.zenratra.keosklib.serverapi.overview.GroupWithLatestIssueDownloadApiCall;

import java.util.ArrayList;

/**
 * The menu's shop groups: a first row for all issues, then one row per group. A tap hands the
 * choice to the delegate.
 */
public class MenuGroupsAdapter extends RecyclerView.Adapter<MenuGroupsAdapter.GroupViewHolder> {

    private final ArrayList<GroupWithLatestIssueDownloadApiCall.Group> mGroups;

    private final Context mContext;

    private final MenuGroupsDelegateInterface mDelegate;

    public MenuGroupsAdapter(ArrayList<GroupWithLatestIssueDownloadApiCall.Group> groups, Context context,
                             MenuGroupsDelegateInterface delegate) {
        mGroups = groups;
        mContext = context;
        mDelegate = delegate;
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row layout's root must be a TextView, or this cast fails.
        TextView row = (TextView) LayoutInflater.from(mContext).inflate(R.layout.menu_groups_item, parent, false);
        return new GroupViewHolder(row);
    }

    @Override
    public void onBindViewHolder(GroupViewHolder holder, int position) {
        // position 0 is "all issues", the groups follow
        final GroupWithLatestIssueDownloadApiCall.Group group = position == 0 ? null : mGroups.get(position - 1);
        holder.mTitle.setText(group == null ? mContext.getString(R.string.menu_groups_all) : group.getTitle());
        // A new listener is set on each bind and captures this position's group, so a recycled row
        // never acts for the group it showed before.
        holder.mTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (group == null) {
                    mDelegate.showAllGroupsCovers();
                } else {
                    mDelegate.showGroupCovers(group.getId());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // One more than the number of groups, for the leading row. An empty group list still shows
        // the all-issues row, so the count is 1.
        return mGroups.size() + 1;
    }

    static class GroupViewHolder extends RecyclerView.ViewHolder {

        final TextView mTitle;

        GroupViewHolder(TextView title) {
            super(title);
            mTitle = title;
        }
    }
}
