package com.zenratra.keosklib.serverapi.overview;

import android.content.Context;
import android.net.Uri;

import java.util.Locale;

/**
 * The issues of one group (its id or external id), newest first: count covers from offset
 * (count 0 = all).
 */
public class GroupCoversApiCall extends AbstractCoverApiCall<CoverListResponse> {

    public GroupCoversApiCall(Context context, String groupId, int offset, int count) {
        // Locale.US keeps the %d numbers in ASCII digits; some device locales would write other
        // digits into the query.
        super(context, String.format(Locale.US, "/clientapi/v1/groups/%s/magazines?offset=%d&count=%d",
                Uri.encode(groupId), offset, count), CoverListResponse.class);
    }
}
