package com.zenratra.keosklib.statistics;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * The statistics server's answer to a visit: the id of the session it opened.
 */
@Root(name = "visit", strict = false)
public class VisitResponseObject {

    /**
     * Optional, so an answer without sid parses with a null id, and the queued events are dropped.
     */
    @Attribute(name = "sid", required = false)
    private String mSessionId;

    public String getSessionId() {
        return mSessionId;
    }
}
