package com.zenratra.keosklib.magazine.search;

import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

import java.util.HashMap;
import java.util.Map;

/**
 * The texts of an issue's pages for the search:
 * &lt;texts&gt;&lt;page number="1"&gt;text&lt;/page&gt;...&lt;/texts&gt;
 */
@Root(name = "texts", strict = false)
public class TextXmlMap {

    /**
     * Entries sit directly under texts, with the page number as an attribute. Without any page
     * entries the map stays empty rather than null.
     */
    @ElementMap(entry = "page", key = "number", attribute = true, inline = true, required = false)
    private Map<Integer, String> mMap = new HashMap<Integer, String>();

    public TextXmlMap() {
    }

    /**
     * Page number to page text.
     */
    public Map<Integer, String> getMap() {
        return mMap;
    }
}
