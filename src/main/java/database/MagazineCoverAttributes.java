/*
 * Holds one MAGAZINE_COVER_ATTRIBUTES row as 25 fields that the DAO reads and writes through the
 * getters and setters. Primitive fields correspond to NOT NULL columns and default to 0 or false
 * in a fresh object. The String fields and the boxed hasArticles and articleCount may be null, and
 * then map to NULL columns. magID is the primary key in MagazineCoverAttributesDao, so it has to
 * be set before the entity is stored or looked up by key.
 */
package database;

/**
 * Entity mapped to table "MAGAZINE_COVER_ATTRIBUTES".
 */
public class MagazineCoverAttributes {

    private int audio;
    /**
     * bytes is a long, unlike the int counters around it, so values above the int range fit.
     */
    private long bytes;
    private String details;
    private int downloads;
    private int galleries;
    private int groupID;
    /**
     * The three primitive flags are stored as 1 or 0 in INTEGER columns, and any nonzero value
     * reads back as true.
     */
    private boolean hasEarlierIssues;
    private boolean hasIndex;
    private boolean forSale;
    private int links;
    private String magID;
    private int ownerID;
    private int pages;
    /**
     * A long that the DAO stores unchanged in PUBLISH_TIMESTAMP; nothing in this class converts it
     * to a date.
     */
    private long publishTimestamp;
    private String title;
    private int videos;
    /**
     * Five cover URL strings of the same type sit in a row, and the constructor takes them in that
     * same order, so swapping two arguments compiles but puts each value in the wrong field.
     */
    private String xsmallCoverUrl;
    private String smallCoverUrl;
    private String mediumCoverUrl;
    private String largeCoverUrl;
    private String xlargeCoverUrl;
    private String magExtID;
    private String groupExternalId;
    /**
     * Boxed so that a missing value stays null and can be told apart from false; the DAO writes
     * null as NULL and maps NULL back to null.
     */
    private Boolean hasArticles;
    /**
     * Boxed for the same reason: null means no count is stored, which differs from a stored count
     * of 0.
     */
    private Integer articleCount;

    public MagazineCoverAttributes() {
    }

    /**
     * Parameters follow the column order 0 to 24, which MagazineCoverAttributesDao.readEntity
     * relies on by position; magID is the 11th argument and comes from column offset + 10.
     */
    public MagazineCoverAttributes(int audio, long bytes, String details, int downloads, int galleries, int groupID, boolean hasEarlierIssues, boolean hasIndex, boolean forSale, int links, String magID, int ownerID, int pages, long publishTimestamp, String title, int videos, String xsmallCoverUrl, String smallCoverUrl, String mediumCoverUrl, String largeCoverUrl, String xlargeCoverUrl, String magExtID, String groupExternalId, Boolean hasArticles, Integer articleCount) {
        this.audio = audio;
        this.bytes = bytes;
        this.details = details;
        this.downloads = downloads;
        this.galleries = galleries;
        this.groupID = groupID;
        this.hasEarlierIssues = hasEarlierIssues;
        this.hasIndex = hasIndex;
        this.forSale = forSale;
        this.links = links;
        this.magID = magID;
        this.ownerID = ownerID;
        this.pages = pages;
        this.publishTimestamp = publishTimestamp;
        this.title = title;
        this.videos = videos;
        this.xsmallCoverUrl = xsmallCoverUrl;
        this.smallCoverUrl = smallCoverUrl;
        this.mediumCoverUrl = mediumCoverUrl;
        this.largeCoverUrl = largeCoverUrl;
        this.xlargeCoverUrl = xlargeCoverUrl;
        this.magExtID = magExtID;
        this.groupExternalId = groupExternalId;
        this.hasArticles = hasArticles;
        this.articleCount = articleCount;
    }

    public int getAudio() {
        return audio;
    }

    public void setAudio(int audio) {
        this.audio = audio;
    }

    public long getBytes() {
        return bytes;
    }

    public void setBytes(long bytes) {
        this.bytes = bytes;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public int getDownloads() {
        return downloads;
    }

    public void setDownloads(int downloads) {
        this.downloads = downloads;
    }

    public int getGalleries() {
        return galleries;
    }

    public void setGalleries(int galleries) {
        this.galleries = galleries;
    }

    public int getGroupID() {
        return groupID;
    }

    public void setGroupID(int groupID) {
        this.groupID = groupID;
    }

    /**
     * Boolean getters use the get prefix rather than is, and the DAO calls them by these names.
     */
    public boolean getHasEarlierIssues() {
        return hasEarlierIssues;
    }

    public void setHasEarlierIssues(boolean hasEarlierIssues) {
        this.hasEarlierIssues = hasEarlierIssues;
    }

    public boolean getHasIndex() {
        return hasIndex;
    }

    public void setHasIndex(boolean hasIndex) {
        this.hasIndex = hasIndex;
    }

    public boolean getForSale() {
        return forSale;
    }

    public void setForSale(boolean forSale) {
        this.forSale = forSale;
    }

    public int getLinks() {
        return links;
    }

    public void setLinks(int links) {
        this.links = links;
    }

    public String getMagID() {
        return magID;
    }

    public void setMagID(String magID) {
        this.magID = magID;
    }

    public int getOwnerID() {
        return ownerID;
    }

    public void setOwnerID(int ownerID) {
        this.ownerID = ownerID;
    }

    public int getPages() {
        return pages;
    }

    public void setPages(int pages) {
        this.pages = pages;
    }

    public long getPublishTimestamp() {
        return publishTimestamp;
    }

    public void setPublishTimestamp(long publishTimestamp) {
        this.publishTimestamp = publishTimestamp;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getVideos() {
        return videos;
    }

    public void setVideos(int videos) {
        this.videos = videos;
    }

    public String getXsmallCoverUrl() {
        return xsmallCoverUrl;
    }

    public void setXsmallCoverUrl(String xsmallCoverUrl) {
        this.xsmallCoverUrl = xsmallCoverUrl;
    }

    public String getSmallCoverUrl() {
        return smallCoverUrl;
    }

    public void setSmallCoverUrl(String smallCoverUrl) {
        this.smallCoverUrl = smallCoverUrl;
    }

    public String getMediumCoverUrl() {
        return mediumCoverUrl;
    }

    public void setMediumCoverUrl(String mediumCoverUrl) {
        this.mediumCoverUrl = mediumCoverUrl;
    }

    public String getLargeCoverUrl() {
        return largeCoverUrl;
    }

    public void setLargeCoverUrl(String largeCoverUrl) {
        this.largeCoverUrl = largeCoverUrl;
    }

    public String getXlargeCoverUrl() {
        return xlargeCoverUrl;
    }

    public void setXlargeCoverUrl(String xlargeCoverUrl) {
        this.xlargeCoverUrl = xlargeCoverUrl;
    }

    public String getMagExtID() {
        return magExtID;
    }

    public void setMagExtID(String magExtID) {
        this.magExtID = magExtID;
    }

    public String getGroupExternalId() {
        return groupExternalId;
    }

    public void setGroupExternalId(String groupExternalId) {
        this.groupExternalId = groupExternalId;
    }

    /**
     * Returns the boxed value, which may be null; unboxing it straight into a boolean would then
     * throw a NullPointerException.
     */
    public Boolean getHasArticles() {
        return hasArticles;
    }

    public void setHasArticles(Boolean hasArticles) {
        this.hasArticles = hasArticles;
    }

    public Integer getArticleCount() {
        return articleCount;
    }

    public void setArticleCount(Integer articleCount) {
        this.articleCount = articleCount;
    }

}
