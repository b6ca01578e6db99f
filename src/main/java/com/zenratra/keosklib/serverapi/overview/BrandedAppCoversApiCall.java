package com.zenratra.keosklib.serverapi.overview;

import android.content.Context;

import java.util.Locale;

/**
 * The storefront's covers, newest first: count covers from offset (count 0 = all).
 */
public class BrandedAppCoversApiCall extends AbstractCoverApiCall<CoverListResponse> {

    public BrandedAppCoversApiCall(Context context, int offset, int count) {
        // Locale.US keeps the digits ASCII on any device locale. Offset 20, count 10 gives
        // "?offset=20&count=10".
        super(context, String.format(Locale.US, "/clientapi/v1/magazines/branded_app?offset=%d&count=%d", offset, count),
                CoverListResponse.class);
    }
}
