/*
 * Carries one notification's fields as the strings they arrive in, with defaults that let a reader
 * test ebookId and externalLink without a null check.
 */
package tr.com.torterix.iu.auzef.pojo;

/**
 * A notification of the faculty. The date is ddMMyyyy, ebookId "0" means no book and
 * externalLink "" means no link.
 */
public class Notification {
    private String id;
    private String text;
    private String date;
    private String pageNo;
    private String ebookId = "0";
    private String externalLink = "";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getPageNo() {
        return pageNo;
    }

    public void setPageNo(String pageNo) {
        this.pageNo = pageNo;
    }

    public String getEbookId() {
        return ebookId;
    }

    public void setEbookId(String ebookId) {
        this.ebookId = ebookId;
    }

    public String getExternalLink() {
        return externalLink;
    }

    public void setExternalLink(String externalLink) {
        // Null becomes "" so the no-link value holds; setEbookId has no such mapping and keeps any
        // null it is given.
        this.externalLink = externalLink == null ? "" : externalLink;
    }
}
