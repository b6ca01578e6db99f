/*
 * Holds one bookmark as a plain value object with nullable fields, apart from the int page.
 * BookmarkDao fills it from database rows through the nine-argument constructor and reads it back
 * through the getters when writing. The seven-argument constructor instead stamps the current
 * time, which suits a bookmark being created rather than one being loaded.
 */
package database;

/**
 * Entity mapped to table "BOOKMARK".
 */
public class Bookmark {

    /**
     * Null until the bookmark is inserted; BookmarkDao then sets it to the row id SQLite assigned.
     */
    private Long id;
    private Long userID;
    private String overviewImageSrc;
    /**
     * Primitive, so a bookmark from the no-argument constructor has page 0, and the NOT NULL PAGE
     * column always receives a value.
     */
    private int page;
    private String magID;
    private String name;
    private String extraContent;
    private String articleId;
    /**
     * May be null; BookmarkDao stores it as epoch milliseconds and leaves the column NULL when it
     * is absent.
     */
    private java.util.Date creation;

    public Bookmark() {
    }

    /** A new bookmark of a page; it is created now and points to no article. */
    public Bookmark(Long id, Long userID, String overviewImageSrc, int page, String magID, String name, String extraContent) {
        // The time is taken when this constructor runs. Loading an existing row this way would
        // replace its stored creation time, which is why BookmarkDao uses the nine-argument form.
        this(id, userID, overviewImageSrc, page, magID, name, extraContent, null, new java.util.Date());
    }

    /**
     * Takes every column value as given, including null id and creation. BookmarkDao.readEntity
     * passes the row's own values here.
     */
    public Bookmark(Long id, Long userID, String overviewImageSrc, int page, String magID, String name, String extraContent, String articleId, java.util.Date creation) {
        this.id = id;
        this.userID = userID;
        this.overviewImageSrc = overviewImageSrc;
        this.page = page;
        this.magID = magID;
        this.name = name;
        this.extraContent = extraContent;
        this.articleId = articleId;
        this.creation = creation;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getUserID() {
        return userID;
    }

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    public String getOverviewImageSrc() {
        return overviewImageSrc;
    }

    public void setOverviewImageSrc(String overviewImageSrc) {
        this.overviewImageSrc = overviewImageSrc;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public String getMagID() {
        return magID;
    }

    public void setMagID(String magID) {
        this.magID = magID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExtraContent() {
        return extraContent;
    }

    public void setExtraContent(String extraContent) {
        this.extraContent = extraContent;
    }

    public String getArticleId() {
        return articleId;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    public java.util.Date getCreation() {
        return creation;
    }

    public void setCreation(java.util.Date creation) {
        this.creation = creation;
    }

}
