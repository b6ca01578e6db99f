/*
 * Holds one MAG_LIST_XML row: a urlString, the xml as raw bytes, a page count and a download date.
 * getXml and setXml pass the array itself without copying, so caller and entity share it, and
 * downloadDate is likewise a shared mutable Date. The primitive pagesCount cannot be null and
 * defaults to 0.
 */
package database;

/**
 * Entity mapped to table "MAG_LIST_XML".
 */
public class MagListXML {

    private String urlString;
    private byte[] xml;
    private long pagesCount;
    private java.util.Date downloadDate;

    public MagListXML() {
    }

    public MagListXML(String urlString, byte[] xml, long pagesCount, java.util.Date downloadDate) {
        this.urlString = urlString;
        this.xml = xml;
        this.pagesCount = pagesCount;
        this.downloadDate = downloadDate;
    }

    public String getUrlString() {
        return urlString;
    }

    public void setUrlString(String urlString) {
        this.urlString = urlString;
    }

    public byte[] getXml() {
        return xml;
    }

    public void setXml(byte[] xml) {
        this.xml = xml;
    }

    public long getPagesCount() {
        return pagesCount;
    }

    public void setPagesCount(long pagesCount) {
        this.pagesCount = pagesCount;
    }

    public java.util.Date getDownloadDate() {
        return downloadDate;
    }

    public void setDownloadDate(java.util.Date downloadDate) {
        this.downloadDate = downloadDate;
    }

}
