/*
 * Builds the request path for a single cover. Uri.encode stops an id with slashes or spaces from
 * breaking the path, and CoverItem is passed as the response class.
 */
package com.zenratra.keosklib.serverapi.overview;

import android.content.Context;
import android.net.Uri;

import com.zenratra.keosklib.cover.CoverItem;

/**
 * One issue's cover, by its external id.
 */
public class CoverInfoApiCall extends AbstractCoverApiCall<CoverItem> {

    public CoverInfoApiCall(Context context, String magazineExternalId) {
        super(context, "/clientapi/v1/magazines/" + Uri.encode(magazineExternalId) + "/info", CoverItem.class);
    }
}
