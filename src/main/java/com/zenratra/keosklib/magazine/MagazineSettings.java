package com.zenratra.keosklib.magazine;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * How an issue is shown.
 */
@Root(name = "settings", strict = false)
public class MagazineSettings {

    /**
     * Whether the first spread holds the cover alone or two pages.
     */
    public enum FirstSpread {
        SINGLE_PAGE, TWO_PAGES
    }

    /**
     * Without the attribute this default stays. The value is read through CustomEnumMatcher, e.g.
     * "two-pages".
     */
    @Attribute(name = "firstSpread", required = false)
    private FirstSpread mFirstSpread = FirstSpread.SINGLE_PAGE;

    public MagazineSettings() {
    }

    public boolean startsWith2Pages() {
        return mFirstSpread == FirstSpread.TWO_PAGES;
    }
}
