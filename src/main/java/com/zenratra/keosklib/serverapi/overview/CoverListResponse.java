package com.zenratra.keosklib.serverapi.overview;

import com.zenratra.keosklib.cover.CoverItem;

import java.util.ArrayList;

/**
 * One page of covers as the server sends it; field names follow the JSON keys for Gson.
 */
public class CoverListResponse {

    private ArrayList<CoverItem> magazines;
    /**
     * Stays 0 when the key is missing, because Gson leaves absent primitive fields at their
     * default.
     */
    private int total_count;

    /** Never null; an answer without a list reads as empty. */
    public ArrayList<CoverItem> getMagazines() {
        if (magazines == null) {
            // The list is created once and then kept, so later calls return the same list.
            magazines = new ArrayList<CoverItem>();
        }
        return magazines;
    }

    /** How many covers the whole list holds, not just this page. */
    public int getTotal_count() {
        return total_count;
    }
}
