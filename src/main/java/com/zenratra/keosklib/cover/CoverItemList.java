package com.zenratra.keosklib.cover;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of covers, with the index of the selected cover.
 */
public class CoverItemList {

    private final List<CoverItem> mCoverItems;
    /**
     * Starts at 0 and is never checked against the list's size.
     */
    private int mIndex;

    public CoverItemList() {
        this(new ArrayList<CoverItem>());
    }

    /**
     * The list passed in is kept, not copied, so the caller's later changes show here.
     */
    public CoverItemList(List<CoverItem> coverItems) {
        mCoverItems = coverItems;
    }

    /** The list itself, not a copy. */
    public List<CoverItem> getCoverItems() {
        return mCoverItems;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        mIndex = index;
    }
}
