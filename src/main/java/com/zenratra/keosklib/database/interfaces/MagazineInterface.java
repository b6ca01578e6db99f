/*
 * Declares storage of magazine XML with checksum, group, owner and page count; a magazine links to
 * its article overview by an ID set on insert or later through updateArticleOverviewID.
 */
package com.zenratra.keosklib.database.interfaces;

import database.Magazine;

import java.util.List;

public interface MagazineInterface {

    long insert(long checksum, int groupID, String magID, byte[] magXml, int ownerID, int pages, long articleOverviewID);

    Magazine select(String magId);

    List<Magazine> selectAll();

    void update(long checksum, int groupID, String magID, byte[] xml, int ownerID, int pages);

    int updateArticleOverviewID(String magId, long articleOverviewId);

    int delete(String magID);
}
