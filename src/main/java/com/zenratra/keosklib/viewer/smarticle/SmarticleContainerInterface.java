package com.zenratra.keosklib.viewer.smarticle;

import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.viewer.loadmanager.LoadManager;

/**
 * What the article pages need from the activity that shows them.
 */
public interface SmarticleContainerInterface {

    CoverItem getCoverItem();

    LoadManager getLoadManager();

    /**
     * The last article was swiped past.
     */
    void onSmarticleEndReached();
}
